package zenvizo.jms.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

import zenvizo.jms.FSQueueSession;
import zenvizo.jms.StreamMessageBase;

/**
 * Remote FS QueueSession implementation.
 */
public class FSQueueSessionRem extends FSSessionRem implements FSQueueSession, Remote {

    public FSQueueSessionRem (FSBroker brk, boolean tx) throws RemoteException {
        super (brk, tx);
    }

    /**
     * @return boolean true if the enumeration has more messages
     */
    @Override
    public synchronized boolean hasMoreMessages (String id, String sel, Queue q) throws JMSException, RemoteException {
        touch();
        QueueInteraction inter = (QueueInteraction) broker.getDestinationManager().getInteraction(q);
        // A missing enumeration gives null here, which nextEntry treats as no file yet returned.
        List files = (List)enumerations.get (id);
        return inter.hasMoreMessages (sel, files);
    }//hasMoreMessages

    /**
     * @return Message the next message of the enumeration, or null if there is none
     */
    @Override
    public synchronized Message nextMessage (String id, String sel, Queue q) throws JMSException, RemoteException {
        touch();
        QueueInteraction inter = (QueueInteraction) broker.getDestinationManager().getInteraction(q);
        List files = (List)enumerations.get (id);
        // Each enumeration id keeps the paths already returned, so successive calls do not return
        // the same file twice.
        if (files == null) {
            files = new ArrayList();
            enumerations.put (id, files);
        }
        Message msg = inter.nextMessage (sel, files);
        // Stream messages are kept under the key receiveBlock looks up (queue, message id and this
        // session's client id), for the content transfer that follows.
        if (msg != null && msg instanceof StreamMessageBase) {
            MessageContainer mc = new MessageContainer(q, msg);
            streamMessages.put (MessageContainer.toString(q, msg.getJMSMessageID(), clientId), mc);
        }//if
        return msg;
    }//nextMessage

    @Override
    public synchronized void closeEnumeration (String id) throws JMSException, RemoteException {
        touch();
        // Dropping the enumeration forgets the paths it returned; the same id then starts over.
        enumerations.remove (id);
    }//closeEnumeration

}//FSQueueSessionRem
