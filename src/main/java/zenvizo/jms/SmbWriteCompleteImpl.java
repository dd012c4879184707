/*
 * Runs after a gateway has written a file over SMB. It renames the file by the rule in renameFile,
 * then writes a control file whose name and bytes are derived from the current name. The client
 * must be an SmbFile; anything else throws IllegalArgumentException. Failures are only written to
 * debugWriter when _debug_ is set.
 */
package zenvizo.jms;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import zenvizo.jms.gw.GatewayWriteComplete;

public class SmbWriteCompleteImpl extends GatewayCompleteImpl implements GatewayWriteComplete
{
	public void writeCompleted(Object client, String fileName)
	{
		if (!(client instanceof SmbFile))
		{
			String cli = (client == null) ? "null" : client.getClass().getName();
			throw new IllegalArgumentException("SmbWriteCompleteImpl: can't use '"+cli+"' client");
		}
		SmbFile smbFile = (SmbFile)client;

		String newName = renameFile(fileName);
		// rename
		if (!newName.equals(fileName))
		{
			try
			{
				SmbFile newfile = new SmbFile(smbFile,newName);
				smbFile.renameTo(newfile);
				// After a successful rename, the control file is named after the new name. If the
				// rename fails, the original name is kept.
				fileName = newName;
			}
			catch(Exception e)
			{
				if (_debug_)
				{
					debugWriter.println("SmbWriteCompleteImpl (rename): "+newName+": "+e.toString());
				}
			}
		}

		String ctrlFileName = createControlFileName(fileName);
		if (fileName != null)
		{
			byte buff[] = createControlFileContent(fileName);
			// No content means no control file is written.
			if (buff != null)
			{
				try
				{
					SmbFile newfile = new SmbFile(smbFile,ctrlFileName);
					SmbFileOutputStream out = new SmbFileOutputStream(newfile);
					// Writes the whole buffer in one call.
					out.write(buff,0,buff.length);
					out.close();
				}
				catch(Exception e)
				{
					if (_debug_)
					{
						debugWriter.println("SmbWriteCompleteImpl (ctrl) : "+fileName+": "+e.toString());
					}
				}
			}
		}
	}
}
