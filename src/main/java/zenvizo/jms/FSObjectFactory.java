/*
 * Rebuilds connection factories and destinations from JNDI References. It reads the Reference's
 * class name and the string content of its first address. For connection factories that string is
 * passed to the constructor. For a topic or queue it becomes the destination name.
 * FSQueue.getReference builds the matching Reference, storing the name as the first address and
 * naming this factory.
 */
package zenvizo.jms;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

public class FSObjectFactory implements ObjectFactory {

    public Object getObjectInstance( Object obj, javax.naming.Name name, Context nameCtx, Hashtable environment ) throws Exception {
        
        Reference ref  = ( Reference )obj;
        String className  = ref.getClassName();
        // The address at index 0 must be a StringRefAddr; any other type causes a
        // ClassCastException.
        StringRefAddr refAddr = ( StringRefAddr )ref.get( 0 );
        String param  = ( String )refAddr.getContent();
        
        Object res = null;
        if( FSTopicConnectionFactory.class.getName().equals( className )) {
            res = new zenvizo.jms.FSTopicConnectionFactory( param );
            
        } else if( zenvizo.jms.FSQueueConnectionFactory.class.getName().equals( className )) {
            res = new zenvizo.jms.FSQueueConnectionFactory( param );
            
        } else if( zenvizo.jms.FSTopic.class.getName().equals( className )) {
            
            zenvizo.jms.FSTopic top = new zenvizo.jms.FSTopic();

            top.setTopicName( param );
            res = top;

        } else if( zenvizo.jms.FSQueue.class.getName().equals( className )) {

            zenvizo.jms.FSQueue queue = new zenvizo.jms.FSQueue();

            queue.setQueueName( param );
            res = queue;
        }
        
        // An unrecognized class name gives null, which under the ObjectFactory contract lets the
        // naming service try other factories.
        return res;
    }
}
