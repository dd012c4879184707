/*
 * Runs after a gateway has read a file over SMB. It renames the file by the rule in renameFile,
 * then deletes the control file named from the original name. The client must be an SmbFile;
 * anything else throws IllegalArgumentException. A failed rename or delete is written to
 * debugWriter only when _debug_ is set, and the other step still runs.
 */
package zenvizo.jms;

import jcifs.smb.SmbFile;

import zenvizo.jms.gw.GatewayReadComplete;

public class SmbReadCompleteImpl extends GatewayCompleteImpl implements GatewayReadComplete
{
	public void readCompleted(Object client, String fileName)
	{
		if (!(client instanceof SmbFile))
		{
			String cli = (client == null) ? "null" : client.getClass().getName();
			throw new IllegalArgumentException("SmbReadCompleteImpl: can't use '"+cli+"' client");
		}
		SmbFile smbFile = (SmbFile)client;

		// When renameFile returns the same name, no rename is attempted.
		String newName = renameFile(fileName);
		String origName = fileName;
		// rename
		if (!newName.equals(fileName))
		{
			try
			{
				SmbFile newfile = new SmbFile(smbFile,newName);
				// The control file keeps the original name, renamed or not.
				smbFile.renameTo(newfile);
				fileName = newName;
			}
			catch(Exception e)
			{
				if (_debug_)
				{
					debugWriter.println("SmbReadCompleteImpl (rename) : "+newName+": "+e.toString());
				}
			}
		}

		String ctrlFileName = createControlFileName(origName);
		// A null control name means no control file is used, so nothing is deleted.
		if (ctrlFileName != null)
		{
			try
			{
				SmbFile ctrlfile = new SmbFile(smbFile,ctrlFileName);
				ctrlfile.delete();
			}
			catch(Exception e)
			{
				if (_debug_)
				{
					debugWriter.println("SmbReadCompleteImpl (ctrl) : "+ctrlFileName+": "+e.toString());
				}
			}
		}
	}
}
