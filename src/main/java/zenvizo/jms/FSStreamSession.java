/*
 * Remote interface for moving a message's data in blocks. Each call is keyed by destination and
 * message ID: sendBlock carries a byte array and a length, endSend and abortSend take only the
 * key, and receiveBlock adds a selector.
 */
package zenvizo.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
Internal JMS class.
*/
public interface FSStreamSession extends Remote {
   public void sendBlock(Destination dest, String msgId, byte[] data,
                         int length)
   throws JMSException, RemoteException;
   public void endSend(Destination dest, String msgId)
   throws JMSException, RemoteException;
   public void abortSend(Destination dest, String msgId)
   throws RemoteException;
   public byte[] receiveBlock(Destination dest, String selector,
                              String msgID)
   throws JMSException, RemoteException;
}
