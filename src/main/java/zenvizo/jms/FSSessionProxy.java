/*
 * Client-side JMS session that holds settings and bookkeeping locally and forwards transaction,
 * recovery, permission and close work to a remote FSSession, which subclasses create in
 * createRemSession and which is created only when a call first needs it. Consumers and browsers in
 * receivers, and senders in senders, are linked to the session through state-change events: close
 * shuts them down, and connection start, stop and close events are routed to them through
 * stateChanged. When a main session is set and message IDs have been recorded with
 * addMessageDelivered, commit and rollback hand those IDs to the main session instead of using
 * this session's own remote side. The run and setMessageProcessed pair give a wait-and-signal
 * handshake on this object's monitor, which close also wakes. Every RemoteException is rethrown as
 * a JMSException carrying the remote message text.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
Internal JMS class.
*/
public abstract class FSSessionProxy extends StateListener
       implements Session, Serializable, Remote {

   static final long serialVersionUID = 3679130753379215889L;

   /**
    * Stays null until the first call that needs the remote side, such as commit, recover, rollback
    * or checkPermission. Each of these calls createRemSession and returns quietly if it still gets
    * null.
    */
   FSSession session;
   FSConnection connection;
   FSSessionFactory factory;
   /**
    * When set and messageDelivered is not empty, commit and rollback go to this session through
    * its package-level commit(ArrayList) and rollback(ArrayList) instead of this session's own
    * remote side.
    */
   FSSessionProxy mainSession;
   /**
    * Message IDs collected by addMessageDelivered since the last commit or rollback. The list is
    * passed to mainSession and cleared after that call returns, so if the call throws, the IDs
    * stay for the next attempt.
    */
   ArrayList messageDelivered;
   MessageListener internalListener;
   String user;
   String password;
   /**
    * Notified with a CLOSED StateChangedEvent when this session closes, then emptied.
    */
   ArrayList senders;
   /**
    * Holds MessageConsumer or QueueBrowser objects. An entry is closed on session close, removed
    * when it reports its own state change, and sent connection STARTED and STOPPED events.
    */
   ArrayList receivers;
   boolean transacted;
   /**
    * Value returned by the latest remote commit or rollback, exposed through getTxID.
    */
   String txId;
   int acknowledge;
   /**
    * Once true it is never reset. Every public operation that checks it throws
    * IllegalStateException, and close and stateChanged become no-ops.
    */
   volatile boolean closed;
   /**
    * Set by setMessageProcessed and cleared by run when run's wait ends.
    */
   volatile boolean messageProcessed;
   String instanceID = Delegate.createUniqueId();
   
   /**
    * Only the local lists are built here. No remote session exists until one is first needed.
    */
   FSSessionProxy(FSSessionFactory fact) {
      instanceID = Delegate.createUniqueId();
      senders = new ArrayList();
      receivers = new ArrayList();
      messageDelivered = new ArrayList();
      factory = fact;
   }

   /**
    * Only stores the settings. The JMSException in the signature is never thrown here, and no
    * remote contact is made.
    */
   void initialize(boolean tx, int ack, String usr, String pass,
                   FSConnection con) throws JMSException {
      transacted = tx;
      acknowledge = ack;
      connection = con;
      user = usr;
      password = pass;  
   }

   /**
    * A null result is accepted by every caller, which then skips the remote step and returns
    * normally.
    */
   abstract FSSession createRemSession() throws JMSException;

   void setMainSession(FSSessionProxy ms) {
      mainSession = ms;
   }

   void addMessageDelivered(String id) {
      messageDelivered.add(new String(id));
   }

   /**
    * A non-null listener is exported even when no remote session exists yet. In that case the
    * method returns before the listener is handed to any remote session.
    */
   synchronized void setExceptionListener(FSExceptionListenerImpl el)
   throws JMSException {
      try {
         if (el != null) el.export(true);
         if (session == null) return;
         session.setExceptionListener(el);
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }

   FSSession getRemote() {
      return session;
   }

   /**
    * Repeated calls return at once. Failures closing individual receivers are printed and the loop
    * goes on, so one bad consumer does not stop the others from closing.
    */
   public synchronized void close() throws JMSException {
      if (closed) return;
      // Set before the receivers are closed, so stateChanged returns early for any events this
      // triggers and the index loop over receivers is not shortened under it.
      closed = true;
      // Wakes any thread blocked in run, so it sees closed and returns.
      notifyAll();
      int sz = receivers.size();
      Object r;
      for(int i = 0; i < sz; i++) {
         try {
            r = receivers.get(i);
            if (r instanceof QueueBrowser)
               ((QueueBrowser)r).close();
            else ((MessageConsumer)r).close();
         }
         catch(JMSException x) {
            x.printStackTrace();
         }
      }
      receivers.clear();
      sz = senders.size();
      StateChangedEvent evt = new StateChangedEvent(StateChangedEvent.CLOSED, this);
      for(int i = 0; i < sz; i++) {
         ((FSSender)senders.get(i)).stateChanged(evt);
      }

      try {
         // A remote close failure is thrown before senders.clear runs. The receivers have already
         // been cleared by then.
         if (session != null) session.close();
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
      senders.clear();
   }

   /**
    * Example: after two deliveries recorded as IDs a and b with a main session set, commit calls
    * mainSession.commit([a, b]) and empties the list. A later commit with nothing recorded uses
    * this session's own remote side and passes null as the ID list.
    */
   public synchronized void commit() throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      if (!transacted) throw new javax.jms.IllegalStateException(
                                "non-transacted");
      try {
         if (mainSession != null && messageDelivered.size() != 0) {
            mainSession.commit(messageDelivered);
            messageDelivered.clear();
         }
         else {
            if (session == null) session = createRemSession();
            if (session == null) return;
            txId = session.commit(null);
         }
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }

   /**
    * Package-level target of another session's forwarded commit. Unlike the public commit, it does
    * not check the transacted flag.
    */
   synchronized void commit(ArrayList ids) throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      if (session == null) session = createRemSession();
      if (session == null) return;
      try {
         txId = session.commit(ids);
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }

   public synchronized boolean getTransacted() throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      return transacted;
   }

   /**
    * No transacted check is made. The remote session is created on demand just as in commit.
    */
   public synchronized void recover() throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      if (session == null) session = createRemSession();
      if (session == null) return;
      try {
         session.recover();
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }

   /**
    * Uses the same routing as commit, but calls rollback on the main session or on the remote
    * side.
    */
   public synchronized void rollback() throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      if (!transacted) throw new javax.jms.IllegalStateException(
                                "non-transacted");
      try {
         if (mainSession != null && messageDelivered.size() != 0) {
            mainSession.rollback(messageDelivered);
            messageDelivered.clear();
         }
         else {
            if (session == null) session = createRemSession();
            if (session == null) return;
            txId = session.rollback(null);
         }
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }

   synchronized void rollback(ArrayList ids) throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      if (session == null) session = createRemSession();
      if (session == null) return;
      try {
         txId = session.rollback(ids);
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }

   /**
    * Pairs with run: the flag is set before notifyAll, so a waiter that wakes sees it and leaves
    * its loop.
    */
   synchronized void setMessageProcessed() {
      messageProcessed = true;
      notifyAll();
   }

   /**
    * Blocks until setMessageProcessed is called or the session closes, waking at least every 10
    * seconds to recheck;
    * interrupts are swallowed and do not end the wait.
    */
   public synchronized void run() {
      if (closed) return;
      do {
         try { 
            wait(10000);
         }
         catch(Exception x) {}

      } while(!messageProcessed && !closed);
      // Cleared so that the next run call waits for a new signal. When run returns early on a
      // closed session, the flag is left as it was.
      messageProcessed = false;
   }

   public MessageListener getMessageListener() throws JMSException {
      return internalListener;
   }

   /**
    * The listener is pushed only to receivers that are FSConsumer instances. Browsers and other
    * consumer types keep whatever listener they had.
    */
   public synchronized void setMessageListener(MessageListener lst)
   throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      internalListener = lst;
      int sz = receivers.size();
      Object r;
      for(int i = 0; i < sz; i++) {
         r = receivers.get(i);
         if (r instanceof FSConsumer) {
            FSConsumer rcv = (FSConsumer)r;
            rcv.setInternalListener(lst);
         }
      }
   }

   public synchronized TextMessage createTextMessage() throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      return Delegate.createTextMessage(null);
   }

   public synchronized TextMessage createTextMessage(String msg)
   throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      return Delegate.createTextMessage(msg);
   }

   public synchronized BytesMessage createBytesMessage() throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      return new FSBytesMessage();
   }

   public synchronized Message createMessage() throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      return new FSMessage();
   }

   public synchronized MapMessage createMapMessage() throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      return new FSMapMessage();
   }

   public synchronized ObjectMessage createObjectMessage()
   throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      return new FSObjectMessage();
   }

   /**
    * The payload is set before the message is returned, so a failure in setObject surfaces here
    * rather than at send time.
    */
   public synchronized ObjectMessage createObjectMessage(Serializable o)
   throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      FSObjectMessage msg = new FSObjectMessage();
      msg.setObject(o);
      return msg;
   }

   public synchronized StreamMessage createStreamMessage()
   throws JMSException {
      if (closed) throw new javax.jms.IllegalStateException("closed");
      return new FSStreamMessage();
   }

   public void unsubscribe(String name) throws JMSException {
   }

   public TemporaryQueue createTemporaryQueue() throws JMSException {
      return null;
   }

   public TemporaryTopic createTemporaryTopic() throws JMSException {
      return null;
   }

   public TopicSubscriber createDurableSubscriber(Topic topic, String name)
   throws JMSException {
      return null;
   }

   public TopicSubscriber createDurableSubscriber(Topic topic,
                                                  String name,
                                                  String messageSelector,
                                                  boolean noLocal)
   throws JMSException {
      return null;
   }

   public Topic createTopic(String topicName) throws JMSException {
      return null;
   }

   public QueueBrowser createBrowser(Queue queue) throws JMSException {
      return null;
   }

   public QueueBrowser createBrowser(Queue queue, String messageSelector)
   throws JMSException {
      return null;
   }

   public Queue createQueue(String queueName) throws JMSException {
      return null;
   }

   public MessageConsumer createConsumer(Destination destination)
   throws JMSException {  
      return null;
   }

   public MessageConsumer createConsumer(Destination destination,
                                         String messageSelector)
   throws JMSException {
      return null;
   }

   public MessageConsumer createConsumer(Destination destination,
                                         String messageSelector,
                                         boolean noLocal)
   throws JMSException {
      return null;
   }

   public MessageProducer createProducer(Destination destination)
   throws JMSException {
      return null;
   }

   public int getAcknowledgeMode() throws JMSException {
      return 0;
   }

   /**
    * Events from a consumer or browser only remove it from receivers. A connection CLOSED event
    * closes this session and prints any failure. Connection STARTED or STOPPED events are passed
    * on to each receiver, and the cast means a receiver that is not a StateListener raises
    * ClassCastException.
    */
   synchronized void stateChanged(StateChangedEvent evt)
   throws JMSException {
      if (closed) return;
      int state = evt.getState();
      Object source = evt.getSource();
      if ((source instanceof MessageConsumer) ||
          (source instanceof QueueBrowser)) {
         receivers.remove(source);
      }
      else if(source instanceof FSConnection) {
         if (state == StateChangedEvent.CLOSED) {
            try {
               close(); 
            }
            catch(JMSException x) {
               x.printStackTrace();
            } 
         }
         else if(state == StateChangedEvent.STARTED || state == StateChangedEvent.STOPPED) {
            int sz = receivers.size();
            for(int i = 0; i < sz; i++) {
               ((StateListener)receivers.get(i)).stateChanged(evt); 
            }
         }
      }
   } 

   /**
    * Any failure while reading the connection's client ID yields null instead of an exception.
    */
   String getClientID() {
      try {
         return connection.getClientID();
      }
      catch(Exception x) {
         return null;
      }
   }

   String getTxID() {
      return txId;
   }

   /**
    * Reads the user stored on the connection, not the user kept by this session.
    */
   String getUserID() {
      return connection.user;
   }

   boolean isConnectionStarted() {
      return connection.isStarted();
   }

   /**
    * Sends this session's stored user and password with the check. If no remote session can be
    * created, the method returns without any remote check.
    */
   void checkPermission(int type, Destination dest, String sel)
   throws JMSException {
      if (session == null) session = createRemSession();
      if (session == null) return;
      try {
         session.checkPermission(type, user, password, dest, sel);  
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }

   int getAcknowledge() {
      return acknowledge;
   }

   /**
    * Closes the session during finalization and discards any exception.
    */
   public void finalize() {
      try {
         close();
      }
      catch(Exception x) {}
   }

   String getInstanceID() {
      return instanceID;
   }

   FSConnection getConnection() {
      return connection;
   }
}
