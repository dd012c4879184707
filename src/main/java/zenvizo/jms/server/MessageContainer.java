/*
 * Tracks one delivered message with its destination, message ID, consumer ID, data file and
 * creation time. equals matches containers on destination, message ID and consumer ID, and the
 * acknowledge/end pair tells which of the two events came second.
 */
package zenvizo.jms.server;

import java.io.File;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

import zenvizo.jms.Delegate;
import zenvizo.jms.StreamMessageBase;
import zenvizo.jms.server.conf.DestinationDefinition;

public class MessageContainer
{
	Message msg;
	long processed = 0;
	Destination destination;
	String messageId;
	String consumerId;
	File file;
	/**
	 * Start of the acknowledge timeout; reset() restarts it.
	 */
	long creationTime = System.currentTimeMillis();
	boolean ended;
	boolean acked;
	
	/**
	 * Stream messages are kept as given; others pass through Delegate.duplicate. A failing
	 * getJMSMessageID is printed and leaves messageId null.
	 */
	MessageContainer(Destination q, Message m) {
		if (!(m instanceof StreamMessageBase)) {
            msg = Delegate.duplicate(m);
        } else {
            msg = m;
        }
		destination = q;
		try {
			messageId = msg.getJMSMessageID();
		} catch (JMSException x) {
			x.printStackTrace();
		}
		consumerId = Delegate.getConsumerID(msg);
	}

	Message getMessage() {
		return msg;
	}
	
	void resetMessage(Message m) {
		if (!(m instanceof StreamMessageBase)) {
			msg = Delegate.duplicate(m);
		} else {
            // For a stream message, the message being replaced has its content set to null first.
            Delegate.setContent(msg, null);
			msg = m;
		}

		try {
			messageId = msg.getJMSMessageID();
		} catch (JMSException x) {
			x.printStackTrace();
		}
		consumerId = Delegate.getConsumerID(msg);
	}

	Destination getDestination() {
		return destination;
	}

	String getJMSMessageID() {
		return messageId;
	}

	String getConsumerID() {
		return consumerId;
	}

	void setFile(File f) {
		file = f;
	}

	File getFile() {
		return file;
	}

	/**
	 * Transacted consumers never expire. Otherwise the timeout comes from the destination, then
	 * the server config, then 3600000 ms (one hour), each used only if positive; with both at 0, a
	 * container created 61 minutes ago has expired.
	 */
	boolean isAcknowledgeExpired(boolean tx) {
		String destName = null;
		try {
			if (destination instanceof Queue) {
				destName = ((Queue)destination).getQueueName();
			} else {
				destName = ((Topic)destination).getTopicName();
			}
		} catch (JMSException x) {}
		DestinationDefinition dd = FSBroker.getDestinationDefinition(destName);

		long to = -1;
		if (tx) {
			return false;
		} else {
			to = dd.getAckTimeout();
			if (to <= 0) {
				to = FSBroker.getServerConfig().getAckTimeout();
			}
			if (to <= 0) {
				to = 3600000;
			}
		}

		return (System.currentTimeMillis() - creationTime) > to;
	}

	public String toString() {
		return toString(destination, messageId, consumerId);
	}

	/**
	 * Builds "destination:messageId:consumerId"; a name lookup that throws leaves the destination
	 * part empty.
	 */
	static String toString(Destination dest, String mesId, String consId) {
		StringBuffer sb = new StringBuffer();
		try {
			if (dest instanceof Queue) {
				sb.append(((Queue)dest).getQueueName());
			} else {
				sb.append(((Topic)dest).getTopicName());
			}
		} catch (JMSException x) {}
		sb.append(':');
		sb.append(mesId);
		sb.append(':');
		sb.append(consId);
		return sb.toString();
	}

	public boolean equals(Object o) {
		if ((o != null) && (o instanceof MessageContainer)) {
			MessageContainer comp = (MessageContainer)o;

			if (!destination.equals(comp.getDestination())) {
				return false;
			}
			if (!messageId.equals(comp.getJMSMessageID())) {
				return false;
			}
			if (!consumerId.equals(comp.getConsumerID())) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

    void increaseProcessed(int size) {
        processed += size;
    }

    long getProcessed() {
        return processed;
    }
    
    /**
     * Each of acknowledge and end sets its own flag and returns false, unless the other already
     * happened, in which case it returns true and sets nothing. So whichever comes second returns
     * true.
     */
    synchronized boolean acknowledge() {
    	if (ended) {
            return true;
        }
    	
    	acked = true;
    	return false;
    }
    
    synchronized boolean end() {
		if (acked) {
            return true;
        }
		
		ended = true;
		return false;
    }
    
    synchronized void reset() {
    	creationTime = System.currentTimeMillis();
    }
}
