/*
 * Remote listener interface over RMI, so both of its methods can throw RemoteException to callers.
 */
package zenvizo.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.Message;

public interface FSMessageListener
    extends Remote				
{
    public void onMessage(Message m)
	throws RemoteException;

    public int getMaxMessages()
	throws RemoteException;
}
