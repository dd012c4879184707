/*
 * Stand-in for the FTP client library's zenvizo.jms.gw.ftp.FTPException (an FTP reply that
 * reports a failure). The FTP work is handed on to commons-net.
 */
package zenvizo.jms.gw.ftp;

/**
 * An FTP command failed: the message is the server's reply text, without its code.
 */
public class FTPException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final int replyCode;

  public FTPException(String message, int replyCode)
  {
    super(message);
    this.replyCode = replyCode;
  }

  /** The server's reply code (e.g. 550) */
  public int getReplyCode()
  {
    return replyCode;
  }
}
