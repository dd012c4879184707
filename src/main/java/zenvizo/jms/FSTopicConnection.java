package zenvizo.jms;

import java.rmi.Naming;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A TopicConnection is an active connection to a publish/subscribe JMS
 * provider. A client uses a Connection to create one or more TopicSessions (for
 * publishing and subscribing from topics).
 * <P>
 * A client may also create one or more FSTopicConnectionConsumer objects for a
 * publish/subscribe TopicConnection.
 */
public class FSTopicConnection extends FSConnection implements TopicConnection {
	static final long serialVersionUID = 740802839823409598L;

	FSTopicConnection(String jndi, String usr, String pass) {
		super(jndi, usr, pass);
	}

	/**
	 * Create connection's TopicSession
	 */
	public synchronized TopicSession createTopicSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		// Each session is a fresh remote proxy looked up by the connection url.
		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		try {
			Object o = Naming.lookup(url);
			FSTopicSessionProxy ts = (FSTopicSessionProxy) o;
			ts.initialize(transacted, acknowledgeMode, user, password, this);
			// A session created on an already started connection is told so at once, with state 1
			// meaning started.
			if (started) {
				StateChangedEvent evt = new StateChangedEvent(StateChangedEvent.STARTED, this);
				ts.stateChanged(evt);
			}
			// Recorded so the connection can reach its sessions later, e.g. on close or state
			// change.
			sessions.add(ts);
			return ts;
		} catch (Exception x) {
			// Any failure, including lookup or cast, becomes a JMSException carrying the cause
			// text.
			x.printStackTrace();
			throw new JMSException(x.toString());
		}
	}

	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		if (isTraced())
			System.err.println("ZenvizoTopicConnectionTrace.createSession()");

		return createTopicSession(transacted, acknowledgeMode);
	}

	/**
	 * Create a connection consumer for this connection (optional operation).
	 * This is an expert facility not used by ordinary Zenvizo clients.
	 */
	public synchronized ConnectionConsumer createConnectionConsumer(
			Topic topic, String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");
		// A null subscription name makes the consumer non-durable.
		ConnectionConsumer cc = new FSTopicConnectionConsumer(this, topic,
				null, messageSelector, sessionPool, maxMessages);
		consumers.add(cc);
		return cc;
	}

	/**
	 * Create a durable connection consumer for this connection (optional
	 * operation). This is an expert facility not used by ordinary Zenvizo
	 * clients.
	 */
	public synchronized ConnectionConsumer createDurableConnectionConsumer(
			Topic topic, String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");
		// The subscription name makes the consumer durable across reconnects.
		ConnectionConsumer cc = new FSTopicConnectionConsumer(this, topic,
				subscriptionName, messageSelector, sessionPool, maxMessages);
		consumers.add(cc);
		return cc;
	}
}
