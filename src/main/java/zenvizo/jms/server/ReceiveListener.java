/*
 * Holds the outcome of one synchronous receive. onMessage keeps the message, stamps it with the
 * consumer id, marks it checked and passes it to the session listener through toReceiver. The
 * thread that created the object is stored, and the end and checked flags are left for the caller
 * to read back.
 */
package zenvizo.jms.server;

import java.rmi.RemoteException;

import javax.jms.Destination;
import javax.jms.Message;

import zenvizo.jms.Delegate;

/**
 * Outil minimal pour realiser l'appel synchrone des receive de session
 */
public class ReceiveListener implements ServerMessageListener {
	Message message;
	SessionListener listener;
	Destination destination;
	String selector;
	String consumerId;
	Thread thread;
	boolean end;
	boolean transacted;
	boolean checked;

	ReceiveListener(SessionListener sml, Destination q, String sel, String id, boolean tx) {
		this.listener = sml;
		this.destination = q;
		this.thread = Thread.currentThread();
		this.selector=sel;
		this.consumerId=id;
		this.transacted=tx;
	}

	/**
	 * This method, setChecked and getChecked all lock on this object, so a reader of checked sees
	 * it only after the message and consumer id are stored.
	 */
	public synchronized void onMessage(Message msg) throws RemoteException {
		message = msg;
		Delegate.setConsumerID(msg,consumerId);
		setChecked(true);
		listener.toReceiver(destination,msg);
	}
	public int getMaxMessages() throws RemoteException {
		// The listener puts no limit on the number of messages it will accept.
		return Integer.MAX_VALUE;
	}
	
	Thread getThread() {
		return thread;
	}
	Message getMessage() {
		return message;
	}
	void setEnd(boolean how) {
		end=how;
	}
	boolean getEnd() {
		return end;
	}
	public Destination getDestination() {
		return destination;
	}
	public String getSelector() {
		return selector;
	}
	public String getConsumerID() {
		return consumerId;
	}
	public boolean getTransacted() {
		return transacted;
	}
	/** Le message de reponse a ete traite */
	synchronized void setChecked(boolean how) {
		this.checked=how;
	}
	synchronized boolean getChecked() {
		return checked;
	}
}
