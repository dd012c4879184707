package zenvizo.jms.filter;

import java.io.File;

/**
 * The interface of a Filter applied on files. It is used in JMS to select
 * the files a queue is built on top of.
 */
public interface DestinationFileFilter {
	/**
	 * Returns the name of the file that has to be taken in consideration 
	 * @param file The file to be filtered
	 * @return The name of the file to be considered, or null if it is not the case
	 */	
	public String accepted(File file);
	/**
	 * Returns some string to mark the name pattern.
	 * @param fileName
	 * @return Some string that has signification for MessageFilter, or null
	 */	
	public String accepted(String fileName);	
}
