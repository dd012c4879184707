package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import zenvizo.convert.JavaXML;

/**
 * File copy and delete, and reading and writing bean files of the configuration format.
 */
public class FileUtility
{
	private FileUtility()
	{
	}

	/**
	 * Copies src to dest, overwriting it in place; when dest is a directory the copy is
	 * dest/src.getName().
	 */
	public static void CopyFile(File src, File dest) throws IOException
	{
		CopyFile(src, dest, true);
	}

	/**
	 * Copies src to dest (dest/src.getName() when dest is a directory).
	 * @param overwrite when false an existing destination is kept and an IOException is thrown
	 */
	public static void CopyFile(File src, File dest, boolean overwrite) throws IOException
	{
		// A directory destination takes the source's name: copying a/x.txt to b writes b/x.txt.
		if (dest.isDirectory()) dest = new File(dest, src.getName());
		// Checked before opening, because FileOutputStream truncates an existing file.
		if (!overwrite && dest.exists()) throw new IOException("exists: " + dest);
		InputStream in = new FileInputStream(src);
		try
		{
			// Opened after the input, so a missing source leaves dest untouched.
			OutputStream out = new FileOutputStream(dest);
			try
			{
				byte[] buff = new byte[8192];
				// read returns -1 at the end of the stream, which also ends this loop.
				for (int n; (n = in.read(buff)) > 0; ) out.write(buff, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/** Copies the file at path src to the path dest, see CopyFile(File,File). */
	public static void CopyFile(String src, String dest) throws IOException
	{
		CopyFile(new File(src), new File(dest));
	}

	/** @return true when the file at path was deleted */
	public static boolean DeleteFile(String path)
	{
		// Also false when the path does not exist or is a non-empty directory.
		return new File(path).delete();
	}

	/**
	 * Reads a bean file, as FastObjectLoader.load does; standard files such as web.xml need no
	 * class attribute.
	 */
	public static Object ReadFromXml(File file) throws IOException
	{
		return FastObjectLoader.read(file);
	}

	/**
	 * Writes the bean as a standard XML file (ISO-8859-1): no class attributes and no comments,
	 * so a WebApp gives a plain web.xml.
	 * @param indent true to indent the elements
	 */
	public static void WriteToStdXml(File file, Object bean, boolean indent) throws Exception
	{
		JavaXML conv = new JavaXML();
		conv.setFormat("class-attributes=false");
		conv.setFormat(indent ? "indent=2" : "indent=0");
		String content = (String) conv.convert(bean);
		// Characters outside ISO-8859-1 are written as '?'.
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1");
		try
		{
			out.write(content);
		}
		finally
		{
			out.close();
		}
	}
}
