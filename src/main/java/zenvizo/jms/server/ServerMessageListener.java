package zenvizo.jms.server;

import javax.jms.Destination;

import zenvizo.jms.FSMessageListener;

/**
 * Listener du cote JeeFS uniquement
 */
public interface ServerMessageListener extends FSMessageListener {
	/** Identifiant du consommateur */
	public String getConsumerID();
	/** Selecteur eventuel */
	public String getSelector();
	/** Destination */
	public Destination getDestination();
	/** Si cette session est transactionnelle */
	public boolean getTransacted();
}
