package zenvizo.jms;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * Browses a queue through the remote session. It tracks open enumerations by id so that closing
 * the browser, or a CLOSED state event, releases them on the server.
 */
public class FSQueueBrowser extends StateListener implements QueueBrowser {

    FSQueueSessionProxy sessionProxy;
    FSQueueSession session;
    Queue queue;
    String selector;

    volatile boolean closed;
    volatile boolean started;
    /**
     * Set only while nextMessage reads stream content, so close() can abort that transfer.
     */
    volatile StreamMessageBase streamMessage;
    
    HashMap enumerations;

    FSQueueBrowser( FSQueueSessionProxy ses, Queue q, String ms ) {

        queue = q;
        sessionProxy = ses;
        session = ( FSQueueSession )sessionProxy.getRemote();
        // Only null stays null. An empty selector is kept as an empty string.
        if( ms != null ) selector = new String( ms );
        enumerations = new HashMap();
        // Initial state only. stateChanged keeps it current afterwards.
        started = sessionProxy.isConnectionStarted();
    }
    
    /** Get the queue associated with this queue browser.
     *
     * @return The queue
     *
     * @exception JMSException if a JMS error occurs.
     */

    public Queue getQueue() throws JMSException {

        if( closed ) throw new javax.jms.IllegalStateException( "closed" );
        return queue;
    }

    /** Get this queue browser's message selector expression.
     *
     * @return This queue browser's message selector, or null if no
     * message selector exists for the message consumer (that is, if
     * the message selector was not set or was set to null or the
     * empty string)
     *
     * @exception JMSException if a JMS error occurs.
     */
    
    public String getMessageSelector() throws JMSException {
        if( closed ) throw new javax.jms.IllegalStateException( "closed" );
        return selector;
    }

    /** Get an enumeration for browsing the current queue
     * messages in the order they would be received.
     *
     * @return An enumeration for browsing the messages
     *  
     * @exception JMSException if a JMS error occurs.
     */

    public synchronized Enumeration getEnumeration() throws JMSException {

        if( closed ) throw new javax.jms.IllegalStateException( "closed" );
        // Enumerations can be created only while the connection is started.
        if( !started ) throw new javax.jms.IllegalStateException( "stopped" );

        QueueEnumeration en = new QueueEnumeration( this, selector, queue );
        // Registered by id so that closeEnumerations can release it on the server.
        enumerations.put( en.getId(), en );
        return en;
    }

    //**********************************************************************
    // Asks the session whether the enumeration has more messages; the
    // enumeration is closed when it has none.
    
    boolean hasMoreMessages( String enumId, String sel, Queue q ) throws JMSException {
        
        // The session proxy's lock serializes remote calls on the session and orders them with
        // close().
        synchronized( sessionProxy ) {
            if( closed ) throw new javax.jms.IllegalStateException( "closed" );
            try {
                boolean has = session.hasMoreMessages( enumId, sel, q );
                // An exhausted enumeration is released on the server at once.
                if( !has ) this.closeEnumeration( enumId );
                return has;
            } catch( RemoteException x ) {
                closeEnumeration( enumId );
                throw new JMSException( x.toString() );
            }
        }
    }

    //**********************************************************************
    // Fetches the next message of the enumeration, reading the content of
    // stream messages.

    Message nextMessage( String enumId, String sel, Queue q ) throws JMSException {

        synchronized( sessionProxy ) {
            if( closed ) throw new javax.jms.IllegalStateException( "closed" );
            Message msg = null;
            try {
                msg = session.nextMessage( enumId, sel, q );
                if( msg == null ) this.closeEnumeration( enumId );
                else if( msg instanceof StreamMessageBase ) {

                    //
                    // kept in a field so close() can abort the transfer
                    //
                    
                    streamMessage = ( StreamMessageBase )msg;

                    try {
                        streamMessage.receiveContent( session, queue );
                    } catch( Exception x ) {
                        // A failed content read ends the enumeration and returns null, the same
                        // result as no more messages.
                        x.printStackTrace();
                        closeEnumeration( enumId );
                        msg = null;
                    }
                }
            } catch( RemoteException x ) {
                closeEnumeration( enumId );
                throw new JMSException( x.toString() );
            } finally {
                // Cleared in finally so close() never aborts a transfer that has already finished.
                streamMessage = null;
            }
            return msg;
        }
    }

    /** Since a provider may allocate some resources on behalf of a
     * QueueBrowser outside the Java virtual machine, clients should
     * close them when they are not needed. Relying on garbage
     * collection to eventually reclaim these resources
     * may not be timely enough.
     *
     * @exception JMSException if JMS fails to close due to some
     * internal error.
     */

    public void close() throws JMSException {

      // The session's lock first, then this browser's: the order the session takes them when it
      // closes or passes on a start or stop, and the order of hasMoreMessages and nextMessage.
      synchronized( sessionProxy ) {
        synchronized( this ) {
        if( closed ) return;
        closed = true;

        //
        // abort a running stream transfer, if any
        //
        
        try {
            // A NullPointerException here means no transfer was running.
            streamMessage.abort( FSSession.ABORT_TIMEOUT );
        } catch( NullPointerException x ) {}

        StateChangedEvent evt = new StateChangedEvent( StateChangedEvent.CLOSED, this );
        // The session is told of the closure before the enumerations are released.
        sessionProxy.stateChanged( evt );

        closeEnumerations();
        }
      }
    }

    //**********************************************************************
    // State: 1 = started, 2 = stopped, 3 = closed.

    synchronized void stateChanged( StateChangedEvent evt ) {

        int state = evt.getState();
        
        if( state == StateChangedEvent.STARTED ) started = true;
        else if( state == StateChangedEvent.STOPPED ) started = false;
        else if( state == StateChangedEvent.CLOSED ) {
            // Enumerations are released before closed is set.
            closeEnumerations();
            closed = true;
        }
    }

    synchronized void closeEnumerations() {
        // iterate over a copy, closeEnumeration removes entries from the map
        Iterator it = new ArrayList( enumerations.keySet() ).iterator();
        while( it.hasNext()) {
            String id = ( String )it.next();
            closeEnumeration( id );
        }
    }

    synchronized void closeEnumeration( String id ) {
        
        try {
            // The server is called only if the id was still registered, so repeated closes are
            // no-ops. Server errors are ignored.
            if( enumerations.remove( id ) != null ) session.closeEnumeration( id );
        } catch( Exception x ) {}
    }
}
