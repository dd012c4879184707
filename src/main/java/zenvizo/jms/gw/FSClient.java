/*
 * Directory endpoint of the gateway. It writes each message payload, either a File or a byte
 * array, into the configured directory under the transfer file's name. Each send first calls
 * connect, which re-resolves the directory, creates it if missing, and checks that it is a
 * writable directory, so a reconfigured directory takes effect on the next send. After a
 * successful write, an optional WriteCompleteListener is loaded by class name, configured and
 * notified. I/O failures are logged, and they are fatal only when the gateway is set to stop on
 * network errors. Receiving, mail sending and disconnecting do nothing here.
 */
package zenvizo.jms.gw;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.jms.JMSException;

import zenvizo.jms.MailMessage;
import zenvizo.jms.server.WriteCompleteListener;
import zenvizo.jms.server.WriteCompletedEvent;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.StringUtility;

public class FSClient extends AbstractClient {

	int operation;

	int way;

	/**
	 * This field hides the config field of AbstractClient; the methods of this class read this
	 * one.
	 */
	FSEndpointDefinition config;

	File directory;

	FSClient(GatewayDefinition cfg, int op, int w) throws FatalException {
		super(cfg);
		operation = op;
		way = w;
		// way picks the endpoint: the read side for JmsGateway.FROM, and the write side for any
		// other value.
		if (way == JmsGateway.FROM) {
			config = (FSEndpointDefinition) srvConfig.getReadFrom();
		} else {
			config = (FSEndpointDefinition) srvConfig.getWriteTo();
		}
		checkConfig(config);
	}

	void checkConfig(FSEndpointDefinition cfg) throws FatalException {
		if (cfg == null) {
			throw new FatalException("jms: no config defined");
		}
		if (cfg.getDirectory() == null) {
			throw new FatalException("jms: no Dir defined");
		}
	}

	boolean connect() throws FatalException {
		return connect(config.getDirectory());
	}

	boolean connect(TxFile f) throws FatalException {
		return connect(config.getDirectory());
	}

	/**
	 * The configured text can hold system-property references, which
	 * StringUtility.parseSystemProperty resolves. '/' is mapped to the platform separator before
	 * the checks.
	 */
	boolean connect(String dir) throws FatalException {
		directory = new File(StringUtility.parseSystemProperty(dir).replace(
				'/', File.separatorChar));
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				throw new FatalException(dir + ": can't create directory");
			}
		} else {
			if (!directory.isDirectory()) {
				throw new FatalException(dir + ": not a directory");
			}
			if (!directory.canWrite()) {
				throw new FatalException(dir + ": Permission denied");
			}
		}
		return true;
	}

	void flush() {
	}

	boolean sendMessage(Object o, TxFile f) throws FatalException {
		if (!connect()) {
			return false;
		}
		if (_debug_) {
			debugWriter
					.println("FSClient.sendMessage " + currentThread().getName()
							+ " : obj is " + o.getClass().getName() + " file="
							+ f.getName() + " dir=" + directory);
		}
		try {
			InputStream in;
			// Anything that is not a File must be a byte array, or the cast throws a
			// ClassCastException, which the IOException handler below does not catch.
			if (o instanceof File) {
				in = new FileInputStream((File) o);
			} else {
				in = new ByteArrayInputStream((byte[]) o);
			}
			String fileName = f.getName();
			File file = resolveInDirectory(fileName);
			// unless replacing, pick the first free name by appending a counter
			if (!"replace".equals(config.getPolicy())) {
				String s = fileName;
				int i = 1;
				while (file.exists()) {
					s = fileName + "." + i;
					file = resolveInDirectory(s);
					i++;
				}
			}
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buff = new byte[8192];
			int len;
			while ((len = in.read(buff)) > 0) {
				fos.write(buff, 0, len);
			}
			in.close();
			fos.flush();
			fos.close();
			WriteComplete wc = config.getWriteComplete();
			// A new listener instance is created for every written file. Any failure while
			// loading, configuring or notifying it is fatal, even though the file is already
			// written.
			if (wc != null) {
				String lc = wc.getListenerClass();
				try {
					WriteCompleteListener wcl = (WriteCompleteListener) Class
							.forName(lc).newInstance();
					ConfigProperty[] cp = wc.getConfigProperty();
					if (cp != null) {
						ConfigProperty.configure(wcl, cp);
					}
					// The event path is built from the directory's absolute path and the final
					// name, which may include the counter suffix.
					WriteCompletedEvent evt = new WriteCompletedEvent(directory
							.getAbsolutePath()
							+ File.separator + file.getName());
					evt.setDestinationPath(directory.getAbsolutePath());
					wcl.writeCompleted(evt);
				} catch (Throwable th) {
					th.printStackTrace();
					throw new FatalException(th.toString());
				}
			}
			return true;
		} catch (IOException e) {
			if (_debug_) {
				e.printStackTrace(debugWriter);
			}
			logRecord.fill("error", "JmsGateway.dir");
			logRecord.addField("send", f.getName());
			logRecord.setError(e);
			logWriter.print(logRecord);
			logWriter.flush();
			// stopOnNetworkError turns the failure into a FatalException. Otherwise the send
			// simply reports false.
			if (srvConfig.getStopOnNetworkError()) {
				throw new FatalException(e.getMessage());
			}
			return false;
		}
	}

	/**
	 * Resolves the name against directory and compares canonical paths, so a name such as "../x"
	 * that would land outside the directory throws an IOException. The trailing separator keeps a
	 * sibling such as "/data2" from passing as inside "/data".
	 */
	private File resolveInDirectory(String name) throws IOException {
		File file = new File(directory, name);
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException(name + ": not inside directory " + directory);
		}
		return file;
	}

	public boolean sendMessage(MailMessage m, Properties p) throws JMSException,
			FatalException {
		return true;
	}

	void receive() throws FatalException {
		return;
	}

	void disconnect() {
	}

	void close() {
	}

	void stopConnection() {
	}

	String getType() {
		return "dir";
	}

	/**
	 * The copy is rebuilt from the same srvConfig and settings but not the peer. It is null if the
	 * configuration no longer passes checkConfig.
	 */
	AbstractClient getClone() {
		try {
			FSClient o = new FSClient(srvConfig, operation, way);
			o.setSetListener(setListener);
			o.setLogTransfert(logTransfert);
			o.setLogWriter(logWriter);
			o.setDebugWriter(debugWriter);
			o.setDebug(_debug_);
			return o;
		} catch (FatalException e) {
			return null;
		}
	}

	/**
	 * Only directory and policy are taken over. A null policy on either side is
	 * compared like any other value.
	 */
	void reconfigure(GatewayDefinition cfg) throws FatalException {
		FSEndpointDefinition dirC2 = (FSEndpointDefinition) (way == JmsGateway.FROM ? cfg
				.getReadFrom()
				: cfg.getWriteTo());
		// config.getDirectory() is known to be non-null because checkConfig ran in the
		// constructor. The new side is chosen by the same way value.
		if (!config.getDirectory().equals(dirC2.getDirectory())) {
			config.setDirectory(dirC2.getDirectory());
		}
		if (config.getPolicy() == null ? dirC2.getPolicy() != null
				: !config.getPolicy().equals(dirC2.getPolicy())) {
			config.setPolicy(dirC2.getPolicy());
		}
	}

	boolean isSelfAcknowledge() {
		return false;
	}

}
