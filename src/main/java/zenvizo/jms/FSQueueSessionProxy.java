/*
 * Client-side queue session that opens its remote FSQueueSession lazily, on the first call that
 * creates a temporary queue, browser, receiver or sender. Each of those calls fails when closed
 * and returns null when no remote session can be had. Otherwise it asks the server for permission,
 * then records browsers and receivers in receivers and senders in senders. createRemSession gets a
 * queue session of the proxy's transaction mode from the factory and initializes it with the
 * client and instance IDs. createQueue only builds a local named FSQueue.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/** 
 * The JMS client JMS Queue session implementation.
 * @see javax.jms.QueueSession
 */
public class FSQueueSessionProxy 
  extends FSSessionProxy 
  implements QueueSession, Serializable, Remote {
  static final long serialVersionUID = -6229394042425177567L;
  
  FSQueueSessionProxy(FSSessionFactory fact) {
    super(fact);
  }

  @Override
  synchronized FSSession createRemSession() throws JMSException {
    // Without a factory no remote session exists, so the create methods return null instead of an
    // object.
    if(factory == null) return null;
    try {
      FSQueueSession  sess = factory.createFSQueueSession(transacted);
      FSExceptionListenerImpl el = connection.getFSExceptionListener();
      if(el != null)
	el.export(true);
      // Exports the exception listener before initialize so the server can call back at once. The
      // returned transaction ID later tags sent messages as JMSXProducerTXID.
      txId = sess.initialize(getClientID(),instanceID,el);
      // Marks the connection's client ID as used once a remote session has been initialized with
      // it.
      connection.setClientIdUsed();
      return sess;
    } catch(RemoteException x) {
      // RMI failures surface as a JMSException carrying the remote exception's text.
      throw new JMSException(x.toString());
    }
  }

  @Override
  public synchronized TemporaryQueue createTemporaryQueue() throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    if(session == null)
      session = createRemSession();
    if(session == null) return null;
    checkPermission(FSSession.CREATE_TEMPORARY,null,null);
    return new FSTemporaryQueue((FSQueueSession) session);
  }
  
  @Override
  public synchronized QueueBrowser createBrowser(Queue queue) 
    throws JMSException {

    return createBrowser(queue,null);
  }

  @Override
  public synchronized QueueBrowser 
  createBrowser(Queue queue,String selector) throws JMSException {
    
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    if(session == null)
      session = createRemSession();
    if(session == null) return null;
    // The queue and selector are checked with the server before any browser object is built or
    // registered.
    checkPermission(FSSession.CREATE_BROWSER,queue,selector);
    QueueBrowser browser = new FSQueueBrowser(this,queue,selector);
    receivers.add(browser);
    return browser;
  }

  @Override
  public synchronized QueueReceiver createReceiver(Queue queue)
    throws JMSException {

    return createReceiver(queue,null);
  }

  @Override
  public synchronized QueueReceiver
    createReceiver(Queue queue,String sel) throws JMSException {
    
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    if(session == null)
      session = createRemSession();
    if(session == null) return null;
    checkPermission(FSSession.CREATE_RECEIVER,queue,sel);
    FSQueueReceiver rcv = new FSQueueReceiver(this,queue,sel);
    // Receivers share the session's internal listener, which is set before the receiver is handed
    // out.
    rcv.setInternalListener(internalListener);
    receivers.add(rcv);
    return rcv;
  }

  @Override
  public synchronized QueueSender createSender(Queue queue)
    throws JMSException {
    
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    if(session == null)
      session = createRemSession();
    if(session == null) return null;
    checkPermission(FSSession.CREATE_SENDER,queue,null);
    FSQueueSender snd = new FSQueueSender(this,queue);
    senders.add(snd);
    return snd;
  }
  
  @Override
  public synchronized Queue createQueue(String name) throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    // Needs neither a remote session nor a permission check.
    FSQueue q = new FSQueue();
    q.setQueueName(name);
    return q;
  }

}
