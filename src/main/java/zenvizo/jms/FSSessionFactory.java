/*
 * Remote factory for server sessions, where the boolean chooses a transacted or non-transacted
 * queue or topic session.
 */
package zenvizo.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface FSSessionFactory extends Remote {
  /** factory method. */
  public FSQueueSession createFSQueueSession(boolean trans)
    throws RemoteException;

  /** factory method. */
  public FSTopicSession createFSTopicSession(boolean trans)
    throws RemoteException;
}
