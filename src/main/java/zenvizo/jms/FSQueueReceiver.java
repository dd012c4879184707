/*
 * Queue receiver that reuses FSConsumer for receiving and adds only getQueue, which fails once
 * closed and otherwise returns the destination cast to Queue.
 */
package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class FSQueueReceiver extends FSConsumer implements QueueReceiver {

  FSQueueReceiver(FSQueueSessionProxy ses,Queue q,String ms) {
    super(ses,q,ms);
  }

  @Override
  public Queue getQueue() throws JMSException {
    if(closed)
      throw new javax.jms.IllegalStateException("closed");
    return (Queue) dest;
  }
  
}
