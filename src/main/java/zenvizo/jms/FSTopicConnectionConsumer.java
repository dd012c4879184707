package zenvizo.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * TopicConnectionConsumer. Intended for internal Zenvizo use only.
 * 
 * <p>
 * A client uses a ConnectionConsumer to assign a number of sessions to process
 * messages arriving on a connection. ConnectionConsumer is an optional facility
 * for Zenvizo servers.
 * 
 * <p>
 * A Zenvizo implementation :
 * <ul>
 * <li>creates a TopicSubscriber and a TopicPublisher on its own session.
 * <li>fires up a daemon thread that publishes to the topic periodically and
 * rebuilds the session when that fails.
 * <li>hands each received message to the listener of a session taken from the
 * server session pool.
 * </ul>
 */
public class FSTopicConnectionConsumer extends Thread
		implements ConnectionConsumer, MessageListener, MessageLimiter {

	FSTopicConnection connection; // Connection consumer is based on
	TopicSession session; // Consumer's session (not the clients')
	TopicSubscriber rcv; // Consumer's consumer
	TopicPublisher snd; // Consumer's producer

	Topic topic;
	String selector;

	ServerSessionPool sessionPool; // The client's sessions(s)
	int maxMessages; // The client's max-messages
	String subName;
	boolean mustEnd;

	/**
	 * Builds its own session, subscriber and publisher, starts the probe thread, and only then
	 * installs itself as listener.
	 */
	FSTopicConnectionConsumer(FSTopicConnection con, Topic t, String name,
			String sel, ServerSessionPool sp, int max) throws JMSException {
		connection = con;
		topic = t;
		// A null selector becomes the empty string before the subscriber is created.
		if (sel != null)
			selector = new String(sel);
		else
			selector = "";
		sessionPool = sp;
		maxMessages = max;
		subName = name;

		// Client acknowledgement keeps delivery under this consumer's control rather than
		// automatic.
		session = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
		if (subName == null)
			rcv = session.createSubscriber(topic, selector, true);
		else
			rcv = session.createDurableSubscriber(topic, subName, selector,
					true);

		snd = session.createPublisher(topic);

		// Daemon so a forgotten consumer never keeps the JVM alive.
		setDaemon(true);
		start();

		rcv.setMessageListener(this);
	}

	public ServerSessionPool getServerSessionPool() throws JMSException {
		return sessionPool;
	}

	/**
	 * Stop this consumer and close its session.
	 */
	public synchronized void close() throws JMSException {
		// Set before notifyAll so the probe thread wakes and exits instead of waiting the full 7
		// seconds.
		mustEnd = true;
		notifyAll();
		session.close();
	}

	/**
	 * Get a server session from the server session pool and run its message
	 * listener on the message. For a transacted session, the consumer's session
	 * is set as main session and the message id is recorded as delivered.
	 */
	public synchronized void onMessage(Message message) {
		if (FSConnection.isTraced())
			System.err.println("FSTopicConnectionConsumerTrace.onMessage()"
					+ message);

		try {
			FSTopicSessionProxy ts = (FSTopicSessionProxy) sessionPool
					.getServerSession().getSession();
			// For a transacted pool session, delivery is tied to this consumer's session so commit
			// or rollback can account for the message.
			if (ts.getTransacted()) {
				ts.setMainSession((FSSessionProxy) session);
				ts.addMessageDelivered(message.getJMSMessageID());
			}
			ts.getMessageListener().onMessage(message);
			((FSTopicSessionProxy) session).setMessageProcessed();
		} catch (Throwable x) {
			((FSTopicSessionProxy) session).setMessageProcessed();
			x.printStackTrace();
		}
	}

	public int getMaxMessages() {
		return maxMessages;
	}

	/**
	 * Every 7 seconds publishes a null message to probe the session; if that
	 * fails, the session, subscriber and publisher are created anew.
	 */
	public void run() {
		synchronized (this) {
			while (!mustEnd) {
				try {
					wait(7000);
				} catch (Exception x) {
				}
				// Rechecked after waking so close does not trigger a last probe.
				if (mustEnd)
					return;

				try {
					snd.publish(null);
				} catch (Exception x) {
					x.printStackTrace();
					try {
						session.close();
					} catch (Exception sx) {
					}

					// we went down...
					try {
						// Rebuilds in the same order as the constructor, listener last; a failed
						// rebuild is retried on the next cycle.
						session = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
						if (subName == null)
							rcv = session.createSubscriber(topic, selector,
									true);
						else
							rcv = session.createDurableSubscriber(topic,
									subName, selector, true);

						snd = session.createPublisher(topic);

						rcv.setMessageListener(this);
					} catch (Exception cx) {
						cx.printStackTrace();
					}
				}
			}
		}
	}

}
