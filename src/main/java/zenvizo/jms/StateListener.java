package zenvizo.jms;

import javax.jms.JMSException;

/**
 * Receives start, stop and close notifications and may fail with a JMSException.
 */
abstract class StateListener 
{
	/**
	 * Called when the state changes.
	 * @param e the event carrying the new state
	 */
	abstract void stateChanged(StateChangedEvent e) throws JMSException;
}
