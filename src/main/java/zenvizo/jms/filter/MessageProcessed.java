package zenvizo.jms.filter;

import java.io.File;

/**
 * An object implementing this interface can be informed when the processing 
 * of a message just ended.
 */
public interface MessageProcessed {
	/**
	 * Notification of completion of message processing
	 * @param file File that has just been processed
	 */
	public void messageProcessed(File file);
}
