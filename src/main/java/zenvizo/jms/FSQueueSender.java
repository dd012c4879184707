/*
 * Queue-typed view of FSSender in which every send overload forwards to sendMsg. The overloads
 * that omit delivery mode, priority and lifetime use the producer's stored defaults.
 */
package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class FSQueueSender extends FSSender implements QueueSender {

  FSQueueSender(FSQueueSessionProxy ses,Queue q) {
    super(ses,q);
  }

  @Override
  public synchronized Queue getQueue() throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    return (Queue) dest;
  }

  @Override
  public void send(Message msg) throws JMSException {
    sendMsg(dest,msg,deliveryMode,priority,timeToLive);
  }

  @Override
  public void send(Message msg,int dm,int pri,long ttl) throws JMSException {
    sendMsg(dest,msg,dm,pri,ttl);
  }

  @Override
  public void send(Queue q,Message msg) throws JMSException {
    // Sends to the given queue rather than the one this sender was created for, using the stored
    // defaults.
    sendMsg(q,msg,deliveryMode,priority,timeToLive);
  }

  @Override
  public void send(Queue q,Message msg,int dm,int pri,long ttl)
    throws JMSException {

    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    sendMsg(q,msg,dm,pri,ttl);
  }

}
