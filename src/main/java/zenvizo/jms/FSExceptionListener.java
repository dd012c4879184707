package zenvizo.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;

/**
 * Remote callback interface that delivers a JMSException to a client's ExceptionListener.
 */
public interface FSExceptionListener extends Remote {
  /**
   * Called remotely; a RemoteException means the call failed on the way, not in the client's
   * listener.
   */
  public void onException(JMSException ex) throws RemoteException;
}
