package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Adds files to a zip archive that grows from call to call.
 */
public class ZipUtility
{
	private ZipUtility()
	{
	}

	/**
	 * Adds a file to a zip archive, created if missing. The entries already in the archive are
	 * kept, except one with the same name, which the new file replaces. The archive is rebuilt
	 * in a temporary file next to it, then renamed.
	 * @param file file to add
	 * @param path directory of the entry inside the archive, null for the top level
	 * @param zip the archive
	 * @param delete true deletes file once it is in the archive
	 * @throws IOException read or write error
	 */
	public static void AddToZip(File file, String path, File zip, boolean delete) throws IOException
	{
		String name = file.getName();
		if (path != null && path.length() > 0)
		{
			// Entry names use '/'. Example: path "a\b" with file x.txt gives "a/b/x.txt".
			String dir = path.replace('\\', '/');
			if (!dir.endsWith("/"))
				dir += "/";
			name = dir + name;
		}
		// Made absolute because a bare name like "out.zip" has no parent. The temporary file sits
		// beside the archive, so the rename stays on one file system.
		File parent = zip.getAbsoluteFile().getParentFile();
		File tmp = File.createTempFile(zip.getName(), ".tmp", parent);
		boolean done = false;
		try
		{
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
			try
			{
				// One buffer is shared by every copy below.
				byte[] buff = new byte[8192];
				// A zero-length file is treated as no archive, since ZipFile cannot open an empty
				// file.
				if (zip.exists() && zip.length() > 0)
				{
					ZipFile old = new ZipFile(zip);
					try
					{
						Enumeration<? extends ZipEntry> en = old.entries();
						while (en.hasMoreElements())
						{
							ZipEntry e = en.nextElement();
							// Skipping the old entry lets the new file replace it; ZipOutputStream
							// refuses a duplicate entry name.
							if (e.getName().equals(name))
								continue;
							// A fresh entry, because reusing e would carry its old sizes and CRC
							// into data that is compressed again. Only name, time and comment are
							// copied.
							ZipEntry copy = new ZipEntry(e.getName());
							copy.setTime(e.getTime());
							copy.setComment(e.getComment());
							out.putNextEntry(copy);
							copyStream(old.getInputStream(e), out, buff);
							out.closeEntry();
						}
					}
					finally
					{
						old.close();
					}
				}
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(file.lastModified());
				out.putNextEntry(entry);
				copyStream(new FileInputStream(file), out, buff);
				out.closeEntry();
			}
			finally
			{
				// Closing writes the central directory, and it must come before the rename.
				out.close();
			}
			// renameTo reports failure with false, not an exception.
			if (!tmp.renameTo(zip))
			{
				// where a rename does not replace an existing file
				if (!zip.delete())
					throw new IOException("cannot replace " + zip);
				// the new archive is now only in tmp, which is kept if the rename fails
				done = true;
				if (!tmp.renameTo(zip))
					throw new IOException("cannot rename " + tmp + " to " + zip);
			}
			done = true;
		}
		finally
		{
			// Any failure before the archive is in place removes the partial temporary file.
			if (!done)
				tmp.delete();
		}
		// Reached only after the archive was replaced; a failed delete is ignored.
		if (delete)
			file.delete();
	}

	private static void copyStream(InputStream in, ZipOutputStream out, byte[] buff) throws IOException
	{
		try
		{
			int n;
			while ((n = in.read(buff)) != -1)
			{
				out.write(buff, 0, n);
			}
		}
		finally
		{
			in.close();
		}
	}
}
