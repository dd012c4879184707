/*
 * Reacts to a finished file write, whose path is the event's source, by running up to four
 * optional steps in order: copying the file to a backup directory, adding it to a zip archive,
 * creating an empty marker file and writing a ready file. Each step runs only when its setting is
 * non-null and non-empty. Errors caught in a step are printed rather than thrown, so the later
 * steps still run.
 */
package zenvizo.jms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EventObject;

import zenvizo.jms.server.WriteCompleteListener;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

public class WriteCompleteImpl implements WriteCompleteListener
{
	String backupDirectory;
	String emptyFileSuffix;
	String readyFileSuffix;
	String readyFileContent;
	String zipFile;
	
	public void writeCompleted(EventObject evt) 
	{
		// The source must be a String path; any other type throws ClassCastException.
		String fileName = (String)evt.getSource();
		
		// backup to backupDirectory
		if (backupDirectory != null && backupDirectory.length() != 0)
		{
			try
			{
				File f = new File(fileName);
				// The directory setting is passed through parseSystemProperty before use, and a
				// missing directory is created.
				String destDir = StringUtility.parseSystemProperty(backupDirectory);
				File dir = new File(destDir);
				if (!dir.exists())
					dir.mkdirs();
				String copy = destDir + File.separator + f.getName();
				
				FileUtility.CopyFile(fileName, copy);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// add to zip file
		if (zipFile != null && zipFile.length() != 0)
		{
			try
			{
				File f = new File(fileName);
				File zip = new File(StringUtility.parseSystemProperty(zipFile));
				// The archive's parent directory is created when it does not exist; a bare file
				// name has no parent and is skipped.
				File dir = zip.getParentFile();
				if (dir != null && !dir.exists())
					dir.mkdirs();
				
				ZipUtility.AddToZip(f, null, zip, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// create empty file
		if (emptyFileSuffix != null && emptyFileSuffix.length() != 0)
		{
			String emptyFile = fileName;
			// The last extension is replaced by the suffix: /data/a.txt with suffix "done" gives
			// /data/a.done, and a name with no dot just has ".done" appended.
			int pos = emptyFile.lastIndexOf('.');
			if (pos > 0)
				emptyFile = emptyFile.substring(0, pos);
			
			emptyFile += ("." + emptyFileSuffix);
			File file = new File(emptyFile);
			
			try
			{
				// createNewFile leaves an existing marker as it is.
				file.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// create ready file
		if (readyFileSuffix != null && readyFileSuffix.length() != 0)
		{
			String emptyFile = fileName;
			int pos = emptyFile.lastIndexOf('.');
			if (pos > 0)
				emptyFile = emptyFile.substring(0, pos);
			
			emptyFile += ("." + readyFileSuffix);
			File file = new File(emptyFile);
			if (readyFileContent != null && readyFileContent.length() != 0)
			{
				String s = StringUtility.escape(readyFileContent);
				s = StringUtility.parseSystemProperty(s);
				// substitute %f (file name) and %s (file size)
				pos = s.indexOf("%f");
				// Only the first %f and the first %s are replaced: "name=%f size=%s" for a
				// 120-byte /d/a.txt gives "name=/d/a.txt size=120".
				if (pos != -1)
					s = s.substring(0, pos) + fileName + s.substring(pos + 2);
				pos = s.indexOf("%s");
				if (pos != -1)
				{
					try
					{
						File fp = new File(fileName);
						s = s.substring(0, pos) + fp.length() + s.substring(pos + 2);
					}
					catch (Exception ignore) {}
				}
				
				try
				{
					FileOutputStream output = new FileOutputStream(file);
					// Uses the platform default charset and overwrites any existing ready file.
					output.write(s.getBytes());
					output.flush();
					output.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					// With no content configured, the ready file is created empty, like the
					// marker.
					file.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	public String getBackupDirectory()
	{
		return backupDirectory;
	}

	public void setBackupDirectory(String s)
	{
		backupDirectory = s;
	}

	public String getEmptyFileSuffix()
	{
		return emptyFileSuffix;
	}

	public void setEmptyFileSuffix(String s)
	{
		emptyFileSuffix = s;
	}

	public String getReadyFileSuffix()
	{
		return readyFileSuffix;
	}

	public void setReadyFileSuffix(String s)
	{
		readyFileSuffix = s;
	}

	public String getReadyFileContent()
	{
		return readyFileContent;
	}

	public void setReadyFileContent(String s)
	{
		readyFileContent = s;
	}

	public String getZipFile()
	{
		return zipFile;
	}

	public void setZipFile(String s)
	{
		zipFile = s;
	}
	
	
}
