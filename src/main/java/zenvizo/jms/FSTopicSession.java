package zenvizo.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Define attributes of a TopicSession for use by the proxy to talk with the FS
 * server.
 * <p>
 * All methods throw RemoteException, as required for RMI.
 */
public interface FSTopicSession extends FSSession, Remote {

	/**
	 * consumerID lets the server route messages to the matching client-side subscriber.
	 */
	public void createSubscriber(Topic topic, String name, String selector,
			boolean noLocal, String consumerID) throws JMSException,
			RemoteException;

	/**
	 * Removes a durable subscription by name on the server.
	 */
	public void unsubscribe(String name) throws JMSException,
			RemoteException;
}
