package zenvizo.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

public interface FSSession extends FSStreamSession, Remote {
  /**
   * Permission codes for checkPermission.
   */
  public static final int CREATE_RECEIVER = 1;
  public static final int CREATE_SENDER = 2;
  public static final int CREATE_BROWSER = 3;
  public static final int CREATE_TEMPORARY = 4;
  public static final int ADMIN = 5;
  /**
   * Milliseconds given to abort for an in-flight stream message.
   */
  public static final int ABORT_TIMEOUT = 5000;
  public static final int BUFFER_SIZE = 8*1024;

  /** Initializes this session.
   * @param  clientID this client's ID.
   */
  public String initialize(String clientID,String instanceID,
			   FSExceptionListener l)
    throws JMSException, RemoteException;

  public void setExceptionListener(FSExceptionListener l)
    throws RemoteException;

  /**
   * Close this session and release all its resources.
   */
  public void close() throws JMSException, RemoteException;

  /**
   * Commits the current transaction.
   */
  public String commit(ArrayList sessions) 
    throws JMSException, RemoteException;

  /**
   * Recovers this session.
   */
  public void recover() throws JMSException, RemoteException;

  /**
   * Rolls back the current transaction.
   */
  public String rollback(ArrayList sessions)
    throws JMSException, RemoteException;

  /**
  * Send the given message to the given destination.
  * @return the new message id.
  */
  public String send(Destination d, Message msg,int dm,int pri,long ttl)
    throws JMSException, RemoteException;

  /**
   * Receive the next message from this consumer.
   */
  public Message receive(long tout,String msel,Destination d,
			 String did,boolean noLocal,String msgr)
    throws JMSException, RemoteException;

  /**
   * Starts an asynchronous consumer.
   */
  public void addMessageListener(FSMessageListener l,Destination d,String msgr,
				 String msel,boolean noLocal,
				 String clientID)
    throws JMSException, RemoteException;

  /**
   * Removes an asynchronous consumer.
   */
  public void removeMessageListener(Destination d,String msgr,String clientID)
    throws JMSException, RemoteException;

  /**
   * Acknowledges the given message.
   */
  public void acknowledge(String msgID,String clientID)
    throws JMSException, RemoteException;

  /**
   * Closes a (durable) subscriber.
   */
  public void closeReceiver(Destination d,String msgr,String clientID)
    throws JMSException, RemoteException;

  /**
   * Creates a temporary destination.
   */
  public String createTemporary() throws JMSException, RemoteException;

  /**
   * Deletes a temporary destination.
   */
  public void deleteTemporary(String tempDest)
    throws JMSException, RemoteException;

  /**
   * Checks for permission.
   * @param perm defined as a constant in this interface.
   */
  public void checkPermission(int perm,String clientID,String msgr,
			      Destination d,String msel)
    throws JMSException, RemoteException;

}
