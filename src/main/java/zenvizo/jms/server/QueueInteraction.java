package zenvizo.jms.server;

import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;

public interface QueueInteraction extends Interaction {

	/**
	 * Existence de messages parmi ceux proposes
	 */
	public boolean hasMoreMessages(String destName, List entries) throws JMSException;
	
	/**
	 * Prochain message de la liste
	 */
	public Message nextMessage(String destName, List entries) throws JMSException;
}
