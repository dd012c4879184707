package zenvizo.jms;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.jms.JMSException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 * Text message whose body is a single String; the server loads and stores it through a file, by
 * default in ISO-8859-1.
 */
public class FSTextMessage extends FSMessage implements TextMessage {
	static final long serialVersionUID = 7018956936487742428L;

	String text;

	/**
	 * A new message starts with body and properties both readable and writable.
	 */
	FSTextMessage() {
		// readable (1) and writable (2)
		msgAccess = WRITE_PERM | READ_PERM;
		propAccess = WRITE_PERM | READ_PERM;
	}

	/**
	 * Get the string containing this message's data.
	 * 
	 * @exception JMSException
	 *                if JMS fails due to some internal error.
	 * @exception MessageNotReadableException
	 *                if message in write-only mode.
	 */
	public String getText() throws JMSException {
		// READ_PERM in msgAccess grants reading; a write-only message refuses getText.
		if ((msgAccess & READ_PERM) != READ_PERM)
			throw new MessageNotReadableException("write-only");
		return text;
	}

	/**
	 * Set the string containing this message's data to argument value.
	 * 
	 * @param tt
	 *            the String containing message's data.
	 * 
	 * @exception JMSException
	 *                if JMS fails due to some internal error.
	 * @exception MessageNotWriteableException
	 *                if message in read-only mode.
	 */
	public void setText(String tt) throws JMSException {
		// WRITE_PERM in msgAccess grants writing; null is stored as null rather than copied.
		if ((msgAccess & WRITE_PERM) != WRITE_PERM)
			throw new MessageNotWriteableException("read only");
		if (tt != null)
			text = new String(tt);
		else
			text = null;
	}

	/**
	 * Clear a message's body content.
	 * 
	 * @exception JMSException
	 *                if JMS fails due to some internal error.
	 */
	public void clearBody() throws JMSException {
		// Clearing the body also restores read and write access, so a received read-only message
		// can be refilled.
		msgAccess = WRITE_PERM | READ_PERM;
		text = null;
	}

	/**
	 * Synchronize the msg's content with file's. for use only by server
	 */
	synchronized void readContent(File f) throws IOException {
		readContent(f, "ISO-8859-1");
	}

	synchronized void readContent(File f, String charSet) throws IOException {
		BufferedReader in = null;

		// The literal text "null" is taken as no charset, so the platform default is used.
		if ("null".equals(charSet))
			charSet = null;

		try {
			if ((charSet != null) && (charSet.length() > 0))
				in = new BufferedReader(new InputStreamReader(
						new FileInputStream(f), charSet));
			else
				in = new BufferedReader(new InputStreamReader(
						new FileInputStream(f)));

			char[] buff = new char[512];
			int len;
			StringBuffer content = new StringBuffer();
			// Reads in 512-char chunks until end of stream; an empty file leaves an empty body.
			while ((len = in.read(buff, 0, buff.length)) > 0) {
				content.append(buff, 0, len);
			}

			// When a FileSize property is set, a file shorter than it counts as truncated; text
			// stays unchanged because the exception comes before assignment.
			Long fl = (Long) (properties.get("FileSize"));
			if (fl != null)
				if (f.length() < (long) fl)
					throw new EOFException(f.getAbsolutePath() + " ("
							+ f.length() + ") fl=" + fl + " : truncated");

			text = content.toString();
		} finally {
			// Close failures are ignored so they never hide the read result or exception.
			try {
				if (in != null)
					in.close();
			} catch (IOException x) {
			}
		}
	}

	/**
	 * Synchronize the msg's content with file's. for use only by server
	 */
	synchronized void writeContent(File f) throws IOException {
		writeContent(f, "ISO-8859-1");
	}

	synchronized void writeContent(File f, String charSet) throws IOException {
		BufferedWriter out = null;

		try {
			if ((charSet != null) && (charSet.length() > 0)) 
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(f), charSet));
			else
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(f)));
			// text must be non-null here, or the write fails.
			out.write(text, 0, text.length());
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException x) {
			}
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append('[');
		if (text != null)
			sb.append(text);
		sb.append(']');
		return sb.toString();
	}

	public Object clone() {
		FSTextMessage m = new FSTextMessage();
		m.copyBase(this);
		// Sharing the String is enough because Strings are immutable.
		m.text = text; // no need for a new String(text) : immutable

		return m;
	}
}
