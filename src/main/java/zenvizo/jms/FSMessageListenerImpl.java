package zenvizo.jms;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * Client-side receiver of messages pushed over RMI. It reads the content of stream messages,
 * records or sends the acknowledgement, and hands each message to the internal listener if one is
 * set, otherwise to the user's listener. It implements Unreferenced so that it can report and
 * unexport once no remote references remain.
 */
public class FSMessageListenerImpl implements FSMessageListener, Unreferenced {

    Destination dest;
    FSSession session;
    FSSessionProxy sessionProxy;
    int acknowledge;
    /**
     * Holds the session's own mode so that setInternalListener(null) can restore it.
     */
    int ackSave;
    boolean transacted;
    MessageListener internal;
    MessageListener listener;
    String consumerId;
    boolean exported;
        
    /**
     * Defaults to 16. A MessageLimiter listener replaces it only with a positive value, so 0 or a
     * negative value keeps 16.
     */
    int maxMessages = 16;
    ArrayList streamMsgs = new ArrayList();
    volatile boolean aborting;
    
    FSMessageListenerImpl(MessageListener lst, FSSessionProxy ses, Destination d, String consId) {

        sessionProxy = ses;
        session = ses.getRemote();
        dest = d;
        acknowledge = ses.getAcknowledge();
        ackSave = acknowledge;
	// If the session cannot report this, transacted stays false.
	try{
	    transacted = ses.getTransacted();
	} catch( JMSException x ) {}

	listener = lst;
	if( listener instanceof MessageLimiter ) {
	    int lim = (( MessageLimiter )listener ).getMaxMessages();
	    if( lim > 0 ) maxMessages = lim;
	}

        consumerId = consId;
	}
    

    /**
     * While an internal listener is set, the mode is forced to CLIENT_ACKNOWLEDGE. onMessage then
     * stores the acknowledgement info in the message instead of acknowledging at once.
     */
    void setInternalListener( MessageListener lst ) {
        
        internal = lst;
        if( lst == null ) acknowledge = ackSave;
        else acknowledge = Session.CLIENT_ACKNOWLEDGE;
    }
    
    /**
     * Aborts every stream transfer in progress. The list is copied and cleared under the lock, and
     * the aborts run outside it. Each abort can wait up to the timeout, and onMessage's finally
     * needs the lock in the meantime.
     */
    void abort( long to ) {

        aborting = true;
        List toAbort = null;

        synchronized( streamMsgs ) {
            if( streamMsgs.size() > 0 ) {
                toAbort = ( List )streamMsgs.clone();
                streamMsgs.clear();
            }
        }

        if( toAbort != null ) {
            Iterator it = toAbort.iterator();
            while( it.hasNext() ) {
                (( StreamMessageBase )it.next() ).abort( to );
            }
        }

        //
        // While the aborting flag is set, incoming stream messages are dropped.
        //
        
        aborting = false;
    }
    

    //**********************************************************************
    // Receives a message, reads the content of stream messages, acknowledges
    // it and passes it on to the listener.

    public void onMessage( Message msg ) throws RemoteException {

        if( msg == null ) return;
        
        //
        // if the message is a streammessage, the content is read in.
        // The message is registered so that abort() can cancel the blocked thread.
        //
        
        if( msg instanceof StreamMessageBase ) {

            synchronized( streamMsgs ) {
                // Checked under the same lock as the add. A message is either registered before
                // the copy in abort() and gets aborted, or it is dropped here with no
                // acknowledgement and no delivery.
                if( aborting ) return;
                streamMsgs.add( msg );
            }

            StreamMessageBase smsg = ( StreamMessageBase )msg;
            
            // The finally removes the registration whether the read succeeds or fails.
            try {
                smsg.receiveContent( session, dest );
            } catch( RemoteException x ) {
                throw x;
            } catch( IOException x ) {
                // onMessage declares only RemoteException, so I/O and JMS failures reach the
                // remote caller wrapped in one.
                RemoteException rx = new RemoteException( x.toString(), x );
                throw rx;
            } catch( JMSException x ) {
                RemoteException rx = new RemoteException( x.toString(), x );
                throw rx;
            } finally {
                synchronized( streamMsgs ) {
                    streamMsgs.remove( msg );
                }
            }
        }
        
        //
        // Only send an 'individual' acknowledgement if the session is not transacted
        // and not client acknowledged. Otherwise keep the acknowledgement info in the msg.
        //
        
        try {
            // Acknowledgement failures, including a message that is not an FSMessage, are printed,
            // and delivery continues.
            if( transacted || acknowledge == Session.CLIENT_ACKNOWLEDGE ) (( FSMessage )msg).setAcknowledgeInfo( session, acknowledge, sessionProxy.getInstanceID() );
            else session.acknowledge( msg.getJMSMessageID(),(( FSMessage )msg).getConsumerID() );
        } catch( Exception x ) {
            x.printStackTrace();
        }

        //
        // Set the receive time, and the txid if the session is part of a transaction.
        //
        
        try {
            // Failures setting these properties are ignored.
            msg.setLongProperty( "JMSXRcvTimestamp", System.currentTimeMillis() );
            if( sessionProxy.getTxID() != null ) msg.setStringProperty( "JMSXConsumerTXID", sessionProxy.getTxID() );
        } catch( JMSException x ) {}
        
        // the received message is read only
        (( FSMessage )msg).setMessageAccess( 1 );
        (( FSMessage )msg).setPropertiesAccess( 1 );

        // The internal listener takes precedence. The user's listener sees nothing while one is
        // set.
        if( internal != null ) internal.onMessage( msg );
        else listener.onMessage( msg );
    }

    /**
     * Only acts on a state change, so repeated calls are no-ops. Unexport passes true, which
     * forces removal even while calls are in progress.
     */
    void export( boolean how ) throws RemoteException {

        //
        // Only export or unexport when the state changes.
        //
        
        if( how && !exported ) {
            UnicastRemoteObject.exportObject( this );
            exported = true;
        } else if( !how && exported ) {
            UnicastRemoteObject.unexportObject( this, true );
            exported = false;
        }
    }
    
    public MessageListener getListener() {
        return listener;
    }
    
    public int getMaxMessages() throws RemoteException {
        return maxMessages;
    }

    //**********************************************************************
    // Called when no remote references to this listener remain.
    
    public void unreferenced() {
        
        // Each step swallows its own errors, so the unexport below is attempted even if the
        // exception listener fails.
        try {
            
            //
            // invoke exception listener if registered
            //
            
	    ExceptionListener el = sessionProxy.getConnection().getExceptionListener();
	    if( el != null ) {
		javax.jms.IllegalStateException x = new javax.jms.IllegalStateException( "Jeefs stopped." );
		el.onException( x );
	    }
        } catch( Exception x ) {}
        
        //
        // unexport
        //
        
        try{ export( false ); } catch( Exception x ) {}
    }
    
}
