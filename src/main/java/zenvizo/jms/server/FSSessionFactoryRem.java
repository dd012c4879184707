/*
 * Exports itself over RMI as soon as it is built, so clients can call it remotely. Each create
 * call builds a queue or topic session on the shared broker, adds it to the broker's static
 * remoteSessions collection and returns it. unexport withdraws the factory from RMI, even while
 * calls are still in progress.
 */
package zenvizo.jms.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import zenvizo.jms.FSQueueSession;
import zenvizo.jms.FSSessionFactory;
import zenvizo.jms.FSTopicSession;

/**
 * Remote session factory: creates the broker side of each client session.
 */
public class FSSessionFactoryRem implements FSSessionFactory {

    FSBroker broker;

    public FSSessionFactoryRem(FSBroker brk) throws RemoteException {
	broker = brk;
	// Port 0 lets RMI choose any free port.
	UnicastRemoteObject.exportObject(this, 0);
    }

    public FSQueueSession createFSQueueSession(boolean trans) throws RemoteException {
	FSQueueSessionRem session = new FSQueueSessionRem(broker, trans);
	FSBroker.remoteSessions.add(session);
	return session;
    }

    public FSTopicSession createFSTopicSession(boolean trans) throws RemoteException {
	FSTopicSessionRem session = new FSTopicSessionRem(broker, trans);
	FSBroker.remoteSessions.add(session);
	return session;
    }

    void unexport() throws RemoteException {
	UnicastRemoteObject.unexportObject(this, true);
    }
}
