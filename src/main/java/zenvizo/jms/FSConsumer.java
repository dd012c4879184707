package zenvizo.jms;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Implements the {@link javax.jms.MessageConsumer} interface.
 */
public class FSConsumer extends StateListener implements MessageConsumer {
  /**
   * The proxy holds client-side state and the remote session does the real work; the constructor
   * takes the remote session from the proxy.
   */
  FSSessionProxy sessionProxy;
  FSSession session;
  Destination dest;
  String selector;
  volatile FSMessageListenerImpl listener;
  MessageListener internalListener;
  volatile boolean closed;
  volatile boolean started;
  volatile StreamMessageBase streamMessage;
  int acknowledge;
  boolean noLocal;
  String subName;
  // Unique id that identifies this consumer's receives and
  // message listeners to the session.
  String consumerID = Delegate.createUniqueId();
  /**
   * Unlike FSConnection.isTraced, this reads a different property, "jeefs.trace.client.calls",
   * through Boolean.getBoolean.
   */
  boolean traceCalls = Boolean.getBoolean("jeefs.trace.client.calls");


  FSConsumer(FSSessionProxy ses, Destination d, String ms) {
    dest = d;
    sessionProxy = ses;
    // Takes its start state from the connection at creation time; after that it follows state
    // events.
    started = sessionProxy.isConnectionStarted();
    session = sessionProxy.getRemote();

    if (ms != null)
      selector = new String(ms);

    acknowledge = sessionProxy.getAcknowledge();

    try {
      // In a transacted session the acknowledge mode is forced to 2. Receive then defers
      // acknowledgement to the message instead of acknowledging right away.
      if (sessionProxy.getTransacted())
        acknowledge = 2;
    }
    catch (JMSException x) {
    }
  }


  /**
   * Gets this message consumer's message selector expression.
   * 
   * @return This consumer's message selector, else null if no message selector
   * exists.
   * @throws javax.jms.JMSException
   */
  public String getMessageSelector() throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    return selector;
  }


  /**
   * Receives the next message produced for this message consumer, waiting
   * without a timeout.
   *
   * @return The next message produced for this message consumer.
   * @throws javax.jms.JMSException
   */
  public Message receive() throws JMSException {
    // -1 waits without a timeout and 0 does not wait; both are passed on to the remote receive.
    return receive(-1);
  }


  /**
   * Receives the next message if one is immediately available.
   *
   * @return The next message produced for this message consumer, or
   * null if one is not available.
   * @throws javax.jms.JMSException
   */
  public Message receiveNoWait() throws JMSException {
    return receive(0);
  }


  /**
   * Receives the next message that arrives within the specified
   * timeout interval.
   *
   * @param to The timeout value (in milliseconds)
   * @return The next message produced for this message consumer, or
   * null if none was received or an internal listener is set.
   * @throws javax.jms.JMSException
   */
  public Message receive(long to) throws JMSException {
    if (traceCalls)
      System.err.println("FSConsumer.receive(" + to + ") on " + dest);

    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    // Receiving on a stopped connection throws instead of blocking.
    if (! started)
      throw new javax.jms.IllegalStateException("stopped");

    // While an internal listener is set, synchronous receive always returns null.
    if (internalListener != null)
      return null;

    FSMessage msg = null;

    try {
      msg = (FSMessage)session.receive(to, selector, dest, subName, noLocal, consumerID);

      if (traceCalls)
        System.err.println("FSConsumer.receive returns (" + msg + ") on " + dest);

      if (msg == null)
        return null;
    }
   catch (RemoteException x) {
      x.printStackTrace();
      throw new JMSException(x.toString());
    }

    if (msg instanceof StreamMessageBase) {
      // The message is kept in a field while its content streams in, so close can abort the
      // transfer. The field is cleared whether or not the transfer succeeds.
      streamMessage = (StreamMessageBase)msg;

      try {
        streamMessage.receiveContent(session, dest);
      }
     catch (RemoteException x) {
        throw new JMSException(x.toString());
      }
     catch (IOException x) {
        throw new JMSException(x.toString());
      }
      finally {
        streamMessage = null;
      }
    }

    try {
      // Outside mode 2 the message is acknowledged at once; in mode 2 it carries the session and
      // instance id so it can be acknowledged later.
      if (acknowledge != 2)
        session.acknowledge(msg.getJMSMessageID(), msg.getConsumerID());
      else
        msg.setAcknowledgeInfo(session, acknowledge, sessionProxy.getInstanceID());
    }
   catch (RemoteException x) {
      throw new JMSException(x.toString());
    }

    try {
      msg.setLongProperty("JMSXRcvTimestamp", System.currentTimeMillis());

      if (sessionProxy.getTxID() != null)
        msg.setStringProperty("JMSXConsumerTXID", sessionProxy.getTxID());
    }
   catch (JMSException x) {
    }

    // Marks the message body and properties for reading on the receiving side.
    msg.setMessageAccess(1);
    msg.setPropertiesAccess(1);
    return msg;
  }


  /**
   * Registers the message consumer's message listener.<p>
   * 
   * Setting the message listener to null removes the message listener
   * from the session.
   *
   * @param lst the message listener to register, or null to unset an
   * existing message listener.
   * @throws javax.jms.JMSException
   */
  public void setMessageListener(MessageListener lst) throws JMSException {
    if (traceCalls)
      System.err.println("FSConsumer.setMessageListener(" + lst + ") on " + dest);

    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    try {
      if (lst != null) {
        listener = new FSMessageListenerImpl(lst, sessionProxy, dest, consumerID);
        // The listener is exported before it is registered, so the session can call back into it.
        // If the connection is stopped, the start event registers it later.
        listener.export(true);

        if (sessionProxy.isConnectionStarted())
          session.addMessageListener(listener, dest, selector, subName, noLocal, consumerID);
      }
      else {
        session.removeMessageListener(dest, selector, consumerID);
        // Unexported here, as close no longer sees it once the field is cleared.
        FSMessageListenerImpl old = listener;
        listener = null;
        if (old != null)
          old.export(false);
      }
    }
   catch (RemoteException x) {
      throw new JMSException(x.toString());
    }
  }


  /**
   * Gets this message consumer's message listener.
   * 
   * @return The listener for the message consumer, or null if no message
   * listener exists for the message consumer.
   * @throws javax.jms.JMSException
   */
  public MessageListener getMessageListener() throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    if (listener != null)
      return listener.getListener();

    return null;
  }


  /**
   * Closes the message consumer.<p>
   * 
   * Aborts a stream message in transfer and the message listener, then
   * unregisters this consumer. A call on a closed consumer is ignored.
   * 
   * @throws javax.jms.JMSException
   */
  public void close() throws JMSException {
    if (traceCalls)
      System.err.println("FSConsumer.close() on " + dest);

    if (closed)
      return;

    // Set first so that receive and setMessageListener calls that overlap close fail right away.
    closed = true;

    try {
      // Either field may be null; the NullPointerException stands in for the null check. Each
      // abort is given 5000 ms.
      streamMessage.abort(FSSession.ABORT_TIMEOUT);
    }
    catch (NullPointerException x) {
    }

    try {
      try {
        listener.abort(FSSession.ABORT_TIMEOUT);
      }
      catch (NullPointerException nx) {
      }

      if (listener != null) {
        try {
          listener.export(false);
        }
       catch (RemoteException rx) {
        }
      }

      // We have to tell the session that there's one less consumer.
      StateChangedEvent evt = new StateChangedEvent(StateChangedEvent.CLOSED, this);
      // The event goes to the session proxy directly rather than through fire, because this
      // consumer is the source being removed.
      sessionProxy.stateChanged(evt);
      session.closeReceiver(dest, selector, consumerID);
    }
   catch (RemoteException x) {
      throw new JMSException(x.toString());
    }
  }


  /**
   * Passed on to the current remote listener as well, so both delivery paths see it.
   */
  synchronized void setInternalListener(MessageListener lst) {
    internalListener = lst;

    if (listener != null)
      listener.setInternalListener(lst);
  }


  synchronized void stateChanged(StateChangedEvent evt) throws JMSException {
    int state = evt.getState();

    // State 1 re-registers an existing listener with the session. State 2 unregisters it, and
    // failures there are only printed. State 3 is ignored here.
    if (state == StateChangedEvent.STARTED) {
      started = true;

      try {
        if (listener != null)
          session.addMessageListener(listener, dest, selector, subName, noLocal, consumerID);
      }
     catch (RemoteException x) {
        x.printStackTrace();
        throw new JMSException(x.toString());
      }
    }
   else if (state == StateChangedEvent.STOPPED) {
      started = false;

      try {
        if (listener != null)
          session.removeMessageListener(dest, selector, consumerID);
      }
     catch (Exception x) {
        x.printStackTrace();
      }
    }
  }


  String getSubscriberName() {
    return subName;
  }
}
