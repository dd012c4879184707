package zenvizo.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a Java serialized object from a file.
 */
public class Serialization
{
	private Serialization()
	{
	}

	/**
	 * @param file path of the file
	 * @return the first object of the file
	 * @throws IOException unreadable file
	 * @throws ClassNotFoundException unknown class in the stream
	 */
	public static Object readObject(String file) throws IOException, ClassNotFoundException
	{
		// A relative path is resolved against the working directory, like any File.
		return readObject(new File(file));
	}

	/**
	 * @param file the file
	 * @return the first object of the file
	 * @throws IOException unreadable file
	 * @throws ClassNotFoundException unknown class in the stream
	 */
	public static Object readObject(File file) throws IOException, ClassNotFoundException
	{
		// The buffer keeps the many small reads of the object stream from each reaching the file.
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			// Only the first object is read; anything after it in the file is ignored.
			return in.readObject();
		}
		finally
		{
			// Closing the object stream also closes the buffered and file streams under it.
			in.close();
		}
	}
}
