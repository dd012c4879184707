/*
 * Holds the settings shared by gateway completion handlers and derives, from a written file's
 * name, a new name, a control file name and control file bytes. A subclass calls renameFile first
 * and passes its result to createControlFileName and createControlFileContent, as
 * FtpWriteCompleteImpl does. The fields are package-private and filled through the setters;
 * _debug_ and debugWriter let subclasses log failures they swallow.
 */
package zenvizo.jms;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.util.StringUtility;

public abstract class GatewayCompleteImpl 
{
  String controlFileSuffix;
  String controlFileContent;
  String dateFormat = "yyyy/MM/dd-HH:mm:ss";
  String prefix;
  String suffix;
  String pattern;
  boolean _debug_;
  PrintWriter debugWriter;

  public void setDebug (boolean debug) 
  {
    _debug_ = debug;
  }
  public void setDebugWriter (PrintWriter writer) 
  {
    debugWriter = writer;
  }

  /**
   * Renames only when prefix is non-empty; otherwise suffix and pattern are ignored and the name
   * comes back unchanged. The suffix replaces the extension before the pattern cuts, so pattern
   * offsets count the new suffix: prefix IN_, suffix dat, pattern 2- and name abcd.txt give
   * abcd.dat, then cd.dat, then IN_cd.dat.
   */
  protected String renameFile (String fileName)
  {
    String newName = fileName;

    if (((prefix != null) && (prefix.length () > 0))) {
      String text = fileName;

      if (suffix != null) {
        int dot = text.lastIndexOf ('.');
        if (dot != -1) text = text.substring (0,dot);
        text = text + "." + suffix;
      }
      // pattern "-n" keeps the first n chars, "n-" or "n" drops the first n, "a-b" keeps chars a..b
      if (pattern != null) {
        // With the last dash as separator, pattern 1-3 on abcd.dat keeps bc. An empty or
        // non-numeric pattern throws NumberFormatException, and an offset beyond the text throws
        // StringIndexOutOfBoundsException; neither is caught here.
        int minus = pattern.lastIndexOf ('-');
        if (minus!=-1) {
          if (minus==0) {
            int sz = Integer.parseInt (pattern.substring (1));
            text = text.substring(0,sz);
          }
          else if (minus == (pattern.length()-1)) {
            int sz = Integer.parseInt (pattern.substring (0,pattern.length()-1));
            text = text.substring (sz);
          }
          else {
            int sz1 = Integer.parseInt (pattern.substring (0,minus));
            int sz2 = Integer.parseInt (pattern.substring (minus+1));
            text = text.substring (sz1,sz2);
          }
        }
        else {
          int sz = Integer.parseInt (pattern);
          text = text.substring (sz);
        }
      }

      newName = prefix + text;
    }
    return newName;
  }

  /**
   * A null result tells the caller to skip the control file. Otherwise the last extension is
   * swapped: abcd.dat with suffix ctl gives abcd.ctl, and abcd gives abcd.ctl.
   */
  protected String createControlFileName (String fileName)
  {
    if ((controlFileSuffix != null) && (controlFileSuffix.length () > 0)) {
      int dot = fileName.lastIndexOf ('.');
      if (dot != -1) fileName = fileName.substring (0,dot);
      fileName += "." + controlFileSuffix;
      return fileName;
    }
    return null;
  }

  /**
   * Returns null when no control suffix is set, and an empty array when the suffix is set but no
   * content template is.
   */
  protected byte[] createControlFileContent (String fileName)
  {
    byte[] buff = null;
    if ((controlFileSuffix != null) && (controlFileSuffix.length () > 0)) {
      String s = controlFileContent;
      if (s != null) {
        s = StringUtility.escape (s);
        s = StringUtility.parseSystemProperty (s);

        // Only the first %f, %s and %d are each replaced, in that order: template "%f %s" for a
        // 10-byte a.dat gives "a.dat 10".
        int pos = s.indexOf ("%f");
        if (pos != -1) s = s.substring (0, pos) + fileName + s.substring (pos + 2);

        pos = s.indexOf ("%s");
        if (pos != -1) {
          try {
            // The size is read from the local file system; java.io.File.length gives 0 for a file
            // that does not exist there.
            File file = new File (fileName);
            s = s.substring (0, pos) + file.length () + s.substring (pos + 2);
          }
          catch (Exception ignore) {
          }
        }

        pos = s.indexOf ("%d");
        if (pos != -1) {
          try {
            StringUtility.escape (dateFormat);
            // An invalid dateFormat makes SimpleDateFormat throw IllegalArgumentException, and the
            // catch leaves %d in the text.
            SimpleDateFormat sdf = new SimpleDateFormat (dateFormat);
            String date = sdf.format (new Date ());
            s = s.substring (0, pos) + date + s.substring (pos + 2);
          }
          catch (Exception ignore) {
          }
        }
        buff = s.getBytes ();
      }
      else {
        buff = new byte[] {};
      }
    }
    return buff;
  }
  public String getControlFileSuffix ()
  {
    return controlFileSuffix;
  }

  public void setControlFileSuffix (String suffix)
  {
    this.controlFileSuffix = suffix;
  }

  public String getControlFileContent ()
  {
    return controlFileContent;
  }

  public void setControlFileContent (String content)
  {
    this.controlFileContent = content;
  }

  public String getDateFormat ()
  {
    return dateFormat;
  }

  public void setDateFormat (String format)
  {
    this.dateFormat = format;
  }

  public String getSuffix ()
  {
    return suffix;
  }

  public void setSuffix (String value)
  {
    suffix = value;
  }

  public String getPrefix ()
  {
    return prefix;
  }

  public void setPrefix (String value)
  {
    prefix = value;
  }

  public String getPattern ()
  {
    return pattern;
  }

  public void setPattern (String value)
  {
    pattern = value;
  }
}
