/*
 * Stand-in for the FTP client library's zenvizo.jms.gw.ftp.FTPTransferType. The FTP work is
 * handed on to commons-net.
 */
package zenvizo.jms.gw.ftp;

import org.apache.commons.net.ftp.FTP;

/**
 * FTP transfer type: ASCII or BINARY.
 */
public final class FTPTransferType
{
  public static final FTPTransferType ASCII = new FTPTransferType(FTP.ASCII_FILE_TYPE, "ASCII");
  public static final FTPTransferType BINARY = new FTPTransferType(FTP.BINARY_FILE_TYPE, "BINARY");

  /** commons-net file type */
  final int fileType;
  private final String name;

  private FTPTransferType(int fileType, String name)
  {
    this.fileType = fileType;
    this.name = name;
  }

  public String toString()
  {
    return name;
  }
}
