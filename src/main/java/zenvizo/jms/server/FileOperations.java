/*
 * Does the file work for one message directory. Instances live in a static map keyed by directory
 * path, and most methods are synchronized on the instance, so those operations run one at a time
 * per instance. saveMessage turns a JMS message into a data file plus a MessageControl, picking a
 * free name that stays inside the directory. moveMessage moves or deletes a data file and rewrites
 * its control beside the new location, using move, which falls back from rename to
 * copy-and-delete. Failures go to the broker log with the destination and path.
 */
package zenvizo.jms.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSMapMessage;
import zenvizo.jms.FSTextMessage;
import zenvizo.jms.StreamMessageBase;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.util.SimpleLogRecord;

// for messages
public class FileOperations {

	/**
	 * Maps a directory path to its shared instance; every access locks this map.
	 */
	static HashMap instances = new HashMap();

	static FileOperations getInstance(String path) {
		return getInstance(path, null);
	}

	/**
	 * dest is used only when the instance is created, so a later call with another dest still gets
	 * the first instance and its destination.
	 */
	static FileOperations getInstance(String path, String dest) {
		synchronized(instances) {
			FileOperations fo = (FileOperations)instances.get(path);
			if (fo == null) {
				fo = new FileOperations(path, dest);
				instances.put(path, fo);
			}
			return fo;
		}
	}

	/**
	 * Returns the removed instance or null; a later getInstance for the same path builds a new
	 * one.
	 */
	static FileOperations removeInstance(String path) {
		synchronized(instances) {
			return (FileOperations)instances.remove(path);
		}
	}

	String path;
	String destination;
	
	public FileOperations(String path, String dest) {
		this.path = path;
		destination = dest;
	}

	synchronized File[] listFiles(String path) {
		File dir = new File(path);
		return dir.listFiles();
	}

	synchronized File[] listFiles(File dir) {
		return dir.listFiles();
	}

	synchronized String[] listFileNames(String path) {
		File dir = new File(path);
		return dir.list();
	}

	synchronized String[] listFileNames(File dir) {
		return dir.list();
	}

	synchronized MessageControl loadControl(File fc) {
		MessageControl ctrl = new MessageControl(fc);
		ctrl.load();
		return ctrl;
	}

	/**
	 * A name ending in .ctrl is cut to the message name only if that control file exists, e.g. an
	 * existing "a.txt.ctrl" gives "a.txt"; otherwise the name passes unchanged.
	 */
	synchronized MessageControl loadControl(String path, String name) {
		if (name.endsWith(".ctrl")) {
			StringBuffer sb = new StringBuffer(path);
			sb.append(File.separatorChar);
			sb.append(name);
			File cf = new File(sb.toString());
			if (cf.exists()) {
				name = name.substring(0, name.indexOf(".ctrl"));
			}
		}
		MessageControl ctrl = new MessageControl(path, name);
		ctrl.load();
		return ctrl;
	}

	/**
	 * Failures are logged under save-control, then rethrown.
	 */
	synchronized void saveControl(MessageControl ctrl)
	  throws IOException {
		try {
			ctrl.save();
		} catch(IOException x) {
			logError("save-control", ctrl.getName(), x);
			throw x;
		}
	}

	/**
	 * Writes msg to a new file under path, named by its FileName property, and records the name
	 * and size in ctrl. Returns the data file.
	 */
	synchronized File saveMessage(Message msg, MessageControl ctrl, String path)
	  throws JMSException {

		String name = msg.getStringProperty("FileName");

		File file = null;
		int i = 0;
		String absName = null;
		try {
			StringBuffer sb = new StringBuffer(path);
            if (!path.endsWith(File.separator)) {
                sb.append(File.separatorChar);
            }
            String dirName = sb.toString();
            sb.append(name);
			String baseName = sb.toString();
			// A FileName that resolves outside the directory, e.g. "../x", is refused; the catch
			// below reports it as a JMSSecurityException naming the rejected path.
			if (!isInside(dirName, baseName)) {
				absName = baseName;
				throw new IOException(baseName);
			}

			// createNewFile fails when the file exists, so the loop stops at the first free name:
			// with baseName "/q/a.txt", i=0 tries "/q/a.txt" and i=1 tries "/q/a.1.txt".
			do {
				sb.setLength(0);
				if (i > 0) {
					int dot = baseName.lastIndexOf('.');
					if (dot == -1) {
						sb.append(baseName);
						sb.append('.').append(Integer.toString(i));
					} else {
						sb.append(baseName.substring(0, dot));
						sb.append('.').append(Integer.toString(i));
						sb.append(baseName.substring(dot));
					}
				} else {
					sb.append(baseName);
				}

				absName = sb.toString();
				file = new File(absName);
				i++;
			} while (!file.createNewFile());

			// i ends one past the counter that worked, so "a.txt" saved as "a.1.txt" leaves i = 2,
			// and the control gets "a.1.txt" through i - 1.
			if (i > 1) {
				sb.setLength(0);
				int dot = name.lastIndexOf('.');
				if (dot == -1) {
					sb.append(name);
					sb.append('.').append(Integer.toString(i -1));
				} else {
					sb.append(name.substring(0, dot));
					sb.append('.').append(Integer.toString(i - 1));
					sb.append(name.substring(dot));
				}
				ctrl.setFile(null, sb.toString());
			}
		} catch (Exception x) {
			x.printStackTrace();
			logError("save", name, x);
			JMSException jx = new JMSSecurityException(absName + ":Write permission denied");
			jx.initCause(x);
			throw jx;
		}

		if (ctrl != null) {
			// The original FileName is stored only when the control has none.
			if (ctrl.getProperty("FileName") == null) {
				ctrl.setProperty("FileName", name);
			}

			try {
				ctrl.save();
			} catch (IOException x) {
				JMSException jx = new MessageNotWriteableException(ctrl.getControlFileName());
				jx.initCause(x);
				throw jx;
			}
		}

		// A positive JMS timestamp later becomes the file's last-modified time.
		long time = msg.getJMSTimestamp();

		try {
			if  (msg instanceof FSTextMessage) {
				// Text is encoded with the destination charset, falling back to the server
				// charset.
				DestinationDefinition dd = FSBroker.getDestinationDefinition(destination);
				String charSet = dd != null ? dd.getCharset() : null;
				if (charSet == null) {
					charSet = FSBroker.getServerConfig().getCharset();
				}
				Delegate.writeContent(msg, file, charSet);
			} else if (msg instanceof FSMapMessage) {
				DestinationDefinition dd = FSBroker.getDestinationDefinition(destination);
				if (dd != null) {
					String sep = dd.getNameValueSeparator();
					if (sep != null) {
						// An absent property, or one that is not a string, takes the destination
						// separator, so a value on the message wins.
						try {
							if (msg.getStringProperty("NameValueSeparator") == null)
								msg.setStringProperty("NameValueSeparator", sep);
						} catch (Exception x) {
							try { msg.setStringProperty("NameValueSeparator", sep); } catch (Exception xx) {}
						}
					}

					// If reading SaveDataTypes throws, the destination decides: false is set only
					// when the destination turns data types off.
					try {
						msg.getBooleanProperty("SaveDataTypes");
					} catch (Exception x) {
						if (!dd.getSaveDataTypes()) {
							try { msg.setBooleanProperty("SaveDataTypes", false); }catch(Exception xx){}
						}
					}
				}

				Delegate.writeContent((FSMapMessage)msg, file);
			} else if (msg instanceof StreamMessageBase) {
			    // Stream content is attached rather than written, so this branch returns early and
			    // skips the FileSize step.
			    Delegate.setContent((StreamMessageBase)msg, file);
                if (time > 0) {
                    file.setLastModified(time);
                }
			    return file;
			} else {
				Delegate.writeContent(msg, file);
			}
		} catch (IOException x) {
			// A failed content write removes the control saved above before a JMSException is
			// raised.
			ctrl.delete();
			logError("save", name, x);
			JMSException jx = new JMSException(x.toString());
			jx.initCause(x);
			throw jx;
		}

		// FileSize is recorded once from the written file; if that save fails, both control and
		// data file are removed.
		if (!(msg instanceof StreamMessageBase))
		if (ctrl.getProperty("FileSize") == null) {
			ctrl.setProperty("FileSize", new Long(file.length()));
			try {
				ctrl.save();
			} catch (IOException x) {
				ctrl.delete();
				delete(file);
				logError("save", name, x);
				JMSException jx = new JMSException(x.toString());
				jx.initCause(x);
				throw jx;
			}
		}

		if (time > 0) {
			file.setLastModified(time);
		}

		return file;
	}

	/**
	 * Moves from into directory toMsg, or deletes it when toMsg is null, and resaves ctrl in
	 * toCtrl under the new name. Returns null when the data file cannot be deleted or moved.
	 */
	synchronized MessageControl moveMessage(File from, MessageControl ctrl, String toMsg, String toCtrl)
	  throws IOException {
		String name = (String)ctrl.getProperty("FileName");
		if (name == null && from != null) {
			name = from.getName(); // better than separated from path and control file
		}
		if (!ctrl.isConfigured() && from != null) {
			ctrl.setTimestamp(from.lastModified());
		}

		// delete
		if (toMsg == null) {
			// If the data file cannot be deleted the control is kept and null returned; a control
			// that cannot be deleted is only logged.
			if (from != null) {
				if (!delete(from)) {
					logError("move", from.getName(), new FileNotFoundException(from.toString()));
					return null;
				}
			}
			if (!ctrl.delete()) {
				logError("move", from != null ? from.getName() : name, new FileNotFoundException(ctrl.getControlFileName()));
			}
			return ctrl;
		}

		// create to-file
		StringBuffer sb = new StringBuffer(toMsg);
		sb.append(File.separatorChar);
		sb.append(name);
		String baseName = sb.toString(); // relative destination dir for file and ctrl
		File to = null;
		int i = 0;
		// The counter follows the whole name, e.g. "a.txt", then "a.txt.1", "a.txt.2", until one
		// does not exist.
		do {
			sb = new StringBuffer(baseName);
			if (i > 0) {
				sb.append('.').append(Integer.toString(i)); // before .ctrl
			}
			to = new File(sb.toString());
			i++;
		} while (to.exists());

		if (!move(from, to)) {
			return null;
		}

		// control
		ctrl.delete();
		if (toCtrl != null) {
            ctrl.setFile(toCtrl, to.getName());
			try {
				ctrl.save();
			} catch(IOException x) {
				logError("save-control", ctrl.getName(), x);
				ctrl.delete();
				x.printStackTrace();
				throw x;
			}
		}

		return ctrl;
	}
	
	synchronized void addOrderedFile(List list, NamedEntry ent, Comparator comp) {
		list.add(ent);
	}
	
	/**
	 * Tries a rename; otherwise copies in 1 KB chunks, copies the last-modified time and deletes
	 * the source. If the source cannot be deleted the copy is removed and false returned, so the
	 * data is not left in both places.
	 */
	boolean move(File from, File to) throws IOException {
		if (from.renameTo(to)) {
			return true;
		}

		boolean ret = true;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(from));
			out = new BufferedOutputStream(new FileOutputStream(to));
			byte[] buf = new byte[1024];
			int len = 0;
			while((len = in.read(buf, 0, buf.length)) > 0) {
				out.write(buf, 0, len);
			}
			to.setLastModified(from.lastModified());
			if (!delete(from)) {
				delete(to);
				ret = false;
			}
		} catch (IOException x) {
			// The output is closed and nulled before the partial target is deleted, so finally
			// does not close it again.
			logError("move", from.getName(), x);
			try {
				if (out != null) {
					out.close();
				}
				out = null;
			} catch (IOException xx) {}
			delete(to);
			throw x;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException x) {}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException x) {}
		}
		return ret;
	}

	boolean delete(File f) {
		return f.delete();
	}

	/**
	 * Compares canonical paths, so ".." is resolved, and adds a separator to the base so "/q" does
	 * not match "/qq/x".
	 */
	private static boolean isInside(String dir, String file) throws IOException {
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return new File(file).getCanonicalPath().startsWith(base);
	}

	synchronized void deleteRecursive(File file) {
		deleteFiles(file);
		delete(file);
	}

	synchronized void deleteFiles(String name) {
		deleteFiles(new File(name));
	}
	
	/**
	 * A plain file is deleted; a directory has each entry emptied and deleted but is itself kept.
	 * A null listing leaves it alone.
	 */
	synchronized void deleteFiles(File file) {
		if (!file.isDirectory()) {
			delete(file);
			return;
		}

		File[] list = file.listFiles();
		if (list != null) {
			for(int i = 0; i < list.length; i++) {
				deleteFiles(list[i]);
				delete(list[i]);
			}
		}
	}

	/**
	 * The array is sized from the byte length; reading stops when it is full or the stream ends,
	 * and the whole array is returned.
	 */
	synchronized char[] load(File file) throws IOException {
		int size = (int) file.length();
		char[] buffer = new char[size];
		BufferedReader in = new BufferedReader(new FileReader(file));
		int off = 0;
		int ret = 0;
		while((ret = in.read(buffer, off, size - off)) > 0) {
			off += ret;
			if ((size - off) == 0) {
                break;
            }
		}
		in.close();
		return buffer;
	}

	synchronized void save(char[] content, File file)
	  throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		out.write(content, 0, content.length);
		out.close();
	}

	/**
	 * Writes only when the broker has a log writer; the record names destination, directory path,
	 * message and operation.
	 */
	void logError(String op, String name, Exception x) {
		PrintWriter logWriter = FSBroker.getLogWriter();
		if (logWriter != null) {
			SimpleLogRecord logRecord = new SimpleLogRecord();
			logRecord.fill("error", "jeefs.server.file-error");
			logRecord.addField("name", destination);
			logRecord.addField("path", path);
			logRecord.addField("message", name);
			logRecord.addField("operation", op);
			logRecord.setError(x);
			logWriter.print(logRecord);
			logWriter.flush();
		}
	}
}
