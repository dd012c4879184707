package zenvizo.jms;

import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * Temporary topic whose name is allocated by the remote session.
 */
public class FSTemporaryTopic extends FSTopic implements TemporaryTopic {
   static final long serialVersionUID = -2401367203284754056L;
   FSSession session;

   FSTemporaryTopic() {
   }

   /**
    * Asks the remote session for a new temporary name; the no-argument constructor leaves both
    * name and session unset.
    */
   FSTemporaryTopic(FSSession ses) throws JMSException {
      session = ses;
      try {
         topicName = session.createTemporary();
      }
      catch(RemoteException x) {
         throw new JMSException(x.toString());
      }
   }

   /**
    * Delete a temporary topic.
    *
    * @exception JMSException if JMS implementation fails to delete the
    *                         topic due to some internal error.
    *
    */
    public void delete() throws JMSException {
       // Deletion goes through the session that created the topic, so session must be set first.
       try {
          session.deleteTemporary(topicName);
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
    * Format is name:topic:true:session, e.g. "t1:topic:true:" followed by the session text; falls
    * back to "topic" if the name cannot be read.
    */
   public String toString() {
      try {
         StringBuffer sb = new StringBuffer(getTopicName());
         sb.append(':');
         sb.append("topic");
         sb.append(':');
         sb.append("true");
         sb.append(':');
         sb.append(session.toString());
         return sb.toString();
      }
      catch(JMSException x) { return "topic"; }
   }
}
