/*
 * Polls a remote FTP directory for files, downloads each one judged complete and hands its content
 * to a peer client; in the other direction it uploads what a peer sends. On the read side, receive
 * calls ftpDir, which lists the directory, decides per file through a stable-message rule, then
 * either downloads inline with ftpGet or starts a child FtpClient thread that runs ftpGet on its
 * own FTP session. The scanner and its children share the list map of known files and the out
 * writer; the map is reloaded from and saved to a per-gateway .dat file. On the write side,
 * sendMessage opens a fresh FTP session per message, and flush drains a queue destination through
 * it. After a download or upload, an optional post command (rename, delete, empty marker file,
 * plug-in class or SITE command) runs on the same session.
 */
package zenvizo.jms.gw;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketException;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jms.JMSException;

import zenvizo.jms.GatewayCompleteImpl;
import zenvizo.jms.MailMessage;
import zenvizo.jms.filter.FilterCondition;
import zenvizo.jms.filter.MessageProcessed;
import zenvizo.jms.filter.StableMessage;
import zenvizo.jms.gw.ftp.FTPClient;
import zenvizo.jms.gw.ftp.FTPConnectMode;
import zenvizo.jms.gw.ftp.FTPException;
import zenvizo.jms.gw.ftp.FTPTransferType;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.MessageControl;
import zenvizo.jms.server.NamedEntry;
import zenvizo.jms.server.WriteCompleteListener;
import zenvizo.jms.server.WriteCompletedEvent;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.FileUtility;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

public class FtpClient extends AbstractClient
{
	/**
	 * Acknowledge modes chosen in flush from the destination's onAcknowledge setting.
	 */
	static final int DELETE=1;
	static final int MOVE=2;
	static final int KEEP=3;
	static final int CLASS=4;
	/**
	 * JmsGateway.FROM selects the read side of the gateway definition; any other value selects the
	 * write side.
	 */
	int way;
	FTPClient ftpClient;
	PrintWriter out;
	/**
	 * Remote file name to TxFile, created as a synchronized map in loadFileList and passed by
	 * reference to every child transfer, so compound updates are also wrapped in synchronized
	 * (list).
	 */
	Map list;
	/**
	 * Volatile because stopTransfert runs on another thread; ftpDir and the ftpGet read loop test
	 * it on every entry or buffer.
	 */
	volatile boolean stayingAlive=true;
	boolean ftpDebug=false;
	/**
	 * Reused by getDiffDate on each call.
	 */
	Calendar c=Calendar.getInstance();
	/**
	 * Non-null only in child transfer instances; run returns at once when it is null.
	 */
	TxFile curFile=null;
	/**
	 * Child transfer threads mapped to their FtpClient; only a read-side scanner creates it, and
	 * surveyProcess prunes dead threads.
	 */
	HashMap<Thread,FtpClient> processList;
	/**
	 * Files strictly larger than this go to a child thread when it is above zero; checkConfig
	 * overwrites the default.
	 */
	long minSize=4096;
	/**
	 * Cap on live threads in threadGroup; zero means no cap.
	 */
	int maxTxThread=50;
	ThreadGroup threadGroup;	
	/**
	 * Bytes read so far and expected size of the current download; volatile so getTxRate can be
	 * read from the thread running disconnect.
	 */
	volatile long totalSize=0;
	volatile long fileSize=0;
	/**
	 * Built from the stable-message setting by checkConfig; when gwsm is set it takes over the
	 * stability decision in ftpDir and sm is not checked in ftpGet.
	 */
	StableMessage sm=new StableMessage();
	GatewayStableMessage gwsm;
	boolean ftpScanner=false;
	/**
	 * Allows one reconnect and relisting after a ConnectException; a successful dir() clears it
	 * again.
	 */
	boolean connectionTimeOut=false;
	/**
	 * Upper bound in bytes for keeping a download in memory instead of a temp file.
	 */
	private int maxRamSize=4096;
	/**
	 * Date patterns for long listings with dashed or slashed dates; setDirInfo tries the dashed
	 * one first.
	 */
	SimpleDateFormat as400Sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
	SimpleDateFormat as400Sdf2 = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

	/**
	 * timeError opens the window in which log drops further error records; alertInterval is its
	 * length.
	 */
	long timeError,alertInterval;
	boolean connected;
	/**
	 * Set only in child transfer instances to the scanner that started them.
	 */
	FtpClient parent;
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Read-side instances become scanners: they load the saved file list and keep processList;
	 * both sides get a thread group for transfers.
	 */
	FtpClient(GatewayDefinition cfg,int way) throws FatalException
	{
		super(cfg);
		this.way=way;
		if (way==JmsGateway.FROM)
			config=srvConfig.getReadFrom();
		else
			config=srvConfig.getWriteTo();
		// runtime=true so the parsed stable-message rule and filters are kept on this instance.
		checkConfig((FtpEndpointDefinition)config,true);
		if (way==JmsGateway.FROM)
		{
			processList=new HashMap<Thread,FtpClient>();
			loadFileList();
			ftpScanner=true;			
		}	
		this.threadGroup=new ThreadGroup("FTP-TX-"+cfg.getName());
	}

	/**
	 * Child transfer instance: shares list, out, config and writers with the scanner but gets its
	 * own peer clone and, with ftpClient null, opens its own FTP session in ftpGet. checkConfig is
	 * not called, so sm and gwsm keep their field defaults and threadGroup and processList stay
	 * null.
	 */
	private FtpClient(FtpClient proc,TxFile file)
	{
		curFile=file;
		peer=proc.peer.getClone();
		peer.setDebug(proc._debug_);
		config=proc.config;
		srvConfig=proc.srvConfig;
		list=proc.list;
		setLogTransfert(proc.logTransfert);
		setLogWriter(proc.logWriter);
		setDebugWriter(proc.debugWriter);
		setDebug(proc._debug_);
		ftpDebug=proc.ftpDebug;
		this.contentNeeded=proc.contentNeeded;
		this.filterCondition=proc.filterCondition;
		out=proc.out;
		jmsServer=proc.jmsServer;
		minSize=proc.minSize;
		parent=proc;
	}

	/**
	 * Validates an endpoint definition and, when runtime is true, installs the stable-message rule
	 * and filter conditions on this instance; with runtime false the same parsing only proves the
	 * setting is valid. Any parse error becomes a FatalException. Host, User and Password are
	 * checked only after the stable message and filters parse.
	 */
	void checkConfig(FtpEndpointDefinition cfg,boolean runtime) throws FatalException
	{
		if (cfg==null) throw new FatalException("ftp: no config defined");
		if (cfg.getStableMessage()!=null && cfg.getStableMessage().length()>0)
		{
			try
			{
				// Syntax "class <className> name=value ...": the class is instantiated by
				// reflection and configured through ConfigProperty with String values; pairs
				// without '=' or with an empty escaped value are dropped.
				if (cfg.getStableMessage().startsWith("class "))
				{
					// substring(6) drops the "class " prefix.
					StringTokenizer st=new StringTokenizer(cfg.getStableMessage().substring(6));
					String className=st.nextToken();
					GatewayStableMessage gsm=(GatewayStableMessage)Class.forName(className).newInstance();
					ArrayList l=new ArrayList();
					while (st.hasMoreTokens())
					{
						String x=st.nextToken();
						int pos;
						if ((pos=x.indexOf('='))!=-1)
						{
							String name=x.substring(0,pos).trim();
							String value=StringUtility.escape(x.substring(pos+1)).trim();
							if (value.length()>0)
							{
								ConfigProperty cp=new ConfigProperty();
								cp.setConfigPropertyName(name);
								cp.setConfigPropertyValue(value);
								cp.setConfigPropertyType("java.lang.String");
								l.add(cp);
							}
						}
					}
					if (l.size()>0)
					{
						ConfigProperty cp[]=(ConfigProperty[])l.toArray(new ConfigProperty[l.size()]);					
						ConfigProperty.configure(gsm,cp);
					}
					if (runtime) gwsm=gsm;
				}			
				else
				{
					// Any other text is parsed by the StableMessage constructor.
					StableMessage smes=new StableMessage(cfg.getStableMessage());
					if (runtime) sm=smes;
				}
			}
			catch (Exception e)
			{
				throw new FatalException("StableMessage: "+e.getMessage());
			}
		}
		if (cfg.getFilter()!=null)
		{
			try
			{
				if (runtime) filterCondition=new FilterCondition[cfg.getFilter().length];
				for (int i=0;i<cfg.getFilter().length;i++)
				{
					FilterCondition fc=new FilterCondition(cfg.getFilter()[i]);
					if (runtime) filterCondition[i]=fc;
				}
			}
			catch (Exception e)
			{
				throw new FatalException("FilterCondition: "+e.getMessage());
			}
			// Pads the sufficient flags with false up to one per filter, e.g. three filters and
			// {true} become {true,false,false}.
			if (cfg.getSufficient()==null)
				cfg.setSufficient(new boolean[cfg.getFilter().length]);
			else if (cfg.getSufficient().length<cfg.getFilter().length)
			{
				boolean suff[]=new boolean[cfg.getFilter().length];
				System.arraycopy(cfg.getSufficient(),0,suff,0,cfg.getSufficient().length);
				cfg.setSufficient(suff);
			}
		}
		if (cfg.getHost()==null) throw new FatalException("ftp: no Host defined");
		if (cfg.getUser()==null) throw new FatalException("ftp: no User defined");
		if (cfg.getPassword()==null) throw new FatalException("ftp: no Password defined");
		// Copied even when runtime is false.
		minSize=cfg.getMinSizeBeforeLaunchThread();
		maxTxThread=cfg.getMaxTxThread();
	}

	/**
	 * ftpDebug is handed to FTPClient at construction, so a change reaches the FTP layer on the
	 * next connect.
	 */
	void setDebug(boolean b)
	{
		_debug_=b;
		ftpDebug=b;
	}

	/**
	 * Besides ending read loops, closing the peer stops delivery from this instance; receive will
	 * not loop again until stayingAlive is set back.
	 */
	public void stopTransfert()
	{
		stayingAlive=false;
		if (peer!=null) peer.close();
	}

	/**
	 * Entry point of a child transfer thread. On failure the entry is removed from list so the
	 * next scan treats the file as new again; the finally block closes this child's FTP session
	 * and peer.
	 */
	public void run()
	{
		if (curFile==null) return;
		try
		{
			ftpGet(curFile,true);
		}
		catch (Exception e)
		{
			printDebug("ERROR in TX "+curFile.getName(),e);
			synchronized (list)
			{ list.remove(curFile.getName()); }
		}
		finally
		{
			disconnect();
		}
	}

	/**
	 * Connects with the endpoint's own host, port, user, password and directory.
	 */
	synchronized boolean connect() throws FatalException
	{
		return connect((String)null);
	}

	/**
	 * file is used only to label the error record if the connection fails.
	 */
	synchronized boolean connect(String file) throws FatalException
	{
		return connect(
			((FtpEndpointDefinition)config).getHost(),
			((FtpEndpointDefinition)config).getPort(),
			((FtpEndpointDefinition)config).getUser(),
			((FtpEndpointDefinition)config).getPassword(),
			((FtpEndpointDefinition)config).getRemoteDirectory(),
			file);
	}

	synchronized boolean connect(TxFile f) throws FatalException
	{
		return connect(f,null);
	}

	/**
	 * TxFile properties Host, Port, User, Password and Directory override the endpoint defaults
	 * one by one; a Port that is not an integer ends with a FatalException.
	 */
	synchronized boolean connect(TxFile f,String file) throws FatalException
	{
		String host=((FtpEndpointDefinition)config).getHost();
		int port=((FtpEndpointDefinition)config).getPort();
		String user=((FtpEndpointDefinition)config).getUser();
		String pass=((FtpEndpointDefinition)config).getPassword();
		String directory=((FtpEndpointDefinition)config).getRemoteDirectory();
		String s;
		if ((s=f.getProperties().getProperty("Host"))!=null) host=s;
		if ((s=f.getProperties().getProperty("Port"))!=null)
		{
			try
			{
				port=Integer.parseInt(s.trim());
			}
			catch (Exception e)
			{
				System.err.println("ERR ["+s+"] ----------------------");
				e.printStackTrace();
				throw new FatalException(e.getMessage());
			}
		}
		if ((s=f.getProperties().getProperty("User"))!=null) user=s;
		if ((s=f.getProperties().getProperty("Password"))!=null) pass=s;
		if ((s=f.getProperties().getProperty("Directory"))!=null) directory=s;
		return connect(host,port,user,pass,directory,file);
	}
	
	/**
	 * Returns true at once while connected is set. Otherwise it builds a new FTPClient, logs in,
	 * picks ACTIVE or passive mode and ASCII or binary type, and changes to the directory. On
	 * failure it records the first error time and cause, logs, quits and clears ftpClient, then
	 * returns false unless the failure is fatal.
	 */
	synchronized boolean connect(String host,int port,String user,String pass,String directory,String file) throws FatalException
	{
		if (connected) return(true);
		try
		{
			printDebug("connect: CONFIG="+config.hashCode()+" "+config);
			printDebug("FTP GW connect on ftp://"+user+":****@"+host+":"+port+(directory==null?"":"/"+directory));
			ftpClient=new FTPClient(host,port,debugWriter,((FtpEndpointDefinition)config).getTimeout(),ftpDebug);
			try
			{
				// The password goes through Cipher.decrypt with the prefix key; only when the
				// result starts with that prefix is the rest used, and an
				// UnsupportedOperationException leaves the password as given.
				String p=zenvizo.util.Cipher.decrypt("WL",pass);
				if (p.startsWith("WL")) pass=p.substring(2);
			}
			catch (UnsupportedOperationException uoe) { }
			ftpClient.login(user,pass);
			if ("ACTIVE".equalsIgnoreCase(((FtpEndpointDefinition)config).getConnectMode()))
				ftpClient.setConnectMode(FTPConnectMode.ACTIVE);
			else
				ftpClient.setConnectMode(FTPConnectMode.PASV);
			if ("ascii".equalsIgnoreCase(((FtpEndpointDefinition)config).getMode()))
				ftpClient.setType(FTPTransferType.ASCII);
			else
				ftpClient.setType(FTPTransferType.BINARY);

			if (directory!=null && directory.length()>0)
				ftpClient.chdir(directory);

			// A reset-gw record is written only when leaving an error state.
			if (inError)
			{
				log("reset-gw",null);
				inError=false;
			}
			// Zeroing both times restarts the error throttling in log.
			errorTime=0;
			timeError=0;
			connected=true;
		}
		catch (IOException e)
		{
			connected=false;
			if (!inError)
			{
				inError=true;
				errorTime=System.currentTimeMillis();
				errorCause=e.getMessage();
			}
			printDebug(srvConfig.getName()+" connect error: "+e.getMessage());
			if (file==null)
				log("ftpConnect",e);
			else
				log("ftpConnect",e,"file",file);
			// With stopOnNetworkError the gateway stops; otherwise the caller just sees false and
			// retries on a later scan.
			if (srvConfig.getStopOnNetworkError())
				throw new FatalException(e.getMessage());
			try
			{
				ftpClient.quit();
			}
			catch (Exception ignore) { }
			finally
			{
				connected=false;
				ftpClient=null;
			}
			return false;
		}
		catch (FTPException e)
		{
			connected=false;
			if (!inError)
			{
				inError=true;
				errorTime=System.currentTimeMillis();
				errorCause=e.getMessage();
			}
			printDebug(srvConfig.getName()+" connect error: "+e.getMessage());
			if (file==null)
				log("ftpConnect",e);
			else
				log("ftpConnect",e,"file",file);
			// These two reply texts are fatal whatever stopOnNetworkError says.
			if (e.getMessage().startsWith("Login incorrect")) throw new FatalException(e.getMessage());	
			if (e.getMessage().startsWith("Service not available")) throw new FatalException(e.getMessage());	
			try
			{
				ftpClient.quit();
			}
			catch (Exception ignore) { }
			finally
			{
				connected=false;
				ftpClient=null;
			}
			return false;
		}
		printDebug("FTP GW "+srvConfig.getName()+" connected.");
		return true;
	}

	/**
	 *  FTP directory listing
	 */    	
	void receive() throws FatalException
	{
		// Runs one polling cycle. In polling mode with a delay rule it scans twice and first
		// raises the polling timeout above the delay so the later scan can compare against the
		// earlier one: delay 5000 with polling 1000 gives polling 5100. In listener mode it scans
		// once and does not sleep. After each scan it prunes finished transfer threads.
		if (gwsm instanceof GatewayCompleteImpl)
		{
			((GatewayCompleteImpl)gwsm).setDebug(_debug_);
			((GatewayCompleteImpl)gwsm).setDebugWriter(debugWriter);
		}
		int max=1;
		if (!setListener && sm.getType()==StableMessage.TYPE_DELAY)
		{
			max=2; // no need to make 2 readings in listener mode
			if (srvConfig.getPollingTimeout()<sm.getLongValue())
				srvConfig.setPollingTimeout(sm.getLongValue()+100);
		}
		
		long t=System.currentTimeMillis();
		// Stops early once stopTransfert has cleared stayingAlive.
		for (int i=0;stayingAlive && i<max;i++)
		{
			ftpDir();
			surveyProcess();
			if (!setListener)
			{
				t=System.currentTimeMillis()-t;
				if (t<srvConfig.getPollingTimeout())
				{
					try	{ sleep(srvConfig.getPollingTimeout()-t); }
					catch (InterruptedException e)
					{
						// stop sleep
					}	
				}
			}
		}
	}

	/**
	 * Removes dead threads from processList and returns how many are still alive; disconnect uses
	 * the count to decide how long to wait.
	 */
	private int surveyProcess()
	{
		if (processList==null) return 0;
		Iterator<Thread> it=processList.keySet().iterator();
		while (it.hasNext())
		{
			Thread tx=it.next();
			if (!tx.isAlive()) it.remove();
		}
		return processList.size();
	}

	/**
	 * Lists the remote directory, fetches size and date for each entry, decides which files to
	 * download and finally drops list entries no longer present remotely. Any FTP or I/O error
	 * marks the gateway in error, quits and clears ftpClient so the next scan reconnects, and
	 * returns unless stopOnNetworkError turns it fatal.
	 */
	private synchronized void ftpDir() throws FatalException
	{
		String[] dir=null;
		if (ftpClient==null)
		{
			if (!connect()) return;
		}
		if (_debug_) printDebug("FTP GW "+srvConfig.getName()+" lists directory "+(((FtpEndpointDefinition)config).getRemoteDirectory()!=null?((FtpEndpointDefinition)config).getRemoteDirectory():"")+" ("+sdf.format(new java.util.Date())+")");
		boolean hasMadeDir;
		try
		{
			dir=ftpClient.dir();
			connectionTimeOut=false;
		}
		catch (ConnectException e)
		{	
			connected=false;
			if (!inError)
			{
				inError=true;
				errorTime=System.currentTimeMillis();
				errorCause=e.getMessage();
			}
			printDebug(srvConfig.getName()+" ConnectException"+" (connectionTimeOut="+connectionTimeOut+")");
			// First ConnectException: reconnect and relist once through recursion; a second one in
			// a row falls through and gives up for this scan.
			if (!connectionTimeOut)
			{
				try { ftpClient.quit(); } catch (Exception x) { }
				connectionTimeOut=true;
				if (!connect()) return;
				ftpDir();
				return;
			}
			try { ftpClient.quit(); } catch (Exception x) { }
			ftpClient=null;
			log("ftp",e);
			if (srvConfig.getStopOnNetworkError())
				throw new FatalException(e.getMessage());
			return;
		}
		catch (FTPException e)
		{
			connected=false;
			if (!inError)
			{
				inError=true;
				errorTime=System.currentTimeMillis();
				errorCause=e.getMessage();
			}
			try { ftpClient.quit(); } catch (Exception x) { }
			ftpClient=null;
			log("ftp",e);
			if (srvConfig.getStopOnNetworkError())
				throw new FatalException(e.getMessage());
			return;
		}
		catch (IOException e)
		{
			connected=false;
			if (!inError)
			{
				inError=true;
				errorTime=System.currentTimeMillis();
				errorCause=e.getMessage();
			}
			try { ftpClient.quit(); } catch (Exception x) { }
			ftpClient=null;
			log("ftp",e);
			if (srvConfig.getStopOnNetworkError())
				throw new FatalException(e.getMessage());
			return;
		}
		hasMadeDir=false;
		Map dirMap=new HashMap();
		for (int i=0;stayingAlive && i<dir.length;i++)
		{
			if (".".equals(dir[i]) || "..".equals(dir[i])) continue;
			TxFile f=new TxFile(dir[i]);
			printDebug("Process File "+f.getName());
			try
			{
				long size;
				// A size of -1 skips the entry.
				if ((size=ftpClient.size(f.getName()))==-1) continue;
				java.util.Date dd=ftpClient.modtime(f.getName());
				// Without MDTM support the date comes from a long listing, built once per scan; a
				// name not found as given is retried without everything from its first dot, so
				// DATA.TXT falls back to DATA.
				if (!ftpClient.allowsMdtm)
				{
					if (!hasMadeDir)
					{
						setDirInfo(dirMap);
						hasMadeDir=true;
					}
					Object entry[]=(Object[])dirMap.get(f.getName());
					if (entry==null && f.getName().indexOf('.')!=-1)
						entry=(Object[])dirMap.get(f.getName().substring(0,f.getName().indexOf('.')));
					if (entry!=null)
					{
						dd=(java.util.Date)entry[1];
						if (_debug_) printDebug("##> File "+f.getName()+" : date="+dd);
					} 						 
				}
				f.setSize(size);
				// A missing date is stored as 0 so the comparison with the previous scan still
				// works.
				if (dd==null)
					f.setRemoteDate(0);
				else
					f.setRemoteDate(dd.getTime());
			}
			catch (FTPException e)
			{
				connected=false;
				if (!inError)
				{
					inError=true;
					errorTime=System.currentTimeMillis();
					errorCause=e.getMessage();
				}
				printDebug("error processing "+dir[i],e);
				try { ftpClient.quit(); } catch (Exception x) { }
				ftpClient=null;
				log("ftp",e,"getFileInfo",f.getName());
				if (srvConfig.getStopOnNetworkError())
					throw new FatalException(e.getMessage());
				return;
			}
			catch (IOException e)
			{
				connected=false;
				if (!inError)
				{
					inError=true;
					errorTime=System.currentTimeMillis();
					errorCause=e.getMessage();
				}
				printDebug("error processing "+dir[i],e);
				try { ftpClient.quit(); } catch (Exception x) { }
				ftpClient=null;
				log("ftp",e,"getFileInfo",f.getName());
				if (srvConfig.getStopOnNetworkError())
					throw new FatalException(e.getMessage());
				return;
			}
			printDebug("FTP GW file="+f.toString().replace('\f',' '));
			// When content is needed, name matching waits until ftpGet has the content.
			if (!isContentNeeded() && !match(f.getName())) continue;
			boolean process=false;
			TxFile old;
			synchronized (list) { old=(TxFile)list.get(f.getName()); }
			// File not seen before: gwsm decides if present; a delay rule only records it for
			// comparison on a later scan; a size rule processes it only when its size equals the
			// configured value; with no rule it is processed now.
			if (old==null)
			{
				if (gwsm!=null)
				{
					try
					{
						if (gwsm.verify(ftpClient,f.getName()))
						{
							f.setTmpSize(f.getSize());
							process=true;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (sm.getType()==StableMessage.TYPE_DELAY)
				{
					printDebug("	StableMessage.TYPE_DELAY puts "+f.getName()+" in dat file");
					synchronized (list) // we need to test this file after delay
					{ list.put(f.getName(),f); }
				}
				else if (sm.getType()==StableMessage.TYPE_SIZE)
				{
					if (f.getSize()==sm.getLongValue())
					{
						f.setTmpSize(f.getSize());
						process=true;
					}
				}
				else
					process=true;
				printDebug("FTP GW  old=null sm.getType="+sm.getType()+" process="+process);
				if (process)
				{
					try
					{
						// Example with minSize 4096: a 10000-byte file gets a child thread while
						// threadGroup has fewer than maxTxThread live threads, otherwise it is
						// fetched inline; a 4096-byte file is always fetched inline.
						if (minSize>0 && f.getSize()>minSize)
						{
							if (maxTxThread!=0 && threadGroup.activeCount()>=maxTxThread)
							{
								printDebug(">>> Execute FTP GET in GW thread for file "+f.getName()+" because max number of TX thread reached ("+maxTxThread+")");
								ftpGet(f,false);
							}
							else
							{
								printDebug(">>> Launch FTP TX thread ("+threadGroup.activeCount()+"/"+maxTxThread+") for file "+f.getName()+" because minSize="+minSize+" and size="+f.getSize());
								// Marked processed and stored before the thread starts, so later
								// scans see isProcessed and leave the file alone while it
								// transfers.
								f.isProcessed=true;
								synchronized (list)
								{ list.put(f.getName(),f); }
								FtpClient ftpc=new FtpClient(this,f);
								Thread tx=new Thread(threadGroup,ftpc);
								tx.setPriority(getPriority()-1);
								processList.put(tx,ftpc);
								tx.start();
							}
						}
						else
						{						
							printDebug(">>> Execute FTP GET in GW thread for file "+f.getName()+" because minSize="+minSize+" and size="+f.getSize());
							ftpGet(f,false);
						}
					}
					catch (IOException iox)
					{
						connected=false;
						if (!inError)
						{
							inError=true;
							errorTime=System.currentTimeMillis();
							errorCause=iox.getMessage();
						}					
						printDebug("processing "+f.getName(),iox);
						log("ftp",iox,"read",f.getName());
						try { ftpClient.quit(); } catch (Exception x) { }
						ftpClient=null;
						if (srvConfig.getStopOnNetworkError())
							throw new FatalException(iox.getMessage());
						return;
					}
				}
			}
			else // if (old!=null)
			{
				printDebug("FTP GW  old="+old.toString().replace('\f',' '));
				// Known file whose size or date changed since it was stored.
				if (!old.isProcessed && (old.getSize()!=f.getSize() || old.getRemoteDate()!=f.getRemoteDate()))
				{
					printDebug("	SIZE: new="+f.getSize()+" old="+old.getSize());
					printDebug("  DELAY="+sm.getLongValue()+" diff="+getDiffDate((f.getDate()-old.getDate())));
					printDebug("	DATE: new="+getDate(f.getRemoteDate())+" old="+getDate(old.getRemoteDate()));
					if (gwsm!=null)
					{
						try
						{
							if (gwsm.verify(ftpClient,f.getName()))
							{
								f.setTmpSize(old.getTmpSize());
								process=true;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else if (sm.getType()==StableMessage.TYPE_DELAY)
					{
						// Delay rule: once the gap between the two entries' getDate values exceeds
						// the delay, the file is taken if its size equals the size noted last
						// time; otherwise the new size is noted and checked next pass. With delay
						// 5000 and a gap of 6000, size 100 against a noted 100 is processed,
						// against 80 it waits.
						if (sm.getLongValue()<(f.getDate()-old.getDate()))
						{
							if (f.getSize()==old.getTmpSize())
							{							
								f.setTmpSize(old.getTmpSize());
								process=true;
							}
							else
								old.setTmpSize(f.getSize());
						}
					}
					else
					{
						f.setTmpSize(f.getSize());
						process=true;
					}
				}
				else if (!old.isProcessed &&
				         old.getSize()==f.getSize() &&
				         old.getRemoteDate()==f.getRemoteDate() &&
				         old.getTmpSize()==-1)
				{
					f.setTmpSize(f.getSize());
					process=true;
				}
				else if (!old.isProcessed && sm.getType()==StableMessage.TYPE_SIZE && f.getSize()==sm.getLongValue() && old.getTmpSize()!=f.getSize())
					process=true;			
				if (process)
				{
					try
					{
						if (minSize>0 && f.getSize()>minSize)
						{
							if (maxTxThread!=0 && threadGroup.activeCount()>=maxTxThread)
							{
								printDebug(">>> Execute FTP GET in GW thread for file "+f.getName()+" because max number of TX thread reached ("+maxTxThread+")");
								ftpGet(f,false);
							}
							else
							{
		printDebug(">>> Launch FTP TX thread ("+threadGroup.activeCount()+"/"+maxTxThread+") for file "+f.getName()+" because minSize="+minSize+" and size="+f.getSize());
								f.isProcessed=true;
								synchronized (list)
								{ list.put(f.getName(),f); }
								FtpClient ftpc=new FtpClient(this,f);
								Thread tx=new Thread(threadGroup,ftpc);
								// Child threads started from this branch run two priority steps
								// below the scanner, those for new files one step below.
								tx.setPriority(getPriority()-2);
								processList.put(tx,ftpc);
								tx.start();
							}
						}
						else
						{						
							printDebug(">>> Execute FTP GET in GW thread for file "+f.getName()+" because minSize="+minSize+" and size="+f.getSize());
							ftpGet(f,false);
						}
					}
					catch (IOException iox)
					{
						connected=false;
						if (!inError)
						{
							inError=true;
							errorTime=System.currentTimeMillis();
							errorCause=iox.getMessage();
						}					
						printDebug("processing "+f.getName(),iox);
						log("ftp",iox,"read",f.getName());
						try { ftpClient.quit(); } catch (Exception x) { }
						ftpClient=null;
						if (srvConfig.getStopOnNetworkError())
							throw new FatalException(iox.getMessage());
						return;
					}
				}
			}
		}
		// Entries whose names did not appear in this listing are removed, including in-flight or
		// unmatched ones, so a file that reappears later is treated as new.
		synchronized (list)
		{
			ArrayList l=new ArrayList();
			Iterator it=list.keySet().iterator();
			while (it.hasNext())
			{
				String k=(String)it.next();
				boolean found=false;
				for (int j=0;j<dir.length;j++)
				{
					if (k.equals(dir[j]))
					{
						found=true;
						break;
					}
				}
				if (!found) l.add(k);
			}
			for (int i=0;i<l.size();i++)
			{ list.remove(l.get(i)); }
		}
	}

	/**
	 * Fills dirMap with name to {Integer size, Date} from a long listing, used when the server
	 * lacks MDTM. Tokens are taken by position: 1 size, 2 date, 3 time, 4 type, 5 name; token 0
	 * and anything past 5 are ignored, and lines with fewer than six tokens are skipped. An
	 * FTPException is rethrown; any other error is only printed and ends the parsing of the
	 * remaining lines.
	 */
	private void setDirInfo(Map dirMap) throws FTPException
	{
		try
		{
			String dir[]=ftpClient.dir(null,true);
			for (int i=0;i<dir.length;i++)
			{
				StringTokenizer sp=new StringTokenizer(dir[i]);
				int size=0;
				String name=null;
				String date=null;
				String time=null;
				String type=null;
				for (int j=0;sp.hasMoreTokens();j++)
				{
					String s=sp.nextToken();
					switch (j)
					{
						case 1: // size
							try
							{ size=Integer.parseInt(s); }
							catch (NumberFormatException nfe)
							{ size=0; }
						break;
						case 2: // date
							date=s;
						break;
						case 3: // time
							time=s;
						break;
						case 4: // type
							type=s;
						break;
						case 5: // name
							name=s;
						break;
					}
				}
				if (name==null) continue; // could not decode dir listing
				printDebug("==> DIR ["+dir[i]+"]");
				printDebug("	size="+size+" name="+name+" date="+date+" "+time+" type="+type);
				Object entry[]=new Object[2];
				entry[0]=new Integer(size);
				try
				{					
					entry[1]=as400Sdf.parse(date+" "+time);
				}
				catch (ParseException pe)
				{					
					// The slashed pattern is tried only when the dashed one fails; if it fails
					// too, the exception ends the loop through the outer catch.
					entry[1]=as400Sdf2.parse(date+" "+time);
				}
				dirMap.put(name,entry);
			}
		}
		catch (FTPException e)
		{ throw e; }
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String getDate(long t)
	{
		// Formats t with the shared yyyy-MM-dd HH:mm:ss pattern.
		StringBuffer sb=sdf.format(new java.util.Date(t),new StringBuffer(),new FieldPosition(0));
		return(sb.toString());
	}

	/**
	 * Reads hour, minute, second and millisecond fields of a Calendar set to t in the default time
	 * zone and lowers the hour by one; used to print durations.
	 */
	private String getDiffDate(long t)
	{
		c.setTimeInMillis(t);
		String time=(c.get(Calendar.HOUR_OF_DAY)-1)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND)+":"+c.get(Calendar.MILLISECOND);
		return(time);
	}

	/**
	 * Percentage done, -1 before the size is known: 2048 of 8192 bytes gives 25.
	 */
	private long getTxRate()
	{
		if (fileSize==0) return(-1);
		return(100*totalSize/fileSize);
	}

	/**
	 * Downloads one file, verifies and filters its content, hands it to the peer, runs the post
	 * command, optionally deletes the remote file, then updates list and the .dat log.
	 * Synchronized on this instance, so a scanner's inline downloads never overlap its directory
	 * scan; children run it on their own instance and session. disconnect=true closes the session
	 * at the end.
	 */
	private synchronized void ftpGet(TxFile f,boolean disconnect) throws FatalException,IOException
	{
		long t=System.currentTimeMillis();
		printDebug("GET FTP file "+f.getName()+" "+getDate(f.getRemoteDate())+" ("+f.getSize()+" bytes)");
		// If the connection cannot be made the entry is removed so the next scan starts over for
		// this file.
		if (ftpClient==null)
		{
			if (!connect())
			{
				printDebug("connect FALSE...");
				synchronized (list)
				{ list.remove(f.getName()); }
				return;
			}
		}
		String type="zenvizo.jms.FSBytesMessage";
		if (peer instanceof JmsClient)
			type=((JmsClient)peer).getMessageType();
		fileSize=f.getSize();
		int buffSize=8192;
		byte buff[]=new byte[buffSize];
		File ftpFile=null;
		byte ftpContent[]=null;
		boolean ramObject=true;
		// Memory is used only for message types other than the bytes and stream types and sizes up
		// to maxRamSize: a 3000-byte file for another type stays in memory, 5000 bytes or any
		// bytes message goes to a temp file.
		if (type.equals("zenvizo.jms.FSBytesMessage") || 
		    type.equals("zenvizo.jms.FSStreamMessage") || 
		    fileSize>maxRamSize) ramObject=false;
		printDebug("FTP TX "+(currentThread().getName())+" starts...");
		long t1=System.currentTimeMillis();
		try
		{
			int count;
			OutputStream os=null;
			ftpClient.initGet(f.getName());
			BufferedInputStream in=new BufferedInputStream(new DataInputStream(ftpClient.getDataInputStream()));
			if (ramObject)
				os=new ByteArrayOutputStream((int)f.getSize());
			else
			{
				ftpFile=File.createTempFile("tx_"+f.getName(),null);
				os=new FileOutputStream(ftpFile);
			}
			totalSize=0;
			while ((count=in.read(buff,0,buffSize))>=0)
			{
				// Checked after each read, so stopTransfert ends a large transfer within one
				// buffer; the FatalException reaches run or the caller.
				if (!stayingAlive)
				{
					log("ftp",new IOException(f.getName()+": read interupted"),"get",f.getName()+": read interupted at "+getTxRate()+" %");
					throw new FatalException(f.getName()+": read interupted");
				}
        			os.write(buff,0,count);
        			totalSize+=count;
        		}
        		in.close();
        		ftpClient.closeData();
			if (ramObject)
				ftpContent=((ByteArrayOutputStream)os).toByteArray();
			else
			{
				os.close();
			}
		}
		catch (FTPException e)
		{
			connected=false;
			if (!inError)
			{
				inError=true;
				errorTime=System.currentTimeMillis();
				errorCause=e.getMessage();
			}
			// Replies 426 and 550 end this file quietly and leave list as it is; other FTP errors
			// become IOException for ftpDir to handle.
			if (e.getReplyCode()==426 || e.getReplyCode()==550) // 426 transfer aborted (data connection closed)
			{
				printDebug("FTP error: "+e.getReplyCode()+": "+e.getMessage());
				return;
			}
			else	
			{				
				printDebug("",e);
				throw new IOException(e.getMessage());
			}
		}
		printDebug("FTP TX "+f.getName()+" completed in "+(System.currentTimeMillis()-t1)+" ms.");
		// Content check of the simple stable-message rule, skipped when a gwsm is configured; a
		// failed check removes the entry only for threaded transfers so the file is looked at
		// afresh.
		if (gwsm==null && sm.needsVerify())
		{
			if ((ramObject && !sm.verify(ftpContent)) || (!ramObject && !sm.verify(ftpFile)))
			{
				if (!ramObject) ftpFile.delete();
				if (f.isProcessed) 
				{
					synchronized (list)
					{ list.remove(f.getName()); }
				}
				printDebug(f.getName()+": SM KO");
				return;
			}
		}
		if (isContentNeeded())
		{
			printDebug(f.getName()+": check MATCH...");
			try
			{
				boolean res;
				if (ramObject)
					res=match(new String(ftpContent,srvConfig.getCharSet()));
				else	
					res=match(ftpFile);	
				// A non-matching file is kept in list, marked doesNotMatch and not processed, so
				// its state is remembered on later scans.
				if (!res)
				{
					if (!ramObject) ftpFile.delete();
					synchronized (list)
					{
						f.isProcessed=false;
						f.doesNotMatch=true;
						list.put(f.getName(),f);
					}
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if (_debug_) printDebug(f.getName()+": no ContentNeeded => no check MATCH...");
		}

		t1=System.currentTimeMillis();
		printDebug("FTP GW send in peer starting...");
		boolean sendDone=false;
		// The source endpoint travels on only in JMS messages: an FTP, SMB or HTTP writer takes
		// these properties as overrides of its own target.
		if (peer instanceof JmsClient)
		{
			// Password is stored as configured, so a JMS reader that uses it goes through the same
			// decrypt step in connect.
			f.getProperties().put("Url",((FtpEndpointDefinition)config).getUrl());
			f.getProperties().put("Host",((FtpEndpointDefinition)config).getHost());
			f.getProperties().put("Port",String.valueOf(((FtpEndpointDefinition)config).getPort()));
			f.getProperties().put("User",((FtpEndpointDefinition)config).getUser());
			f.getProperties().put("Password",((FtpEndpointDefinition)config).getPassword());		
			if (((FtpEndpointDefinition)config).getRemoteDirectory()!=null)
				f.getProperties().put("Directory",((FtpEndpointDefinition)config).getRemoteDirectory());		
		}
		// The temp file is deleted whatever sendMessage returns.
		if (ramObject)
			sendDone=peer.sendMessage(ftpContent,f);
		else
		{
			sendDone=peer.sendMessage(ftpFile,f);
			ftpFile.delete();
		}
		// A refused file gets tmpSize -1; when f is the list entry, as on the threaded path, the
		// next unchanged scan retries it, and a file fetched inline, never stored, is seen as new
		// again.
		if (!sendDone)
		{
			f.isProcessed=false;
			f.setTmpSize(-1);
			printDebug("FTP GW send in peer "+f.getName()+" WAS NOT SENT ("+f.toString().replace('\f',' ')+")");
			return;	
		}
		printDebug("FTP GW send in peer "+f.getName()+" completed in "+(System.currentTimeMillis()-t1)+" ms.");
		try
		{
			if (((FtpEndpointDefinition)config).postCommand!=null && ((FtpEndpointDefinition)config).postCommand.length()!=0)
			{
				int pos;
				String s=((FtpEndpointDefinition)config).postCommand;
				// "rename from to": every %f in either name becomes the file name.
				if (s.startsWith("rename "))
				{
					StringTokenizer st=new StringTokenizer(s.substring(7));
					String from=st.nextToken();
					while ((pos=from.indexOf("%f"))>=0)
						from=from.substring(0,pos)+f.getName()+from.substring(pos+2);
					String to=st.nextToken();
					while ((pos=to.indexOf("%f"))>=0)
						to=to.substring(0,pos)+f.getName()+to.substring(pos+2);
					ftpClient.rename(from,to);
				}
				else if (s.startsWith("delete "))
				{
					StringTokenizer st=new StringTokenizer(s.substring(7));
					while (st.hasMoreTokens())
					{
						String todel=st.nextToken();
						while ((pos=todel.indexOf("%f"))>=0)
							todel=todel.substring(0,pos)+f.getName()+todel.substring(pos+2);
						ftpClient.delete(todel);
					}
				}
				else if (s.startsWith("empty "))
				{
					StringTokenizer st=new StringTokenizer(s.substring(6));
					String fichierVide=f.getName();
					int dot=fichierVide.lastIndexOf('.');
					if (dot!=-1) fichierVide=fichierVide.substring(0,dot);
					String emptyFile=st.nextToken();
					while ((pos=emptyFile.indexOf("%f"))>=0)
						emptyFile=emptyFile.substring(0,pos)+fichierVide+emptyFile.substring(pos+2);
					byte vide[]=new byte[0];
					ftpClient.put(vide,emptyFile);
				}
				else if (s.startsWith("class "))
				{
					StringTokenizer st=new StringTokenizer(s.substring(6));
					String className=st.nextToken();
					GatewayReadComplete wc=(GatewayReadComplete)Class.forName(className).newInstance();
					if (wc instanceof GatewayCompleteImpl)
					{
						((GatewayCompleteImpl)wc).setDebug(_debug_);
						((GatewayCompleteImpl)wc).setDebugWriter(debugWriter);
					}
					ArrayList l=new ArrayList();
					while (st.hasMoreTokens())
					{
						String x=st.nextToken();
						if ((pos=x.indexOf('='))!=-1)
						{
							String name=x.substring(0,pos).trim();
							String value=StringUtility.escape(x.substring(pos+1)).trim();
							if (value.length()>0)
							{
								ConfigProperty cp=new ConfigProperty();
								cp.setConfigPropertyName(name);
								cp.setConfigPropertyValue(value);
								cp.setConfigPropertyType("java.lang.String");
								l.add(cp);
							}
						}
					}
					if (l.size()>0)
					{
						ConfigProperty cp[]=(ConfigProperty[])l.toArray(new ConfigProperty[l.size()]);					
						ConfigProperty.configure(wc,cp);
					}
					wc.readCompleted(ftpClient,f.getName());
				}
				else
					ftpClient.site(s);
			}
		}
		catch (Throwable tr)
		{
			printDebug("FTP PostCommand error",tr);
			if (tr instanceof Exception)
				log("ftp",(Exception)tr,"postCommand",f.getName());
		}
		if (((FtpEndpointDefinition)config).getDeleteOnRead())
		{
			try
			{
				// AS400 mode uses a separate delete command.
				if (!((FtpEndpointDefinition)config).getAs400Mode())
				{
					ftpClient.delete(f.getName());
					printDebug("FTP DELETE "+f.getName());
				}
				else
				{
					ftpClient.deleteAS400(f.getName());
					printDebug("FTP DELETE AS400 "+f.getName());
				}
			}
			catch (FTPException e)
			{ printDebug("FTP DELETE error",e); }
			catch (IOException e)
			{ printDebug("FTP DELETE error",e); }
		}
		if (logTransfert)
		{
			t=System.currentTimeMillis()-t;
			String time=getDiffDate(t);
			log("ftp",null,"get",f.getName()+" ("+f.getSize()+" bytes) in "+time);
		}
		// Without delete-on-read the entry stays in list as not processed with tmpSize equal to
		// its size, so unchanged later scans skip it, and one line is appended to the .dat file
		// while out is open.
		if (!((FtpEndpointDefinition)config).getDeleteOnRead())
		{
			f.isProcessed=false;
			f.setTmpSize(f.getSize());
			synchronized (list)
			{ list.put(f.getName(),f); }
			if (out!=null)
			{
				synchronized (out)
				{ out.println(f.toString()); }
			}
		}
		else
		{
			// Only threaded transfers stored the entry beforehand, so only they need to remove it.
			if (f.isProcessed)
			{
				synchronized (list)
				{ list.remove(f.getName()); }
			}
		}
		if (disconnect) disconnect();
	}

	/**
	 *  Dispatch method - FTP writing
	 */
	public boolean sendMessage(Object o,TxFile f) throws FatalException
	{
		// Uploads byte[] or File content under the TxFile name through a session opened just for
		// this call, then runs the post command and the configured WriteCompleteListener. Other
		// object types upload nothing. FTP or I/O errors mark the gateway in error and return
		// false, or throw FatalException with stopOnNetworkError.
		String txLength="";
		if (o instanceof byte[]) txLength=" ("+((byte[])o).length+" bytes)";
		printDebug("sends '"+f.getName()+"' ("+o.getClass().getName()+")"+txLength+" using FTP");
		try
		{
			FTPClient client=connectWrite(f);
			long t=System.currentTimeMillis();
			if (o instanceof byte[])
				client.put((byte[])o,f.getName());
			else if (o instanceof File)
				client.put(((File)o).getAbsolutePath(),f.getName());
			try
			{
				if (((FtpEndpointDefinition)config).postCommand!=null && ((FtpEndpointDefinition)config).postCommand.length()!=0)
				{
					int pos;
					String s=((FtpEndpointDefinition)config).postCommand;
					if (s.startsWith("rename "))
					{
						StringTokenizer st=new StringTokenizer(s.substring(7));
						String from=st.nextToken();
						while ((pos=from.indexOf("%f"))>=0)
							from=from.substring(0,pos)+f.getName()+from.substring(pos+2);
						String to=st.nextToken();
						while ((pos=to.indexOf("%f"))>=0)
							to=to.substring(0,pos)+f.getName()+to.substring(pos+2);
						// An optional third token is a SimpleDateFormat pattern; the current time
						// in that format replaces every %d in both names, so "rename %f %f.%d
						// yyyyMMdd" stamps the renamed file.
						if (st.hasMoreTokens())
						{
							String dateFormat=st.nextToken();
							try
							{								
								SimpleDateFormat sdf=new SimpleDateFormat(dateFormat);
								String now=sdf.format(new Date());
								while ((pos=from.indexOf("%d"))>=0)
									from=from.substring(0,pos)+now+from.substring(pos+2);
								while ((pos=to.indexOf("%d"))>=0)
									to=to.substring(0,pos)+now+to.substring(pos+2);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						client.rename(from,to);
					}
					else if (s.startsWith("delete "))
					{
						StringTokenizer st=new StringTokenizer(s.substring(7));
						while (st.hasMoreTokens())
						{
							String todel=st.nextToken();
							while ((pos=todel.indexOf("%f"))>=0)
								todel=todel.substring(0,pos)+f.getName()+todel.substring(pos+2);
							client.delete(todel);
						}
					}
					else if (s.startsWith("empty "))
					{
						StringTokenizer st=new StringTokenizer(s.substring(6));
						String fichierVide=f.getName();
						int dot=fichierVide.lastIndexOf('.');
						if (dot!=-1) fichierVide=fichierVide.substring(0,dot);
						String emptyFile=st.nextToken();
						while ((pos=emptyFile.indexOf("%f"))>=0)
							emptyFile=emptyFile.substring(0,pos)+fichierVide+emptyFile.substring(pos+2);
						byte vide[]=new byte[0];
						client.put(vide,emptyFile);
					}
					else if (s.startsWith("class "))
					{
						StringTokenizer st=new StringTokenizer(s.substring(6));
						String className=st.nextToken();
						GatewayWriteComplete wc=(GatewayWriteComplete)Class.forName(className).newInstance();
						if (wc instanceof GatewayCompleteImpl)
						{
							((GatewayCompleteImpl)wc).setDebug(_debug_);
							((GatewayCompleteImpl)wc).setDebugWriter(debugWriter);
						}
						ArrayList l=new ArrayList();
						while (st.hasMoreTokens())
						{
							String x=st.nextToken();
							if ((pos=x.indexOf('='))!=-1)
							{
								String name=x.substring(0,pos).trim();
								String value=StringUtility.escape(x.substring(pos+1)).trim();
								if (value.length()>0)
								{
									ConfigProperty cp=new ConfigProperty();
									cp.setConfigPropertyName(name);
									cp.setConfigPropertyValue(value);
									cp.setConfigPropertyType("java.lang.String");
									l.add(cp);
								}
							}
						}
						if (l.size()>0)
						{
							ConfigProperty cp[]=(ConfigProperty[])l.toArray(new ConfigProperty[l.size()]);					
							ConfigProperty.configure(wc,cp);
						}
						// Write side uses GatewayWriteComplete with the upload session.
						wc.writeCompleted(client,f.getName());
					}
					else
						client.site(s);
				}
			}
			catch (Throwable tr)
			{
				printDebug("FTP PostCommand error",tr);
				if (tr instanceof Exception)
					log("ftp",(Exception)tr,"file",f.getName());
			}
			// The per-message session is closed here only on success.
			client.quit();			
		}
		catch (FTPException e)
		{
			connected=false;
			if (!inError)
			{
				inError=true;
				errorTime=System.currentTimeMillis();
				errorCause=e.getMessage();
			}
			printDebug("processing "+f.getName(),e);
			log("ftp",e,"file",f.getName());
			if (srvConfig.getStopOnNetworkError())
				throw new FatalException(e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			connected=false;
			if (!inError)
			{
				inError=true;
				errorTime=System.currentTimeMillis();
				errorCause=e.getMessage();
			}
			printDebug("processing "+f.getName(),e);
			log("ftp",e,"file",f.getName());
			if (srvConfig.getStopOnNetworkError())
				throw new FatalException(e.getMessage());
			return false;
		}
		// Listener failures are only printed; the upload still counts as done.
		WriteComplete wc=((FtpEndpointDefinition)config).getWriteComplete();
		if (wc!=null && wc.getListenerClass()!=null)
		{
			String lc=wc.getListenerClass();
			try
			{
				WriteCompleteListener wcl=(WriteCompleteListener)Class.forName(lc).newInstance();
				ConfigProperty cp[]=wc.getConfigProperty();
				if (cp!=null)
					ConfigProperty.configure(wcl,cp);
				WriteCompletedEvent evt=new WriteCompletedEvent(f.getName());
				wcl.writeCompleted(evt);
			}
			catch (Throwable th)
			{ th.printStackTrace(); }
		}
		printDebug("FtpClient.sendMessage ends here");
		return true;
	}

	/**
	 *  This connect is used in dispatch mode
	 */
	private FTPClient connectWrite(TxFile f) throws FTPException,IOException,FatalException
	{
		// Opens and returns a new logged-in FTPClient for one upload, with the same TxFile
		// overrides and decrypt step as connect; ftpClient is left untouched and the caller must
		// quit the returned client. Failures propagate to sendMessage.
		String host=((FtpEndpointDefinition)config).getHost();
		int port=((FtpEndpointDefinition)config).getPort();
		String user=((FtpEndpointDefinition)config).getUser();
		String pass=((FtpEndpointDefinition)config).getPassword();
		String directory=((FtpEndpointDefinition)config).getRemoteDirectory();
		printDebug("connectWrite: CONFIG="+config.hashCode()+" "+config);
		printDebug("FTP GW "+srvConfig.getName()+" connectWrite (1) to ftp://"+user+":****@"+host+":"+port+"/"+(directory==null?"":"/"+directory));
		String s;
		if ((s=f.getProperties().getProperty("Host"))!=null) host=s;
		if ((s=f.getProperties().getProperty("Port"))!=null)
		{
			try
			{
				port=Integer.parseInt(s.trim());
			}
			catch (Exception e)
			{
				System.err.println("ERR ["+s+"] ----------------------");
				e.printStackTrace();
				throw new FatalException(e.getMessage());
			}
		}
		if ((s=f.getProperties().getProperty("User"))!=null) user=s;
		if ((s=f.getProperties().getProperty("Password"))!=null) pass=s;
		if ((s=f.getProperties().getProperty("Directory"))!=null) directory=s;
		printDebug("FTP GW "+srvConfig.getName()+" connectWrite (2) to ftp://"+user+":****@"+host+":"+port+"/"+(directory==null?"":"/"+directory));
		FTPClient client=null;
		client=new FTPClient(host,port,debugWriter,((FtpEndpointDefinition)config).getTimeout(),ftpDebug);
		try
		{
			String p=zenvizo.util.Cipher.decrypt("WL",pass);
			if (p.startsWith("WL")) pass=p.substring(2);
		}
		catch (UnsupportedOperationException uoe) { }
		client.login(user,pass);
		if ("ACTIVE".equalsIgnoreCase(((FtpEndpointDefinition)config).getConnectMode()))
			client.setConnectMode(FTPConnectMode.ACTIVE);
		else
			client.setConnectMode(FTPConnectMode.PASV);
		if ("ascii".equalsIgnoreCase(((FtpEndpointDefinition)config).getMode()))
			client.setType(FTPTransferType.ASCII);
		else
			client.setType(FTPTransferType.BINARY);

		if (directory!=null && directory.length()>0)
		{
			client.chdir(directory);
		}
		if (inError)
		{
			log("reset-gw",null);
			inError=false;
		}
		errorTime=0;
		timeError=0;
		connected=true;
		printDebug("FTP GW "+srvConfig.getName()+" connected.");
		return(client);
	}

	/**
	 * Stops this instance, quits its session and disconnects the peer. A scanner then waits up to
	 * disconnectTimeout seconds, one second per pass, for child transfers to finish, and tells any
	 * still running to stop.
	 */
	synchronized void disconnect()
	{
		printDebug("FtpClient.disconnect");
		stopTransfert();
		connected=false;
		if (ftpClient!=null)
		{
			printDebug("Disconnecting from FTP Server");
			try
			{
				ftpClient.quit();
			}
			catch (Exception e)
			{ }
			ftpClient=null;
		}
		if (peer!=null) peer.disconnect();
		if (ftpScanner)
		{
			if (processList!=null && processList.size()>0 && srvConfig.getDisconnectTimeout()>0)
			{
				printDebug("Wait for "+srvConfig.getDisconnectTimeout()+" s for "+processList.size()+" Tx process to stop");
				int j=0,i;
				for (i=0;i<srvConfig.getDisconnectTimeout() && (j=surveyProcess())!=0;i++)
				{
					if (_debug_)
					{
						debugWriter.print("==> "+i+" Still "+j+" tx process to wait");
						try
						{
							Iterator<Thread> it=processList.keySet().iterator();
							if (it.hasNext())
							{
								Thread tx=it.next();
								FtpClient x=processList.get(tx);
								// Progress of the first remaining transfer only.
								debugWriter.println(" ("+x.getTxRate()+" %)");
							}
						}
						catch (Exception xxx) { }
					}					
					try	{ sleep(1000); }
					catch (InterruptedException e)
					{
						// stop sleep
					}					
				}
			}
			// Threads that finished were pruned by surveyProcess, so only live transfers are
			// stopped here.
			Iterator<Thread> it=processList.keySet().iterator();
			while (it.hasNext())
			{
				Thread tx=it.next();
				FtpClient x=processList.get(tx);
				printDebug("Stopping Tx of "+x.curFile.getName()+" ("+x.getName()+") - "+x.hashCode());
				x.stopTransfert();
			}
		}
	}

	/**
	 * Only the flag changes; ftpClient and its session are left as they are.
	 */
	void stopConnection()
	{
		printDebug("FtpClient.stopConnection");
		connected=false;
	}

	void close()
	{
		printDebug("FtpClient.close");
		connected=false;
	}

	/**
	 * Rewrites the scanner's .dat file with a header and one line per list entry. The append
	 * writer is closed first and left null, so later downloads no longer append lines until
	 * loadFileList reopens it.
	 */
	public void save() throws FatalException
	{
		if (!ftpScanner) return;
		if (!workPathSet) setWorkPath();
		try
		{
			if (out!=null)
			{
				out.close();
				out=null;
			}
			String s=workPath+srvConfig.getName()+".dat";
			PrintWriter pw=new PrintWriter(new FileOutputStream(s));
			pw.println("# "+(new java.util.Date()).toString());
			pw.println("# format: name date remoteDate size tmpSize");
			Iterator it=list.values().iterator();
			int i=1;
			boolean hasConnection=false;
			boolean write;
			while (it.hasNext())
			{
				TxFile x=(TxFile)it.next();
				// hasConnection starts false here, so each entry is written.
				if (hasConnection)
				{
					try
					{
						write=(ftpClient.size(x.getName())!=-1);
					}
					catch (FTPException f)
					{
						write=false;
					}
				}
				else
					write=true;
				if (write) pw.println(x.toString());
				i++;
			}
			pw.flush();
			pw.close();
			if (_debug_) debugWriter.println("TX file saved");
		}
		catch (SocketException e)
		{ if (_debug_) e.printStackTrace(debugWriter); }
		catch (IOException e)
		{ if (_debug_) e.printStackTrace(debugWriter); }
	}

	/**
	 * Rebuilds list from the .dat file: comment lines and lines TxFile.load rejects are skipped,
	 * entries marked processed are left out so interrupted transfers are retried, and a later line
	 * for the same name replaces an earlier one. A missing file is created. The append writer
	 * autoflushes each line.
	 */
	void loadFileList() throws FatalException
	{
		setWorkPath();
		String s=workPath+srvConfig.getName()+".dat";
		list=Collections.synchronizedMap(new HashMap());
		try
		{
			BufferedReader in;
			File file=new File(s);
			if (file.exists())
			{
				in=new BufferedReader(new FileReader(file));
				String line;
				while ((line=in.readLine())!=null)
				{
					if (line.startsWith("#")) continue;
					try
					{
						TxFile f=new TxFile();
						f.load(line);
						if (!f.isProcessed) list.put(f.getName(),f);
					}
					catch (Exception e)
					{
						continue;
					}
				}
				in.close();
			}
			else
				file.createNewFile();
			out=new PrintWriter(new FileOutputStream(s,true),true);
		}
		catch (IOException e)
		{
			throw new FatalException(e.getMessage());
		}
	}

	/**
	 * Gateway type key for this client.
	 */
	String getType()
	{
		return("ftp");
	}

	/**
	 * Builds a fresh instance with the same definition and side, so a read-side clone reloads the
	 * .dat file; returns null if the definition fails validation.
	 */
	AbstractClient getClone()
	{
		try
		{
			FtpClient o=new FtpClient(srvConfig,way);
			o.setLogTransfert(logTransfert);
			o.setLogWriter(logWriter);
			o.setDebugWriter(debugWriter);
			o.setDebug(_debug_);
			o.jmsServer=jmsServer;
			return(o);
		}
		catch (FatalException e)
		{
			return(null);
		}
	}

	/**
	 *  hot reconfiguration for ftp ONLY
	 */
	void reconfigure(GatewayDefinition cfg) throws FatalException
	{
		// Applies a changed definition to the running client. URL, timeout, user or password
		// changes force a new FTP connection; filter, stable message and delete-on-read are copied
		// over. The rule objects are then cleared and rebuilt by checkConfig.
		boolean resetFtp=false;
		FtpEndpointDefinition ftpC2=null;
		if (way==JmsGateway.FROM)
			ftpC2=(FtpEndpointDefinition)cfg.getReadFrom();
		else
			ftpC2=(FtpEndpointDefinition)cfg.getWriteTo();
		// Url:
		if (!config.getUrl().equals(ftpC2.getUrl()))
		{
			config.setUrl(ftpC2.getUrl());
			resetFtp=true;
		}
		if (((FtpEndpointDefinition)config).getTimeout()!=ftpC2.getTimeout())
		{
			((FtpEndpointDefinition)config).setTimeout(ftpC2.getTimeout());
			resetFtp=true;
		}
		// user:
		if (!((FtpEndpointDefinition)config).getUser().equals(ftpC2.getUser()))
		{
			((FtpEndpointDefinition)config).setUser(ftpC2.getUser());
			resetFtp=true;
		}
		// password:
		if (!((FtpEndpointDefinition)config).getPassword().equals(ftpC2.getPassword()))
		{
			((FtpEndpointDefinition)config).setPassword(ftpC2.getPassword());
			resetFtp=true;
		}
		// filter
		if (((FtpEndpointDefinition)config).getFilter()==null)
		{
			if (ftpC2.getFilter()!=null)
				((FtpEndpointDefinition)config).setFilter(ftpC2.getFilter());
		}
		else if (!((FtpEndpointDefinition)config).getFilter().equals(ftpC2.getFilter()))
			((FtpEndpointDefinition)config).setFilter(ftpC2.getFilter());
		// stableMessage
		if (((FtpEndpointDefinition)config).getStableMessage()==null)
		{
			if (ftpC2.getStableMessage()!=null)
				((FtpEndpointDefinition)config).setStableMessage(ftpC2.getStableMessage());
		}
		else if (!((FtpEndpointDefinition)config).getStableMessage().equals(ftpC2.getStableMessage()))
		{
			((FtpEndpointDefinition)config).setStableMessage(ftpC2.getStableMessage());
		}
		// DeleteOnRead:
		if (((FtpEndpointDefinition)config).getDeleteOnRead()!=ftpC2.getDeleteOnRead())
		{
			((FtpEndpointDefinition)config).setDeleteOnRead(ftpC2.getDeleteOnRead());
		}
		// rebuild filter and stable message rules
		sm=new StableMessage();
		gwsm=null;
		filterCondition=null;
		// Cleared before checkConfig rebuilds the filters.
		checkContentNeeded=contentNeeded=false;
		checkConfig((FtpEndpointDefinition)config,true);
		// reset FTPClient
		if (resetFtp)
		{
			// Under the instance lock so the reconnect cannot interleave with ftpDir or ftpGet.
			synchronized (this)
			{
				connected=false;
				if (ftpClient!=null)
				{
					try { ftpClient.quit(); } catch (Exception x) { }
					ftpClient=null;
				}
				connect();
			}
		}
	}

	/**
	 * Writes a record without extra field.
	 */
	void log(String label,Exception e)
	{
		log(label,e,null,null);
	}

	/**
	 * Error records are throttled: the first one sets timeError to errorTime, and later ones
	 * within alertInterval of timeError are dropped. With alertInterval 60000 and the first error
	 * at T, an error at T+10000 is dropped, one at T+70000 is written and moves timeError. Info
	 * records, e null, are always written.
	 */
	void log(String label,Exception e,String addLabel,String addValue)
	{
		if (e!=null)
		{
			if (timeError==0)
				timeError=errorTime;
			else
			{
				long t=System.currentTimeMillis();
				if (t<timeError+alertInterval)
					return;
				else
					timeError=t;
			}
		}
		logRecord.fill(e==null?"info":"error","jeefs-gw."+label);
		logRecord.addField("name",srvConfig.getName());
		logRecord.addField("url",((FtpEndpointDefinition)config).getUrl());
		logRecord.addField("user",((FtpEndpointDefinition)config).getUser());
		logRecord.addField("dir",((FtpEndpointDefinition)config).getRemoteDirectory()!=null?((FtpEndpointDefinition)config).getRemoteDirectory():"");
		if (addLabel!=null) logRecord.addField(addLabel,addValue);
		if (e!=null)
		{
			logRecord.setError(e);
			// Shows when the error state began once this record is not the first one.
			if (timeError!=errorTime)
				logRecord.addField("timeError",sdf.format(new java.util.Date(errorTime)));
		}
		logWriter.print(logRecord);
		logWriter.flush();
	}

	/**
	 * Mail messages are accepted and ignored.
	 */
	public synchronized boolean sendMessage(MailMessage mm,Properties p) throws JMSException,FatalException
 	{
		return(true);
	}

	//================ Flush OUT ftp

	void flush()
	{
		// Sends every usable message file of the queue destination this gateway reads from to the
		// FTP endpoint, then acknowledges it. onAcknowledge "discard" deletes it, "keep" leaves
		// it, "class=Name;key=value;..." hands it to a MessageProcessed instance, and any other
		// value is a directory the file is copied into before deletion.
		if (!(srvConfig.getReadFrom() instanceof QueueEndpointDefinition)) return;
		try
		{
			long t0=System.currentTimeMillis();
			String destination=((QueueEndpointDefinition)srvConfig.getReadFrom()).getQueueName();
			FSBroker fsBroker=Manager.getInstance().getFsBroker();
			DestinationDefinition dest=FSBroker.getDestinationDefinition(destination);
			ArrayList files=Manager.getInstance().getFsBroker().getAdminRem().getEntryList(destination);
			if (_debug_) debugWriter.println("==> GW "+srvConfig.getName()+" list in "+(System.currentTimeMillis()-t0)+" ms - got "+files.size()+" file to flush");
			int nb=0;
			int ack=0;
			File ackDir=null;
			MessageProcessed mp=null;
			if ("discard".equals(dest.getOnAcknowledge()))
				ack=DELETE;
			else if ("keep".equals(dest.getOnAcknowledge()))
				ack=KEEP;
			else if (dest.getOnAcknowledge().startsWith("class="))
			{
				ack=CLASS;
				String onAcknowledgeClass=dest.getOnAcknowledge().substring(6);
				try
				{
					String className=null;
					// The first ';'-separated token is the class name; each later key=value calls
					// a String setter named from the key, so mode=fast calls setMode("fast").
					StringParser sp=new StringParser(onAcknowledgeClass,";");
					HashMap map=new HashMap();
					int i=0;
					while (sp.hasMoreTokens())
					{
						String s=sp.nextToken();
						if (i==0)
							className=s;
						else
						{
							int pos;
							if ((pos=s.indexOf('='))!=-1)
								map.put(s.substring(0,pos),s.substring(pos+1));
						}
						i++;
					}
					if (className!=null)
					{
						Class mpClass=Class.forName(className);
						mp=(MessageProcessed)mpClass.newInstance();
						if (map.size()>0)
						{
							Iterator it=map.keySet().iterator();
							while (it.hasNext())
							{
								String k=(String)it.next();
								String v=(String)map.get(k);
								try
								{
									 Class par[]=new Class[1];
									 par[0]=String.class;
									 Method m=mpClass.getDeclaredMethod("set"+Character.toUpperCase(k.charAt(0))+k.substring(1),par);
									 Object p[]=new Object[1];
									 p[0]=v;
									 m.invoke(mp,p); 
								}
								catch (Throwable t)
								{ t.printStackTrace(); }
							}
						}
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
			else
			{
				ack=MOVE;
				ackDir=new File(StringUtility.parseSystemPropertyURL(dest.getOnAcknowledge()));
				if (!ackDir.exists()) ackDir.mkdirs();
			}			
			for (int i=0;i<files.size();i++)
			{
				NamedEntry ne=(NamedEntry)files.get(i);
				// Only entries whose getState(2003) is USABLE are sent.
				if (ne.getState(2003)==NamedEntry.USABLE)
				{
					MessageControl mc=ne.getControl();
					java.util.TreeMap p=mc.getProperties();
					File file=new File(ne.getFile().getAbsolutePath());
					TxFile tx=new TxFile(file.getName());
					boolean twice=false;					
					try
					{
						// A failed send is retried once after dropping the connection state; a
						// second failure stops the whole flush, leaving remaining files for the
						// next call.
						if (!sendMessage(file,tx))
						{
							twice=true;
							connected=false;
							ftpClient=null;
							if (!sendMessage(file,tx))
								break;
						}
					}
					catch (Exception e)
					{
						if (!twice)	
						{							
							connected=false;
							ftpClient=null;
							if (!sendMessage(file,tx))
								break;
						}
					}
					// Runs only after a send that did not end the flush.
					switch (ack) 
					{
						case DELETE:
							file.delete();
						break;
						case MOVE:
							FileUtility.CopyFile(file,ackDir);
							file.delete();
						break;
						case CLASS:
							mp.messageProcessed(file);
						break;
						case KEEP:
						break;
					}
					nb++;
				}
			}
			printDebug(srvConfig.getName()+" flushed in "+(System.currentTimeMillis()-t0)+" ms ("+nb+" msg sent)");
		}
		catch (Exception e)
		{ e.printStackTrace(); }	
	}

	/**
	 * Messages read by this client are not acknowledged by the client itself.
	 */
	boolean isSelfAcknowledge()
	{
		return(false);
	}

	/**
	 * Last attempt to close the session; any error, including a null ftpClient, is ignored.
	 */
	public void finalize()
	{
		try
		{
			ftpClient.quit();
			ftpClient=null;
		}
		catch (Throwable t) { }
	}

	private void printDebug(String msg)
	{ printDebug(msg,null); }

	/**
	 * Prefixes each debug line with time, thread and the caller's source position. The
	 * one-argument overload adds a stack frame, so without a throwable the caller sits at index 2,
	 * and with one at index 1 for direct callers.
	 */
	private void printDebug(String msg,Throwable t)
	{
		if (!_debug_) return;
		Exception stack=new Exception();
		StackTraceElement[] se=stack.getStackTrace();
		String line="";
		if (t==null && se.length>2)
			line="("+se[2].getFileName()+":"+se[2].getLineNumber()+") - ";
		else if (se.length>1)
			line="("+se[1].getFileName()+":"+se[1].getLineNumber()+") - ";
		debugWriter.println(sdf.format(new java.util.Date())+" - ["+currentThread().getName()+"] - "+line+msg);
		if (t!=null) t.printStackTrace(debugWriter);
	}	
}
