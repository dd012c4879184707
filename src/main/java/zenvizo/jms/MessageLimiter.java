package zenvizo.jms;

/**
 * Implement this interface to allow a more dynamic limitation 
 * of the number of messages to be processed.
 */
public interface MessageLimiter {
	/**
	 * returns the maximum number of messages to be processed.
	 */
	public int getMaxMessages();
}
