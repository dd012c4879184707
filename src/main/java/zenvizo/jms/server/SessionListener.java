package zenvizo.jms.server;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Interface de notification d'activite
 */
public interface SessionListener {

	/**
	 * Le listener vient de recevoir un message
	 */
	public boolean toReceiver(Destination destination, Message message);
	/**
	 * Cela remet a jour la date de derniere activite
	 */
	public void touch();
}
