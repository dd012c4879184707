/*
 * Stand-in for the FTP client library's zenvizo.jms.gw.ftp.FTPClient. It hands the work on to
 * commons-net's org.apache.commons.net.ftp.FTPClient. A refused command (a negative reply) and a
 * server closing the session with 421 become an FTPException carrying the reply code and text;
 * network failures stay IOExceptions.
 */
package zenvizo.jms.gw.ftp;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilters;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.MLSxEntryParser;

/**
 * FTP client session, connected and greeted by its constructor.
 */
public class FTPClient
{
  /** false once the server has refused MDTM (modtime then returns null) */
  public boolean allowsMdtm = true;

  private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
  /** data stream of the RETR opened by initGet */
  private InputStream data;

  /**
   * Connects to the server and reads its greeting.
   * @param host     server host
   * @param port     server port
   * @param log      where commands and replies are written when debug is on (password hidden)
   * @param timeout  connect, control and data timeout in milliseconds (0: none)
   * @param debug    writes commands and replies to log
   */
  public FTPClient(String host, int port, PrintWriter log, int timeout, boolean debug)
    throws IOException, FTPException
  {
    if (debug && log != null)
      ftp.addProtocolCommandListener(new PrintCommandListener(log, true));
    if (timeout > 0)
    {
      ftp.setConnectTimeout(timeout);
      ftp.setDefaultTimeout(timeout);
      ftp.setDataTimeout(Duration.ofMillis(timeout));
    }
    // raw LIST lines are kept even when no parser understands them (see dir(String,boolean))
    FTPClientConfig config = new FTPClientConfig();
    config.setUnparseableEntries(true);
    ftp.configure(config);
    try
    {
      ftp.connect(host, port);
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
    {
      FTPException x = failure();
      ftp.disconnect();
      throw x;
    }
  }

  public void login(String user, String password) throws IOException, FTPException
  {
    try
    {
      check(ftp.login(user, password));
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  /** PASV or ACTIVE (PORT) data connections */
  public void setConnectMode(FTPConnectMode mode)
  {
    if (mode.passive)
      ftp.enterLocalPassiveMode();
    else
      ftp.enterLocalActiveMode();
  }

  public void setType(FTPTransferType type) throws IOException, FTPException
  {
    try
    {
      check(ftp.setFileType(type.fileType));
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  public void chdir(String dir) throws IOException, FTPException
  {
    try
    {
      check(ftp.changeWorkingDirectory(dir));
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  /** Names of the files of the current directory (NLST); empty when the server says there are none. */
  public String[] dir() throws IOException, FTPException
  {
    return dir(null, false);
  }

  /**
   * Lists a directory (the current one when dirname is null): the names only (NLST), or when
   * full is true the server's LIST lines as they are.
   */
  public String[] dir(String dirname, boolean full) throws IOException, FTPException
  {
    try
    {
      if (!full)
      {
        String[] names = ftp.listNames(dirname);
        if (names == null)
        {
          if (noFiles())
            return new String[0];
          throw failure();
        }
        return names;
      }
      FTPFile[] files = ftp.listFiles(dirname, FTPFileFilters.ALL);
      if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
      {
        if (noFiles())
          return new String[0];
        throw failure();
      }
      ArrayList<String> lines = new ArrayList<String>();
      for (int i = 0; i < files.length; i++)
      {
        if (files[i] != null && files[i].getRawListing() != null)
          lines.add(files[i].getRawListing());
      }
      return lines.toArray(new String[lines.size()]);
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  /** Size of a remote file (SIZE), or -1 when the file is missing or not a plain file (550/450). */
  public long size(String remoteFile) throws IOException, FTPException
  {
    String size;
    try
    {
      size = ftp.getSize(remoteFile);
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
    if (size == null)
    {
      if (noFiles())
        return -1;
      throw failure();
    }
    try
    {
      return Long.parseLong(size.trim());
    }
    catch (NumberFormatException e)
    {
      throw new FTPException("Bad SIZE reply: " + size, ftp.getReplyCode());
    }
  }

  /**
   * Last modification time of a remote file (MDTM). When the server does not know MDTM
   * (500/502/504) allowsMdtm is cleared and null is returned.
   */
  public Date modtime(String remoteFile) throws IOException, FTPException
  {
    String time;
    try
    {
      time = ftp.getModificationTime(remoteFile);
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
    if (time == null)
    {
      int code = ftp.getReplyCode();
      if (code == 500 || code == 502 || code == 504)
      {
        allowsMdtm = false;
        return null;
      }
      throw failure();
    }
    Calendar c = MLSxEntryParser.parseGMTdateTime(time.trim());
    return c == null ? null : c.getTime();
  }

  /** Sends RETR and opens the data connection; read it with getDataInputStream, end with closeData. */
  public void initGet(String remoteFile) throws IOException, FTPException
  {
    try
    {
      data = ftp.retrieveFileStream(remoteFile);
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
    if (data == null)
      throw failure();
  }

  /** The data stream of the transfer started by initGet */
  public InputStream getDataInputStream()
  {
    return data;
  }

  /** Closes the data stream of initGet and reads the end of transfer reply (e.g. 426 on abort). */
  public void closeData() throws IOException, FTPException
  {
    InputStream in = data;
    data = null;
    try
    {
      if (in != null)
        in.close();
      check(ftp.completePendingCommand());
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  /** Stores bytes as a remote file */
  public void put(byte[] bytes, String remoteFile) throws IOException, FTPException
  {
    try
    {
      check(ftp.storeFile(remoteFile, new ByteArrayInputStream(bytes)));
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  /** Stores a local file as a remote file */
  public void put(String localPath, String remoteFile) throws IOException, FTPException
  {
    InputStream in = new FileInputStream(localPath);
    try
    {
      check(ftp.storeFile(remoteFile, in));
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
    finally
    {
      in.close();
    }
  }

  public void rename(String from, String to) throws IOException, FTPException
  {
    try
    {
      check(ftp.rename(from, to));
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  public void delete(String remoteFile) throws IOException, FTPException
  {
    try
    {
      check(ftp.deleteFile(remoteFile));
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  /**
   * Deletes on an AS/400: the member (FILE.MEMBER as listed by NLST), then the file object it
   * belongs to (FILE, as shown by LIST).
   */
  public void deleteAS400(String remoteFile) throws IOException, FTPException
  {
    delete(remoteFile);
    int dot = remoteFile.indexOf('.');
    if (dot > 0)
      delete(remoteFile.substring(0, dot));
  }

  /** Sends SITE command */
  public void site(String command) throws IOException, FTPException
  {
    try
    {
      check(ftp.sendSiteCommand(command));
    }
    catch (FTPConnectionClosedException e)
    {
      throw closed(e);
    }
  }

  /** Sends QUIT and closes the connection */
  public void quit() throws IOException
  {
    try
    {
      ftp.logout();
    }
    finally
    {
      ftp.disconnect();
    }
  }

  /** 450/550: no such file (or no files) */
  private boolean noFiles()
  {
    int code = ftp.getReplyCode();
    return code == 450 || code == 550;
  }

  private void check(boolean ok) throws FTPException
  {
    if (!ok)
      throw failure();
  }

  /** The last reply as an FTPException: its code, and the text of its first line without the code. */
  private FTPException failure()
  {
    String reply = ftp.getReplyString();
    String text = "";
    if (reply != null)
    {
      int eol = reply.indexOf('\n');
      text = (eol < 0 ? reply : reply.substring(0, eol)).trim();
      if (text.length() >= 4 && Character.isDigit(text.charAt(0)))
        text = text.substring(4).trim();
    }
    return new FTPException(text, ftp.getReplyCode());
  }

  /** A 421 reply (service not available) becomes an FTPException; a dropped connection stays an IOException. */
  private FTPException closed(FTPConnectionClosedException e) throws FTPConnectionClosedException
  {
    if (ftp.getReplyCode() != FTPReply.SERVICE_NOT_AVAILABLE)
      throw e;
    return failure();
  }
}
