/*
 * A serializable description of one MIME body part: headers as plain strings, either inline
 * content or a path to an attached file, plus nested parts in multiPart and attached mail messages
 * in message. clone makes a deep copy whose attached files are copied into fresh directories under
 * zenvizo.base/var/attachments, and removeAttachments walks the same tree to delete those files.
 * toString renders the tree as indented XML-like text for logs.
 */
package zenvizo.jms;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import zenvizo.util.FileUtility;

public class JBodyPart implements Serializable
{
  static final long serialVersionUID = -1518457159095573804L;
  /**
   * Line separator used after every element in the toString output.
   */
  static String nl = System.getProperty ("line.separator");

  String name;
  String contentType;
  String charset;
  String contentEncoding;
  String disposition;
  String contentId;
  String content;
  String file;
  /**
   * Both lists are null until set or, for multiPart, until the first addMultiPart call; every
   * traversal below checks for null first.
   */
  ArrayList<JBodyPart> multiPart;
  ArrayList<MailMessage> message;
  
  public JBodyPart()
  {
  }
  
  public JBodyPart (String contentType)
  {
    this.contentType = contentType;
  }

  public void setName (String x)
  {
    name = x;
  }

  public String getName ()
  {
    return name;
  }

  public void setContentType (String x)
  {
    contentType = x;
  }

  public String getContentType ()
  {
    return contentType;
  }

  public void setContent (String x)
  {
    content = x;
  }

  public String getContent ()
  {
    return content;
  }
    
  public void setFile (String x)
  {
    file = x;
  }

  public String getFile ()
  {
    return file;
  }
  
  public void setDisposition (String x)
  {
    disposition = x;
  }

  public String getDisposition ()
  {
    return disposition;
  }
  
  public void setContentId (String x)
  {
    contentId = x;
  }

  public String getContentId ()
  {
    return contentId;
  }
  
  public void setMultiPart (ArrayList<JBodyPart> x)
  {
    multiPart = x;
  }

  public ArrayList<JBodyPart> getMultiPart ()
  {
    return multiPart;
  }

  public ArrayList<MailMessage> getMessage ()
  {
    return message;
  }

  public void setMessage (ArrayList<MailMessage> x)
  {
    message = x;
  }

  public void addMultiPart (JBodyPart bp)
  {
    // The list is created lazily, so a part without children keeps a null multiPart.
    if (this.multiPart == null) this.multiPart = new ArrayList<JBodyPart> ();
    this.multiPart.add (bp);
  }
  
  // copies an attached file into <zenvizo.base>/var/attachments and points the clone at the copy
  public Object clone ()
  {
    JBodyPart bp = new JBodyPart ();
    bp.name = this.name;
    
    if (this.file != null) {
      // Throws NullPointerException if the zenvizo.base system property is not set.
      StringBuilder sb = new StringBuilder (System.getProperty ("zenvizo.base"));
      sb.append (File.separatorChar).append ("var");
      sb.append (File.separatorChar).append ("attachments");
      File dir = new File (sb.toString ());
      // mkdirs creates any missing parent directories; its result is not checked.
      if (!dir.exists ()) dir.mkdirs ();
      
      File src  = new File (this.file);
      // Each copy gets its own subdirectory, so copies keep the base name without sharing a path.
      File sub = new File (dir, UUID.randomUUID ().toString ());
      sub.mkdirs ();
      File dest = new File (sub, src.getName ());
      
      try {
        // A failed copy is ignored, and the clone still points at dest even though nothing may
        // have been written there.
        FileUtility.CopyFile (src,dest,true);
      }
      catch (Exception ignore) {
      }
      
      bp.file = dest.getAbsolutePath ();
    }
    
    bp.contentType = this.contentType;
    bp.charset = this.charset;
    bp.contentEncoding = this.contentEncoding;
    bp.content  = this.content;
    bp.disposition = this.disposition;
    bp.contentId = this.contentId;

    // Nested parts are cloned recursively, so every attached file in the subtree gets its own
    // copy.
    if (this.multiPart != null) {
      bp.multiPart = new ArrayList<JBodyPart> ();
      for (int i = 0; i < this.multiPart.size (); i++) {
        bp.multiPart.add ((JBodyPart) this.multiPart.get (i).clone());
      }
    }
    
    if (this.message != null) {
      bp.message = new ArrayList<MailMessage> ();
      for (int i = 0; i < this.message.size (); i++) {
        // Each attached message is replaced by the result of its own clone call, so the clone
        // shares no MailMessage instances with this part.
        bp.message.add ((MailMessage) this.message.get (i).clone(this.message.get (i)));
      }
    }
    
    return bp;
  }
  
  public String toString ()
  {
    StringBuffer sb = new StringBuffer ("<body-part>");
    sb.append (nl);

    sb.append (detail (""));

    sb.append ("</body-part>");
    return sb.toString ();
  }

  /**
   * Used for nested parts: the caller's tab prefixes the tags and the fields are indented two more
   * spaces.
   */
  public String toString (String tab)
  {
    StringBuffer sb = new StringBuffer (tab);
    sb.append ("<body-part>").append (nl);

    sb.append (detail (tab + "  "));

    sb.append (tab).append ("</body-part>");
    return sb.toString ();
  }

  /**
   * Each present field is written on its own line at tab plus two spaces; null fields are omitted.
   */
  private String detail (String tab)
  {
    StringBuffer sb = new StringBuffer ("");
    if (name != null) sb.append (tab).append ("  <name>").append (name).append ("</name>").append (nl);
    if (contentType != null) sb.append (tab).append ("  <content-type>").append (contentType).append ("</content-type>").append (nl);
    if (charset != null) sb.append (tab).append ("  <charset>").append (charset).append ("</charset>").append (nl);
    if (contentEncoding != null) sb.append (tab).append ("  <content-encoding>").append (contentEncoding).append ("</content-encoding>").append (nl);
    if (disposition != null) sb.append (tab).append ("  <disposition>").append (disposition).append ("</disposition>").append (nl);
    if (contentId != null) sb.append (tab).append ("  <content-id>").append (contentId).append ("</content-id>").append (nl);
    if (file != null) sb.append (tab).append ("  < file>").append (file).append ("< /file>").append (nl);

    if (content != null) {
      String text = content;
      // Content longer than 40 characters is cut to its first 40 plus the full length, so a
      // 100-character body prints 40 characters followed by "... (100 bytes)".
      if (text.length() > 40) {
        text = text.substring (0,40) + "... (" + content.length() + " bytes)";
      }
      sb.append (tab).append ("  <content>").append (text).append ("</content>").append (nl);
    }

    if (multiPart != null) {
      for (int i = 0; i < multiPart.size (); i++) {
        sb.append (tab).append ("  <multi-part>").append (nl);
        // Child parts are indented four spaces deeper than this part's own tab, two for the
        // multi-part wrapper and two more inside it.
        sb.append (multiPart.get (i).toString (tab + "    ")).append (nl);
        sb.append (tab).append ("  </multi-part>").append (nl);
      }
    }

    if (message != null) {
      for (int i = 0; i < message.size (); i++) {
        sb.append (message.get (i).toString (true, tab + "  ")).append (nl);
      }
    }

    return sb.toString ();
  }

  public String getCharset ()
  {
    return charset;
  }

  public void setCharset (String value)
  {
    charset = value;
  }

  public String getContentEncoding ()
  {
    return contentEncoding;
  }

  public void setContentEncoding (String value)
  {
    contentEncoding = value;
  }

  // Deletes the file; a copy made by clone() also takes its own subdirectory of var/attachments.
  static void deleteCopy (String path)
  {
    FileUtility.DeleteFile (path);
    // The parent directory is removed only when it sits directly under var/attachments, so a file
    // elsewhere loses just itself. java.io.File.delete removes a directory only when it is empty.
    File sub = new File (path).getAbsoluteFile ().getParentFile ();
    File dir = new File (System.getProperty ("zenvizo.base") + File.separator + "var" + File.separator + "attachments").getAbsoluteFile ();
    if (sub != null && dir.equals (sub.getParentFile ())) sub.delete ();
  }

  /**
   * Deletes the file this part points to, wherever it lives, then recurses into nested parts and
   * attached messages.
   */
  public void removeAttachments ()
  {
    if (this.file!=null) deleteCopy (this.file);
    
    if (this.multiPart != null) {
      for (int i = 0; i < this.multiPart.size (); i++) {
        this.multiPart.get (i).removeAttachments ();
      }
    }
    
    if (this.message != null) {
      for (int i = 0; i < this.message.size (); i++) {
        this.message.get (i).removeAttachments ();
      }
    }
  }
}
