/*
 * Runs as a thread that moves data from one endpoint to another, each handled by an AbstractClient
 * built from the read and write endpoints of a GatewayDefinition. checkConfig picks the client
 * classes, sets the thread name and works out the operation code. The constructors call it with rt
 * true before any setter, because every setter forwards its value to both receiver and sender. run
 * connects both clients, then calls receiver.receive() repeatedly, paced by the polling timeout,
 * and checks for a new configuration after each pass. stopGateway ends the loop, and close
 * releases the receiver.
 */
package zenvizo.jms.gw;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import zenvizo.convert.XMLJava;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.util.FileContent;
import zenvizo.util.LogRecord;

/**
 * options :
 * -f config file name
 * -d debug file name ("-" for default output)
 * -l log file name ("-" for default output)
 */
public class JmsGateway extends Thread
{
/**
 * Passed to client constructors to say whether the client reads (FROM) or writes (TO).
 */
static final int FROM = 1;
static final int TO = 2;

// operations
/** FTP to JMS */
static final int FROM_FTP_TO_JMS = 1;
/** JMS to FTP */
static final int FROM_JMS_TO_FTP = 2;
/** JMS to JMS */
static final int FROM_JMS_TO_JMS = 3;
/** FTP to FS */
static final int FROM_FTP_TO_FS = 4;
/** JMS to FS */
static final int FROM_JMS_TO_FS = 5;
/** JMS to Mail */
static final int FROM_JMS_TO_MAIL = 6;
/** SMB to JMS */
static final int FROM_SMB_TO_JMS = 7;
/** JMS to SMB */
static final int FROM_JMS_TO_SMB = 8;
/** SMB to FS */
static final int FROM_SMB_TO_FS = 9;
/** Mail to JMS */
static final int FROM_MAIL_TO_JMS = 10;
/** JMS to HTTP/HTTPS */
static final int FROM_JMS_TO_HTTP = 11;

public static final String[] msgType =
{
	"zenvizo.jms.FSTextMessage",
	"zenvizo.jms.FSBytesMessage",
	"zenvizo.jms.FSStreamMessage",
	"zenvizo.jms.FSObjectMessage",
	"zenvizo.jms.FSMapMessage"
};
int operation;
String configFile;
long lastModified;
GatewayDefinition config;
GatewayDefinition newConfig = null;
JmsServer jmsServer;
PrintWriter out;
PrintWriter logWriter;
LogRecord logRecord = new LogRecord();
boolean _debug_ = false;
PrintWriter debugWriter = new PrintWriter(System.err, true);
/**
 * Volatile because stopGateway and close clear it from other threads while run reads it at the top
 * of each loop pass.
 */
volatile boolean stayingAlive = true;
boolean logTransfert = false;
Calendar c = Calendar.getInstance();
SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS dd/MM/yyyy");
boolean mainProcess = false;
long startTime;

AbstractClient receiver;
AbstractClient sender;

protected JmsGateway()
{
	startTime = System.currentTimeMillis();
}

public JmsGateway(String cfg)
	throws FatalException
{
	configFile = cfg;
	// The timestamp is taken before parsing, so any later edit of the file shows a newer value and
	// is picked up by the private reconfigure.
	lastModified = new File(configFile).lastModified();
	try
	{
		byte[] buff = FileContent.getContent(configFile);
		XMLJava xml2java = new XMLJava();
		config = (GatewayDefinition) xml2java.convert(buff,
			new GatewayDefinition());
	}
	catch (IOException e)
	{
		throw new FatalException(e.getMessage());
	}
	operation = checkConfig(cfg, config, true);
	// Standalone mode logs to stderr. Otherwise the Manager singleton's log writer is looked up by
	// reflection, and any failure in that lookup falls back to stderr just like standalone mode.
	if ("true".equals(System.getProperty("zenvizo.connector.standalone")))
	{
		setLogWriter(new PrintWriter(System.err, true));
		setDebug(config.getDebug());
		logRecord.forceZenvizo();
	}
	else
	{
		try
		{
			Class c = Class.forName("zenvizo.server.Manager");
			Method mt = c.getMethod("getInstance", (Class[])null);
			Object m = mt.invoke(null, (Object[])null);
			mt = c.getMethod("getLogWriter", (Class[])null);
			setLogWriter((PrintWriter)mt.invoke(m, (Object[])null));
			setDebug(config.getDebug());
		}
		catch (Exception e)
		{
			setLogWriter(new PrintWriter(System.err, true));
			setDebug(config.getDebug());
			logRecord.forceZenvizo();
		}
	}
	startTime = System.currentTimeMillis();
}

public JmsGateway(GatewayDefinition cfg, PrintWriter pw, JmsServer jmsServer)
	throws FatalException
{
	this.jmsServer = jmsServer;
	// No config file here, so later changes arrive only through the public reconfigure, which
	// queues them in newConfig.
	lastModified = System.currentTimeMillis();
	operation = checkConfig(null, cfg, true);
	config = cfg;
	setLogWriter(pw);
	setDebug(cfg.getDebug());
	startTime = System.currentTimeMillis();
	if (_debug_)
	{
		// A debug file of "out" means stderr. Otherwise the file goes under zenvizo.base/logs,
		// named by the debug file setting or by gateway name plus ".log". An existing file is
		// first renamed to name.bak.
		if ("out".equals(cfg.getDebugFile()))
		{
			setDebugWriter(new PrintWriter(System.err, true));
		}
		else
		{
			StringBuffer sb =
				new StringBuffer(System.getProperty("zenvizo.base"));
			sb.append(File.separator).append("logs").append(File.separator);
			if ((cfg.getDebugFile() != null) &&
				(cfg.getDebugFile().length() > 0))
			{
				sb.append(cfg.getDebugFile());
			}
			else
			{
				sb.append(config.getName()).append(".log");
			}
			File f = new File(sb.toString());
			if (f.exists())
			{
				File p = f.getParentFile();
				File old = new File(p, config.getName() + ".bak");
				f.renameTo(old);
			}
			try
			{
				// If the file can't be opened, setDebugWriter is not called and debugWriter keeps
				// its stderr default.
				setDebugWriter(new PrintWriter(new FileOutputStream(f), true));
			}
			catch (FileNotFoundException fnfe)
			{
				System.err.println("can't create log debug file for GW " +
					config.getName() + " :");
				fnfe.printStackTrace();
			}
		}
	}
}

protected int checkConfig(String cfgFile, GatewayDefinition cfg, boolean rt)
	throws FatalException
{
	EndpointDefinition read = cfg.getReadFrom();
	if (read == null)
		throw new FatalException(cfgFile + ": no receive config defined");
	EndpointDefinition write = cfg.getWriteTo();
	if (write == null)
		throw new FatalException(cfgFile + ": no send config defined");
	if (_debug_)
		System.err.println(cfg);
	AbstractClient rcv = null;
	AbstractClient snd = null;
	// op starts as JMS to JMS. A read branch may replace it, and a write branch that sets op
	// replaces it again. For example, Queue to FTP ends as FROM_JMS_TO_FTP (2), and Queue to Queue
	// stays 3. Queue, Topic and FS clients receive op as it stands when they are built.
	int op = JmsGateway.FROM_JMS_TO_JMS;
	if (read instanceof FtpEndpointDefinition)
	{
		this.setName("JeefsFtpGateway-" + cfg.getName() + "-" +
			getThreadCount());
		rcv = new FtpClient(cfg, JmsGateway.FROM);
		if (write instanceof FSEndpointDefinition)
			op = JmsGateway.FROM_FTP_TO_FS;
		else
			op = JmsGateway.FROM_FTP_TO_JMS;
	}
	else if (read instanceof SmbEndpointDefinition)
	{
		this.setName("JeefsSmbGateway-" + cfg.getName() + "-" +
			getThreadCount());
		rcv = new SmbClient(cfg, JmsGateway.FROM);
		if (write instanceof FSEndpointDefinition)
			op = JmsGateway.FROM_SMB_TO_FS;
		else
			op = JmsGateway.FROM_SMB_TO_JMS;
	}
	else if (read instanceof MailEndpointDefinition)
	{
		this.setName("JeefsMailGateway-" + cfg.getName() + "-" +
			getThreadCount());
		rcv = new MailClient(cfg, JmsGateway.FROM);
		op = FROM_MAIL_TO_JMS;
	}
	else if (read instanceof QueueEndpointDefinition)
	{
		this.setName("JeefsJmsGateway-" + cfg.getName() + "-" +
			getThreadCount());
		rcv = new QueueClient(cfg, op, JmsGateway.FROM);
		rcv.setSetListener(cfg.getListener());
	}
	else if (read instanceof TopicEndpointDefinition)
	{
		this.setName("JeefsJmsGateway-" + cfg.getName() + "-" +
			getThreadCount());
		rcv = new TopicClient(cfg, op, JmsGateway.FROM);
		rcv.setSetListener(cfg.getListener());
	}

	if (write instanceof FtpEndpointDefinition)
	{
		this.setName("JeefsFtpGateway-" + cfg.getName() + "-" +
			getThreadCount());
		snd = new FtpClient(cfg, JmsGateway.TO);
		op = JmsGateway.FROM_JMS_TO_FTP;
	}
	else if (write instanceof SmbEndpointDefinition)
	{
		this.setName("JeefsSmbGateway-" + cfg.getName() + "-" +
			getThreadCount());
		snd = new SmbClient(cfg, JmsGateway.TO);
		op = JmsGateway.FROM_JMS_TO_SMB;
	}
	else if (write instanceof HttpEndpointDefinition)
	{
		this.setName("JeefsHttpGateway-" + cfg.getName() + "-" +
			getThreadCount());
		snd = new HttpClient(cfg, JmsGateway.TO);
		op = JmsGateway.FROM_JMS_TO_HTTP;
	}
	else if (write instanceof QueueEndpointDefinition)
	{
		this.setName("JeefsJmsGateway-" + cfg.getName() + "-" +
			getThreadCount());
		snd = new QueueClient(cfg, op, JmsGateway.TO);
	}
	else if (write instanceof TopicEndpointDefinition)
	{
		this.setName("JeefsJmsGateway-" + cfg.getName() + "-" +
			getThreadCount());
		snd = new TopicClient(cfg, op, JmsGateway.TO);
	}
	else if (write instanceof FSEndpointDefinition)
	{
		this.setName("JeefsFsGateway-" + cfg.getName() + "-" +
			getThreadCount());
		snd = new FSClient(cfg, op, JmsGateway.TO);
		op = JmsGateway.FROM_JMS_TO_FS;
	}
	else if (write instanceof MailEndpointDefinition)
	{
		this.setName("JeefsMailGateway-" + cfg.getName() + "-" +
			getThreadCount());
		snd = new MailClient(cfg, JmsGateway.TO);
		op = JmsGateway.FROM_JMS_TO_MAIL;
	}

	// With rt false the clients are only built to check the config and compute op, then discarded.
	// Even so, each matching branch has already renamed this thread.
	rcv.setJmsServer(jmsServer);
	snd.setJmsServer(jmsServer);

	if (rt)
	{
		receiver = rcv;
		sender = snd;
		receiver.setPeer(sender);
	}
	return op;
}

/**
 * Requires receiver and sender to be set, which the constructors' checkConfig call with rt true
 * ensures.
 */
public void setLogWriter(PrintWriter pw)
{
	logWriter = pw;
	receiver.setLogWriter(logWriter);
	sender.setLogWriter(logWriter);
}

public void setDebugWriter(PrintWriter pw)
{
	debugWriter = pw;
	receiver.setDebugWriter(debugWriter);
	sender.setDebugWriter(debugWriter);
}

public void setDebug(boolean b)
{
	_debug_ = b;
	receiver.setDebug(_debug_);
	sender.setDebug(_debug_);
}

public void setLogTransfert(boolean b)
{
	logTransfert = b;
	receiver.setLogTransfert(logTransfert);
	sender.setLogTransfert(logTransfert);
}

public void stopGateway()
{
	stayingAlive = false;
}

@Override
public void run()
{
	// The protected constructor sets no config, so a gateway built that way exits at once.
	if (config == null)
	{
		return;
	}
	try
	{
		receiver.connect();
	}
	catch (FatalException e)
	{
		// A failed connect clears stayingAlive, so the poll loop is skipped, but the other client
		// still gets its connect attempt.
		stayingAlive = false;
		if (_debug_)
			e.printStackTrace(debugWriter);
		logRecord.fill("error", "jeefs-gw.start");
		logRecord.addField("name", config.getName());
		logRecord.addField("rcv-error", e.getMessage());
		logWriter.print(logRecord);
		logWriter.flush();
	}
	try
	{
		sender.connect();
	}
	catch (FatalException e)
	{
		stayingAlive = false;
		if (_debug_)
			e.printStackTrace(debugWriter);
		logRecord.fill("error", "jeefs-gw.start");
		logRecord.addField("name", config.getName());
		logRecord.addField("snd-error", e.getMessage());
		logWriter.print(logRecord);
		logWriter.flush();
	}

	// Clamps the polling timeout to at least 1000 ms before the loop starts.
	if (config.getPollingTimeout() < 1000)
		config.setPollingTimeout(1000L);
	try
	{
		while (stayingAlive)
		{
			long t = System.currentTimeMillis();
			receiver.receive();
			t = System.currentTimeMillis() - t;
			// Sleeps only for whatever is left of the timeout. With a 5000 ms timeout, a receive
			// that takes 1200 ms is followed by a 3800 ms sleep, while one that takes 6000 ms gets
			// no sleep. An interrupt only cuts the sleep short.
			if (t < config.getPollingTimeout())
			{
				try
				{
					sleep(config.getPollingTimeout() - t);
				}
				catch (InterruptedException e)
				{
				}
			}
			// Pending configuration changes are applied between polls, on this thread.
			reconfigure();
		}
	}
	catch (FatalException e)
	{
		stayingAlive = false;
		if (_debug_)
			e.printStackTrace(debugWriter);
		logRecord.fill("error", "jeefs-gw.main");
		logRecord.addField("name", config.getName());
		logRecord.setError(e);
		logWriter.print(logRecord);
		logWriter.flush();
	}
	System.err.println("GW " + config.getName() + " stopped");
}

public void close()
{
	close(false);
}

/**
 * An FTP receiver saves its state. A topic receiver unsubscribes only when delete is true. Then
 * the loop flag is cleared and the receiver is disconnected and closed.
 */
public void close(boolean delete)
{
	if (receiver instanceof FtpClient)
	{
		try
		{
			((FtpClient)receiver).save();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	else if (delete && (receiver instanceof TopicClient))
	{
		try
		{
			((TopicClient)receiver).unsubscribe();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	stopGateway();
	receiver.disconnect();
	receiver.close();
}

public void reconfigure(GatewayDefinition cfg, JmsServer conf)
	throws FatalException
{
	if (conf != null)
		jmsServer = conf;
	int op = checkConfig(null, cfg, false);
	// A definition that changes the operation code is dropped without notice. An equal definition
	// is not queued. A queued one is applied by run after its next poll.
	if (operation != op)
		return; // can't reconfigure this way
	if (!cfg.equals(config))
		newConfig = cfg;
}

private void reconfigure()
	throws FatalException
{
	if (configFile != null)
	{
		// Compares the file's timestamp against the last one applied.
		long l = new File(configFile).lastModified();
		if (l > lastModified)
		{
			GatewayDefinition cfg = null;
			try
			{
				byte[] buff = FileContent.getContent(configFile);
				XMLJava xml2java = new XMLJava();
				cfg = (GatewayDefinition)xml2java.convert(buff,
					new GatewayDefinition());
				int op = checkConfig(null, cfg, false);
				// lastModified is left unchanged on this path and on the error path, so the file
				// is read and checked again on every poll until it yields the same operation code.
				if (operation != op)
					return;
			}
			catch (Exception e)
			{
				logRecord.fill("info", "jeefs-gw.reconfigure");
				logRecord.setError(e);
				logWriter.print(logRecord);
				logWriter.flush();
				return;
			}
			lastModified = l;
			reconfigureGW(cfg);
		}
	}
	else if (newConfig != null)
	{
		// newConfig is cleared after use, so each queued definition is applied once.
		lastModified = System.currentTimeMillis();
		reconfigureGW(newConfig);
		newConfig = null;
	}
}

private void reconfigureGW(GatewayDefinition cfg)
	throws FatalException
{
	// Of the new definition, only the polling timeout is copied into config; each client applies
	// the rest itself.
	if (config.getPollingTimeout() != cfg.getPollingTimeout())
	{
		config.setPollingTimeout(cfg.getPollingTimeout());
	}
	receiver.reconfigure(cfg);
	sender.reconfigure(cfg);
	logRecord.fill("info", "jeefs-gw.reconfigure");
	logRecord.addField("lastModified", new Date(lastModified).toString());
	logWriter.print(logRecord);
	logWriter.flush();
}

public GatewayDefinition getDefinition()
{
	return config;
}

public static void main(String[] args)
	throws Exception
{
	String file = null;
	String log = null;
	String debug = null;
	boolean dbg = false;

	// An option given as the last argument, with no value after it, is ignored. "-d -" turns debug
	// on and keeps the default debug writer, and "-l -" keeps the default log writer.
	for (int i = 0; i < args.length; i++)
	{
		if (args[i].equals("-d") && i < args.length - 1)
		{
			dbg = true;
			if (!args[++i].equals("-"))
				debug = args[i];
		}
		else if (args[i].equals("-f") && i < args.length - 1)
			file = args[++i];
		else if (args[i].equals("-l") && i < args.length - 1)
			if (!args[++i].equals("-"))
				log = args[i];
	}
	if (file == null)
	{
		System.err.println(
			"syntax: JmsGateway [-d debug] [-l log] -f config_file");
		return;
	}

	// Set before construction so the constructor logs to stderr and skips the Manager lookup.
	System.setProperty("zenvizo.connector.standalone", "true");
	JmsGateway gw;
	gw = new JmsGateway(file);
	gw.setLogTransfert(true);
	// The command-line flag replaces the debug setting read from the config file.
	gw.setDebug(dbg);
	if (log != null)
		gw.setLogWriter(new PrintWriter(new FileOutputStream(log)));
	if (debug != null)
		gw.setDebugWriter(new PrintWriter(new FileOutputStream(debug)));
	Runtime.getRuntime().addShutdownHook(new JmsGWShutdownHook(gw));
	gw.start();
	System.out.println("JmsGateway started");
}

static int threadCount=0;

/**
 * Shared by all gateways. Each setName call in checkConfig takes one number, so a Queue to Queue
 * gateway built first ends up named with suffix 1. The counter restarts at 0 once it reaches
 * Integer.MAX_VALUE.
 */
private String getThreadCount()
{
	if(threadCount==Integer.MAX_VALUE)
		threadCount=0;
	
	return Integer.toString(threadCount++);
}

public String getStatus()
{
	// Format is "1.", start time in milliseconds, then the receiver and sender statuses joined by
	// "-". For example, a start time of 12345 with statuses r and s gives "1.12345-r-s".
	StringBuffer sb=new StringBuffer("1.");
	sb.append(startTime).append("-");
	sb.append(receiver.getStatus()).append("-");
	sb.append(sender.getStatus());
	
	return sb.toString();
}
}
