package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Implements a topic publisher.
 * 
 * <P>
 * A client uses a TopicPublisher for sending messages to a Topic destination.
 */
public class FSTopicPublisher extends FSSender implements TopicPublisher {

	/**
	 * Sends through the session's FSSender logic; dest is the topic given here.
	 */
	FSTopicPublisher(FSTopicSessionProxy ses, Topic t) {
		super(ses, t);
	}

	/**
	 * Get the topic associated with this publisher.
	 * 
	 * @return this publisher's topic
	 */
	public synchronized Topic getTopic() throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		return (Topic) dest;
	}

	/**
	 * Publish to the topic used for creating this publisher.
	 * 
	 * @param msg
	 *            the message to publish
	 * 
	 * @exception JMSException
	 *                if JMS fails to publish the message due to no fault of
	 *                client.
	 */
	public void publish(Message msg) throws JMSException {
		if (FSConnection.isTraced())
			System.err.println("ZenvizoPublisherTrace.publish(" + msg + ")");

		// Uses this publisher's topic and its default delivery mode, priority and time to live.
		sendMsg(dest, msg, deliveryMode, priority, timeToLive);
	}

	public void publish(Message msg, int dm, int pri, long ttl)
			throws JMSException {
		if (FSConnection.isTraced())
			System.err.println("ZenvizoPublisherTrace.publish(" + msg + ")");

		sendMsg(dest, msg, dm, pri, ttl);
	}

	/**
	 * Publish to a topic.
	 * 
	 * @param t
	 *            the topic to publish this message to
	 * @param msg
	 *            the message to publish
	 * 
	 * @exception JMSException
	 *                if JMS fails to publish the message due to no fault of
	 *                client.
	 */

	public void publish(Topic t, Message msg) throws JMSException {
		if (FSConnection.isTraced())
			System.err.println("ZenvizoPublisherTrace.publish(" + msg + ")");

		sendMsg(t, msg, deliveryMode, priority, timeToLive);
	}

	/**
	 * Only this overload checks closed itself before sending.
	 */
	public void publish(Topic t, Message msg, int dm, int pri, long ttl)
			throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		if (FSConnection.isTraced())
			System.err.println("ZenvizoPublisherTrace.publish(" + msg + ")");

		sendMsg(t, msg, dm, pri, ttl);
	}
}
