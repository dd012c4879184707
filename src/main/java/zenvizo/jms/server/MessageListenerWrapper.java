package zenvizo.jms.server;

import java.rmi.RemoteException;
import java.util.Date;

import javax.jms.Destination;
import javax.jms.Message;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSMessageListener;

/**
 * Wraps a client listener, counting its in-flight messages and capping them at the listener's
 * maxMessages. testAccept reserves a slot before delivery, onMessage hands the message on, and
 * endProcess frees the slot and wakes threads waiting on the interaction once the listener leaves
 * the full state.
 */
public class MessageListenerWrapper implements ServerMessageListener
{
	SessionListener sessionListen;
	FSMessageListener messageListen;
	Destination dest;
	String selector;
	String consumerId;
	boolean transacted;
	int maxMessages = Integer.MAX_VALUE;
	/**
	 * One below maxMessages; reaching it on release means the listener was just full.
	 */
	int canProcessLimit = maxMessages - 1;
	volatile int processing;
	FSInteraction interact;

	MessageListenerWrapper(
			FSMessageListener ml,
			SessionListener sl,
			Destination d,
			String sel, 
			String id, 
			boolean tx)
	{
		messageListen = ml;
		sessionListen = sl;
		dest = d; 
		if (sel == null) {
			selector = "";
		} else {
			selector = sel;
		}
		consumerId = id;
		transacted = tx;
		// If the listener cannot report a limit, maxMessages stays Integer.MAX_VALUE.
		try {
			maxMessages = ml.getMaxMessages();
			canProcessLimit = maxMessages - 1;
		} catch (RemoteException x) {}
	}
	
	public void onMessage(Message msg)
		throws RemoteException
	{
		if (msg != null) {
			Delegate.setConsumerID(msg, consumerId);

			// A message the session refuses returns here without calling the listener or
			// endProcess.
			if (!sessionListen.toReceiver(dest, msg)) {
				return;
			}
		}

        if (interact != null) {
	        if (interact.debugFire()) {
				try {
					interact.debugWriter.println("JeeFS.F> " + new Date() + " onMessage " + msg.getStringProperty("FileName") + " " + dest);
				} catch (Exception x) {}
			}
        }

        // endProcess runs even if the listener throws; a null msg still reaches the listener but
        // frees no slot.
        try {
			messageListen.onMessage(msg);
		} catch (RemoteException x) {
			throw x;
		} finally {
			endProcess(msg);
		}
		
		if (msg != null) {
			sessionListen.touch();
		}
	}
	
	public int getMaxMessages()
		throws RemoteException
	{
		return messageListen.getMaxMessages();
	}

	public String getConsumerID() {
		return consumerId;
	}
	
	public String getSelector() {
		return selector;
	}
	
	public Destination getDestination() {
		return dest;
	}

	public boolean getTransacted(){
		return transacted;
	}
	
	int getProcessing() {
		return processing;
	}
	
	synchronized boolean testAccept() {
		if (processing < maxMessages) {
			++processing;
			if (interact != null) {
		        if (interact.debugFire()) {
					interact.debugWriter.println("JeeFS.F> " + new Date() + " testAccept ok processing " + processing + " " + dest);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * With maxMessages 3, processing falling from 3 to 2 equals canProcessLimit and wakes waiters
	 * on interact; drops to 1 or 0 wake nobody.
	 */
	void endProcess(Object msg) {
		if (msg != null) {
			int now;
			synchronized(this) {
				now = --processing;
			}
			if (interact != null) {
				if (now == canProcessLimit) {
					synchronized(interact) {
						interact.notifyAll();
					}
				}
			}
		}
		if (interact != null) {
	        if (interact.debugFire()) {
				interact.debugWriter.println("JeeFS.F> " + new Date() + " endProcess processing " + processing + " " + dest);
			}
		}
	}
	
	/**
	 * Decrements without notifying and detaches the interaction at zero.
	 */
	void unprocess() {
		synchronized(this) {
			if (--processing == 0) {
                interact = null;
            }
		}
	}
	
	void setInteraction(FSInteraction inter) {
		interact = inter;
	}
}
