package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole content of a file or of a class path resource.
 */
public class FileContent
{
	private FileContent()
	{
	}

	/**
	 * @param file path of the file
	 * @return the bytes of the file
	 * @throws IOException missing or unreadable file
	 */
	public static byte[] getContent(String file) throws IOException
	{
		return getContent(new File(file));
	}

	/**
	 * @param file the file
	 * @return the bytes of the file
	 * @throws IOException missing or unreadable file
	 */
	public static byte[] getContent(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return readAll(in);
		}
		finally
		{
			// Closed even when reading fails, so a failed read does not leak the file handle.
			in.close();
		}
	}

	/**
	 * Reads the class path resource dir + "/" + name.
	 * @param dir resource directory, without trailing '/'
	 * @param name resource name
	 * @param loader class loader to use, null for the loader of this class
	 * @return the bytes of the resource, null when it is not found
	 * @throws IOException unreadable resource
	 */
	public static byte[] getResourceContent(String dir, String name, ClassLoader loader) throws IOException
	{
		if (loader == null)
			loader = FileContent.class.getClassLoader();
		// Resource names always use '/', never File.separator, whatever the platform.
		InputStream in = loader.getResourceAsStream(dir + "/" + name);
		// A missing resource gives null rather than an exception, unlike getContent.
		if (in == null)
			return null;
		try
		{
			return readAll(in);
		}
		finally
		{
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int n;
		// A read may return fewer bytes than the buffer holds, so only n bytes are written; the
		// loop ends at -1.
		while ((n = in.read(buff)) != -1)
		{
			out.write(buff, 0, n);
		}
		return out.toByteArray();
	}
}
