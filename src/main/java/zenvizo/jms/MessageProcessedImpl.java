package zenvizo.jms;

import java.io.File;

import zenvizo.jms.filter.MessageProcessed;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

/**
 * Implementation of the MessageProcessed interface suitable 
 * for configuring standard tasks done after the processing 
 * of a file.
 */
public class MessageProcessedImpl implements MessageProcessed
{
	/**
	 * Setting these to an empty string or null turns off the matching step; delete runs only for
	 * the exact string "true".
	 */
	String suffix = "OK"; // by default
	String backup;
	String zipFile;
	String delete = "true"; // by default

	/**
	 * messageProcessed is the callback called whenever 
	 * a message has been processed.
	 */
	public void messageProcessed(File file)
	{
		// Removes the companion file whose name has the extension replaced by the suffix, for
		// example a.dat becomes a.OK.
		if (suffix != null &&
			suffix.length() > 0) // means do suffix
		{
			// gets root name
			int idx = file.getAbsolutePath().lastIndexOf(".");
			// idx > 0 also matches a dot in a directory name when the file itself has no
			// extension.
			if (idx > 0)
			{
				String name = file.getAbsolutePath().substring(0,idx);
				File validator = new File(name+"."+suffix);
				if (validator.exists())
				{
					try
					{
						validator.delete();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		if (backup != null &&
			backup.length() > 0) //means do backup
		{
			// Replaces the field with its resolved value, so the expansion happens only on the
			// first call.
			backup = StringUtility.parseSystemProperty(backup);
			try
			{
				File backupDir = new File(backup);
				backupDir.mkdirs();
				// A backup or zip failure is printed and the file is still deleted afterwards: the
				// message has been delivered, and a file left in the directory would be taken again as
				// a new message.
				FileUtility.CopyFile(file,backupDir); 
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		if (zipFile != null &&
			zipFile.length() > 0) // means zip file
		{
			zipFile = StringUtility.parseSystemProperty(zipFile);
			try
			{
				File zip = new File(zipFile);
				File dir = zip.getParentFile();
				// getParentFile is null for a bare file name, which then needs no directory
				// to be created.
				if (dir != null && !dir.exists())
					dir.mkdirs();
				ZipUtility.AddToZip(file,null,zip,false);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if ("true".equals(delete)) // means remove file
		{
			try
			{
				boolean b = file.delete();
				if (!b)
				{
					System.err.println("MessageProcessedImpl ["+file.getAbsolutePath()+"] : can't delete file");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * setSuffix.
	 */
	public void setSuffix(String s)
	{
		suffix = s;
	}

	/**
	 * setBackup.
	 */
	public void setBackup(String s)
	{
		backup = s;
	}

	/**
	 * setZipFile.
	 */
	public void setZipFile(String s)
	{
		zipFile = s;
	}

	/**
	 * setDelete.
	 */
	public void setDelete(String s)
	{
		delete = s;
	}
}
