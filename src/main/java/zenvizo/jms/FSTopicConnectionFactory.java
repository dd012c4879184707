/*
 * Builds topic connections that all share one URL, normalized once in the constructor so that it
 * ends in FSTopicSession. Each create method returns a new FSTopicConnection carrying that URL and
 * the given user name and password, or nulls when none are given. getReference describes the
 * factory for JNDI by its URL.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.rmi.Remote;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import zenvizo.util.URLParser;

/**
 * It is expected that JNDI name corresponds to that passed here.
 */
public class FSTopicConnectionFactory implements TopicConnectionFactory,
		ConnectionFactory, Serializable, Remote,
		Referenceable {
	static final long serialVersionUID = 5149754835966728061L;

	String url;
	Reference reference;

	FSTopicConnectionFactory(String url) {
		/*
		 * A url whose file part does not end with FSTopicSession gets
		 * "/FSTopicSession" appended.
		 */
		try {
			URLParser parsed = new URLParser(url);
			String file = parsed.getFile();
			if (!file.endsWith("FSTopicSession")) {
				// For example, a url "base" whose file part does not end in FSTopicSession becomes
				// "base/FSTopicSession", while "base/" becomes "base/FSTopicSession" with no
				// doubled slash.
				StringBuffer sb = new StringBuffer(url);
				if (!url.endsWith("/"))
					sb.append('/');
				sb.append("FSTopicSession");
				this.url = sb.toString();
			} else
				this.url = url;
		} catch (Exception x) {
			// Any failure while parsing or testing the url keeps it unchanged, including a null
			// file part, whose endsWith call throws and lands here.
			this.url = url;
		}
	}

	public TopicConnection createTopicConnection() throws JMSException {
		return new FSTopicConnection(url, null, null);
	}

	public Connection createConnection() throws JMSException {
		if (FSConnection.isTraced()) {
			System.err
					.println("ZenvizoTopicConnectionFactoryTrace.createConnection() called "
							+ Thread.currentThread());
		}

		Connection topCon = new FSTopicConnection(url, null, null);

		if (FSConnection.isTraced()) {
			System.err
					.println("ZenvizoTopicConnectionFactoryTrace.createConnection() "
							+ topCon + " " + Thread.currentThread());
		}

		return topCon;
	}

	public TopicConnection createTopicConnection(String userName,
			String password) throws JMSException {
		return new FSTopicConnection(url, userName, password);
	}

	public Connection createConnection(String userName,
			String password) throws JMSException {
		return new FSTopicConnection(url, userName, password);
	}

	/**
	 * The Reference is built on the first call and cached in the field, so later calls return the
	 * same object; FSObjectFactory is named as the factory that rebuilds this class from its "url"
	 * address.
	 */
	public Reference getReference() {
		Reference rf = reference;
		if (rf == null) {
			reference = rf = new Reference(this.getClass().getName(),
					new StringRefAddr("url", url),
					FSObjectFactory.class.getName(), null);
		}
		return rf;

	} // getReference()
}
