package zenvizo.jms;

import zenvizo.jms.gw.GatewayReadComplete;
import zenvizo.jms.gw.ftp.FTPClient;

/**
 * An implementation of GatewayReadComplete, to rename the original read file,
 * and remove the control file if any.
 * 
 * @see GatewayReadComplete
 * @see GatewayStableMessage
 */

public class FtpReadCompleteImpl extends GatewayCompleteImpl implements
		GatewayReadComplete {

	public FtpReadCompleteImpl() {
		super();
	}

	/**
	 * 
	 * @param client
	 *            an FTPClient to talk with the server
	 * @param fileName
	 *            a file to rename and whose control file is deleted
	 */
	public void readCompleted(Object client, String fileName) {

		// Only FTP clients are accepted; anything else, null included, is rejected.
		if (!(client instanceof FTPClient)) {

			String cli = (client == null) ? "null" : client.getClass().getName();
			throw new IllegalArgumentException(
					"FtpReadCompleteImpl: can't use '" + cli + "' client");

		} else {

			FTPClient ftpClient = (FTPClient) client;

			String newName = renameFile(fileName);
			String origName = fileName;
			// Rename happens only when renameFile yields a different name; the original name
			// is always used for the control file.
			if (!newName.equals(fileName)) {

				// rename DataFile
				try {
					ftpClient.rename(fileName, newName);
					fileName = newName;
				} catch (Exception e) {
					if (_debug_)
						debugWriter
								.println("FtpReadCompleteImpl (rename) : "
										+ newName + ": " + e.toString());
				}
			}

			// Control name is derived from the original file name, renamed or not.
			String ctrlFileName = createControlFileName(origName);

			if (ctrlFileName != null) {
				// delete CtrlFile
				try {
					ftpClient.delete(ctrlFileName);
				} catch (Exception e) {
					if (_debug_)
						debugWriter
								.println("FtpReadCompleteImpl (ctrl) : "
										+ ctrlFileName + ": " + e.toString());
				}
			}

		}
	}

}
