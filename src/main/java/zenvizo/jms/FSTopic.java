package zenvizo.jms;

import java.io.Serializable;
import java.rmi.Remote;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Topic identified only by its name; equality and hash code both derive from it.
 */
public class FSTopic implements Topic, Serializable,
		Referenceable, Remote {
	static final long serialVersionUID = -6416361012585683985L;

	/**
	 * Starts empty so equals and hashCode work before a name is set.
	 */
	String topicName = "";
	Reference reference;

	FSTopic() {
	}

	/**
	 * Get the name of this topic.
	 * 
	 * <P>
	 * Clients that depend upon the name, are not portable.
	 * 
	 * @return the topic name of this topic.
	 * 
	 * @exception JMSException
	 *                if JMS implementation for topic fails to return the topic
	 *                name due to some internal error.
	 */
	public String getTopicName() throws JMSException {
		return topicName;
	}

	void setTopicName(String qn) {
		topicName = new String(qn);
	}

	/**
	 * Return a provider-specific identity for the destination.
	 * 
	 * @return the Topic's identity
	 */
	public String toString() {
		// Identity has the form "name:topic:false", e.g. "orders:topic:false".
		try {
			StringBuffer sb = new StringBuffer(getTopicName());
			sb.append(':');
			sb.append("topic");
			sb.append(':');
			sb.append("false");
			return sb.toString();
		} catch (JMSException x) {
			return "topic";
		}
	}

	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof FSTopic))
			return false;

		// Compares class names so a subclass never equals its parent, even with the same topic
		// name.
		if (!this.getClass().getName().equals(o.getClass().getName()))
			return false;

		try {
			return topicName.equals(((FSTopic) o).getTopicName());
		} catch (JMSException x) {
			return false;
		}
	}

	public int hashCode() {
		return topicName.hashCode();
	}

	/**
	 * The JNDI reference is built once from the current name and cached; later renames do not
	 * update it.
	 */
	public Reference getReference() {
		Reference rf = reference;
		if (rf == null) {
			reference = rf = new Reference(this.getClass().getName(),
					new StringRefAddr("name", topicName),
					FSObjectFactory.class.getName(), null);
		}
		return rf;

	} // getReference()

}
