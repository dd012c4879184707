/*
 * Finishes an FTP upload. The written file is renamed on the server by the inherited
 * prefix/suffix/pattern rule, then an optional control file, built from the inherited settings and
 * named after the possibly renamed file, is uploaded beside it. Rename and upload failures are
 * swallowed and only logged when debugging is on.
 */
package zenvizo.jms;

import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.jms.gw.ftp.FTPClient;

public class FtpWriteCompleteImpl extends GatewayCompleteImpl implements GatewayWriteComplete
{
  public void writeCompleted (Object client, String fileName)
  {
    if (client instanceof FTPClient) {
      FTPClient ftpClient = (FTPClient) client;

      // renameFile runs outside any try, so a bad pattern's NumberFormatException or
      // StringIndexOutOfBoundsException reaches the caller before anything is renamed.
      String newName = renameFile (fileName);
      if (!newName.equals (fileName)) {
        try {
          ftpClient.rename (fileName, newName);
          // Only a successful server rename switches the name, so after a failure the control file
          // refers to the name that is still on the server.
          fileName = newName;
        }
        catch (Exception e) {
          if (_debug_) {
            debugWriter.println ("FtpWriteCompleteImpl (rename): " + newName + ": " + e.toString ());
          }
        }
      }

      String ctrlFileName = createControlFileName (fileName);
      if (ctrlFileName != null) {
        byte[] buff = createControlFileContent (fileName);
        if (buff != null) {
          try {
            ftpClient.put (buff, ctrlFileName);
          }
          catch (Exception e) {
            if (_debug_) {
              debugWriter.println ("FtpWriteCompleteImpl (ctrl) : " + fileName + ": " + e.toString ());
            }
          }
        }
      }
    }
    else {
      // Any client other than FTPClient, including null, is rejected here before any FTP call.
      String cli = (client == null) ? "null" : client.getClass ().getName ();
      throw new IllegalArgumentException ("FtpWriteCompleteImpl: can't use '" + cli + "' client");
    }
  }
}
