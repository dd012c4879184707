/*
 * Hands messages from one queue to a server session pool. The constructor opens a non-transacted,
 * client-acknowledge session with a receiver and a sender, starts this daemon thread and then
 * registers itself as the receiver's listener. onMessage passes each message to the listener of a
 * pooled session. Every seven seconds the thread probes the session and, on failure, rebuilds
 * session, receiver, sender and listener registration.
 */
package zenvizo.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

public class FSQueueConnectionConsummer extends Thread implements
  ConnectionConsumer,
  MessageListener, MessageLimiter {

  FSQueueConnection connection;
  QueueSession session;
  QueueReceiver rcv;
  QueueSender snd;
  Queue queue;
  String selector;
  ServerSessionPool sessionPool;
  int maxMessages;
  boolean mustEnd;
  
  FSQueueConnectionConsummer(FSQueueConnection con,
			     Queue q,
			     String sel,
			     ServerSessionPool sp,
			     int max) throws JMSException {
    this.connection = con;
    this.queue = q;
    // A null selector becomes the empty string, and that value is used by every createReceiver
    // call, including the rebuild in run.
    if(sel != null)
      this.selector = new String(sel);
    else
      this.selector = "";
    this.sessionPool = sp;
    this.maxMessages = max;

    this.session = (QueueSession)
      connection.createQueueSession(false,Session.CLIENT_ACKNOWLEDGE);
    rcv = session.createReceiver(queue,selector);
    snd = session.createSender(queue);

    setDaemon(true);
    start();
    rcv.setMessageListener(this);
  }

  @Override
  public ServerSessionPool getServerSessionPool() throws JMSException {
    return sessionPool;
  }

  @Override
  public synchronized void close() throws JMSException {
    mustEnd = true;
    notifyAll();
    session.close();
  }

  @Override
  public void onMessage(Message message) {
    try {
      FSQueueSessionProxy qs = (FSQueueSessionProxy) 
	sessionPool.getServerSession().getSession();

      // Only a transacted pooled session is bound to this consumer's session and told the
      // delivered message ID.
      if (qs.getTransacted()) {
	qs.setMainSession((FSSessionProxy) session);
	qs.addMessageDelivered(message.getJMSMessageID());
      }
      qs.getMessageListener().onMessage(message);
    } catch (RuntimeException x) {
      x.printStackTrace();
      throw x;
    } catch (Throwable x) {
      x.printStackTrace();
    } finally {
      ((FSQueueSessionProxy) session).setMessageProcessed();
    }
  }

  @Override
  public int getMaxMessages() {
    return maxMessages;
  }

  @Override
  public void run() {
    synchronized(this) {
      while(!mustEnd) {
	try {
	  // The notifyAll in close ends this wait early, so the loop sees mustEnd without waiting the
	  // full seven seconds.
	  wait(7000);
	} catch(Exception x) {}
	// keep-alive: a null send checks the session, which is recreated on failure
	try {
	  snd.send(null);
	} catch(Exception x) {
	  if(mustEnd)
	    return;
	  x.printStackTrace();
	  try {
	    session.close();
	  } catch(Exception sx) {}
	  try {
	    session = (QueueSession)
	      connection.createQueueSession(false,Session.CLIENT_ACKNOWLEDGE);
	    rcv = session.createReceiver(queue,selector);
	    snd = session.createSender(queue);
	    rcv.setMessageListener(this);
	  } catch(Exception cx) {
	    cx.printStackTrace();
	  }
	}
      }
    }
  }

}
