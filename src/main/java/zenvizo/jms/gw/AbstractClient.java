/*
 * Base thread for one side of a gateway transfer: subclasses supply connecting, sending,
 * receiving, cloning and reconfiguring, while this class holds the shared gateway and endpoint
 * configuration, the log and debug writers, the peer client and the transient status flags.
 * Incoming names or files are tested with match against filterCondition, and the outcome depends
 * on the sufficient flags of config. setJmsServer and setWorkPath both read srvConfig, so they
 * need a client built with a GatewayDefinition. getStatus turns the error and alternate-server
 * fields into a short status string.
 */
package zenvizo.jms.gw;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.jms.JMSException;

import zenvizo.jms.MailMessage;
import zenvizo.jms.filter.FilterCondition;
import zenvizo.jms.filter.MessageFilter;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.util.LogRecord;
import zenvizo.util.StringUtility;

public abstract class AbstractClient extends Thread {

	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS dd/MM/yyyy");
	JmsServer jmsServer;
	GatewayDefinition srvConfig;
	EndpointDefinition config;
	LogRecord logRecord = new LogRecord();
	PrintWriter logWriter;
	boolean _debug_ = false;
	PrintWriter debugWriter = new PrintWriter(System.err, true);
	boolean logTransfert = false;
	boolean setListener = false;
	AbstractClient peer;
	/**
	 * Indexed in step with config.getSufficient(): entry i of that array decides whether filter i
	 * may fail.
	 */
	FilterCondition[] filterCondition;
	/**
	 * Cache for isContentNeeded; once checkContentNeeded is true, contentNeeded is returned as is.
	 */
	transient boolean checkContentNeeded = false;
	transient boolean contentNeeded = false;

	/**
	 * Read only by getStatus in this class.
	 */
	transient boolean inError;
	transient long errorTime;
	transient String errorCause;
	transient boolean onAlternateServer;
	transient long alternateServerTime;
	transient String alternateServerUrl;
	transient long alertInterval;

	protected boolean workPathSet = false;
	protected String workPath;

	public AbstractClient() {
	}

	public AbstractClient(GatewayDefinition cfg) {
		srvConfig = cfg;
	}

	void setPeer(AbstractClient cli) {
		peer = cli;
	}

	void setSetListener(boolean b) {
		setListener = b;
	}

	void setLogTransfert(boolean b) {
		logTransfert = b;
	}

	void setLogWriter(PrintWriter pw) {
		logWriter = pw;
		if ("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			logRecord.forceZenvizo();
		}
	}

	void setDebugWriter(PrintWriter pw) {
		debugWriter = pw;
	}

	void setDebug(boolean b) {
		_debug_ = b;
	}

	/**
	 * A negative alert interval in the gateway configuration means "use the server's value", so
	 * jmsServer must be assigned before it is read as the fallback.
	 */
	public void setJmsServer(JmsServer j) {
		if (_debug_) {
			debugWriter.println("SET_JMSSERVER j=" + j);
			(new Exception(">>> setJmsServer <<")).printStackTrace(debugWriter);
		}
		jmsServer = j;
		alertInterval = srvConfig.getAlertInterval();
		if (alertInterval < 0) {
			alertInterval = jmsServer.getAlertInterval();
		}
	}

	abstract boolean connect() throws FatalException;

	abstract boolean connect(TxFile file) throws FatalException;

	abstract void flush();

	abstract void disconnect();

	abstract void close();

	abstract void stopConnection();

	abstract boolean sendMessage(Object message, TxFile file)
			throws FatalException;

	abstract boolean sendMessage(MailMessage message, Properties props)
			throws JMSException, FatalException;

	abstract void receive() throws FatalException;

	abstract String getType();

	abstract AbstractClient getClone();

	abstract void reconfigure(GatewayDefinition cfg) throws FatalException;

	abstract boolean isSelfAcknowledge();

	/**
	 * Computed once and cached. It is true as soon as any filter needs the message content. With
	 * no filters, or when none of them needs content, it stays false.
	 */
	protected boolean isContentNeeded() {
		if (checkContentNeeded) {
			return contentNeeded;
		}

		if (filterCondition != null) {
			for (int i = 0; i < filterCondition.length; i++) {
				if (filterCondition[i].isContentNeeded()) {
					contentNeeded = true;
					break;
				}
			}
		} else {
			contentNeeded = false;
		}
		checkContentNeeded = true;
		return contentNeeded;
	}

	/**
	 * Also true for an empty array. It reads config.getSufficient(), which must be non-null
	 * whenever filters are present.
	 */
	boolean onlySufficient() {
		for (int i = 0; i < config.getSufficient().length; i++) {
			if (config.getSufficient()[i] != true) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null filter list accepts everything. Otherwise a failed filter whose sufficient flag is
	 * false rejects at once. Successes are counted. For example, with three filters all marked
	 * sufficient and only the second matching, ok is 1 and the result is true.
	 */
	protected boolean match(String name) {
		if (filterCondition == null) {
			if (_debug_) {
				debugWriter.println("==> no filter => always true");
			}
			return true;
		}

		int ok = 0;
		for (int i = 0; i < filterCondition.length; i++) {
			try {
				Object o = MessageFilter.match(filterCondition[i], name);
				if (o == null && (config.getSufficient()[i] != true)) {
					if (_debug_) {
						debugWriter.println("==> " + name
								+ " doesn't matches filter " + (i + 1));
					}
					return false;
				} else if (o != null) {
					ok++;
					if (_debug_) {
						debugWriter.println("==> " + name + " matches filter "
								+ (i + 1));
					}
				} else if (o == null && _debug_) {
					debugWriter.println("==> " + name
							+ " doesn't matches filter " + (i + 1));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// If every flag is sufficient, one match is enough. Otherwise every filter must have
		// matched, so in a mixed set a failed sufficient filter still yields false.
		if (onlySufficient()) {
			return ok > 0;
		} else {
			return ok == filterCondition.length;
		}
	}

	/**
	 * Same rules as match(String), applied to the file with MessageFilter's default charset.
	 */
	protected boolean match(File name) {
		if (filterCondition == null) {
			if (_debug_) {
				debugWriter.println("==> no filter => always true");
			}
			return true;
		}

		int ok = 0;
		for (int i = 0; i < filterCondition.length; i++) {
			try {
				Object o = MessageFilter.match(filterCondition[i], name,
						MessageFilter.defaultCharset);
				if (o == null && (config.getSufficient()[i] != true)) {
					if (_debug_) {
						debugWriter.println("==> " + name.getName()
								+ " doesn't matches filter " + (i + 1));
					}
					return false;
				} else if (o != null) {
					ok++;
					if (_debug_) {
						debugWriter.println("==> " + name + " matches filter "
								+ (i + 1));
					}
				} else if (o == null && _debug_) {
					debugWriter.println("==> " + name.getName()
							+ " doesn't matches filter " + (i + 1));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (onlySufficient()) {
			return ok > 0;
		} else {
			return ok == filterCondition.length;
		}
	}

	/**
	 * Examples: "0-0" when healthy, "1.<errorTime>.<errorCause>-0" when in error on the main
	 * server, and "0-1.<time>.<url>" when running on the alternate server.
	 */
	public String getStatus() {
		StringBuffer sb = new StringBuffer();
		sb.append(inError ? "1" : "0");
		if (inError) {
			sb.append(".").append(errorTime);
			sb.append(".").append(errorCause);
		}
		sb.append("-").append(onAlternateServer ? "1" : "0");
		if (onAlternateServer) {
			sb.append(".").append(alternateServerTime);
			sb.append(".").append(alternateServerUrl);
		}
		return sb.toString();
	}

	/**
	 * A relative WorkPath is resolved under zenvizo.base when that is set. Without a WorkPath it
	 * falls back to zenvizo.base/var/jeefsgw, then user.home. The result always ends with a
	 * separator.
	 */
	void setWorkPath() throws FatalException {
		String path = null;
		String zenvizoBase = System.getProperty("zenvizo.base");

		if (srvConfig.getWorkPath() != null
				&& (srvConfig.getWorkPath().length() != 0)) {
			String pth = StringUtility.parseSystemProperty(
					srvConfig.getWorkPath()).replace('/', File.separatorChar);
			File wp = new File(pth);
			if ((wp.isAbsolute() == false) && (zenvizoBase != null)) {
				path = zenvizoBase + File.separator + pth;
			} else {
				path = pth;
			}
		} else {
			if (zenvizoBase != null) {
				// For example, zenvizo.base set to /opt/z gives /opt/z/var/jeefsgw/ before
				// separators are normalised.
				path = zenvizoBase + "/var/jeefsgw/";
			} else {
				path = System.getProperty("user.home");
			}
		}
		// Separators are normalised and a trailing one is added here, so both branches above end
		// in the same form.
		path = path.replace('/', File.separatorChar);
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		workPath = path;

		// An existing path must be a writable directory. A missing one is created with its
		// parents, and a failed creation is fatal.
		File wp = new File(path);
		if (wp.exists() && !wp.isDirectory()) {
			throw new FatalException(workPath
					+ ": WorkPath is not a directory");
		}
		if (wp.exists() && !wp.canWrite()) {
			throw new FatalException(workPath
					+ ": can't write in WorkPath directory");
		}
		if (!wp.exists()) {
			if (!wp.mkdirs()) {
				throw new FatalException(workPath + ": can't create directory");
			}
		}

		// The work file is only checked, not created, and an existing one must be writable.
		String file = path + File.separatorChar + srvConfig.getName() + ".dat";
		File f = new File(file);
		if (f.exists() && !f.canWrite()) {
			throw new FatalException(file + ": can't write in Work file");
		}

		// Set only after every check above has passed, so a FatalException leaves it false.
		workPathSet = true;
	}

}
