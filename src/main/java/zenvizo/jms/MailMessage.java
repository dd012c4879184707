/*
 * Holds one e-mail message as plain Java fields: envelope addresses, subject, date, an ordered
 * header list plus a name-to-values map, body text, a tree of JBodyPart parts and four parallel
 * attachment arrays. Instances are filled in one of two ways: the file and stream constructors
 * parse MIME input and hand it to MailReader, while readEnveloppe, readMessage and readMultiPart
 * read from a JavaMail MimeMessage. formatMessage and setMultiPart turn an instance back into a
 * MimeMessage, and writeTo saves that to a file. setBodyPart rebuilds the attachment arrays from
 * the part tree, and the HTML helpers put a multipart/related part at index 0 that the image
 * helpers then append to.
 */
package zenvizo.jms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.jms.Message;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import zenvizo.jms.gw.MailReader;
import zenvizo.tools.MD5Sum;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MimeCodec;
import zenvizo.util.Serialization;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 * MailMessage
 *
 */
public class MailMessage implements Serializable
{
	/**
	 * Fixed so that instances written by Serialization can be read back, as the ser command in
	 * main does, while the field layout stays compatible.
	 */
	static final long serialVersionUID = -2893373822067706723L;

	/**
	 * Lower-case header names that formatMessage skips when it copies the generic header list into
	 * an outgoing message. Only the presence of a key matters, because formatMessage tests
	 * get(...) against null. The static block near the end of the class fills it.
	 */
	static public Map<String,String> unwantedHeader = new HashMap<String,String>();

	/**
	 * Line separator used by toString, printEnveloppe and debugDisplay. It is an instance field
	 * rather than static, so it is written out with each serialized message.
	 */
	String nl = System.getProperty("line.separator");

    /**
     * Set to "standalone" by the file constructors; the stream constructors leave it null.
     */
    String sourceName;
    String name;
    String subject;
    Date date;
    /**
     * The from, to, cc, bcc and replyTo arrays hold one address string per entry. readEnveloppe
     * fills them with InternetAddress.toUnicodeString output, and the single-address setters
     * replace the whole array with a one-element array.
     */
    String[] from;
    String[] to;
    String[] cc;
    String[] bcc;
    String[] replyTo;
    String text;
    String textMimeType;
    String textCharset;
    String textTransferEncoding;
    String contentType;
    /**
     * Top-level parts of the body. Each part may carry inline content, a file path, nested parts
     * or embedded MailMessages. setBodyPart rebuilds the attachment arrays from this tree, but
     * addBodyPart and the image helpers do not.
     */
    ArrayList<JBodyPart> bodyPart;
    String recipient;
    String[] deliveredTo;
    /**
     * Ordered [name, value] pairs in message order, with duplicates allowed. addHeader, setHeader
     * and getHeader work only on this list and match names case-sensitively. The headers map is
     * rebuilt from it only when setHeaders runs.
     */
    ArrayList<String[]> header;
    String messageId;
    File popFile;

    /**
     * Parallel arrays that share one index per attachment. removeAttachment sets a slot to null
     * instead of shrinking the arrays, so the other indexes stay valid. addAttachment grows the
     * name, file and MIME arrays but not attachmentDisposition, so that array can be null or
     * shorter, which toString checks.
     */
    String[] attachmentName;
    String[] attachmentFile;
    String[] attachmentMimeType;
    String[] attachmentDisposition;
    /**
     * One Content-Transfer-Encoding value that formatMessage applies to every attachment part it
     * builds from the arrays.
     */
    String attachmentTransferEncoding;

    /**
     * Folder given to MailReader for saved attachments. printEnveloppe always prints it, even when
     * null.
     */
    File attachmentDir;

    /**
     * Header name to all of its values, in message order. readEnveloppe and setHeaders build it;
     * cloneEnveloppe copies headers from it.
     */
    HashMap<String,ArrayList<String>> headers;

    /**
     * Transient, so it is null after deserialization; clone and cloneEnveloppe do not copy it
     * either.
     */
    transient Message msg;

    /**
     * Constructor
     */
    public MailMessage()
    {
    }

    /**
     * Constructor 
     * @param file File
     * @throws IOException
     */
    public MailMessage(File file) throws IOException
    {
    	// Checked before opening the stream so that a missing file reports its absolute path
    	// rather than a bare FileNotFoundException.
    	if (!file.exists()) throw new IOException(file.getAbsolutePath()+": file does not exists");

        // The session takes its settings from the JVM system properties; no authenticator is
        // given, because the message is only parsed here.
        Session session = Session.getInstance(System.getProperties());
        FileInputStream fis = new FileInputStream(file);

        setSourceName("standalone");
        setName(file.getName());

        MailReader mailReader = new MailReader();

        try
        {
            // MailReader receives this object and the parsed message. The third argument is the
            // flag that the three-argument constructor names saveatt. It is false here, and unlike
            // the other file constructors this one sets no attachment directory.
            JMimeMessage mime = new JMimeMessage(session, fis);
            mailReader.setMailMessage(this, mime, false);
            return;
        }
        catch (javax.mail.MessagingException me)
        {
            // Parse errors reach callers as IOException, so every constructor declares a single
            // exception type. Only the message text is carried over.
            throw new IOException(me.getMessage());
        }
    }

    /**
     * Constructor
     *
     * @param file File
     * @param debug boolean
     * @throws IOException
     */
    public MailMessage(File file, boolean debug) throws IOException
    {
        if (!file.exists()) throw new IOException(file.getAbsolutePath()+": file does not exists");

        Session session = Session.getInstance(System.getProperties());
        FileInputStream fis = new FileInputStream(file);

        setSourceName("standalone");
        setName(file.getName());
        // The JVM temporary folder serves as the attachment directory because this constructor
        // passes true as the saveatt flag.
        setAttachmentDir(new File(System.getProperty("java.io.tmpdir")));

        MailReader mailReader = new MailReader();
        mailReader.setDebug(debug);

        try
        {
            JMimeMessage mime = new JMimeMessage(session, fis);
            mailReader.setMailMessage(this, mime, true);
            return;
        }
        catch (javax.mail.MessagingException me)
        {
            // The stack trace is printed before wrapping, since the IOException below keeps only
            // the message text.
            me.printStackTrace();
            throw new IOException(me.getMessage());
        }
    }

    /**
     * Constructor
     *
     * @param file File
     * @param saveatt boolean
     * @param debug boolean
     * @throws IOException
     */
    public MailMessage(File file, boolean saveatt, boolean debug) throws IOException
    {
        if (!file.exists()) throw new IOException(file.getAbsolutePath()+": file does not exists");

        Session session = Session.getInstance(System.getProperties());
        FileInputStream fis = new FileInputStream(file);

        setSourceName("standalone");
        setName(file.getName());
        // The attachment directory is set even when saveatt is false, so printEnveloppe shows the
        // temporary folder either way.
        setAttachmentDir(new File(System.getProperty("java.io.tmpdir")));

        MailReader mailReader = new MailReader();
        mailReader.setDebug(debug);

        try
        {
            JMimeMessage mime = new JMimeMessage(session, fis);
            // The caller's saveatt flag is passed through unchanged; debug only affects MailReader
            // through setDebug above.
            mailReader.setMailMessage(this, mime, saveatt);
            return;
        }
        catch (javax.mail.MessagingException me)
        {
            me.printStackTrace();
            throw new IOException(me.getMessage());
        }
    }

    /**
     * checkMimeFile
     *
     * Add double quote around boundary
     *
     * @param f File
     * @throws IOException
     */
    static public void checkMimeFile(File f) throws IOException
    {
        // Runs two passes over the file. The first pass decides whether a rewrite is needed and
        // returns early if not. The second pass copies the file line by line into a temporary file
        // with the fixes applied, then copies that back over the original.
        BufferedReader reader;
        String line;

        reader = new BufferedReader(new FileReader(f));
        boolean emptyLine = false;
        boolean process = false;
        boolean addQuote = false;

        while ((line = reader.readLine()) != null)
        {
            // The header must start with exactly "Content-Type: ", with that capitalisation and
            // one space. The 14 characters of that prefix are dropped, and the rest is split on
            // ';'.
            if (line.startsWith("Content-Type: "))
            {
                String value = line.substring(14);
                StringParser sp = new StringParser(value, ";");
                while (sp.hasMoreTokens())
                {
                    String s = sp.nextToken().trim();
                    if (s.startsWith("boundary="))
                    {
                        // A boundary parameter with no double quote anywhere in it marks the file
                        // for rewriting and for quoting. The first boundary token found ends the
                        // parameter scan for this line.
                        if (s.indexOf('"') == -1)
                        {
                            process = true;
                            addQuote = true;
                        }
                        break;
                    }
                }
            }
            // The first empty line ends the header block. Once it has been seen and no fix is
            // pending, the first non-blank line after it returns without touching the file.
            if (!emptyLine && line.length() == 0)
            {
                emptyLine = true;
            }
            else if (emptyLine && line.trim().length() > 0)
            {
                if (!process)
                {
                    reader.close();
                    return;
                }
            }
            else if (!emptyLine && line.length()>0 && line.trim().length() == 0)
            {
                process = true;
                break;
            }
        }
        reader.close();

        if (process)
        {
            // The temporary file is created in the same folder as the mail file, then copied back
            // over it and deleted.
            File tmp = File.createTempFile("mail", ".tmp", f.getParentFile());
            PrintWriter out = new PrintWriter(new FileOutputStream(tmp));
            reader = new BufferedReader(new FileReader(f));
            emptyLine = false;
            while ((line = reader.readLine()) != null)
            {
                // Only the first Content-Type line is rebuilt, because addQuote is cleared
                // afterwards. Each parameter is trimmed and followed by "; ". For example,
                // "Content-Type: multipart/mixed; boundary=abc" becomes "Content-Type:
                // multipart/mixed; boundary=\"abc\"; ".
                if (addQuote && line.startsWith("Content-Type: "))
                {
                    StringBuilder sb = new StringBuilder("Content-Type: ");
                    String value = line.substring(14);
                    StringParser sp = new StringParser(value, ";");
                    while (sp.hasMoreTokens())
                    {
                        String s = sp.nextToken().trim();
                        if (s.startsWith("boundary="))
                        {
                            s = "boundary=\"" + s.substring(9) + "\"";
                        }
                        sb.append(s).append("; ");
                    }
                    line = sb.toString();
                    addQuote = false;
                }
                // Only the first whitespace-only line before the first empty line is trimmed to
                // empty. Once emptyLine is set, later whitespace lines in the body are copied as
                // they are.
                if (!emptyLine && line.length()>0 && line.trim().length() == 0)
                {
                    line = line.trim();
                    emptyLine = true;
                }
                else if (line.length() == 0)
                {
                    emptyLine = true;
                }
                // readLine drops each original line ending and println writes the platform
                // separator, so every line ending in the file is rewritten to the platform's form,
                // not just the fixed lines.
                out.println(line);
            }
            out.flush();
            out.close();
            reader.close();
            FileUtility.CopyFile(tmp, f);
            tmp.delete();
        }
    }

    /**
     * Constructor
     * @param dir File
     * @param name String
     * @param is InputStream
     * @throws IOException
     */
    public MailMessage(File dir, String name, InputStream is) throws IOException
    {
        // The attachment directory must be set before parsing, because MailReader is called with
        // the saveatt flag set to true. sourceName stays null for stream input.
        setAttachmentDir(dir);
        setName(name);
        Session session = Session.getInstance(System.getProperties());
        MailReader mailReader = new MailReader();
        try
        {
            JMimeMessage mime = new JMimeMessage(session, is);
            mailReader.setMailMessage(this, mime, true);
        	return;
        }
        catch(javax.mail.MessagingException me) { throw new IOException(me.getMessage()); }
    }

    /**
     * Constructor
     * @param dir File
     * @param name String
     * @param is InputStream
     * @param debug boolean
     * @throws IOException
     */
    public MailMessage(File dir, String name, InputStream is, boolean debug) throws IOException
    {
        // Same as the stream constructor above, except that the debug flag is passed to MailReader
        // first.
        setAttachmentDir(dir);
        setName(name);
        Session session = Session.getInstance(System.getProperties());
        MailReader mailReader = new MailReader();
        mailReader.setDebug(debug);
        try
        {
            JMimeMessage mime = new JMimeMessage(session, is);
            mailReader.setMailMessage(this, mime, true);
        	return;
        }
        catch(javax.mail.MessagingException me) { throw new IOException(me.getMessage()); }
    }

    @MethodInvisible("true")
    public void setAttachmentDir(File x)
    {
        attachmentDir = x;
    }

    @MethodInvisible("true")
    public File getAttachmentDir()
    {
        return(attachmentDir);
    }

    @MethodInvisible("true")
    public void setName(String x)
    {
    	name = x;
    }

    @MethodInvisible("true")
    public String getName()
    {
    	return(name);
    }

    @MethodInvisible("true")
    public void setRecipient(String x)
    {
        recipient = x;
    }

    @MethodInvisible("true")
    public String getRecipient()
    {
        return(recipient);
    }

    @MethodInvisible("true")
    public void setDeliveredTo(String[] x)
    {
        deliveredTo = x;
    }

    @MethodInvisible("true")
    public String[] getDeliveredTo()
    {
        return(deliveredTo);
    }

    @MethodInvisible("true")
    public ArrayList<JBodyPart> getBodyPart()
    {
    	return(bodyPart);
    }

    @MethodInvisible("true")
    public void setBodyPart(ArrayList<JBodyPart> x)
    {
 		// Replacing the tree also rebuilds the attachment arrays. updateAttachments overwrites
 		// them only when the new tree holds at least one file part, so earlier arrays survive a
 		// tree without files.
 		bodyPart = x;
 		updateAttachments();
    }

    @MethodInvisible("true")
    public ArrayList<String[]> getHeader()
    {
        return(header);
    }

    @MethodInvisible("true")
    public void setHeader(ArrayList<String[]> x)
    {
        header = x;
    }

    @MethodInvisible("true")
    public HashMap<String,ArrayList<String>> getAllHeaders()
    {
        return(headers);
    }

    /**
     * getAllHeadersIgnoreCase
     * 
     * @return HashMap<String,ArrayList<String>>
     */
    public HashMap<String,ArrayList<String>> getAllHeadersIgnoreCase()
    {
    	// Returns null when the map has never been built, meaning neither readEnveloppe nor
    	// setHeaders has run.
    	if (headers == null) return(null);
    	// Names that differ only in case are merged under one lower-case key. For example,
    	// "Received" with two values and "RECEIVED" with one become "received" with three values.
    	// The order between the merged groups follows HashMap iteration. The lists are new, but
    	// the value strings are shared.
    	HashMap<String,ArrayList<String>> map = new HashMap<String,ArrayList<String>>();
    	Iterator<String> it = headers.keySet().iterator();
    	while (it.hasNext()) {
    		String name = it.next();
    		ArrayList<String> val = headers.get(name);
    		ArrayList<String> list = map.get(name.toLowerCase());
    		if (list == null) {
    			list = new ArrayList<String>();
    			map.put(name.toLowerCase(),list);
    		}
    		for (int i=0;i<val.size();i++) {
    			list.add(val.get(i));
    		}
    	}
    	return(map);
    }

    /**
     * addHeader
     * @param name String
     * @param value String
     */
    public void addHeader(String name, String value)
    {
    	// Always appends, even when the name already exists. The headers map is not updated; call
    	// setHeaders afterwards if getAllHeaders must see the new pair.
    	String s[] = new String[2];
    	s[0] = name;
    	s[1] = value;
    	if (header == null) header = new ArrayList<String[]>();
    	header.add(s);
    }

    /**
     * setHeaders
     */
    public void setHeaders()
    {
    	// Discards the current map and regroups the header list by exact name, keeping values in
    	// list order. For example, pairs (A,1), (B,2), (A,3) give A=[1,3] and B=[2].
    	headers = new HashMap<String,ArrayList<String>>();
    	if (header != null) {
    		for (int i=0;i<header.size();i++) {
    			String[] tab = header.get(i);
    			ArrayList<String> l = headers.get(tab[0]);
    			if (l == null) {
    				l = new ArrayList<String>();
    				headers.put(tab[0],l);
    			}
    			l.add(tab[1]);
    		}
    	}
    }

    /**
     * setHeader
     * 
     * @param name String
     * @param value String
     */
    public void setHeader(String name, String value)
    {
    	// Changes the value of only the first pair whose name equals the argument exactly; later
    	// pairs with the same name keep their values. The array is changed in place, and the
    	// headers map is not touched.
    	if (header != null) {
    		boolean found = false;
    		for (int i=0;i<header.size();i++) {
    			if (name.equals(header.get(i)[0])) {
    				header.get(i)[1] = value;
    				found = true;
    				break;
    			}
    		}
    		if (!found) {
            	String s[] = new String[2];
            	s[0] = name;
            	s[1] = value;
    			header.add(s);
    		}
    		return;
    	}
    	else {
        	// With no list yet, a new list is created holding just this pair.
        	String s[] = new String[2];
        	s[0] = name;
        	s[1] = value;
    		header = new ArrayList<String[]>();
    		header.add(s);
    	}
    }

    /**
     * getHeader
     * @param name String
     * @return String
     */
    public String getHeader(String name)
    {
    	// Returns the first value whose name matches case-sensitively, so "subject" does not find
    	// a header stored as "Subject". Returns null when there is no list or no match.
    	if (header == null) return(null);
    	for (int i=0;i<header.size();i++) {
    		if (name.equals(header.get(i)[0])) {
    			return(header.get(i)[1]);
    		}
    	}
    	return(null);
    }

    /**
     * addBodyPart
     * @param bp JBodyPart
     */
    @MethodInvisible("true")
    public void addBodyPart(JBodyPart bp)
    {
        // Unlike setBodyPart, this does not refresh the attachment arrays; call updateAttachments
        // afterwards if a file part was added.
        if (bodyPart == null) bodyPart = new ArrayList<JBodyPart>();
        bodyPart.add(bp);
    }

    /**
     * updateAttachments
     */
    @MethodInvisible("true")
    public void updateAttachments()
    {
    	// Collects file parts depth-first into temporary lists and writes the four arrays only if
    	// at least one file was found. For example, the tree [text, multipart[a.pdf, b.png]]
    	// yields arrays of length 2 in the order a.pdf, b.png. attachmentTransferEncoding is left
    	// as it is.
    	ArrayList<String> name = new ArrayList<String>();
    	ArrayList<String> file = new ArrayList<String>();
    	ArrayList<String> mime = new ArrayList<String>();
    	ArrayList<String> disposition = new ArrayList<String>();
    	updateAttachments(bodyPart,name,file,mime,disposition);
		if (file.size() > 0) {
		    attachmentName = (String[])name.toArray(new String[name.size()]);
		    attachmentFile = (String[])file.toArray(new String[file.size()]);
		    attachmentMimeType = (String[])mime.toArray(new String[mime.size()]);
		    attachmentDisposition = (String[])disposition.toArray(new String[disposition.size()]);
		}
    }

    /**
     * updateAttachments
     *
     * @param bp ArrayList<JBodyPart>
     * @param name ArrayList<String>
     * @param file ArrayList<String>
     * @param mime ArrayList<String>
     * @param disposition ArrayList<String>
     */
    private void updateAttachments(ArrayList<JBodyPart> bp, ArrayList<String> name, ArrayList<String> file, ArrayList<String> mime, ArrayList<String> disposition)
    {
    	// A part that has a file is taken as an attachment and not descended into, even if it also
    	// has nested parts; otherwise its nested parts are searched recursively. Parts with only
    	// embedded messages are skipped.
    	if (bp == null) return;

    	for (int i=0;i<bp.size();i++) {
    		if(bp.get(i).getFile() != null) {
    			name.add(bp.get(i).getName());
    			file.add(bp.get(i).getFile());
    			mime.add(bp.get(i).getContentType());
    			disposition.add(bp.get(i).getDisposition());
    		}
    		else if (bp.get(i).getMultiPart() != null) {
    			updateAttachments(bp.get(i).getMultiPart(),name,file,mime,disposition);
    		}
    	}
    }

    /**
     * setSourceName
     * @param x String
     */
    @MethodInvisible("true")
    public void setSourceName(String x)
    {
        sourceName = x;
    }

    /**
     * getSourceName
     * @return String
     */
    @MethodInvisible("true")
    public String getSourceName()
    {
        return(sourceName);
    }

    /**
     * setContentType
     * @param x String
     */
    @MethodInvisible("true")
    public void setContentType(String x)
    {
        contentType = x;
    }

    /**
     * getContentType
     * @return String
     */
    @MethodInvisible("true")
    public String getContentType()
    {
        return(contentType);
    }

    /**
     * setSubject
     * @param x String
     */
    public void setSubject(String x)
    {
        subject = x;
    }

    /**
     * getSubject
     * @return String
     */
    public String getSubject()
    {
        return(subject);
    }

    /**
     * setFromAddress
     * @param x String
     */
    public void setFromAddress(String x)
    {
    	// Replaces any existing From list with a single entry, and getFromAddress returns only
    	// entry 0. The To, Cc, Bcc and Reply-To single-address setters below work the same way.
    	from = new String[1];
        from[0] = x;
    }

    /**
     * getFromAddress
     * @return String
     */
    public String getFromAddress()
    {
    	// Returns null when no sender list is set. The first entry itself may also be null.
    	if (from != null) {
    		return(from[0]);
    	}
        return(null);
    }

    /**
     * setFrom
     * @param x String[]
     */
    public void setFrom(String[] x)
    {
    	from = x;
    }

    /**
     * getFrom
     * @return String[]
     */
    public String[] getFrom()
    {
    	return(from);
    }

    /**
     * setDate
     * @param x Date
     */
    public void setDate(Date x)
    {
        date = x;
    }

    /**
     * getDate
     * @return Date
     */
    public Date getDate()
    {
        return(date);
    }

    /**
     * setToAddress
     * @param x String
     */
    public void setToAddress(String x)
    {
    	to = new String[1];
        to[0] = x;
    }

    /**
     * setTo
     * @param x String[]
     */
    public void setTo(String[] x)
    {
    	to = x;
    }

    /**
     * getTo
     * @return String[]
     */
    public String[] getTo()
    {
    	return(to);
    }

    /**
     * setCc
     * @param x String[]
     */
    public void setCc(String[] x)
    {
    	cc = x;
    }

    /**
     * getCc
     * @return String[]
     */
    public String[] getCc()
    {
    	return(cc);
    }

    /**
     * setCcAddress
     * @param x String
     */
    public void setCcAddress(String x)
    {
    	cc = new String[1];
        cc[0] = x;
    }

    /**
     * setBcc
     * @param x String[]
     */
    public void setBcc(String[] x)
    {
    	bcc = x;
    }

    /**
     * getBcc
     * @return String[]
     */
    public String[] getBcc()
    {
    	return(bcc);
    }

    /**
     * setBccAddress
     * @param x String
     */
    public void setBccAddress(String x)
    {
    	bcc = new String[1];
        bcc[0] = x;
    }

    /**
     * setReplyTo
     * @param x String[]
     */
    public void setReplyTo(String[] x)
    {
    	replyTo = x;
    }

    /**
     * getReplyTo
     * @return String[]
     */
    public String[] getReplyTo()
    {
    	return(replyTo);
    }

    /**
     * setReplyToAddress
     * @param x String
     */
    public void setReplyToAddress(String x)
    {
    	replyTo = new String[1];
        replyTo[0] = x;
    }

    /**
     * setText
     * @param x String
     */
    public void setText(String x)
    {
        text = x;
    }

    /**
     * getText
     * @return String
     */
    public String getText()
    {
        return(text);
    }

    /**
     * setTextMimeType
     * @param x String
     */
    public void setTextMimeType(String x)
    {
        textMimeType = x;
    }

    /**
     * getTextMimeType
     * @return String
     */
    public String getTextMimeType()
    {
        return(textMimeType);
    }

    /**
     * setTextCharset
     * @param x String
     */
    @MethodInvisible("true")
    public void setTextCharset(String x)
    {
        textCharset = x;
    }

    /**
     * getTextCharset
     * @return String
     */
    @MethodInvisible("true")
    public String getTextCharset()
    {
        return(textCharset);
    }

    /**
     * setTextTransferEncoding
     * @param x String
     */
    @MethodInvisible("true")
    public void setTextTransferEncoding(String x)
    {
        textTransferEncoding = x;
    }

    /**
     * getTextTransferEncoding
     * @return String
     */
    @MethodInvisible("true")
    public String getTextTransferEncoding()
    {
        return(textTransferEncoding);
    }

    /**
     * setAttachmentName
     * @param x String[]
     */
    @MethodInvisible("true")
    public void setAttachmentName(String[] x)
    {
        attachmentName = x;
    }

    /**
     * getAttachmentName
     * @return String[]
     */
    @MethodInvisible("true")
    public String[] getAttachmentName()
    {
        return(attachmentName);
    }

    /**
     * setAttachmentMimeType
     * @param x String[]
     */
    @MethodInvisible("true")
    public void setAttachmentMimeType(String[] x)
    {
        attachmentMimeType = x;
    }

    /**
     * getAttachmentMimeType
     * @return String[]
     */
    @MethodInvisible("true")
    public String[] getAttachmentMimeType()
    {
        return(attachmentMimeType);
    }

    /**
     * setAttachmentFile
     * @param x String[]
     */
    @MethodInvisible("true")
    public void setAttachmentFile(String[] x)
    {
        attachmentFile = x;
    }

    /**
     * getAttachmentFile
     * @return String[]
     */
    @MethodInvisible("true")
    public String[] getAttachmentFile()
    {
        return(attachmentFile);
    }

    /**
     * getAttachmentTransferEncoding
     *
     * @return String
     */
    @MethodInvisible("true")
    public String getAttachmentTransferEncoding()
    {
    	return(attachmentTransferEncoding);
    }

    /**
     * setAttachmentTransferEncoding
     *
     * @param s String
     */
    @MethodInvisible("true")
    public void setAttachmentTransferEncoding(String s)
    {
    	attachmentTransferEncoding = s;
    }

    /**
     * getAttachmentDisposition
     *
     * @return String[]
     */
    @MethodInvisible("true")
    public String[] getAttachmentDisposition()
    {
    	return(attachmentDisposition);
    }

    /**
     * setAttachmentDisposition
     *
     * @param x String[]
     */
    @MethodInvisible("true")
    public void setAttachmentDisposition(String[] x)
    {
        attachmentDisposition = x;
    }

    /**
     * getMessageId
     *
     * @return String
     */
    public String getMessageId()
    {
    	return(messageId);
    }

    /**
     * setMessageId
     *
     * @param s String
     */
    public void setMessageId(String s)
    {
    	messageId = s;
    }

    /**
     * getPopFile
     *
	 * @return File
	 */
	public File getPopFile()
	{
		return(popFile);
	}

    /**
     * setPopFile
     *
	 * @param f File
	 */
	public void setPopFile(File f)
	{
		popFile = f;
	}


    /**
     * toString
     * @return String
     */
    public String toString()
    {
        return(toString(false));
    }

    /**
     * toString
     * @param truncated boolean
     * @return String
     */
    @MethodInvisible("true")
    public String toString(boolean truncated)
    {
        return(toString(truncated,""));
    }

    /**
     * toString
     * @param truncated boolean
     * @param tab String
     * @return String
     */
    @MethodInvisible("true")
    public String toString(boolean truncated, String tab)
    {
    	// Writes an XML-like dump without escaping values: the envelope from printEnveloppe, the
    	// content type, the body parts indented by two extra spaces, the attachment slots, then
    	// the text fields. It is meant for display, not for parsing.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        StringBuffer sb = new StringBuffer(tab);

        sb.append("<mail-message>").append(nl);

		sb.append(printEnveloppe(tab,true));

  		sb.append(tab).append("  <content-type>").append(contentType).append("</content-type>").append(nl);

        if (bodyPart != null)
        {
            for (int i = 0; i < bodyPart.size(); i++)
            {
                sb.append(tab).append(bodyPart.get(i).toString(tab+"  ")).append(nl);
            }
        }

        if (attachmentName != null)
        {
            // The attachment loop is driven by the name array. The file, MIME type and disposition
            // entries are printed only if their arrays exist and are long enough for the current
            // index, since addAttachment does not extend the disposition array.
            for (int i = 0; i < attachmentName.length; i++)
            {
                sb.append(tab).append("  <attachment>").append(nl);
                sb.append(tab).append("    <name>").append(attachmentName[i]).append("</name>").append(nl);
                if (attachmentFile != null && i < attachmentFile.length)
                {
                    sb.append(tab).append("    < file>").append(attachmentFile[i]).append("< /file>").append(nl);
                }
                if (attachmentMimeType != null && i < attachmentMimeType.length)
                {
                    sb.append(tab).append("    <mime>").append(attachmentMimeType[i]).append("</mime>").append(nl);
                }
                if (attachmentDisposition != null && i < attachmentDisposition.length)
                {
                    sb.append(tab).append("    <disposition>").append(attachmentDisposition[i]).append("</disposition>").append(nl);
                }
                sb.append(tab).append("  </attachment>").append(nl);
            }
        }

        if (text != null)
        {
            // With truncated set, trimmed text longer than 50 characters is cut. For example, a
            // 120-character text with two trailing spaces trims to 118 characters and prints as
            // its first 50 characters plus "... (120 char)", the count being the length before
            // trimming.
            String t = text.trim();
            if (truncated && t.length() > 50)
            {
                t = t.substring(0, 50) + "... (" + text.length() + " char)";
            }
            sb.append(tab).append("  <text>").append(t).append("</text>").append(nl);
        }
        if (textMimeType != null)
        {
        	sb.append(tab).append("  <text-mime-type>").append(textMimeType).append("</text-mime-type>").append(nl);
        }
        if (textCharset != null)
        {
        	sb.append(tab).append("  <text-charset>").append(textCharset).append("</text-charset>").append(nl);
        }
        if (textTransferEncoding != null)
        {
        	sb.append(tab).append("  <text-transfert-encoding>").append(textTransferEncoding).append("</text-transfert-encoding>").append(nl);
        }
        sb.append(tab).append("</mail-message>");
        return(sb.toString());
    }

    /**
     * simpleDisplay
     * 
     * @return String
     */
    @MethodInvisible("true")
    public String simpleDisplay()
    {
        // Prints the same envelope block as toString, but without indentation, body dump,
        // attachments or text.
        StringBuffer sb = new StringBuffer("");
        sb.append("<mail-message>").append(nl);

		sb.append(printEnveloppe("",true));
        sb.append("</mail-message>");
        return(sb.toString());
    }

    /**
     * isRegularHeader
     *
     * @param s String
     * @return boolean
     */
    private boolean isRegularHeader(String s)
    {
		// Name comparison is case-sensitive: "received" would count as regular, and only the exact
		// spellings listed return false.
		if ("Received".equals(s) ||
			"Organization".equals(s) ||
			"X-MimeOLE".equals(s) ||
			"X-MSMail-Priority".equals(s) ||
			"X-Priority".equals(s) ||
			"X-Spam-Status".equals(s) ||
			"X-Qmail-Scanner-Message-ID".equals(s) ||
			"User-Agent".equals(s)
			) return(false);
    	return(true);
    }

    /**
     * printEnveloppe
     * @param tab String
     * @return String
     */
    @MethodInvisible("true")
    public String printEnveloppe(String tab)
    {
    	return(printEnveloppe(tab,false));
    }
    
    /**
     * getMD5Sum
     * @return String
     */
    @MethodInvisible("true")
    public String getMD5Sum() {
    	return(getMD5Sum(false));
    }
    
    /**
     * getMD5Sum
     * @param debug boolean
     * @return String
     */
    public String getMD5Sum(boolean debug) {
    	// Builds a fingerprint from the subject, date and each From and To address, one
    	// "key=value" line each, with double quotes removed and values trimmed. For example,
    	// subject "\"Hi\" " and From "a@b" give "subject=Hi\nfrom=a@b\n". Cc, Bcc, headers and
    	// body are not included, and null array entries are skipped.
    	StringBuffer sb = new StringBuffer("");
        if (subject != null) {
        	sb.append("subject=").append(subject.replaceAll("\"","").trim()).append('\n');
        }
        if (date != null) {
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        	// The date is written as yyyyMMddHHmmss in the JVM default time zone, so the same
        	// message can give different sums on hosts set to different zones.
        	sb.append("date=").append(sdf.format(date)).append('\n');
        }
        if (from != null) {
        	for (int i=0;i<from.length;i++) {
        		if (from[i] != null) {
        			sb.append("from=").append(from[i].replaceAll("\"","").trim()).append('\n');
        		}
        	}
        }
        if (to != null) {
        	for (int i=0;i<to.length;i++) {
        		if (to[i] != null) {
        			sb.append("to=").append(to[i].replaceAll("\"","").trim()).append('\n');
        		}
        	}
        }
        // With no subject, date, From or To, the current time in milliseconds is hashed instead,
        // so such messages get a different sum on each call.
        if (sb.length() == 0) {
        	sb.append(System.currentTimeMillis());
        }
        if (debug) System.err.println("MD5 on ["+sb.toString()+"]");
        return(MD5Sum.md5Sum(sb.toString()));
    }
    
    /**
     * printEnveloppe
     * @param tab String
     * @param quiet boolean
     * @return String
     */
    @MethodInvisible("true")
    public String printEnveloppe(String tab, boolean quiet)
    {
    	// Fields follow a fixed order: attachment directory, name, encodings, id, headers,
    	// subject, date, then the address lists, delivery fields, text fields and body parts. The
    	// attachment directory and subject are always printed, and null values appear as "null".
    	// Null entries inside address arrays also print as "null".
    	StringBuffer sb = new StringBuffer("");
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        sb.append(tab).append("  <attachment-dir>").append(attachmentDir).append("</attachment-dir>").append(nl);
        if (name != null) sb.append(tab).append("  <name>").append(name).append("</name>").append(nl);
        if (attachmentTransferEncoding != null) sb.append(tab).append("  <attachment-transfer-encoding>").append(attachmentTransferEncoding).append("</attachment-transfer-encoding>").append(nl);
        if (messageId != null) sb.append(tab).append("  <message-id>").append(messageId).append("</message-id>").append(nl);
        if (header != null) {
        	for (int i=0;i<header.size();i++) {
                sb.append(tab).append("  <header>").append(header.get(i)[0]).append("=").append(header.get(i)[1]).append("</header>").append(nl);
        	}
        }
		sb.append(tab).append("  <subject>").append(subject).append("</subject>").append(nl);
        if (date != null) sb.append(tab).append("  <date>").append(sdf.format(date)).append("</date>").append(nl);
        if (from != null)
        {
        	for (int i=0;i<from.length;i++) {
        		sb.append(tab).append("  <from>").append(from[i]).append("</from>").append(nl);
        	}
        }
        if (replyTo != null)
        {
        	for (int i=0;i<replyTo.length;i++) {
        		sb.append(tab).append("  <reply-to>").append(replyTo[i]).append("</reply-to>").append(nl);
        	}
        }
        if (to != null)
        {
        	for (int i=0;i<to.length;i++) {
        		sb.append(tab).append("  <to>").append(to[i]).append("</to>").append(nl);
        	}
        }
        if (cc != null)
        {
        	for (int i=0;i<cc.length;i++) {
        		sb.append(tab).append("  <cc>").append(cc[i]).append("</cc>").append(nl);
        	}
        }
        if (bcc != null)
        {
        	for (int i=0;i<bcc.length;i++) {
        		sb.append(tab).append("  <bcc>").append(bcc[i]).append("</bcc>").append(nl);
        	}
        }
        if (recipient != null) sb.append(tab).append("  <recipient>").append(recipient).append("</recipient>").append(nl);
        if (deliveredTo != null)
        {
        	for (int i=0;i<deliveredTo.length;i++) {
        		sb.append(tab).append("  <delivered-to>").append(deliveredTo[i]).append("</delivered-to>").append(nl);
        	}
        }
        if (textMimeType != null) sb.append(tab).append("  <text-mime-type>").append(textMimeType).append("</text-mime-type>").append(nl);
        if (textCharset != null) sb.append(tab).append("  <text-charset>").append(textCharset).append("</text-charset>").append(nl);
        if (textTransferEncoding != null) sb.append(tab).append("  <text-transfert-encoding>").append(textTransferEncoding).append("</text-transfert-encoding>").append(nl);

        // Each body part renders itself through its own toString with the indentation extended by
        // two spaces.
        if (bodyPart != null)
        {
            for (int i = 0; i < bodyPart.size(); i++)
            {
                sb.append(tab).append(bodyPart.get(i).toString(tab+"  ")).append(nl);
            }
        }
        return(sb.toString());
    }

    /**
     * debugDisplay
     * @param tab String
     * @return String
     */
    @MethodInvisible("true")
	public String debugDisplay(String tab)
	{
    	// Prints the envelope, then each text line prefixed "--- ". Each top-level part follows:
    	// inline content lines prefixed "BP<index> ", or the file path, with file lines prefixed
    	// "+++ " when the path ends in "html". Embedded messages are dumped recursively with
    	// deeper indentation.
    	StringBuffer sb = new StringBuffer(tab);
        sb.append("<mail-message>").append(nl);
		sb.append(printEnveloppe(tab, false));
		try {
			if (text != null) {
				LineNumberReader lnr = new LineNumberReader(new StringReader(text));
				String line;
				while ((line=lnr.readLine()) != null) {
					sb.append("--- ").append(line).append(nl);
				}
				sb.append("-----------------------------").append(nl);
			}
			if (getBodyPart() != null) {
				for (int i=0;i<getBodyPart().size();i++) {
					if (getBodyPart().get(i).getContent() != null) {
						LineNumberReader lnr = new LineNumberReader(new StringReader(getBodyPart().get(i).getContent()));
						String line;
						while ((line=lnr.readLine()) != null) {
							sb.append("BP").append(i).append(" ").append(line).append(nl);
						}
						sb.append("-----------------------------").append(nl);
					}
					else if (getBodyPart().get(i).getFile() != null) {
						sb.append("file ").append(getBodyPart().get(i).getFile()).append(" :").append(nl);
						if (getBodyPart().get(i).getFile().endsWith("html")) {
							BufferedReader in = new BufferedReader(new FileReader(getBodyPart().get(i).getFile()));
							String line;
							while ((line=in.readLine()) != null) {
								sb.append("+++ ").append(line).append(nl);
							}
						}
						sb.append("-----------------------------").append(nl);
					}
					if (getBodyPart().get(i).getMessage() != null) {
						for (int j=0;j<getBodyPart().get(i).getMessage().size();j++) {
							sb.append(getBodyPart().get(i).getMessage().get(j).debugDisplay(tab+"  ")).append(nl);
							sb.append("-----------------------------").append(nl);
						}
					}
				}
			}
		} catch(Exception e) {}
        sb.append(tab).append("</mail-message>");
        return(sb.toString());
	}

    /**
     * getAttachment
     */
    public java.util.Map getAttachment()
    {
    	// A TreeMap keeps the result sorted by attachment name. When two slots share a name, the
    	// later slot's file replaces the earlier one.
    	TreeMap map = new TreeMap();
    	// attachmentFile and attachmentName must both be non-null and of equal length here.
    	// Entries cleared by removeAttachment are skipped.
    	for (int i=0;i<attachmentFile.length;i++) {
    		if (attachmentFile[i] == null) continue;
    		map.put(attachmentName[i], new File(attachmentFile[i]));
    	}
    	return(map);
    }

    /**
     * getAttachmentCount
     *
     * @return int
     */
    public int getAttachmentCount()
    {
    	// Counts slots, not live attachments: slots cleared by removeAttachment stay in the array,
    	// so the count does not drop after a removal.
    	if (attachmentFile == null) return(0);
    	return(attachmentFile.length);
    }

    /**
     * getAttachmentName
     *
     * @param i int
     * @return String
     */
    public String getAttachmentName(int i)
    {
    	// Returns null for a negative index, an index past the end, or when no names are set; the
    	// same bounds rule applies to the type and file lookups below.
    	if (i<0 || attachmentName == null || i>=attachmentName.length) return(null);
    	return(attachmentName[i]);
    }

    /**
     * getAttachmentType
     *
     * @param i int
     * @return String
     */
    public String getAttachmentType(int i)
    {
        if (i<0 || attachmentMimeType == null || i>=attachmentMimeType.length) return(null);
        return(attachmentMimeType[i]);
    }


    /**
     * getAttachment
     *
     * @param i int
     * @return byte[]
     * @throws IOException
     */
    public byte[] getAttachment(int i) throws IOException
    {
    	if (i<0 || attachmentFile == null || i>=attachmentFile.length) return(null);
    	// The slot's path goes to FileContent.getContent as it stands, including a slot cleared to
    	// null.
    	return(FileContent.getContent(attachmentFile[i]));
    }

    /**
     * getAttachment
     *
     * @param name String
     * @return byte[]
     * @throws IOException
     */
    public byte[] getAttachment(String name) throws IOException
    {
    	if (name == null || attachmentFile == null) return(null);
    	// Searches the name array but reads from the file array, so attachmentName must be set and
    	// no longer than attachmentFile whenever attachmentFile is set. Only the first matching
    	// name is returned.
    	for (int i=0;i<attachmentName.length;i++) {
    		if (name.equals(attachmentName[i])) {
    			return(FileContent.getContent(attachmentFile[i]));
    		}
    	}
        return(null);
    }

    /**
     * getAttachmentFile
     * @param i int
     * @return File
     * @throws IOException
     */
    public File getAttachmentFile(int i) throws IOException
    {
    	if (i<0 || attachmentFile == null || i>=attachmentFile.length) return(null);
    	// For a slot cleared by removeAttachment the path is null, and the File constructor throws
    	// NullPointerException.
    	return(new File(attachmentFile[i]));
    }

    /**
     * getAttachmentFile
     *
     * @param name String
     * @return File
     */
    public File getAttachmentFile(String name) throws IOException
    {
    	if (name == null || attachmentFile == null) return(null);
    	for (int i=0;i<attachmentName.length;i++) {
    		if (name.equals(attachmentName[i])) {
        	    return(new File(attachmentFile[i]));
    		}
    	}
        return(null);
    }

    /**
     * removeAttachment
     * @param i int
     */
    public void removeAttachment(int i)
    {
    	// Deletes the file and clears the name, path and MIME slot but keeps the array lengths, so
    	// the indexes of other attachments do not shift. The disposition slot is left alone, and
    	// clearing an already cleared slot does nothing.
    	if (i<0 || attachmentFile == null || i>=attachmentFile.length) return;
    	if (attachmentFile[i] != null) {
    		FileUtility.DeleteFile(attachmentFile[i]);
    		attachmentFile[i] = null;
    		attachmentName[i] = null;
    		attachmentMimeType[i] = null;
    	}
    }

    /**
     * removeAttachment
     *
     * @param name String
     */
    public void removeAttachment(String name)
    {
    	if (name == null || attachmentFile == null) return;
    	for (int i=0;i<attachmentName.length;i++) {
    		// Stops at the first slot whose name matches. Cleared slots have a null name, so they
    		// can never match.
    		if (name.equals(attachmentName[i])) {
    	    	if (attachmentFile[i] != null) {
    	    		FileUtility.DeleteFile(attachmentFile[i]);
    	    		attachmentFile[i] = null;
    	    		attachmentName[i] = null;
    	    		attachmentMimeType[i] = null;
    	    	}
    	    	return;
    		}
    	}
    }

    /**
     * removeAttachments
     * removes all attachments
     */
    public void removeAttachments()
    {
    	// Deletes the files through JBodyPart.deleteCopy and asks each top-level part to remove
    	// its own attachments. The arrays themselves keep their paths and lengths.
    	if (attachmentFile == null && bodyPart == null) return;

    	if (attachmentFile != null) {
	    	for (int i=0;i<attachmentFile.length;i++) {
	    		if (attachmentFile[i] != null) JBodyPart.deleteCopy(attachmentFile[i]);
	    	}
    	}
    	if (bodyPart != null) {
    		for (int i=0; i<bodyPart.size(); i++) {
    			bodyPart.get(i).removeAttachments();
    		}
    	}
    }

    /**
     * cloneAttachments
     *
     */
    public void cloneAttachments()
    {
        if (attachmentFile != null)
        {
            // The copy goes under the zenvizo.base system property plus var/attachments. When the
            // property is unset, the path starts with "null".
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("var");
            sb.append(File.separatorChar).append("attachments");

            File dir = new File(sb.toString());
            if (!dir.exists()) dir.mkdirs();

            // Each attachment file is copied into the shared attachments folder under a new
            // temporary name built from the source file name. File.createTempFile rejects prefixes
            // shorter than three characters, so a file named "a" fails, is printed, and leaves
            // that slot null in the new array. Every slot must hold a path, since new File runs
            // outside the try.
            String[] newAttachmentFile = new String[attachmentFile.length];
            for (int i = 0; i < attachmentFile.length; i++)
            {
                File src = new File(attachmentFile[i]);
                try
                {
                    File dest = File.createTempFile(src.getName(), ".att", dir);
                    FileUtility.CopyFile(src, dest, true);
                    newAttachmentFile[i] = dest.getAbsolutePath();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // The array is replaced as a whole, so a copy that failed shows up as a cleared slot
            // from now on.
            attachmentFile = newAttachmentFile;
        }

        if (bodyPart != null)
        {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("var");
            sb.append(File.separatorChar).append("attachments");

            File dir = new File(sb.toString());
            if (!dir.exists()) dir.mkdirs();

            // Body-part files are copied separately from the arrays, so a file listed in both is
            // copied twice and each side points to its own copy. Only top-level parts and their
            // direct children are handled; deeper parts keep their original paths.
            for (int i = 0; i < bodyPart.size(); i++)
            {
                if (bodyPart.get(i).getFile() != null)
                {
                    try
                    {
                        File src = new File(bodyPart.get(i).getFile());
                        File dest = File.createTempFile(src.getName(), ".att", dir);
                        FileUtility.CopyFile(src, dest, true);
                        bodyPart.get(i).setFile(dest.getAbsolutePath());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (bodyPart.get(i).getMultiPart() != null)
                {
                    for (int j = 0; j < bodyPart.get(i).getMultiPart().size(); j++)
                    {
                        if (bodyPart.get(i).getMultiPart().get(j).getFile() != null)
                        {
                            try
                            {
                                File src = new File(bodyPart.get(i).getMultiPart().get(j).getFile());
                                File dest = File.createTempFile(src.getName(), ".att", dir);
                                FileUtility.CopyFile(src, dest, true);
                                bodyPart.get(i).getMultiPart().get(j).setFile(dest.getAbsolutePath());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * addAttachment
     *
     * @param name String
     * @param buff byte[]
     */
    public void addAttachment(String name, byte[] buff)
    {
		try {
			// The bytes are written to a temporary file in the default temporary folder, with
			// prefix "attach_<millis>_<name>" and, since the suffix is null, the ".tmp" suffix. If
			// writing fails, the error is printed and no attachment is added.
			File temp = File.createTempFile("attach_"+System.currentTimeMillis()+"_"+name, null);
			FileOutputStream out = new FileOutputStream(temp);
			out.write(buff);
			out.close();
			addAttachment(name,temp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * addAttachment
     *
     * @param att File
     */
    public void addAttachment(File att)
    {
    	// Registers the file under its own file name with no MIME type.
    	addAttachment(att.getName(),att);
    }

    /**
     * addAttachment
     *
     * @param name String
     * @param att File
     */
    public void addAttachment(String name, File att)
    {
    	addAttachment(name,att,null);
    }

    /**
     * addAttachment
     *
     * @param name String
     * @param att File
     * @param mime String
     */
    public void addAttachment(String name, File att, String mime)
    {
    	// If the name is already present, only that slot's file path is replaced; its MIME type
    	// stays and the mime argument is not used. Names are compared case-sensitively, so name
    	// must be non-null once any attachment exists.
    	if (attachmentName != null) {
    		for (int i=0;i<attachmentName.length;i++) {
    			if (name.equals(attachmentName[i])) {
    				attachmentFile[i] = att.getAbsolutePath();
    				return;
    			}
    		}
	        // Grows the name, file and MIME arrays by one and puts the new entry last. For
	        // example, two attachments plus "c.txt" give arrays of length 3 with c.txt at index 2.
	        // The disposition array is not extended.
	        String n[] = new String[attachmentName.length+1];
	        String f[] = new String[attachmentName.length+1];
	        String m[] = new String[attachmentName.length+1];
	        for (int i=0;i<attachmentName.length;i++) {
	        	n[i] = attachmentName[i];
	        	f[i] = attachmentFile[i];
	        	m[i] = attachmentMimeType[i];
	        }
	        n[n.length-1] = name;
	        f[n.length-1] = att.getAbsolutePath();
	        m[n.length-1] = mime;
	        attachmentName = n;
	        attachmentFile = f;
	        attachmentMimeType = m;
    	}
        else {
            attachmentName = new String[1];
            attachmentName[0] = name;
            attachmentFile = new String[1];
            attachmentFile[0] = att.getAbsolutePath();
            attachmentMimeType = new String[1];
            attachmentMimeType[0] = mime;
        }
    }

    /**
     * addMailMessage
     *
     * Adds the message as an inline message/rfc822 body part.
     *
     * @param mm MailMessage
     */
    @MethodInvisible("true")
    public void addMailMessage(MailMessage mm)
    {
    	// With no body yet, an empty list is installed first. A text/plain part holding the
    	// current text is then added when the text is non-empty, so the text is kept ahead of the
    	// forwarded message.
    	if (getBodyPart() == null) {
    		ArrayList<JBodyPart> bodyPart = new ArrayList<JBodyPart>();
    		setBodyPart(bodyPart);
    		if (text != null && text.length() > 0) {
    			JBodyPart textBp = new JBodyPart();
    			textBp.setContent(text);
    			textBp.setContentType("text/plain");
    			bodyPart.add(textBp);
    		}
    	}
		// The forwarded message becomes an inline message/rfc822 part named "Re: " plus its
		// subject. The local list declared in the block above is the same object that setBodyPart
		// stored in the field, so this add reaches the field's list either way. The attachment
		// arrays are not refreshed here.
		ArrayList<MailMessage> fwdmm = new ArrayList<MailMessage>();
		fwdmm.add(mm);
		JBodyPart jfwd = new JBodyPart("message/rfc822");
		jfwd.setDisposition("inline");
		if (mm.getSubject() != null) jfwd.setName("Re: "+mm.getSubject());
		jfwd.setMessage(fwdmm);
		bodyPart.add(jfwd);
    }

    /**
     * setHtmlText
     *
     * @param html String
     */
    public void setHtmlText(String html)
    {
		// Replaces any existing body with a multipart/related part holding one text/html part,
		// followed by a text/plain part when text is non-empty. getHtmlText, getImage and the
		// image helpers all rely on the related part staying at index 0 and the HTML staying as
		// its first child, so set the HTML before adding images.
		ArrayList<JBodyPart> bodyPart = new ArrayList<JBodyPart>();
		JBodyPart multipart = new JBodyPart("multipart/related");
		JBodyPart htmlBp = new JBodyPart();
		htmlBp.setContent(StringUtility.ToHtml(html));
		htmlBp.setContentType("text/html");
		multipart.addMultiPart(htmlBp);
		bodyPart.add(multipart);
		if (text != null && text.length() > 0) {
			JBodyPart textBp = new JBodyPart();
			textBp.setContent(text);
			textBp.setContentType("text/plain");
			bodyPart.add(textBp);
		}
		setBodyPart(bodyPart);
    }

    /**
     * setBBCodeText
     *
     * @param bbcode String
     */
    public void setBBCodeText(String bbcode)
    {
		// The input first goes through StringUtility.ToHtml. Then every occurrence of each simple
		// tag is swapped for its HTML twin, case-sensitively, so "[b]hi[/b]" becomes "<b>hi</b>"
		// but "[B]" is left as it is.
		bbcode = StringUtility.ToHtml(bbcode);
		for (int i=0; i<simpleBBcode.length; i++) {
			int pos;
			while ((pos=bbcode.indexOf(simpleBBcode[i])) != -1)
			{
				bbcode = bbcode.substring(0,pos)+simpleHTMLode[i]+bbcode.substring(pos+simpleBBcode[i].length());
			}
		}

		// [img]abc[/img] => <img src="abc" border=0>
	    int x1 = bbcode.indexOf("[img]");
    	// Each pass pairs the first "[img]" with the first "[/img]" and searches again from the
    	// start of the string. The loop ends when no opening tag is left, or when the first
    	// closing tag comes before it. For example, "[img]a.png[/img]" becomes <img src="a.png"
    	// border=0>.
    	while (x1 >= 0) {
    		int x2 = bbcode.indexOf("[/img]");
    		if (x2 > x1) {
    			String label = bbcode.substring(x1+5,x2);
    			bbcode = bbcode.substring(0,x1)+"<img src=\""+linkTarget(label)+"\" border=0>"+bbcode.substring(x2+6);
    		}
    		else break;
		    x1 = bbcode.indexOf("[img]");
    	}

		// [url=abc]xyz[/url] => <a href="abc">xyz</a>
		// [url]xyz[/url] => <a href="xyz">xyz</a>
	    x1 = bbcode.indexOf("[url");
    	String url = null;
    	int urlLength = 0;
    	while (x1 >= 0) {
    		if (bbcode.charAt(x1+4) == '=') 
    		{
    			int x3 = bbcode.indexOf(']',x1+4);
    			if (x3 != -1) {
    				url = bbcode.substring(x1+5,x3);
    				urlLength = url.length();
    				System.err.println("URL=["+url+"]");
    			}
    		}
    		else {
    			url = null;
    		}
    		int x2 = bbcode.indexOf("[/url]");
    		if (x2 > x1) {
    			int x0 = x1 +5;
    			if (url != null) x0 += 1+urlLength;
    			String label = bbcode.substring(x0,x2);
    			System.err.println("LABEL=["+label+"]");
    			if (url == null) {
    				url = label;
    			}
    			bbcode = bbcode.substring(0,x1)+"<a href=\""+linkTarget(url)+"\">"+label+"</a>"+bbcode.substring(x2+6);
    		}
    		else break;
		    x1 = bbcode.indexOf("[url");
    		url = null;
    		urlLength = 0;
    	}

		// [color=#FF0000]Some text[/color] => <font color="#FF0000">Some text</font>
		x1 = bbcode.indexOf("[color=");
    	while (x1 >= 0) {
    		// The color value runs from after "[color=" up to the next ']', and the text starts 8
    		// characters past the color (7 for "[color=" plus 1 for "]"). For example,
    		// "[color=#F00]hi[/color]" gives color "#F00", text starting at 4 + 8 = 12, and text
    		// "hi".
    		int x3 = bbcode.indexOf(']',x1+7);
    		if (x3 == -1) break;
    		String color = bbcode.substring(x1+7,x3);
			System.err.println("COLOR=["+color+"]");
    		int x2 = bbcode.indexOf("[/color]");
    		if (x2 > x1) {
    			String txt = bbcode.substring(x1+color.length()+8,x2);
    			System.err.println("TXT=["+txt+"]");
    			bbcode = bbcode.substring(0,x1)+"<font color=\""+attributeValue(color)+"\">"+txt+"</font>"+bbcode.substring(x2+8);
    		}
    		else break;
		    x1 = bbcode.indexOf("[color=");
    	}

		// [size=6]Some text[/size] => <font size="6">Some text</font>
		x1 = bbcode.indexOf("[size=");
    	while (x1 >= 0) {
    		// The size value runs from after "[size=" up to the next ']', and the text starts 7
    		// characters past the size. For example, "[size=6]big[/size]" gives size "6", text
    		// starting at 1 + 7 = 8, and text "big".
    		int x3 = bbcode.indexOf(']',x1+7);
    		if (x3 == -1) break;
    		String size = bbcode.substring(x1+6,x3);
			System.err.println("SIZE=["+size+"]");
    		int x2 = bbcode.indexOf("[/size]");
    		if (x2 > x1) {
    			String txt = bbcode.substring(x1+size.length()+7,x2);
    			System.err.println("TXT=["+txt+"]");
    			bbcode = bbcode.substring(0,x1)+"<font size=\""+attributeValue(size)+"\">"+txt+"</font>"+bbcode.substring(x2+7);
    		}
    		else break;
		    x1 = bbcode.indexOf("[size=");
    	}

		System.err.println("HTML=["+bbcode+"]");

		// Builds the same body structure as setHtmlText, except that the converted string is
		// stored directly without a second ToHtml pass. Any existing body is replaced.
		ArrayList<JBodyPart> bodyPart = new ArrayList<JBodyPart>();
		JBodyPart multipart = new JBodyPart("multipart/related");
		JBodyPart htmlBp = new JBodyPart();
		htmlBp.setContent(bbcode);
		htmlBp.setContentType("text/html");
		multipart.addMultiPart(htmlBp);

		bodyPart.add(multipart);
		if (text != null && text.length() > 0) {
			JBodyPart textBp = new JBodyPart();
			textBp.setContent(text);
			textBp.setContentType("text/plain");
			bodyPart.add(textBp);
		}
		setBodyPart(bodyPart);
    }

	private static String attributeValue(String s)
	{
		// Escapes only the double quote, less-than and greater-than, in that order. For example,
		// a"b<c becomes a&quot;b&lt;c. It is used for values placed inside double-quoted HTML
		// attributes.
		return(s.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	private static String linkTarget(String s)
	{
		// The escaped value is compared in a normalised form: lower case, with spaces and control
		// characters removed. For example, " Java Script:x" normalises to "javascript:x" and
		// yields "#". A javascript or vbscript prefix followed by ':' or '&' gives "#"; anything
		// else is returned escaped, with its original case.
		String v = attributeValue(s);
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<v.length(); i++) {
			char c = v.charAt(i);
			if (c > ' ') sb.append(Character.toLowerCase(c));
		}
		String n = sb.toString();
		String[] schemes = { "javascript", "vbscript" };
		for (int i=0; i<schemes.length; i++) {
			if (n.startsWith(schemes[i]) && n.length() > schemes[i].length()) {
				char next = n.charAt(schemes[i].length());
				if (next == ':' || next == '&') return("#");
			}
		}
		return(v);
	}

	/**
	 * Paired with simpleHTMLode by index: entry i of one is replaced by entry i of the other, so
	 * both arrays must stay the same length and order. "[list]" maps to <ul>, and "[*]" maps to an
	 * unclosed <li>.
	 */
	private String[] simpleBBcode = {
		"[b]",
		"[/b]",
		"[u]",
		"[/u]",
		"[i]",
		"[/i]",
		"[s]",
		"[/s]",
		"[center]",
		"[/center]",
		"[list]",
		"[/list]",
		"[*]" // => <li>
	};

	private String[] simpleHTMLode = {
		"<b>",
		"</b>",
		"<u>",
		"</u>",
		"<i>",
		"</i>",
		"<s>",
		"</s>",
		"<center>",
		"</center>",
		"<ul>",
		"</ul>",
		"<li>"
		};

	static {
		// Keys are lower case because formatMessage lower-cases each header name before the
		// lookup. Date, From, To, Cc, Reply-To and Subject are written from the typed fields
		// instead; Content-Type and Delivered-To are simply not copied.
		unwantedHeader.put("date","");
		unwantedHeader.put("from","");
		unwantedHeader.put("to","");
		unwantedHeader.put("subject","");
		unwantedHeader.put("content-type","");
		unwantedHeader.put("delivered-to","");
		unwantedHeader.put("reply-to","");
		unwantedHeader.put("cc","");
	}

    /**
     * setHtmlText
     * @param html String
     * @param charset String
     */
    public void setHtmlText(String html, String charset)
    {
		// Same layout as the one-argument version. The charset is stored on the HTML part, and
		// setMultiPart later appends it to the content type and also writes it as a separate
		// "charset" header.
		ArrayList<JBodyPart> bodyPart = new ArrayList<JBodyPart>();
		JBodyPart multipart = new JBodyPart("multipart/related");
		JBodyPart htmlBp = new JBodyPart();
		htmlBp.setContent(StringUtility.ToHtml(html));
		htmlBp.setContentType("text/html");
		htmlBp.setCharset(charset);
		multipart.addMultiPart(htmlBp);
		bodyPart.add(multipart);
		if (text != null && text.length() > 0) {
			JBodyPart textBp = new JBodyPart();
			textBp.setContent(text);
			textBp.setContentType("text/plain");
			bodyPart.add(textBp);
		}
		setBodyPart(bodyPart);
    }

    /**
     * getHtmlText
     * @return String
     */
    @MethodInvisible("true")
	public String getHtmlText()
	{
		if (getBodyPart() == null) return(null);
		// Assumes the layout from setHtmlText: the first child of part 0 holds the HTML. An empty
		// part list throws IndexOutOfBoundsException. For a parsed message, this returns whatever
		// content its first nested part holds.
		JBodyPart multipart = (JBodyPart)bodyPart.get(0);
		if (multipart == null || multipart.getMultiPart() == null || multipart.getMultiPart().size() == 0 || multipart.getMultiPart().get(0) == null) return(null);
		return(multipart.getMultiPart().get(0).getContent());
	}

    /**
     * addImage
     * @param att File
     * @param cid String
     */
    @MethodInvisible("true")
    public void addImage(File att, String cid)
    {
		// Creates the body with an empty multipart/related part at index 0 when none exists, then
		// appends the image as an inline child with the given content id. The type is always
		// image/jpeg, whatever the file really holds, and the attachment arrays are not refreshed.
		ArrayList<JBodyPart> bodyPart = getBodyPart();

		if (bodyPart == null) {
			bodyPart = new ArrayList<JBodyPart>();
			JBodyPart multipart = new JBodyPart("multipart/related");
			bodyPart.add(multipart);
			setBodyPart(bodyPart);
		}
		JBodyPart bp = new JBodyPart();
		bp.setName(att.getName());
		bp.setFile(att.getAbsolutePath());
		bp.setContentType("image/jpeg");
		bp.setDisposition("inline");
		bp.setContentId(cid);
		bodyPart.get(0).addMultiPart(bp);
    }

    /**
     * checkRecipient
     * @param addr String
     */
    @MethodInvisible("true")
	public void checkRecipient(String addr)
	{
		// With no recipients at all, addr becomes the only To address. Otherwise addr is put at
		// the front of To only when no To, Cc or Bcc entry contains '@'. For example, To ["list"]
		// with no Cc gives ["addr","list"]. Every array entry must be non-null, because each one
		// is checked with indexOf.
		if (to == null && cc == null && bcc == null) {
			setToAddress(addr);
		}
		else {
			boolean found = false;
			if (to != null) {
				for (int i=0; i<to.length; i++) {
					if (to[i].indexOf('@') != -1) {
						found = true;
						break;
					}
				}
			}
			if (!found && cc != null) {
				for (int i=0; i<cc.length; i++) {
					if (cc[i].indexOf('@') != -1) {
						found = true;
						break;
					}
				}
			}
			if (!found && bcc != null) {
				for (int i=0; i<bcc.length; i++) {
					if (bcc[i].indexOf('@') != -1) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				if (to == null) {
					setToAddress(addr);
				}
				else {
					String tmp[] = new String[to.length+1];
					tmp[0] = addr;
					System.arraycopy(to,0,tmp,1,to.length);
					to = tmp;
				}
			}
		}
	}

    /**
     * setImage
     *
     * @param imageFile String
     */
    public void setImage(String imageFile)
    {
		// Works like addImage, but the file name doubles as both the part name and the content id.
		ArrayList<JBodyPart> bodyPart = getBodyPart();

		if (bodyPart == null) {
			bodyPart = new ArrayList<JBodyPart>();
			JBodyPart multipart = new JBodyPart("multipart/related");
			bodyPart.add(multipart);
			setBodyPart(bodyPart);
		}
		JBodyPart bp = new JBodyPart();
		File att = new File(imageFile);
		bp.setName(att.getName());
		bp.setFile(att.getAbsolutePath());
		bp.setContentType("image/jpeg");
		bp.setDisposition("inline");
		bp.setContentId(att.getName());
		bodyPart.get(0).addMultiPart(bp);
    }

    /**
     * setMultipleImage
     * 
     * @param imageFile String[]
     */
    public void setMultipleImage(String[] imageFile)
    {
    	// A null array is ignored; each path is added in order through setImage.
    	if (imageFile == null) return;
    	
    	for (int i=0;i<imageFile.length;i++) {
    		setImage(imageFile[i]);
    	}
    }

    /**
     * setImage
     * @param name String
     * @param file File
     * @param cid String
     */
    public void setImage(String name, File file, String cid)
    {
		// Works like addImage, with a caller-chosen name and content id.
		ArrayList<JBodyPart> bodyPart = getBodyPart();
		if (bodyPart == null) {
			bodyPart = new ArrayList<JBodyPart>();
			JBodyPart multipart = new JBodyPart("multipart/related");
			bodyPart.add(multipart);
			setBodyPart(bodyPart);
		}
		JBodyPart bp = new JBodyPart();
		bp.setName(name);
		bp.setFile(file.getAbsolutePath());
		bp.setContentType("image/jpeg");
		bp.setDisposition("inline");
		bp.setContentId(cid);
		bodyPart.get(0).addMultiPart(bp);
    }

    /**
     * getImage
     * @return String
     */
    @MethodInvisible("true")
	public String getImage()
	{
		// Returns the file path of the second child of part 0, which is the first image after the
		// HTML part in the setHtmlText layout. Returns null when there are fewer than two
		// children; an empty part list throws.
		if (getBodyPart() == null) return(null);
		JBodyPart multipart = (JBodyPart)bodyPart.get(0);
		if (multipart != null && multipart.getMultiPart() != null && multipart.getMultiPart().size() >= 2 && multipart.getMultiPart().get(1) != null) {
			return(multipart.getMultiPart().get(1).getFile());
		}
		return(null);
    }

    /**
     * clone
     * @param o Object
     * @return Object
     */
    @MethodInvisible("true")
	public Object clone(Object o)
	{
    	// This is not an override of Object.clone: it copies the argument into a new instance and
    	// returns null for anything that is not a MailMessage. messageId, popFile, both transfer
    	// encodings, the headers map and the JMS message are left at their defaults in the copy.
    	if (!(o instanceof MailMessage)) return(null);

		MailMessage orig = (MailMessage)o;
		MailMessage mm = new MailMessage();
        mm.sourceName = orig.sourceName;
        mm.name = orig.name;
        mm.attachmentDir = orig.attachmentDir;
        mm.recipient = orig.recipient;
        mm.subject = orig.subject;
        mm.date = orig.date;
        mm.text = orig.text;
        mm.textMimeType = orig.textMimeType;
        mm.textCharset = orig.textCharset;
        mm.contentType = orig.contentType;
        if (orig.from != null) {
        	mm.from = new String[orig.from.length];
        	System.arraycopy(orig.from,0,mm.from,0,orig.from.length);
        }
        if (orig.to != null) {
        	mm.to = new String[orig.to.length];
        	System.arraycopy(orig.to,0,mm.to,0,orig.to.length);
        }
        if (orig.cc != null) {
        	mm.cc = new String[orig.cc.length];
        	System.arraycopy(orig.cc,0,mm.cc,0,orig.cc.length);
        }
        if (orig.bcc != null) {
        	mm.bcc = new String[orig.bcc.length];
        	System.arraycopy(orig.bcc,0,mm.bcc,0,orig.bcc.length);
        }
        if (orig.replyTo != null) {
        	mm.replyTo = new String[orig.replyTo.length];
        	System.arraycopy(orig.replyTo,0,mm.replyTo,0,orig.replyTo.length);
        }
        if (orig.header != null) {
        	// Each header pair gets a new array, so setHeader on the copy does not change the
        	// original.
        	mm.header = new ArrayList<String[]>();
        	for (int i=0; i<orig.header.size(); i++) {
        		String s[] = new String[2];
        		s[0] = (String)orig.header.get(i)[0];
        		s[1] = (String)orig.header.get(i)[1];
        		mm.header.add(s);
        	}
        }
        if (orig.deliveredTo != null) {
        	mm.deliveredTo = new String[orig.deliveredTo.length];
        	System.arraycopy(orig.deliveredTo,0,mm.deliveredTo,0,orig.deliveredTo.length);
        }
        if (orig.attachmentName != null) {
        	mm.attachmentName = new String[orig.attachmentName.length];
        	System.arraycopy(orig.attachmentName,0,mm.attachmentName,0,orig.attachmentName.length);
        }
        if (orig.attachmentMimeType != null) {
        	mm.attachmentMimeType = new String[orig.attachmentMimeType.length];
        	System.arraycopy(orig.attachmentMimeType,0,mm.attachmentMimeType,0,orig.attachmentMimeType.length);
        }
        if (orig.attachmentDisposition != null) {
        	mm.attachmentDisposition = new String[orig.attachmentDisposition.length];
        	System.arraycopy(orig.attachmentDisposition,0,mm.attachmentDisposition,0,orig.attachmentDisposition.length);
        }
        // With a body, each part is copied through JBodyPart.clone and updateAttachments rebuilds
        // the attachment arrays from the copies. If the copied tree has no file parts,
        // attachmentFile stays null, because the branch that copies files is not taken.
        if (orig.bodyPart != null) {
        	mm.bodyPart = new ArrayList<JBodyPart>();
        	for (int i=0; i<orig.bodyPart.size(); i++) {
        		mm.bodyPart.add((JBodyPart)orig.bodyPart.get(i).clone());
        	}
        	mm.updateAttachments();
        }
        else if (orig.attachmentFile != null) {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("var");
            sb.append(File.separatorChar).append("attachments");
            
            File dir = new File(sb.toString());
            if (!dir.exists()) dir.mkdirs();
            
        	mm.attachmentFile = new String[orig.attachmentFile.length];
        	for (int i=0; i<orig.attachmentFile.length; i++) {
        		if (orig.attachmentFile[i] == null) continue;
        		File src = new File(orig.attachmentFile[i]);
                // Each copy gets its own subdirectory, so copies keep the source name without
                // sharing a path. Copy failures still record the destination path.
                File sub = new File(dir, UUID.randomUUID().toString());
                sub.mkdirs();
                File dest = new File(sub,src.getName());
                try {
                	FileUtility.CopyFile(src,dest,true);
                } catch(Exception ignore) {}
        		mm.attachmentFile[i] = dest.getAbsolutePath();
        	}
        }
    	return(mm);
	}

	// mail parser
    /**
     * readEnveloppe
     *
     * @param msg MimeMessage
     * @return MailMessage
     * @throws Exception
     */
    public static MailMessage readEnveloppe(MimeMessage msg) throws Exception
    {
    	// Reads the date, addresses, Reply-To, Delivered-To, subject and every header into a new
    	// MailMessage, then hands the body to readMessage. Addresses that InternetAddress cannot
    	// parse are dropped one by one, and the list is set only if at least one entry survives.
    	MailMessage mail = new MailMessage();
        mail.setDate(msg.getSentDate());

        try
        {
        	Address[] fromRec = msg.getFrom();
            if (fromRec != null && fromRec.length > 0)
            {
            	ArrayList<String> l = new ArrayList<String>();
          	    for (int ii = 0; ii < fromRec.length; ii++)
            	{
          	    	try
          	        {
    	          	    	InternetAddress ia = new InternetAddress(fromRec[ii].toString());
    	          	    	l.add(ia.toUnicodeString());
          	        }
          	        catch(Exception e){}
            	}
          		if (l.size() > 0) mail.setFrom((String[])l.toArray(new String[l.size()]));
            }
        }
        catch(AddressException ea)
        {
        	// unparsable route-addr: fall back to the raw From header
        	if (ea.getMessage().startsWith("Illegal route-addr"))
        	{
	        	if (msg.getHeader("From") != null)
	        	{
	        		mail.setFrom(msg.getHeader("From"));
	        	}
	        	else if (msg.getHeader("FROM") != null)
	        	{
	        		mail.setFrom(msg.getHeader("FROM"));
	        	}
        	}
        	else
        	{
        	    // Any other address error ends the whole read, because it is rethrown to the
        	    // caller.
        	    throw ea;
        	}
        }
        
        try
        {
            Address[] toRec = msg.getRecipients(javax.mail.Message.RecipientType.TO);
            if (toRec != null && toRec.length > 0)
            {
            	ArrayList<String> l = new ArrayList<String>();
            	for (int ii = 0; ii < toRec.length; ii++)
            	{
                	try
                    {
            	    	InternetAddress ia = new InternetAddress(toRec[ii].toString());
            	    	l.add(ia.toUnicodeString());
                    }
                    catch(Exception e){}
            	}
          		if (l.size() > 0) mail.setTo((String[])l.toArray(new String[l.size()]));
            }
        }
        catch(AddressException ea)
        {
            // When JavaMail cannot parse the To list, the raw header values go through
            // getAddresses instead, which splits them on commas and keeps only entries that parse.
            // Cc uses the same fallback below; Bcc has none.
            mail.setTo(getAddresses(msg.getHeader("To")));
        }

        try
        {
	        Address[] ccRec = msg.getRecipients(javax.mail.Message.RecipientType.CC);
	        if (ccRec != null && ccRec.length > 0)
	        {
	        	ArrayList<String> l = new ArrayList<String>();
            	for (int ii = 0; ii < ccRec.length; ii++)
            	{
                	try
                    {
                		InternetAddress ia = new InternetAddress(ccRec[ii].toString());
                		l.add(ia.toUnicodeString());
                    }
                    catch(Exception e){}
            	}
          		if (l.size() > 0) mail.setCc((String[])l.toArray(new String[l.size()]));
	        }
        }
        catch(AddressException ea)
        {
        	mail.setCc(getAddresses(msg.getHeader("Cc")));
        }

        Address[] bccRec = msg.getRecipients(javax.mail.Message.RecipientType.BCC);
        if (bccRec != null && bccRec.length > 0)
        {
        	ArrayList<String> l = new ArrayList<String>();
        	for (int ii = 0; ii < bccRec.length; ii++)
        	{
            	try
                {
        	    	InternetAddress ia = new InternetAddress(bccRec[ii].toString());
        	    	l.add(ia.toUnicodeString());
                }
                catch(Exception e){}
        	}
      		if (l.size() > 0) mail.setBcc((String[])l.toArray(new String[l.size()]));
        }

        // Reply-To keeps the raw header strings, copied into a new array, without parsing them as
        // addresses.
        String[] rt = msg.getHeader("Reply-To");
        if (rt != null)
        {
        	String[] tab = new String[rt.length];
        	System.arraycopy(rt,0,tab,0,rt.length);
    		mail.setReplyTo(tab); 
        }

        mail.setDeliveredTo(msg.getHeader("Delivered-To"));
        // The subject is decoded through MimeCodec.decode.
        mail.setSubject(MimeCodec.decode(msg.getSubject()));

        ArrayList<String[]> list = new ArrayList<String[]>();
        // Headers go into both the ordered list and the name map in one pass, so right after a
        // read getHeader and getAllHeaders agree. Names keep the spelling used in the message.
        mail.headers = new HashMap<String,ArrayList<String>>();
        Enumeration en = msg.getAllHeaders();
        while (en.hasMoreElements()) {
            javax.mail.Header header = (javax.mail.Header)en.nextElement();
            ArrayList<String> l;
            if ((l = mail.headers.get(header.getName())) == null) {
            	l = new ArrayList<String>();
            	mail.headers.put(header.getName(), l);
            }
            l.add(header.getValue());
			String s[] = new String[2];
			s[0] = header.getName();
			s[1] = header.getValue();
        	list.add(s);
        }
        mail.setHeader(list);
        readMessage(msg,mail);
    	return(mail);
    }
    
    /**
     * readMessage
     *
     * @param msg MimeMessage
     * @param mail MailMessage
     */
    private static void readMessage(MimeMessage msg, MailMessage mail)
    {
        try
        {
        	// A failure to read the content is logged and leaves the body unset. For text/plain
        	// and text/html, only the MIME type, charset and first Content-Transfer-Encoding value
        	// are recorded. Multipart content is parsed into a part list and installed through
        	// setBodyPart, so the attachment arrays are rebuilt. Any other failure is swallowed.
        	Object o = null;
        	try {
        		o = msg.getContent();
        	} catch (IOException ioe) {
        		System.err.println("MailMessage.readMessage: "+ioe.toString());
        	}

            if (o != null && msg.isMimeType("text/plain"))
            {
            	try {
		            String s = msg.getContentType();
		            String xs = getCharSet(s);
		            if (xs != null) mail.setTextCharset(xs);
		            if (msg.getHeader("Content-Transfer-Encoding") != null) {
		            	String xx[] = msg.getHeader("Content-Transfer-Encoding");
		            	if (xx.length > 0) mail.setTextTransferEncoding(xx[0]);
		            }
            	} catch(Exception aaa) {}
	            mail.setTextMimeType("text/plain");
            }
            else if (o != null && msg.isMimeType("text/html"))
            {
            	try {
		            String s = msg.getContentType();
		            String xs = getCharSet(s);
		            if (xs != null) mail.setTextCharset(xs);
		            if (msg.getHeader("Content-Transfer-Encoding") != null) {
		            	String xx[] = msg.getHeader("Content-Transfer-Encoding");
		            	if (xx.length > 0) mail.setTextTransferEncoding(xx[0]);
		            }
            	} catch(Exception aaa) {}
	            mail.setTextMimeType("text/html");
            }
            else if (o != null && msg.isMimeType("multipart/*"))
            {
                Multipart mp = (Multipart)o;
                ArrayList<JBodyPart> bp = new ArrayList<JBodyPart>();
                readMultiPart(mp,bp);
                mail.setBodyPart(bp);
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * readMultiPart
     *
     * @param mp Multipart
     * @param bp ArrayList<JBodyPart>
     */
    private static void readMultiPart(Multipart mp, ArrayList<JBodyPart> bp)
    {
		try
		{
   			for (int i = 0; i < mp.getCount(); i++)
   			{
    			BodyPart part = mp.getBodyPart(i);
   				JBodyPart jbp = new JBodyPart();
                // The bare type is everything before the first ';'. The parameters are split on
                // spaces after CR and LF are turned into spaces, so folded header lines still
                // split. For example, "text/plain; charset=utf-8" gives type text/plain and
                // charset utf-8.
                String sct = part.getContentType();
    			String contentType = sct;
    			int sc = sct.indexOf(';');
    			if (sc != -1)
    			{
                    contentType = sct.substring(0, sc);
                    String s = sct.substring(sc + 1).replace('\n', ' ').replace('\r', ' ');
                    StringParser sp = new StringParser(s," ");
                    while (sp.hasMoreTokens())
                    {
                        s = sp.nextToken().trim();
                        if (s.startsWith("charset="))
                        {
                            jbp.setCharset(unquote(s.substring(8)));
                        }
                        else if (s.startsWith("name="))
                        {
                            String xname = unquote(s.substring(5));
                            try
                            {
                                // A name that cannot be decoded is kept in its raw, unquoted form.
                                xname = MimeCodec.decode(xname);
                            } catch(Exception e) {}
                            jbp.setName(xname);    
                        }
                    }
    			}
                jbp.setContentType(contentType);
                if (part.getHeader("Content-Transfer-Encoding") != null) {
                	jbp.setContentEncoding(part.getHeader("Content-Transfer-Encoding")[0]);
                }

                // The part is added before its content is read, so a part whose content fails to
                // load still appears with its type and parameters.
                bp.add(jbp);
            	
            	Object content = null; 
    			try {
    				content = part.getContent();
            	} catch(UnsupportedEncodingException ex) {
            		System.err.println("MailMessage.readMultiPart: "+ex.toString());
            	} catch(IOException ex) {
            		// Decoding errors in encoded streams are logged and the part is kept without
            		// content. Any other IOException jumps to the outer catch, which prints it and
            		// stops reading the remaining parts of this multipart; parts already added
            		// stay in the list.
            		if (ex.getMessage().startsWith("Error in encoded stream")) {
	            		System.err.println("MailMessage.readMultiPart: "+ex.toString());
            		}
            		else {
            			throw ex;
            		}
            	}
                
    			if (content != null && content instanceof Multipart)
    			{
    				// Nested multiparts fill the part's own child list recursively. Other content,
    				// such as text strings, is not stored on the part here.
    				if (jbp.getMultiPart() == null) jbp.setMultiPart(new ArrayList<JBodyPart>());
    				readMultiPart((Multipart)content,jbp.getMultiPart());
    			}
	            else if (content != null && content instanceof MimeMessage)
	            {
	                MimeMessage msg = (MimeMessage)content;
					// An embedded message is read through readMessage only, so its From, To,
					// subject and headers are not filled, just its body type data and parts.
					MailMessage m2 = new MailMessage();
					readMessage(msg, m2);
					ArrayList<MailMessage> mailMess;
					if (jbp.getMessage() != null)
					{
					    mailMess = jbp.getMessage();
					}
					else
					{
				        mailMess = new ArrayList<MailMessage>();
				        jbp.setMessage(mailMess);
					}
					mailMess.add(m2); 
	            }
    		}
		}
  		catch(Exception e)
		{
  			e.printStackTrace();
    	}
    }

    /**
     * Return character set part of content type
     *
     * @param s String
     * @return charset String
     */
    public static String getCharSet(String s)
    {
		// Returns the first parameter starting with "charset=" (case-sensitive), with surrounding
		// double quotes removed. For example, text/plain; charset="utf-8" gives utf-8. Returns
		// null when there is no such parameter.
		StringParser sp = new StringParser(s,";");
        while (sp.hasMoreTokens())
        {
            s = sp.nextToken().trim();
            if (s.startsWith("charset="))
            {
            	String cs = s.substring(8);
            	return(unquote(cs));
            }
        }
        return(null);
    }

    public static String unquote(String cs)
    {
    	// Removes at most one leading and one trailing double quote, each independently, so "abc
    	// becomes abc as well.
    	if (cs.startsWith("\"")) cs = cs.substring(1);
    	if (cs.endsWith("\"")) cs = cs.substring(0,cs.length()-1);
    	return(cs);
    }
    
    /**
     * getAddresses
     *
     * @param header String[]
     * @return String[]
     */
    public static String[] getAddresses(String[] header)
    {
        // Splits each raw header value on commas and trims each piece. Angle brackets are
        // completed on one side only, so "<a@b" and "a@b>" both become "<a@b>". A HashMap removes
        // duplicates, so the output order does not follow the header. Pieces that InternetAddress
        // rejects are dropped, and the result is null when none remain.
        HashMap<String,String> map = new HashMap<String,String>();
        for (int i=0; i<header.length; i++) {
	        String x[];
			x = StringUtility.toArray(header[i],",");
			for (int ii=0; ii<x.length; ii++) {
				String addr = x[ii].trim();
				if (addr.startsWith("<") && !addr.endsWith(">")) addr += ">";
				else if (!addr.startsWith("<") && addr.endsWith(">")) addr = "<"+addr;
				map.put(addr,addr);
			}
        }
        ArrayList<String> list = new ArrayList<String>();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String addr = it.next();
            try {
    	    	InternetAddress ia = new InternetAddress(addr);
    	    	addr = ia.toUnicodeString();
    	    	list.add(addr);
            } catch(Exception e) {
            }
        }
        if (list.size() == 0) return(null);
        return((String[])list.toArray(new String[list.size()]));
    }
    
    /**
     * cloneEnveloppe
     * @param orig MailMessage
     * @return MailMessage
     */
    static public MailMessage cloneEnveloppe(MailMessage orig)
    {
		// Copies only identity, addresses, subject, date and message id, with new arrays. Text,
		// content type, body parts and attachments are not copied, and the copy's headers map
		// stays null.
		MailMessage mm = new MailMessage();
        mm.sourceName = orig.sourceName;
        mm.name = orig.name;
        mm.messageId = orig.messageId;
        mm.attachmentDir = orig.attachmentDir;
        mm.recipient = orig.recipient;
        mm.subject = orig.subject;
        mm.date = orig.date;
        if (orig.from != null) {
        	mm.from = new String[orig.from.length];
        	System.arraycopy(orig.from,0,mm.from,0,orig.from.length);
        }
        if (orig.to != null) {
        	mm.to = new String[orig.to.length];
        	System.arraycopy(orig.to,0,mm.to,0,orig.to.length);
        }
        if (orig.cc != null) {
        	mm.cc = new String[orig.cc.length];
        	System.arraycopy(orig.cc,0,mm.cc,0,orig.cc.length);
        }
        if (orig.bcc != null) {
        	mm.bcc = new String[orig.bcc.length];
        	System.arraycopy(orig.bcc,0,mm.bcc,0,orig.bcc.length);
        }
        if (orig.replyTo != null) {
        	mm.replyTo = new String[orig.replyTo.length];
        	System.arraycopy(orig.replyTo,0,mm.replyTo,0,orig.replyTo.length);
        }
        if (orig.deliveredTo != null) {
        	mm.deliveredTo = new String[orig.deliveredTo.length];
        	System.arraycopy(orig.deliveredTo,0,mm.deliveredTo,0,orig.deliveredTo.length);
        }
        // The header list is rebuilt from the original's map, so values are grouped by name in
        // HashMap order instead of message order. If the original map was never built, the copy
        // gets no headers at all.
        if (orig.headers != null) {
        	Iterator<String> it = orig.headers.keySet().iterator();
        	while (it.hasNext()) {
        		String hname = it.next();
        		ArrayList<String> vval = orig.headers.get(hname);
        		for (int i=0;i<vval.size();i++) {
            		mm.addHeader(hname, vval.get(i));
        		}
        	}
        }
		return(mm);
    }

    /**
     * cleanup
     */
    @MethodInvisible("true")
	public void cleanup()
	{
    	// Drops the inline content of each top-level part and cleans embedded messages
    	// recursively. Files, nested multipart children and the envelope are left as they are.
    	if (bodyPart != null) {
    		int i;
    		for (i=0;i<bodyPart.size();i++) {
    			bodyPart.get(i).setContent(null);
        		if (bodyPart.get(i).getMessage() != null) {
        			for (int j=0;j<bodyPart.get(i).getMessage().size();j++) {
        				bodyPart.get(i).getMessage().get(j).cleanup();
        			}
        		}
    		}
    	}
	}
    
    /**
     * formatMessage
     * @param mm MailMessage
     * @param msg MimeMessage
     * @throws MessagingException
     * @throws IOException
     */
    @MethodInvisible("true")
	public static void formatMessage(MailMessage mm, MimeMessage msg) throws MessagingException, IOException
    {
       	// Uses ISO-8859-1 for text parts that have no charset of their own.
       	formatMessage(mm, msg, "ISO-8859-1");
    }

    /**
     * formatMessage
     * @param mm MailMessage
     * @param msg MimeMessage
     * @param charset String
     * @throws MessagingException
     * @throws IOException
     */
    @MethodInvisible("true")
    public static void formatMessage(MailMessage mm, MimeMessage msg, String charset) throws MessagingException, IOException
    {
		ArrayList<InternetAddress> l = null;

		// Generic headers are added first, except the names in unwantedHeader. addHeader appends,
		// so repeated names such as Received are all kept.
		if (mm.getHeader() != null) {
			for (int i=0;i<mm.getHeader().size();i++) {
				if (unwantedHeader.get(((String[])mm.getHeader().get(i))[0].toLowerCase()) == null) {
					msg.addHeader(((String[])mm.getHeader().get(i))[0],((String[])mm.getHeader().get(i))[1]);
				}
			}
		}
		if (mm.getReplyTo() != null)
        {
			l = new ArrayList<InternetAddress>();
			for (int i=0;i<mm.getReplyTo().length;i++) {
				// Reply-To entries without '@' are skipped, and the rest are added as raw header
				// values without address parsing.
				if (mm.getReplyTo()[i] != null && mm.getReplyTo()[i].indexOf('@') != -1) {
					msg.addHeader("Reply-To",mm.getReplyTo()[i]);
				}
			}
        }
        if (mm.getFrom() != null)
        {
			l = new ArrayList<InternetAddress>();
			for (int i=0;i<mm.getFrom().length;i++) {
				// Entries without '@' are dropped. Unlike the recipient lists below, From entries
				// are used directly, so they must be non-null. A string that InternetAddress
				// cannot parse throws AddressException out of this method.
				if (mm.getFrom()[i].indexOf('@') != -1) {
					l.add(new InternetAddress(mm.getFrom()[i]));
				}
			}
			msg.addFrom(l.toArray(new InternetAddress[l.size()]));
        }
        if (mm.getTo() != null)
        {
			l = new ArrayList<InternetAddress>();
			for (int i=0;i<mm.getTo().length;i++) {
				// If every To entry lacks '@', the recipients are set from an empty array. Cc and
				// Bcc below follow the same rule.
				if (mm.getTo()[i] != null && mm.getTo()[i].indexOf('@') != -1) {
					l.add(new InternetAddress(mm.getTo()[i]));
				}
			}
			msg.setRecipients(javax.mail.Message.RecipientType.TO,l.toArray(new InternetAddress[l.size()]));
        }
        if (mm.getCc() != null)
        {
			l = new ArrayList<InternetAddress>();
			for (int i=0;i<mm.getCc().length;i++) {
				if (mm.getCc()[i] != null && mm.getCc()[i].indexOf('@') != -1) {
					l.add(new InternetAddress(mm.getCc()[i]));
				}
			}
			msg.setRecipients(javax.mail.Message.RecipientType.CC,l.toArray(new InternetAddress[l.size()]));
        }
        if (mm.getBcc() != null)
        {
			l = new ArrayList<InternetAddress>();
			for (int i=0;i<mm.getBcc().length;i++) {
				if (mm.getBcc()[i] != null && mm.getBcc()[i].indexOf('@') != -1) {
					l.add(new InternetAddress(mm.getBcc()[i]));
				}
			}
			msg.setRecipients(javax.mail.Message.RecipientType.BCC,l.toArray(new InternetAddress[l.size()]));
        }
        if (mm.getDate() != null) {
            msg.setSentDate(mm.getDate());
        } else {
            // With no date stored, the send time is the moment of formatting.
            msg.setSentDate(new Date());
        }
		if (mm.getSubject() != null) msg.setSubject(mm.getSubject());

		if (mm.getBodyPart() != null)
		{
			Multipart mp;
			// The multipart subtype is whatever follows the last '/' before any parameters. For
			// example, "multipart/alternative; boundary=x" gives "alternative"; with no content
			// type, JavaMail's default subtype is used.
			if (mm.getContentType() != null)
			{
				String s = mm.getContentType();
				int sc = s.indexOf(';');
				if (sc != -1) s = s.substring(0,sc);
				int slash = s.lastIndexOf('/');
				if (slash != -1) s = s.substring(slash+1);
				mp = new MimeMultipart(s);
			}
			else
			{
				mp = new MimeMultipart();
			}
			for (int i=0;i<mm.getBodyPart().size();i++) {
				JBodyPart jbp = (JBodyPart)mm.getBodyPart().get(i);
				setMultiPart(mp,jbp);
				// Each embedded message is formatted recursively into a new JMimeMessage sharing
				// the outer session, so msg must be a JMimeMessage. It is then wrapped with its
				// part's bare content type. setMultiPart adds nothing for a part that has only
				// messages, so these wrappers are its only output.
				if (jbp.getMessage() != null) {
					for (int ii=0;ii<jbp.getMessage().size();ii++) {
						MailMessage mess = (MailMessage)jbp.getMessage().get(ii); 
				    	MimeMessage msg2 = new JMimeMessage(((JMimeMessage)msg).getSession());
				    	formatMessage(mess, msg2, charset);
				    	MimeBodyPart mbp = new MimeBodyPart();
						String s = jbp.getContentType();
						int sc = s.indexOf(';');
						if (sc != -1) s = s.substring(0,sc);
				    	mbp.setContent(msg2, s);
	                    mp.addBodyPart(mbp);
					}
				}
			}
			msg.setContent(mp);
		}
		else
		{
			// With no body parts and no attachment slots, the message is single-part. HTML text is
			// set as text/html with no charset. Other text uses the message's own charset, then
			// the charset argument, then JavaMail's default. Missing text gives an empty body.
			if (mm.getAttachmentCount() == 0)
			{
				if (mm.getText() != null)
				{
					if ("text/html".equals(mm.getTextMimeType()))
					{
						msg.setContent(mm.getText(), "text/html");
					}
					else
					{
	                    if (mm.getTextCharset() != null)
	                    {
	                        msg.setText(mm.getText(), mm.getTextCharset());
	                    }
	                    else if (charset != null) {
	                        msg.setText(mm.getText(), charset);
	                    }
	                    else
	                    {
	                        msg.setText(mm.getText());
	                    }
					}
	                if (mm.getTextTransferEncoding() != null)
	                {
	                    msg.setHeader("Content-Transfer-Encoding", mm.getTextTransferEncoding());
	                }
				}
				else
				{
					msg.setText("");
				}
			}
			else
			{
				Multipart mp;
				if (mm.getContentType() != null)
				{
					String s = mm.getContentType();
					int sc = s.indexOf(';');
					if (sc != -1) s = s.substring(0,sc);
					int slash = s.lastIndexOf('/');
					if (slash != -1) s = s.substring(slash+1);
					mp = new MimeMultipart(s);
				}
				else
				{
					mp = new MimeMultipart();
				}

				// With attachments, the text (if any) comes first as a plain part in the charset
				// argument, followed by one part per live attachment slot.
				if (mm.getText() != null)
				{
					MimeBodyPart mbp = new MimeBodyPart();
                    if (charset != null) {
                        mbp.setText(mm.getText(), charset);
                    } else {
                        mbp.setText(mm.getText());
                    }
					mp.addBodyPart(mbp);
				}

				// A slot cleared by removeAttachment has a null file here and is skipped.
				for (int i=0;i<mm.getAttachmentCount();i++) {
					if (mm.getAttachmentFile()[i] == null) continue;
					MimeBodyPart mbp = new MimeBodyPart();

					ContentType ct = null;
					String t = mm.getAttachmentType(i);
					if (t != null) ct = new ContentType(t);
					
					// HTML and plain-text attachments are read into a String with the platform
					// default charset and get no file name. Other types are streamed from the file
					// and named by the slot name, or by the file's own name. An invalid stored
					// MIME type throws ParseException from ContentType.
					if (ct != null && ct.match("text/html")) {
						String content = new String(mm.getAttachment(i));
						mbp.setDataHandler(new DataHandler(content,t));
		                if (mm.getAttachmentTransferEncoding() != null) {
		                    mbp.setHeader("Content-Transfer-Encoding", mm.getAttachmentTransferEncoding());
		                }
					} else
					if (ct != null && ct.match("text/plain")) {
						String content = new String(mm.getAttachment(i));
						mbp.setDataHandler(new DataHandler(content,t));
		                if (mm.getAttachmentTransferEncoding() != null) {
		                    mbp.setHeader("Content-Transfer-Encoding", mm.getAttachmentTransferEncoding());
		                }
					} else {
				      	FileDataSource fds = new FileDataSource(mm.getAttachmentFile(i));
		                mbp.setDataHandler(new DataHandler(fds));
		                if (mm.getAttachmentTransferEncoding() != null) {
		                    mbp.setHeader("Content-Transfer-Encoding", mm.getAttachmentTransferEncoding());
		                }

		                if (mm.getAttachmentName(i) != null) {
		                	mbp.setFileName(mm.getAttachmentName(i));
		                }
		                else {
		                	mbp.setFileName(mm.getAttachmentFile(i).getName());
		                }
					}
	                mp.addBodyPart(mbp);
				}
				msg.setContent(mp);
			}
		}
    }
    
    /**
     * setMultiPart
     * @param mp Multipart
     * @param jbp JBodyPart
     * @throws MessagingException
     * @throws IOException
     */
    private static void setMultiPart(Multipart mp, JBodyPart jbp) throws MessagingException, IOException
    {
        // Priority order: inline content, then a file, then nested parts. A part with none of
        // these adds nothing. Content id and disposition are copied even when null; JavaMail
        // treats null as removing those headers.
        if (jbp.getContent() != null)
        {
            MimeBodyPart mbp = new MimeBodyPart();
            String jbct = jbp.getContentType();
            if (jbp.getCharset() != null) {
            	jbct += "; charset="+jbp.getCharset();
            }
            mbp.setContent(jbp.getContent(), jbct);
            mbp.setContentID(jbp.getContentId());
            mbp.setDisposition(jbp.getDisposition());
            if (jbp.getName() != null) {
            	mbp.setFileName(jbp.getName());
            }
			if (jbp.getCharset() != null) {
				mbp.setHeader("charset", jbp.getCharset());
			}
			if (jbp.getContentEncoding() != null) {
				mbp.setHeader("Content-Transfer-Encoding", jbp.getContentEncoding());
			}
            
            mp.addBodyPart(mbp);
        } else if (jbp.getFile() != null) {
            MimeBodyPart mbp = new MimeBodyPart();
            byte[] b;
            boolean added = false;

            if (jbp.getContentType() != null) {
            	String jbct = jbp.getContentType();
            	if (jbp.getCharset() != null) {
            		jbct += "; charset="+jbp.getCharset();
	            }
	            // Text types are read into a String with the platform default charset, and vCards
	            // are attached as raw bytes. If either read fails, the error is printed and the
	            // code falls through to the raw-byte attempt below, which reads the file again.
	            ContentType ct = new ContentType(jbct);
	            if (ct.match("text/plain") || ct.match("text/html")) {
	            	String s = jbp.getContentType();
    				int sc = s.indexOf(';');
    				if (sc != -1) s = s.substring(0,sc);
    				
	            	try {
	            		String content = new String(FileContent.getContent(jbp.getFile()));
			            mbp.setContent(content, s);
			            if (jbp.getName() != null) mbp.setFileName(jbp.getName());
			            added = true;
	            	} catch(Exception ex) {
			            System.err.println("Attachment missing ("+jbp.getFile()+") - skipped...");
			            ex.printStackTrace();
			        }
	            }
	            else if (ct.match("text/x-vcard")) {
	            	// VCARD
	            	String s = jbp.getContentType();
    				int sc = s.indexOf(';');
    				if (sc != -1) s = s.substring(0,sc);
    				
			        try {
			            mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(FileContent.getContent(jbp.getFile()), s)));
			            if (jbp.getName() != null) mbp.setFileName(jbp.getName());
			            added = true;
			        } catch(Exception ex) {
			            System.err.println("Attachment missing ("+jbp.getFile()+") - skipped...");
			            ex.printStackTrace();
			        }
	            }

            }
            if (!added) {
            	// The content type must be set here, because indexOf runs on it before the try. A
            	// file that still cannot be read is printed and the part is left out of the
            	// message.
            	String s = jbp.getContentType();
				int sc = s.indexOf(';');
				if (sc != -1) s = s.substring(0,sc);
				
                b = null;
                try {
                	b = FileContent.getContent(jbp.getFile());
	                mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(b, s)));
		            if (jbp.getName() != null) mbp.setFileName(jbp.getName());
		            added = true;
                } catch (Exception e) {
		            System.err.println("Attachment missing ("+jbp.getFile()+") - skipped...");
		            e.printStackTrace();
                }
            }

            if (added) {
	            mbp.setContentID(jbp.getContentId());
	            mbp.setDisposition(jbp.getDisposition());
	
	            if (jbp.getContentEncoding() != null) {
	                mbp.setHeader("Content-Transfer-Encoding", jbp.getContentEncoding());
	            }
                
                mp.addBodyPart(mbp);
            }
        } else if (jbp.getMultiPart() != null)
        {
            // The nested subtype is derived the same way as in formatMessage, and children are
            // added recursively before the wrapper part joins the parent.
            MimeMultipart mmp;
            if (jbp.getContentType() != null)
            {
            	String s = jbp.getContentType();
				int sc = s.indexOf(';');
				if (sc != -1) s = s.substring(0,sc);
				int slash = s.lastIndexOf('/');
				if (slash != -1) s = s.substring(slash+1);
				
            	mmp = new MimeMultipart(s);
            }
        	else
        	{
                mmp = new MimeMultipart();
        	}

			for (int j = 0; j < jbp.getMultiPart().size(); j++)
	        	setMultiPart(mmp, (JBodyPart)jbp.getMultiPart().get(j));
			
            MimeBodyPart mbp = new MimeBodyPart();
            mbp.setContent(mmp);
            mbp.setContentID(jbp.getContentId());
            mbp.setDisposition(jbp.getDisposition());
            mp.addBodyPart(mbp);
        }
    }

	/**
	 * writeTo
	 * @param file File
	 * @throws Exception
	 */
	@MethodInvisible("true")
	public void writeTo(File file) throws Exception
	{
		// Formats with the default ISO-8859-1 charset into a JMimeMessage built from the system
		// properties, then writes the whole MIME message to the file, overwriting it.
		Session session = Session.getInstance(System.getProperties());
		MimeMessage msg = new JMimeMessage(session);
		MailMessage.formatMessage(this, msg);
		FileOutputStream fos = new FileOutputStream(file);
		msg.writeTo(fos);
		fos.flush();
		fos.close();
	}

    /**
     * main
     * @param args String[]
     * @throws Exception
     */
    @MethodInvisible("true")
	public static void main(String[] args) throws Exception
	{
    	// A single argument is treated as BBCode and converted; the conversion writes its
    	// intermediate values and the final HTML to standard error.
    	if (args.length == 1) {
    		MailMessage mm0 = new MailMessage();
    		mm0.setBBCodeText(args[0]);
    		return;
    	}
    	
    	String cmd = null;
    	String filename = null;
		if (args.length == 0) {
			System.err.println("usage: MailMessage -c <read | env> -f file");
			return;
		}
    	// Reads "-c command" and "-f file" pairs. A later pair overrides an earlier one, and a
    	// flag given last without a value is ignored.
    	for (int i=0;i<args.length;i++) {
    		if ("-c".equals(args[i])) {
    			if (i < args.length-1) {
    				i++;
    				cmd = args[i];
    			}
    		}
    		else if ("-f".equals(args[i])) {
    			if (i < args.length-1) {
    				i++;
    				filename = args[i];
    			}
    		}
    	}

    	if ("read".equals(cmd)) {
			File file = new File(filename);
			// Parses with the debug constructor, so attachments are saved to the temporary folder
			// before the message is printed.
			MailMessage mm = new MailMessage(file, true);
			System.err.println(mm);
    	}
    	else if ("ser".equals(cmd)) {
			File file = new File(filename);
			MailMessage mm = (MailMessage)Serialization.readObject(file);
			// Reading attachment 0 checks that its stored file still exists after deserialization.
			if (mm.getAttachment(0) != null) {
				System.err.println("att 0 not null...");
			}
			System.err.println(mm);
    	}
    	else if ("env".equals(cmd)) {
			File file = new File(filename);
			Session session = Session.getInstance(System.getProperties());
			MimeMessage msg = new MimeMessage(session, new FileInputStream(file));
			MailMessage mm = readEnveloppe(msg);
			System.err.println(mm);

			// Keeps only the first From address. The rewritten message goes next to the source as
			// "<name>.bak".
			mm.setFromAddress(new String(mm.getFromAddress()));
			File out = new File(file.getParentFile(),file.getName()+".bak");
			mm.writeTo(out);
    	}
    	else if ("check".equals(cmd)) {
			File file = new File(filename);
			MailMessage mm = new MailMessage(file,true);
			// Prints the fingerprint with its input string, then the values of two custom headers
			// looked up case-sensitively.
			System.err.println("MD5="+mm.getMD5Sum(true));
			System.err.println("REG="+mm.getHeader("Register-SP4MWARS"));
			System.err.println("XSM="+mm.getHeader("X-SP4MWARS-MESSAGE"));
    	}
	}

	/**
	 * The JMS message is transient and is not copied by clone or cloneEnveloppe.
	 */
	public Message getMsg() {
		return msg;
	}

	public void setMsg(Message msg) {
		this.msg = msg;
	}
}
