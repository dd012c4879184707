/*
 * Runs a server-side topic session that keeps its own list of the subscribers it created,
 * alongside the receivers handled by the base session. When a named subscription already exists,
 * createSubscriber removes the stored one if it is in use elsewhere, names another topic, or has a
 * different noLocal flag or selector, then creates the subscriber on the topic's interaction.
 * unsubscribe, closeReceiver and close take entries out of the list and remove or free them on
 * their interactions. Every public method is synchronized on the session.
 */
package zenvizo.jms.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Topic;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSTopicSession;

public class FSTopicSessionRem extends FSSessionRem implements FSTopicSession, Remote {

	ArrayList subscribers = new ArrayList();

	public FSTopicSessionRem(FSBroker brk, boolean tx) throws RemoteException {
		super(brk,tx);
	}

	// subscribers

	public synchronized void createSubscriber(Topic topic, String name,
			String sel, boolean noLoc, String consId)
			throws JMSException, RemoteException {
		touch();
		// A null selector becomes empty so that it can be compared by equals with a stored
		// subscriber's selector.
		if (sel == null)
			sel = "";

		TopicInteraction inter = null;
		if (name != null) {
			inter = destinationManager.getSubscriberInteraction(clientId, name);
			if (inter != null) {
				boolean delete = false;
				Subscriber sub = inter.getSubscriber(clientId, name);
				// A non-null consumer id means the named subscription is held by a live consumer,
				// so attaching it again is refused.
				if (sub.getConsumerId() != null)
					throw new javax.jms.IllegalStateException("Already in use");
				if (!inter.getDestinationName().equals(topic.getTopicName()))
					delete = true;
				else if (sub.getNoLocal() != noLoc
					|| !sub.getSelector().equals(sel))
					delete = true;
				if (delete)
					inter.removeSubscriber(clientId, name); // restart
			}
		}
		inter = (TopicInteraction) destinationManager.getInteraction(topic);
		Subscriber sub = inter.createSubscriber(clientId, name, sel, noLoc, consId);
		subscribers.add(sub);
	}

	public synchronized void unsubscribe(String name)
		throws JMSException, RemoteException {

		touch();
		FSTopicInteraction inter = (FSTopicInteraction) destinationManager.getSubscriberInteraction(clientId, name);
		if (inter != null) {
			inter.removeSubscriber(clientId, name);
System.err.println("FSTopicSessionRem: removeSubscriber done");
			// Only the first tracked subscriber with this name leaves the list.
			for (ListIterator it = subscribers.listIterator(); it.hasNext(); ) {
				Subscriber sub = (Subscriber) it.next();
				if (name.equals(sub.getName())) {
					it.remove();
					break;
				}
			}
		} else {
			InvalidDestinationException idx = new InvalidDestinationException(name);
			idx.printStackTrace();
			throw idx;
		}
	}

	public synchronized void closeReceiver(Destination dest, String selector, String id)
		throws JMSException, RemoteException {

		super.closeReceiver(dest, selector, id);

		for (ListIterator it = subscribers.listIterator(); it.hasNext(); ) {
			Subscriber sub = (Subscriber) it.next();
			// Every tracked subscriber with this consumer id is removed and freed on the
			// interaction for dest.
			if (id.equals(sub.getConsumerId())) {
				it.remove();
				TopicInteraction inter = (TopicInteraction) destinationManager.getInteraction(dest);
				inter.freeSubscriber(id);
			}
		}
	}
	public synchronized void close()
		throws JMSException, RemoteException {
		super.close();

		for (ListIterator it = subscribers.listIterator(); it.hasNext(); ) {
			Subscriber sub = (Subscriber) it.next();
			// The interaction is found again by rebuilding a topic from the subscriber's stored
			// destination name.
			Destination dest = Delegate.createTopic(sub.getDestination());
			try {
				TopicInteraction inter = (TopicInteraction) destinationManager.getInteraction(dest);
				inter.freeSubscriber(sub.getConsumerId());
				// An entry is removed only after freeing succeeds; on any exception the trace is
				// printed, the entry stays, and the loop goes on.
				it.remove();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
}
