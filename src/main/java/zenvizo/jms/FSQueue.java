/*
 * JMS Queue identified only by its name, usable across RMI and through JNDI. equals and hashCode
 * depend on the name, and equals also requires exactly the same class. getReference builds, once,
 * a Reference that FSObjectFactory turns back into an FSQueue.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.rmi.Remote;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

public class FSQueue implements Queue, Serializable, Referenceable, Remote {

    static final long serialVersionUID = -1605256241604799431L;
    Reference reference;
    /**
     * Starts empty, so equals, hashCode and toString never see a null name.
     */
    String queueName = "";
    
    FSQueue() {}

    public String getQueueName() throws JMSException {

        return queueName;
    }

    void setQueueName( String qn ) {

        // A null name throws NullPointerException here.
        queueName = new String( qn );
    }

    public String toString() {

        try {
            // For example, a queue named "orders" gives "orders:queue:false".
            StringBuffer sb = new StringBuffer( getQueueName());
            sb.append( ':' );
            sb.append( "queue" );
            sb.append( ':' );
            sb.append( "false" );
            return sb.toString();
        } catch( JMSException x ) {
            return "queue";
        }
    }

    public boolean equals( Object o ) {
        
        if( o == null ) return false;
        if( o instanceof FSQueue ) {
            // Comparing runtime class names means a subclass instance never equals a plain FSQueue
            // of the same name.
            if( !getClass().getName().equals( o.getClass().getName())) return false;
            try{ return queueName.equals( (( FSQueue )o ).getQueueName()); } catch( JMSException x ) {}
        }
        
        return false;
    }
    
    public int hashCode() {

        return queueName.hashCode();
    }
    
    public Reference getReference() {

        // The Reference is cached after the first call, so a later setQueueName does not change
        // it.
        if( reference == null ) {
            
            StringRefAddr rad = new StringRefAddr( "name", queueName );
            reference = new Reference( getClass().getName(), rad, FSObjectFactory.class.getName(), null );
        }
        
        return reference;
    }
    
}
