/*
 * Keeps a JMS message body in a file on disk, referenced by content, and moves it to or from an
 * FSStreamSession one block at a time. A message built without a file starts write-only, and one
 * built from a file starts read-only; clearBody and reset switch between the two. The raw read and
 * write helpers open their own buffered streams on content when first needed, and close them when
 * passed null, at end of data or on error. receiveContent and sendContent set inTransfer while
 * they copy, and abort raises stop and waits until a transfer clears it; the copy loop quits once
 * the given timeout has passed since the abort call.
 */
package zenvizo.jms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotReadableException;

public abstract class StreamMessageBase extends FSMessage 
{
	static final long serialVersionUID = -5543516972705308423L;
	
	/**
	 * File holding the body; if none was given, a temp file named out*.jfb is created on the first
	 * write.
	 */
	transient File content;
	transient InputStream in;
	transient OutputStream out;
	
	/**
	 * Streams used only by readRawBytes and writeRawBytes during transfers, kept apart from in and
	 * out.
	 */
	transient OutputStream rawOut;
	transient InputStream rawIn;
	
	/**
	 * Set by abort; the transfer loops quit once more than stopTimeout ms have passed since
	 * stopTime.
	 */
	transient volatile boolean stop;
	transient long stopTimeout;
	transient long stopTime;
	/**
	 * True while receiveContent or sendContent is copying; abort waits for it to become false.
	 */
	transient volatile boolean inTransfer;

	/**
	 * When false, finalize skips clearBody, which would delete the body file.
	 */
	transient boolean deleteContent = true;
	
	StreamMessageBase()
	{
		super();
		// write-only access
		super.msgAccess = WRITE_PERM;
		super.propAccess = WRITE_PERM;
	}
	
	StreamMessageBase(File f)
	{
		super();
		// read-only access
		super.msgAccess = READ_PERM;
		super.propAccess = READ_PERM;
		content = f;
	
	}
	
	/**
	 * Returns a new buffered stream on content when in is null, without storing it in in, and
	 * returns null if in is already set. The file is opened inside doPrivileged, so the permission
	 * check uses this class's permissions rather than those of its callers, and the failure's
	 * cause is rethrown as JMSException text.
	 */
	synchronized InputStream prepareRead() throws JMSException
	{
		if ((msgAccess & READ_PERM) != READ_PERM)
			throw new MessageNotReadableException("write-only");
		if (in == null)
		{
			// With no body file there is nothing to read, so this is reported as end of message.
			if (content == null)
				throw new MessageEOFException("");

			try
			{
				return (BufferedInputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return new BufferedInputStream(new FileInputStream(content));
					} ;
				}) ;
			}
			catch (PrivilegedActionException x)
			{
				throw new JMSException(x.getCause().toString());
			} 
		}
		return null;
	}
	
	/**
	 * Works like prepareRead but for writing; the temp file is created inside the privileged block
	 * and marked for deletion when the JVM exits.
	 */
	synchronized OutputStream prepareWrite() throws JMSException
	{
		if ((msgAccess & WRITE_PERM) != WRITE_PERM)
			throw new MessageNotReadableException("read-only");
		if (out == null) 
		{
			try
			{
				return (BufferedOutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						if (content == null)
						{
							content = File.createTempFile("out", ".jfb");
							content.deleteOnExit();
						}
						return new BufferedOutputStream(new FileOutputStream(content));
					} ;
				}) ;
			}
			catch (PrivilegedActionException x)
			{
				throw new JMSException(x.getCause().toString());
			} 
		}
		return null;
	}
	
	synchronized File getContent()
	{
		return content;
	}
	
	synchronized void setContent(File f)
	{
		content = f;
	}
	
	/**
	 * Flushes out so that buffered bytes reach the file before sendContent reads it back.
	 */
	synchronized void sync() throws JMSException
	{
		try
		{
			if (out != null)
				out.flush();
		}
		catch (IOException x)
		{
			throw new JMSException(x.toString());
		}
	}
	
	/**
	 * Errors on close are ignored, and both fields are set to null either way, so the next prepare
	 * call opens new streams.
	 */
	synchronized void close()
	{
		try
		{
			if (in != null)
				in.close();
		}
		catch (IOException x)
		{
		}
		in = null;
		try
		{
			if (out != null)
				out.close();
		}
		catch (IOException x)
		{
		}
		out = null;
	}
	
	/**
	 * Deletes the body file and returns to write-only, so the next write starts a new temp file.
	 */
	public synchronized void clearBody() throws JMSException
	{
		close();
		if (content != null)
			content.delete();
		content = null;
		msgAccess = WRITE_PERM;
	}

	
	/**
	 * Switches to read-only and drops in so that reading starts over; out is left as it is.
	 */
	public synchronized void reset() throws JMSException
	{
		msgAccess = READ_PERM;
		try
		{
			if (in != null)
				in.close();
		}
		catch (IOException x)
		{
		}
		in = null;
	}
	
	/**
	 * Fills value from content and returns the number of bytes read; passing null closes the
	 * stream and returns 0. At end of file (read returns 0 or -1) or on an IOException, the stream
	 * is closed and set to null, so a later call reopens content from the start.
	 */
	int readRawBytes(final byte[] value) throws IOException
	{
		if (rawIn == null)
		{
			try
			{
				rawIn = (BufferedInputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return new BufferedInputStream(new FileInputStream(content));
					} ;
				}) ;
			}
			catch (PrivilegedActionException x)
			{
				throw (IOException)x.getCause();
			} 
		}
		if (value == null)
		{
			try			
			{
				rawIn.close();
			}
			catch (IOException ignore){}
			rawIn = null;
			return 0;
		}
	
		int len = 0;
		try
		{
	        len = rawIn.read(value, 0, value.length);
	        if (len <= 0)
	        {
	    		try			
	    		{
	    			rawIn.close();
	    		}
	    		catch (IOException ignore){}
	    		rawIn = null;
	        }
	        return len;
		}
		catch (IOException x)
		{
			try			
			{
				rawIn.close();
			}
			catch (IOException ignore){}
			rawIn = null;
			throw x;
		}		
	}
	
	/**
	 * Appends length bytes of buf, starting at offset, to content; a null buf closes the stream to
	 * finish the file. A stream opened here truncates content, because the FileOutputStream is not
	 * opened in append mode.
	 */
	void writeRawBytes(final byte[] buf, final int offset, final int length) throws IOException
	{
		if (rawOut == null) 
		{
			try
			{
				rawOut = (BufferedOutputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						if (content == null)
						{
							content = File.createTempFile("out", ".jfb");
							content.deleteOnExit();
						}
						return new BufferedOutputStream(new FileOutputStream(content));
					} ;
				}) ;
			}
			catch (PrivilegedActionException x)
			{
				throw (IOException)x.getCause();
			} 
		}
		if (buf == null)
		{
			// finished writing
			try			
			{
				rawOut.close();
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
			rawOut = null;
			return;
		}
		
		// write to disk
		try
		{
			rawOut.write(buf, offset, length);
		}
		catch (IOException x)
		{
			try			
			{
				rawOut.close();
			}
			catch (IOException ignore){}
			rawOut = null;
			throw x;
		}
	}

	/**
	 * Records when the timeout starts before it takes the lock, then sets stop and waits in
	 * one-second steps until inTransfer is false. For example, abort(5000) lets a transfer keep
	 * copying for about five more seconds; if no transfer is running, it returns at once.
	 */
	void abort(long to)
	{
		// abort receiveContent or sendContent
		stopTimeout = to;
		stopTime = System.currentTimeMillis();
		synchronized (this)
		{
			stop = true;
			while (inTransfer)
			{
				try
				{
					wait(1000);
				}
				catch (Exception x) {}
			}
		}
	}

	void receiveContent(FSStreamSession session, Destination dest) throws IOException, JMSException
	{
		boolean aborted = false;
		try
		{
			byte[] blk = null;
			inTransfer = true;
			// Each received block is appended to the body file; a null from receiveBlock ends the
			// stream.
			while ((blk = session.receiveBlock(dest, messageId, consumerID)) != null)
			{
				writeRawBytes(blk, 0, blk.length);
				
				// check for time out
				if (stop && ((System.currentTimeMillis() - stopTime) > stopTimeout))
				{
					aborted = true;
					break;
				}
			}
			// Closes the file, which flushes what was received, before the method either finishes
			// or reports the abort.
			writeRawBytes(null, 0, 0);
			if (aborted)
			{
				synchronized (this)
				{
					inTransfer = false;
					notifyAll();
				}
				// This is an IOException, so the catch below also deletes the partial body of an
				// aborted receive.
				throw new InterruptedIOException("aborted");
			}
		}
		catch (IOException x)
		{
			// On failure, the partial body is deleted and the message goes back to write-only
			// before the exception is rethrown.
			try
			{
				clearBody();
			}
			catch (JMSException jx){}
			throw x;
		}
		catch (JMSException x)
		{
			try
			{
				clearBody();
			}
			catch (JMSException jx){}
			throw x;
		}
		finally
		{
			// Runs on every exit path, so a waiting abort always wakes up.
			synchronized (this)
			{
				inTransfer = false;
				notifyAll();
			}
		}
	}

	void sendContent(FSStreamSession session, Destination dest, final String id) throws IOException, JMSException
	{
		sync();
		
		// A message with no body file still calls endSend, so the send ends without any blocks.
		if (content != null)
		{
			try
			{
				byte[] block = new byte[8192];
				int len = 0;
				inTransfer = true;
				// The loop ends when readRawBytes returns 0 or -1. With an 8192-byte buffer, a
				// 20000-byte body is sent as blocks of 8192, 8192 and 3616 bytes.
				while ( (len = readRawBytes(block)) > 0)
				{
					session.sendBlock(dest, id, block, len);
					if (stop && ((System.currentTimeMillis() - stopTime) > stopTimeout))
					{
						// Closes the read stream and tells the session to drop the partial send;
						// the exception then skips endSend.
						readRawBytes(null);
						session.abortSend(dest, id);
						synchronized (this)
						{
							inTransfer = false;
							notifyAll();
						}
						throw new InterruptedIOException("aborted");
					}
				}
			}
			catch (IOException x)
			{
				throw x;
			}
			catch (JMSException x)
			{
				throw x;
			}
			finally
			{
				synchronized (this)
				{
					inTransfer = false;
					notifyAll();
				}
			}
		}
		session.endSend(dest, id);
	}

	/**
	 * A temp body named out*.jfb is deleted and the method returns at once. Otherwise clearBody
	 * runs only when deleteContent is set, and then any open raw streams are closed.
	 */
	public void finalize()
	{
		// delete out file if there's one
		if ((content != null) && content.getName().startsWith("out") && content.getName().endsWith(".jfb"))
		{
			content.delete();
			content = null;
			return;
		}
		try
		{
			if (deleteContent)
				clearBody();
		}
		catch (JMSException x)
		{
		}
		
		if (rawIn != null)
		{
			try			
			{
				rawIn.close();
			}
			catch (IOException ignore){}
		}
		
		if (rawOut != null)
		{
			try			
			{
				rawOut.close();
			}
			catch (IOException ignore){}
		}
	}

}
