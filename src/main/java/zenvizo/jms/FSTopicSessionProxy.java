/*
 * Client-side TopicSession whose remote FSTopicSession is created lazily, on the first call that
 * needs it, through the session factory. Each create method checks that the session is open, makes
 * sure the remote session exists, and returns null when there is no factory. It then checks
 * permission and builds the local publisher or subscriber, recording it in senders or receivers.
 * createConsumer and createProducer cast their destination to Topic and delegate, and createTopic
 * never touches the remote session.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A TopicSession provides methods for creating TopicPublishers,
 * TopicSubscribers, and TemporaryTopics.
 * 
 * <P>
 * A client uses a TopicSession for creating TopicPublishers and Subscribers, for
 * both durable and non-durable subscribers.
 * <P>
 * The remote session is created on first use.
 */
public class FSTopicSessionProxy extends FSSessionProxy implements
		TopicSession, Serializable, Remote {
	static final long serialVersionUID = 7079015297931647448L;

	FSTopicSessionProxy(FSSessionFactory fact) {
		super(fact);
	}

	/**
	 * A null factory yields null, which every caller treats as "no session" by returning null or,
	 * in unsubscribe, returning silently. A RemoteException is rethrown as a JMSException carrying
	 * its text.
	 */
	synchronized FSSession createRemSession() throws JMSException {
		if (factory == null)
			return null;

		try {
			FSSession sess = factory.createFSTopicSession(transacted);
			FSExceptionListenerImpl el = connection.getFSExceptionListener();
			if (el != null)
				el.export(true);
			// txId comes from the remote initialize call, which receives the client ID, instanceID
			// and the exception listener, possibly null.
			txId = sess.initialize(getClientID(), instanceID, el);

			// The connection's client ID is marked as used only after initialize succeeds; a
			// failure before this point leaves it unmarked.
			connection.setClientIdUsed();
			return sess;
		} catch (RemoteException x) {
			throw new JMSException(x.toString());
		}
	}

	/**
	 * Create a temporary topic.
	 * 
	 * @return a temporary topic identity.
	 * 
	 * @exception JMSException
	 *                if JMS fails to create temporary topic due to some internal
	 *                error.
	 */
	public synchronized TemporaryTopic createTemporaryTopic()
			throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		if (session == null)
			session = createRemSession();

		if (session == null) // factory null
			return null;

		// Permission is checked only once a remote session exists, so with no factory the method
		// has already returned null.
		checkPermission(FSSession.CREATE_TEMPORARY, null, null);

		return new FSTemporaryTopic((FSTopicSession) session);
	}

	public synchronized TopicSubscriber createSubscriber(Topic topic)
			throws JMSException {
		return createCommonSubscriber(topic, null, null, false);
	}

	public synchronized TopicSubscriber createSubscriber(Topic topic,
			String messageSelector, boolean noLocal) throws JMSException {
		return createCommonSubscriber(topic, null, messageSelector, noLocal);
	}

	public synchronized TopicSubscriber createDurableSubscriber(Topic topic,
			String name) throws JMSException {
		// A durable subscription needs a name, so a null name fails here, before the closed check
		// in createCommonSubscriber.
		if (name == null)
			throw new NullPointerException();

		return createCommonSubscriber(topic, name, null, false);
	}

	public synchronized TopicSubscriber createDurableSubscriber(Topic topic,
			String name, String messageSelector, boolean noLocal)
			throws JMSException {
		if (name == null)
			throw new NullPointerException();

		return createCommonSubscriber(topic, name, messageSelector, noLocal);
	}

	/**
	 * A null name gives a non-durable subscriber. The local subscriber is built first because its
	 * consumerID must be sent in the remote registration.
	 */
	synchronized TopicSubscriber createCommonSubscriber(Topic topic,
			String name, String messageSelector, boolean noLocal)
			throws JMSException {

		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		if (FSConnection.isTraced())
			System.err.println("ZenvizoTopicSessionTrace.createSubscriber("
					+ topic + ",name:" + name + ",sel:" + messageSelector
					+ ")");

		if (session == null)
			session = createRemSession();

		if (session == null) // factory null
			return null;

		checkPermission(FSSession.CREATE_RECEIVER, topic, messageSelector);

		FSTopicSubscriber rcv = new FSTopicSubscriber(this, topic, messageSelector, name,
				noLocal);

		try {
			((FSTopicSession) session).createSubscriber(topic, name,
					messageSelector, noLocal, rcv.consumerID);
		} catch (RemoteException x) {
			throw new JMSException(x.toString());
		}

		// The internal listener is set and the subscriber recorded only after remote registration
		// succeeds; if registration throws, the subscriber is dropped.
		rcv.setInternalListener(internalListener);
		receivers.add(rcv);
		return rcv;
	}

	/**
	 * Create a consumer for the specified destination. This method is here to
	 * be compatible with javax.jms.Session; the destination must be a topic.
	 * 
	 * @return a consumer for the destination
	 * 
	 * @exception JMSException
	 *                if JMS fails to create a consumer for the destination due
	 *                to some internal error.
	 */
	public MessageConsumer createConsumer(Destination destination)
			throws JMSException {
		if (FSConnection.isTraced())
			System.err.println("ZenvizoTopicSessionTrace.createConsumer("
					+ destination + ")");

		// A destination that is not a Topic fails here with ClassCastException.
		return createSubscriber((Topic) destination);
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector) throws JMSException {
		if (FSConnection.isTraced())
			System.err.println("ZenvizoTopicSessionTrace.createConsumer("
					+ destination + "," + messageSelector + ")");

		return createSubscriber((Topic) destination,
				messageSelector, false);
	}

	public MessageConsumer createConsumer(Destination destination,
			String messageSelector, boolean noLocal) throws JMSException {
		if (FSConnection.isTraced())
			System.err.println("ZenvizoTopicSessionTrace.createConsumer("
					+ destination + "," + messageSelector + "," + noLocal + ")");

		return createSubscriber((Topic) destination,
				messageSelector, noLocal);
	}

	public MessageProducer createProducer(Destination destination)
			throws JMSException {
		if (FSConnection.isTraced())
			System.err.println("ZenvizoTopicSessionTrace.createProducer("
					+ destination + ")");

		return createPublisher((Topic) destination);
	}

	public synchronized TopicPublisher createPublisher(Topic topic)
			throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		if (session == null)
			session = createRemSession();

		if (session == null) // factory null
			return null;

		checkPermission(FSSession.CREATE_SENDER, topic, null);

		FSTopicPublisher snd = new FSTopicPublisher(this, topic);
		senders.add(snd);
		return snd;
	}

	public synchronized Topic createTopic(String topicName) throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		// No remote session is needed, and a null name fails with NullPointerException inside
		// setTopicName, which copies the string.
		FSTopic top = new FSTopic();
		top.setTopicName(topicName);
		return top;
	}// createTopic()

	public synchronized void unsubscribe(String name) throws JMSException {
		if (closed)
			throw new javax.jms.IllegalStateException("closed");

		if (name == null)
			throw new NullPointerException();

		// Every receiver is checked, and each is cast to FSTopicSubscriber. A name still used by
		// any open local subscriber is refused with IllegalStateException before the server is
		// contacted.
		int sz = receivers.size();
		for (int i = 0; i < sz; i++) {
			// there could be many receivers
			FSTopicSubscriber rcv = (FSTopicSubscriber) receivers.get(i);
			if (name.equals(rcv.getSubscriberName()))
				throw new javax.jms.IllegalStateException(name
						+ " : subscriber active");
		}

		if (session == null)
			session = createRemSession();

		// With no factory there is nothing to unsubscribe from, so the call returns without error.
		if (session == null)
			return;

		try {
			((FSTopicSession) session).unsubscribe(name);
		} catch (RemoteException x) {
			throw new JMSException(x.toString());
		}

	}// unsubscribe()

}
