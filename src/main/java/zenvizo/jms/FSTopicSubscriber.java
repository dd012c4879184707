package zenvizo.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A client uses a TopicSubscriber for receiving messages that have been sent to
 * a topic.
 * 
 * <P>
 * A subscriber can get messages either by using the TopicSubscriber's receive
 * methods, or by registering a MessageListener, and it will then get messages
 * automatically as they arrive.
 */

public class FSTopicSubscriber extends FSConsumer implements TopicSubscriber {

	/**
	 * name is null for non-durable subscribers.
	 */
	FSTopicSubscriber(FSTopicSessionProxy ses, Topic t,
			String ms, String name, boolean noloc) {
		super(ses, t, ms);
		subName = name;
		noLocal = noloc;
	}

	/**
	 * Get the topic associated with this subscriber.
	 * 
	 * @return this subscriber's topic
	 * 
	 * @exception JMSException
	 *                if the subscriber is closed.
	 */
	public Topic getTopic() throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		return (Topic) dest;
	}

	/**
	 * NoLocal attribute for a subscriber.
	 * 
	 * @return true if locally published messages are being inhibited.
	 */
	public boolean getNoLocal() {
		// True means messages published on the same connection are not delivered here.
		return noLocal;
	}

}
