/*
 * Turns a completed write's file name into a renamed target, a control file name and control file
 * bytes, using prefix, suffix, pattern and control settings given through the setters. The class
 * is abstract, so a subclass supplies the completion step and calls these helpers in order: rename
 * first, then derive the control name and content from the new name. No debug state is kept, so
 * failures inside the helpers are either thrown or silently dropped.
 */
package zenvizo.jms;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.jms.gw.GatewayWriteComplete;
import zenvizo.util.StringUtility;

public abstract class GatewayWriteCompleteImpl implements GatewayWriteComplete
{
  String controlFileSuffix;
  String controlFileContent;
  String dateFormat = "yyyy/MM/dd-HH:mm:ss";
  String prefix;
  String suffix;
  String pattern;

  /**
   * Without a non-empty prefix the input is returned as is. With one, the extension is first
   * replaced by suffix and then cut by pattern: prefix OUT_, suffix xml, pattern -4 and name
   * data.txt give data.xml, then data, then OUT_data.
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
        // lastIndexOf finds the dash, so pattern 2-5 on data.xml keeps ta.. Parsing errors and
        // out-of-range offsets propagate to the caller as runtime exceptions.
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
   * Null means no control file is wanted; otherwise the text after the last dot is replaced, so
   * data.xml with suffix ok becomes data.ok, and a name without a dot just gets .ok appended.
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
   * The result is null without a control suffix, an empty array when a suffix is set but no
   * template is, and otherwise the expanded template.
   */
  protected byte[] createControlFileContent (String fileName)
  {
    byte[] buff = null;
    if ((controlFileSuffix != null) && (controlFileSuffix.length () > 0)) {
      String s = controlFileContent;
      if (s != null) {
        s = StringUtility.escape (s);
        s = StringUtility.parseSystemProperty (s);

        // Each placeholder is looked up once, so only its first occurrence is expanded.
        int pos = s.indexOf ("%f");
        if (pos != -1) s = s.substring (0, pos) + fileName + s.substring (pos + 2);

        pos = s.indexOf ("%s");
        if (pos != -1) {
          try {
            // The length is taken from the local disk, and java.io.File.length reports 0 when the
            // path does not exist.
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
            // If dateFormat is not a valid pattern the constructor throws, the exception is
            // ignored and %d stays unexpanded.
            SimpleDateFormat sdf = new SimpleDateFormat (dateFormat);
            String date = sdf.format (new Date ());
            s = s.substring (0, pos) + date + s.substring (pos + 2);
          }
          catch (Exception ignore) {
          }
        }
        // The text is encoded with the platform default charset.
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
