package zenvizo.jms;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * Temporary queue whose name is allocated by the remote session.
 */
public class FSTemporaryQueue extends FSQueue implements TemporaryQueue {
   static final long serialVersionUID = -8661169081165743883L;
   FSSession session;

   FSTemporaryQueue() {
   }

   /**
    * Asks the remote session for a new temporary name; the no-argument constructor leaves both
    * name and session unset.
    */
   FSTemporaryQueue(FSSession ses) throws JMSException {
      session = ses;
      try {
         queueName = session.createTemporary();
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }
   
   /**
    * Delete temporary queue.
    *
    * @exception JMSException if JMS implementation fails to delete the
    *                         queue due to some internal error.
    *
    */

   public void delete() throws JMSException {
      // Deletion goes through the session that created the queue, so session must be set first.
      try {
         session.deleteTemporary(queueName);
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }
   
   void setSession(FSSession sess) {
      session = sess;
   }

   FSSession getSession() {
      return session;
   }

   /**
    * Format is name:queue:true:session, e.g. "q1:queue:true:" followed by the session text; falls
    * back to "queue" if the name cannot be read.
    */
   public String toString() {
      try {
         StringBuffer sb = new StringBuffer(getQueueName());
         sb.append(':');
         sb.append("queue");
         sb.append(':');
         sb.append("true");
         sb.append(':');
         sb.append(session.toString());
         return sb.toString();
      }
      catch(JMSException x) { return "queue"; }

   }
}
