/*
 * Message producer that keeps per-producer defaults and pushes each message through its session's
 * remote FSSession. sendMsg stamps user and transaction properties and sends the header. For
 * stream messages it also streams the body. It then restores the message's access levels and fills
 * in the JMS header fields locally. close can be called directly or through a CLOSED state event,
 * and it aborts any stream still being sent.
 */
package zenvizo.jms;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

public class FSSender extends StateListener implements MessageProducer {

  FSSession session;
  FSSessionProxy sessionProxy;
  Destination dest;

  int deliveryMode = DeliveryMode.PERSISTENT;
  int priority = Message.DEFAULT_PRIORITY;
  long timeToLive = 0;
  boolean disableMessageID;
  boolean disableMessageTimestamp;
  /**
   * Volatile because close is not synchronized and may run while sendMsg holds the lock.
   */
  volatile boolean closed;
  /**
   * Set only while a stream message's content is being sent, so close can abort it from another
   * thread.
   */
  volatile StreamMessageBase streamMessage;
  /**
   * Per-call tracing to standard error is enabled with the jeefs.trace.client.calls system
   * property.
   */
  boolean traceCalls = Boolean.getBoolean("jeefs.trace.client.calls");

  FSSender(FSSessionProxy ses,Destination d) {
    super();
    this.dest = d;
    sessionProxy = ses;
    // The remote session is fetched once here, and later sends keep using this reference.
    session = sessionProxy.getRemote();
  }
  
  @Override
  public synchronized void setDeliveryMode(int dm) throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    this.deliveryMode = dm;
  }

  @Override
  public synchronized int getDeliveryMode() throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    return deliveryMode;
  }

  @Override
  public synchronized void setPriority(int p) throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    // Values from 0 to 10 inclusive are accepted, and anything else is rejected.
    if(p < 0 || p > 10)
      throw new JMSException("Illegal priority value");
    this.priority = p;
  }

  @Override
  public synchronized int getPriority() throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    return priority;
  }

  @Override
  public synchronized void setTimeToLive(long ttl) throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    this.timeToLive = ttl;
  }

  @Override
  public synchronized long getTimeToLive() throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    return timeToLive;
  }

  @Override
  public synchronized void setDisableMessageID(boolean how) throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    this.disableMessageID = how;
  }

  @Override
  public synchronized boolean getDisableMessageID() throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    return disableMessageID;
  }

  @Override
  public synchronized void setDisableMessageTimestamp(boolean how)
    throws JMSException {

    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    this.disableMessageTimestamp = how;
  }

  @Override
  public synchronized boolean getDisableMessageTimestamp() throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    return disableMessageTimestamp;
  }

  @Override
  public void send(Message msg) throws JMSException {
    sendMsg(dest,msg,deliveryMode,priority,timeToLive);
  }

  public void send(Destination q,Message msg) throws JMSException {
    sendMsg(q,msg,deliveryMode,priority,timeToLive);
  }

  @Override
  public void send(Message msg,int dm,int pri,long ttl) throws JMSException {
    sendMsg(dest,msg,dm,pri,ttl);
  }

  public void send(Destination q,Message msg,int dm,int pri,long ttl)
    throws JMSException {

    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    sendMsg(q,msg,dm,pri,ttl);
  }

  public Destination getDestination() throws JMSException {
    return dest;
  }

  synchronized void sendMsg(Destination d,Message msg,
			    int dm,int pri,long ttl)
    throws JMSException {

    if(traceCalls)
      System.err.println("FSSender.sendMsg("+msg+") on "+d);
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    String id = null;

    // A non-null message that is not an FSMessage fails this cast with ClassCastException.
    FSMessage fsmsg = (FSMessage) msg;
    int ma = 0, pa=0;
    if(msg != null) {
      ma = fsmsg.getMessageAccess();
      pa = fsmsg.getPropertiesAccess();
      // Both access levels are set to 3 for the send and restored from ma and pa in the finally
      // blocks.
      fsmsg.setMessageAccess(3);
      fsmsg.setPropertiesAccess(3);
      msg.setStringProperty("JMSXUserID",sessionProxy.getUserID());
      // JMSXProducerTXID is added only once the proxy holds a transaction ID returned by
      // initialize.
      if(sessionProxy.txId != null)
	msg.setStringProperty("JMSXProducerTXID",sessionProxy.getTxID());
    }
    if(msg != null && msg instanceof StreamMessageBase) {
      streamMessage = (StreamMessageBase) msg;
      try {
	// The header send returns the message ID that sendContent then uses to attach the body.
	id = session.send(d,msg,dm,pri,ttl);
	streamMessage.sendContent(session,d,id);
      } catch(IOException x) {
	throw new JMSException(x.toString());
      } finally {
	streamMessage = null;
	fsmsg.setMessageAccess(ma);
	fsmsg.setPropertiesAccess(pa);
      }
    } else {
      try {
	id = session.send(d,msg,dm,pri,ttl);
      } catch(RemoteException x) {
	throw new JMSException(x.toString());
      } finally {
	if(msg != null) {
	  fsmsg.setMessageAccess(ma);
	  fsmsg.setPropertiesAccess(pa);
	}
      }
    }
    // A null message is a bare send with no header to fill in.
    if(msg == null) return;
      
    if(msg.getJMSMessageID() == null)
      msg.setJMSMessageID(id);
    // A ttl of 60000 sets expiration one minute after the send, while 0 leaves expiration
    // untouched.
    if(ttl > 0)
      msg.setJMSExpiration(ttl + System.currentTimeMillis());
    msg.setJMSDestination(d);
    msg.setJMSDeliveryMode(dm);
    msg.setJMSPriority(pri);
    // The timestamp is taken after the remote send returns.
    msg.setJMSTimestamp(System.currentTimeMillis());
  }

  @Override
  public void close() throws JMSException {
    if(traceCalls)
      System.err.println("FSSender.close() on "+dest);
    if(closed) return;
    closed = true;
    try {
      // A NullPointerException here just means no stream was in flight.
      streamMessage.abort(FSSession.ABORT_TIMEOUT);
    } catch(NullPointerException x) {}
  }
  
  @Override
  void stateChanged(StateChangedEvent evt) {
    if(evt.getState() == StateChangedEvent.CLOSED) {
      try {
	close();
      } catch(JMSException x) {}
    }
  }

}
