package zenvizo.jms;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Implementation of the {@link javax.jms.Connection} interface.<p>
 * 
 * State changes (start, stop, close) are forwarded to the sessions of this connection.
 */
public class FSConnection extends StateListener implements Connection, Serializable {
  /**
   * Fixed so that serialized forms of this class stay compatible across builds.
   */
  static final long serialVersionUID = 2001774797463627561L;
  
  
  String user;
  String password;
  String url;
  String clientID;

  FSExceptionListenerImpl exceptionListener;
  volatile boolean started;
  volatile boolean closed;
  ArrayList sessions;
  ArrayList consumers;
  volatile boolean clientIdUsed;


  /**
   * The usr and pass strings are copied; a null user becomes "anonymous" and a null password stays
   * null. Each connection starts with its own unique client id.
   */
  FSConnection(String jndi, String usr, String pass) {
    url = jndi;

    if (usr != null)
      user = new String(usr);
    else
      user = "anonymous";

    if (pass != null)
      password = new String(pass);

    sessions = new ArrayList();
    consumers = new ArrayList();
    // The generated id is the default; setClientID can replace it until the id has been used.
    clientID = Delegate.createUniqueId();
  }


  /**
   * Tracing is on only when the system property is exactly "true"; any other value or an unset
   * property leaves it off.
   */
  static public boolean isTraced() {
    return "true".equals(System.getProperty("zenvizo.trace.jms"));
  }


  /**
   *  Returns the client identifier associated with this Connection object.
   * 
   * @return The CLIENT_ID value of this connection
   * @throws javax.jms.JMSException
   * @throws javax.jms.IllegalStateException if the connection is closed
   */
  public String getClientID() throws JMSException {
    // Not synchronized, like getFSExceptionListener: a session creating its remote session asks
    // for it holding its own lock.
    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    return clientID;
  }


  /**
   * Sets the client identifier for this connection.<p>
   * 
   * Once the client identifier has been used, it can't be changed to a different value.
   * 
   * @param id the Client ID
   * @throws javax.jms.JMSException
   * @throws javax.jms.IllegalStateException if the connection is closed or the client id can't be overridden
   */
  public synchronized void setClientID(String id) throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    // Once used, the id may only be set again to the same value; a different value is rejected
    // while an equal one is accepted.
    if (clientIdUsed && ! clientID.equals(id))
      throw new javax.jms.IllegalStateException("can't override");

    // A null id throws NullPointerException here, after the checks have passed.
    clientID = new String(id);
  }


  /**
   *  Gets metadata for this connection.<p>
   * 
   *  This method creates and returns a new instance of the ConnectionMetaData interface.
   *
   * @return The ConnectionMetaData object for this connection
   * @throws javax.jms.JMSException
   * @throws javax.jms.IllegalStateException if the connection is closed
   */
  public synchronized ConnectionMetaData getMetaData() throws JMSException {
    System.err.println("ZenvizoConnection.getMetaData() called closed " + closed);

    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    ConnectionMetaData md = new FSConnectionMetaData();

    System.err.println("ZenvizoConnection.getMetaData() returns " + md);

    return md;
  }


  /**
   * Returns the wrapper rather than the client's listener, so sessions can hand the exported
   * remote object on. Not synchronized: a session asks for it holding its own lock, while close
   * holds the connection's lock and waits for the sessions.
   */
  FSExceptionListenerImpl getFSExceptionListener() {
    return exceptionListener;
  }


  /**
   * Gets the ExceptionListener object for this connection.
   * 
   *@return The ExceptionListener for this connection, else null.
   * @throws javax.jms.JMSException
   * @throws javax.jms.IllegalStateException if the connection is closed
   */
  public synchronized ExceptionListener getExceptionListener() throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    if (exceptionListener != null)
      return exceptionListener.getListener();

    return null;
  }


  /**
   * Sets an exception listener for this connection.<p>
   * 
   * The listener is passed on to every session of this connection.
   *
   * @param lst the ExceptionListener, or null to remove the current one
   * @throws javax.jms.JMSException
   * @throws javax.jms.IllegalStateException if the connection is closed
   */
  public synchronized void setExceptionListener(ExceptionListener lst) throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    // A new listener replaces the old wrapper without unexporting it; only a null argument
    // unexports the current one.
    if (lst != null)
      exceptionListener = new FSExceptionListenerImpl(lst);
    else {
      try {
        if (exceptionListener != null)
          exceptionListener.export(false);
      }
     catch (RemoteException x) {
      }
      exceptionListener = null;
    }

    int sz = sessions.size();

    // Each session gets the same wrapper, or null to clear it. A failure in one session is printed
    // and the loop goes on to the others.
    for (int i = 0; i < sz; i++) {
      FSSessionProxy ses = (FSSessionProxy)sessions.get(i);

      try {
        ses.setExceptionListener(exceptionListener);
      }
      catch (Throwable th) {
        th.printStackTrace();
      }
    }
  }


  /**
   * Starts (or restarts) a Connection's delivery of incoming messages.<p>
   * A call to {@link #start()} on a running Connection is ignored.
   * @throws javax.jms.JMSException
   * @throws javax.jms.IllegalStateException if the connection is closed
   */
  public synchronized void start() throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("closed");

    // Starting an already started connection fires no second event.
    if (started)
      return;

    started = true;

    // State 1 tells the sessions that delivery has started.
    StateChangedEvent evt = new StateChangedEvent(StateChangedEvent.STARTED, this);
    fire(evt);
  }


  /**
   * Closes the connection.<p>
   * 
   * Unexports the exception listener, notifies the sessions and closes the
   * connection consumers. A call on a closed connection is ignored.
   *
   * @throws javax.jms.JMSException
   */
  public synchronized void close() throws JMSException {
    // Closing twice is a no-op, so the listener and consumers are released only once.
    if (closed)
      return;

    try {
      if (exceptionListener != null) {
        exceptionListener.export(false);
        exceptionListener = null;
      }
    }
    catch (RemoteException x) {
    }

    // State 3 tells the sessions the connection is closing. A session may remove itself from the
    // list during this loop through stateChanged.
    StateChangedEvent evt = new StateChangedEvent(StateChangedEvent.CLOSED, this);
    fire(evt);

    // Errors from individual consumers are ignored so that all of them are closed.
    for (int i = 0, sz = consumers.size(); i < sz; i++) {
      ConnectionConsumer cc = (ConnectionConsumer)consumers.get(i);

      try {
        cc.close();
      }
      catch (Exception x) {
      }
    }

    // Set last, so a JMSException thrown by fire leaves the connection open and close can be tried
    // again.
    closed = true;
  }


  /**
   * Stops (temporarily suspends) a Connection's delivery of incoming messages.
   * This has no effect on an already stopped Connection.
   *
   * @throws javax.jms.JMSException
   */
  public synchronized void stop() throws JMSException {
    // Stopping when not started is a no-op and, unlike the other methods, is allowed after close.
    if (! started)
      return;

    // State 2 is fired while started is still true; the flag is cleared only after every session
    // has been notified.
    StateChangedEvent evt = new StateChangedEvent(StateChangedEvent.STOPPED, this);
    fire(evt);

    started = false;
  }


  /**
   * Iterates over a copy of the list, so a session that removes itself during the loop does not
   * shift the sessions still to be notified.
   */
  synchronized void fire(StateChangedEvent evt) throws JMSException {
    Object[] ls = sessions.toArray();

    for (int i = 0; i < ls.length; i++) {
      StateListener listener = (StateListener)ls[i];

      listener.stateChanged(evt);
    }
  }


  /**
   * Sessions report their own closing here; the source is removed from the list by equality.
   */
  synchronized void stateChanged(StateChangedEvent evt) {
    // Remove the source of the event from our session list.
    sessions.remove(evt.getSource());
  }


  boolean isStarted() {
    return started;
  }


  String getUrl() {
    return url;
  }


  void setClientIdUsed() {
    clientIdUsed = true;
  }


  public ConnectionConsumer createConnectionConsumer(Destination dest, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    return null;
  }


  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    return null;
  }


  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
    return null;
  }


  /**
   * Unexports any remaining listener when the connection is garbage collected without being
   * closed.
   */
  public void finalize() {
    try {
      if (exceptionListener != null) {
        exceptionListener.export(false);
        exceptionListener = null;
      }
    }
    catch (RemoteException x) {
    }
  }
}
