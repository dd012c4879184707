/*
 * Stand-in for the FTP client library's zenvizo.jms.gw.ftp.FTPConnectMode. The FTP work is
 * handed on to commons-net.
 */
package zenvizo.jms.gw.ftp;

/**
 * How data connections are opened: ACTIVE (PORT) or PASV.
 */
public final class FTPConnectMode
{
  public static final FTPConnectMode ACTIVE = new FTPConnectMode(false, "ACTIVE");
  public static final FTPConnectMode PASV = new FTPConnectMode(true, "PASV");

  /** true when the client sends PASV */
  final boolean passive;
  private final String name;

  private FTPConnectMode(boolean passive, String name)
  {
    this.passive = passive;
    this.name = name;
  }

  public String toString()
  {
    return name;
  }
}
