package zenvizo.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

/**
 * Remote queue session that adds browsing over a server-side enumeration keyed by client ID.
 */
public interface FSQueueSession extends FSSession, Remote {

  /** Returns true if there are more messages in this consumer enumeration
   */  
  public boolean hasMoreMessages(String clientID,String instanceID,Queue q)
    throws JMSException, RemoteException;

  /**
   * Should only be called after hasMoreMessages returns true for the same enumeration.
   */
  public Message nextMessage(String clientID,String instanceID,Queue q)
    throws JMSException, RemoteException;

  /** Closes this consumer enumeration. */
  public void closeEnumeration(String clientID)
    throws JMSException, RemoteException;

}
