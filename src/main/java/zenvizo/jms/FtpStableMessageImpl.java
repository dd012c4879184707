package zenvizo.jms;

import zenvizo.jms.gw.GatewayStableMessage;
import zenvizo.jms.gw.ftp.FTPClient;

/**
 * An implementation of GatewayStableMessage tuned to existence of files upon
 * the server :
 * <ul>
 * <li>verify existence of the control file of the given file
 * <li>log a message in debug mode
 * </ul>
 * 
 * @see GatewayStableMessage
 */

public class FtpStableMessageImpl extends GatewayCompleteImpl implements
		GatewayStableMessage {

	public FtpStableMessageImpl() {
		super();
	}

	/**
	 * Verifies whether the control file of a 'mayBe' file exists on the server.
	 * 
	 * @param client
	 *            the FTPClient to query the server
	 * @param mayBe
	 *            the file name
	 * 
	 * @return false if the control file has a negative size, true otherwise
	 *         (also when there is no control file name or the query fails)
	 */
	public boolean verify(Object client, String mayBe) {

		// Only FTP clients are accepted; null is rejected too.
		if (!(client instanceof FTPClient)) {

			String cli = (client == null) ? "null" : client.getClass().getName();
			throw new IllegalArgumentException(
					"FtpStableMessageImpl: can't use '" + cli + "' client");

		} else {

			FTPClient ftpClient = (FTPClient) client;

			String ctrlFileName = createControlFileName(mayBe);
			long l;

			if (ctrlFileName != null) {

				try {

					l = ftpClient.size(ctrlFileName);

					if (_debug_)
						debugWriter
								.println("FtpStableMessageImpl:"
										+ " " + ctrlFileName + " "
										+ (l >= 0L));

				} catch (Exception e) {

					if (_debug_)
						debugWriter
								.println("FtpStableMessageImpl:"
										+ " " + ctrlFileName + ": "
										+ e.toString());

					// A failed query counts as stable so the file is not held back.
					return true;
				}

				// A negative size means the control file is missing, so the file is not yet
				// stable.
				return l >= 0L;

			}

		}

		return true;
	}

}
