package zenvizo.jms.filter;

import java.io.File;

/**
 * The interface of a StableMessageVerifier. It is used for using a user
 * implemented stable message verification.
 * @see zenvizo.jms.filter.StableMessage
 */
public interface StableMessageVerifier { 
	/**
	 * Allow to ask if the message has to be considered as a
	 * stable one. 
	 * @param buff The content that may be analyzed
	 * @return true if the message has to be considered as stable
	 */	
	public boolean verify(byte[] buff);

	/**
	 * Allow to ask if the message has to be considered as a
	 * stable one. 
	 * @param file The message to verify
	 * @return true if the message has to be considered as stable
	 */
	public boolean verify(File file);
}
