/*
 * Checks whether a file read over SMB is ready to take. The answer is true when no control file
 * name is derived, false when a control file is expected but absent, and true again when checking
 * it throws. The client must be an SmbFile, otherwise IllegalArgumentException is thrown.
 */
package zenvizo.jms;

import jcifs.smb.SmbFile;

import zenvizo.jms.gw.GatewayStableMessage;

public class SmbStableMessageImpl extends GatewayCompleteImpl implements GatewayStableMessage
{
	public boolean verify(Object client, String fileName)
	{
		if (!(client instanceof SmbFile))
		{
			String cli = (client == null) ? "null" : client.getClass().getName();
			throw new IllegalArgumentException("SmbStableMessageImpl: can't use '"+cli+"' client");
		}
		SmbFile smbFile = (SmbFile)client;

		String ctrlFileName = createControlFileName(fileName);
		if (ctrlFileName != null)
		{
			try
			{
				SmbFile ctrlfile = new SmbFile(smbFile,ctrlFileName);
				boolean b = ctrlfile.exists();
				if (_debug_)
				{
					debugWriter.println("SmbStableMessageImpl: "+ctrlFileName+" "+b);
				}
				return b;
			}
			catch(Exception e)
			{
				if (_debug_)
				{
					debugWriter.println("SmbStableMessageImpl: "+ctrlFileName+": "+e.toString());
				}
			}
		}
		// Reached when there is no control file name or the check failed; both count as stable.
		return true;
	}
}
