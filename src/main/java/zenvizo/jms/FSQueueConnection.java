/*
 * Queue connection that creates sessions by looking up a remote session proxy at url. It
 * initializes the proxy with the transaction flag, acknowledge mode, credentials and this
 * connection, then tracks it in sessions. A session created after the connection has started is
 * sent a STARTED event so its state matches the connection's. createSession delegates to
 * createQueueSession. Connection consumers are built locally and tracked in consumers. Both
 * creators are synchronized and refuse to work once the connection is closed.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.rmi.Naming;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

public class FSQueueConnection extends FSConnection implements QueueConnection, Serializable {

    static final long serialVersionUID = 2338412897404493768L;
    
    FSQueueConnection( String jndi, String usr, String pass ) {
        super( jndi, usr, pass );
    }
    
    public synchronized QueueSession createQueueSession( boolean tx, int ack ) throws JMSException {
        
        if( closed ) throw new javax.jms.IllegalStateException( "closed" );
        
        try {
            // The lookup result must be an FSQueueSessionProxy; if it is not, the
            // ClassCastException is caught below and reported as a JMSException.
            Object o = Naming.lookup( url );
            FSQueueSessionProxy qs = ( FSQueueSessionProxy )o;
            qs.initialize( tx, ack, user, password, this );
            
            // Without this event the new session would not know that the connection was already
            // started.
            if( started ) {
                StateChangedEvent evt = new StateChangedEvent( StateChangedEvent.STARTED, this );
                qs.stateChanged( evt );
            }
            
            // The session is added only after initialization succeeds, so a failed session is
            // never tracked.
            sessions.add( qs );
            return qs;
            
        } catch( Exception x ) {
            
            // Any failure, whether lookup, cast or initialize, is printed and rethrown as a
            // JMSException with only its text; the original exception is not attached as the
            // cause.
            x.printStackTrace();
            throw new JMSException( x.toString() );
        }
    }

    public Session createSession( boolean tx, int ack ) throws JMSException {
        return createQueueSession( tx, ack );
    }
    
    public synchronized ConnectionConsumer createConnectionConsumer( Queue queue,
                                                                     String messageSelector,
                                                                     ServerSessionPool sessionPool,
                                                                     int maxMessages ) throws JMSException {
        
        if( closed ) throw new javax.jms.IllegalStateException( "closed" );
        
        ConnectionConsumer cc = new FSQueueConnectionConsummer( this, queue, messageSelector, sessionPool, maxMessages );
        consumers.add( cc );
        return cc;
    }
    
}
