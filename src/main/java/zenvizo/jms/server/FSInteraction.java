package zenvizo.jms.server;

import fr.dyade.aaa.mom.messages.Message;
import fr.dyade.aaa.mom.selectors.Selector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TransactionRolledBackException;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSMessage;
import zenvizo.jms.StreamMessageBase;
import zenvizo.jms.filter.FilterCondition;
import zenvizo.jms.filter.MessageFilter;
import zenvizo.jms.filter.MessageProcessed;
import zenvizo.jms.server.conf.DelegateConf;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.SimpleLogRecord;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

import org.quartz.CronExpression;
import org.quartz.impl.calendar.CronCalendar;

/** Implements an interaction with a Destination.
  * There are subclasses for Topic and Queue.
  * It polls the directory for new files, then processes them through a list.
  */
@ClassVersion(date={"18/01/2008","22/12/2008"},reason={"Feature : multiple inactivityTimeouts / jamWarningPoints by cron expression",
												 "Bug on delete of purgeControl() : relative and not absolute path was used, traces on control removal on DEBUG_STATE"})
public abstract class FSInteraction extends Thread implements Interaction
{
  /** 3 default values are:<ul>
    * <li>the 10s poll interval
    * <li>the 2mn long poll interval
    * <li>the 25 ms for routing impediments
    * </ul> */
  static final int ACK_TIMEOUT			= 3600000;	// 1 hour
  
  // Source of the log writer used by logError() and log(); the constructor also reads the server
  // configuration from it.
  FSBroker broker;
  
  // Definition given at construction; getDefinition() prefers a fresh lookup from the server
  // configuration and only falls back to this one, and the constructor fills in its jam and
  // inactivity arrays when they are absent.
  DestinationDefinition destDefinition;
  
  // Also used as the thread name, the debug log file name and, with spaces turned into
  // underscores, the work sub-directory name.
  String destName;
  
  // Last fallback of resetPoll() when neither the destination nor the server gives a positive poll
  // interval.
  static final int DEFAULT_POLL			=  10000;
  // Also acts as a marker: while pollInterval equals it, run() does not refresh the interval from
  // configuration, and the jam-slowed wait is capped just below it.
  public static final long LONG_POLL	= 120000L;
  
  /** Current file list,
    * protected inside an "empty" synchronized block. */
  ArrayList files;
  
  /** File written to the destination, but not inserted in the list yet
    * It is an ArrayList as the order of File is important.
    * As this list is used temporarily, it is very small and operations on it is quick */
  ArrayList			toDestination;
  
  /** Waits for acknowledgement, a Map of NamedEntry */
  Map waitAckMap;
  
  /** Waits for an end of transaction and for end of write
    * temporary, a Map of NamedEntry */
  Map waitTxMap;
  
  /** The error listener, null if none */
  ErrorListener errorListener;
  
  /** The interval in milliseconds */
  volatile long pollInterval;
  
  /** To get limits */
  JmsServer serverConfig;
  
  /** The carriage return line feed used by the handler */
  static final String nl = System.getProperty("line.separator");
  
  /** The work directory, contain the received/acknolewged/expired*/
  String workPath;
  
  /** Where to put acknowledged files, if not the current DestinationDefinition::onAcknowledge */
  String saveAcknowledged;
  
  /** Where to put expired files, if not the current DestinationDefinition::onExpration */
  String saveExpired;
  
  /** If true, expired messages will not be moved, they are kept in the received directory */
  boolean keepExpired;
  
  /** The class name to call when acknowledged */
  String onAcknowledgeClass;
  
  /** The class name to call when time-to-live expired */
  String onExpirationClass;
  
  /** the received dir name */
  String ctrlReceived;
  
  /** The destination path, with / or \ coherent with file separator
    * should end with the separator */
  String destPath;
  
  /** The polling thread */
  Thread pollThread;
  
  /** Shared file operations, also used as the lock of the file list */
  FileOperations fileOper;
  
  /* willing to stop the dispatch thread */
  boolean stop;
  
  // Created as a Queue when the definition is a QueueDefinition, otherwise as a Topic;
  // getDefinition() uses its type to pick the lookup.
  Destination destination;
  
  // Makes close() do its work only on the first call.
  boolean closed = false;
  
  // Taken from the destination, else from the server; used to read files in filters and written
  // into each control as the Charset property.
  Charset charset;
  
  // Orders entries by file date; it is also the fallback whenever the configured comparator throws
  // or cannot be created.
  Comparator defaultComparator = new EntryComparator(new FileDateComparator());
  
  // Chosen in the constructor from the sortComparator setting.
  Comparator comparator = defaultComparator;
  
  // Ensures a failing comparator is logged only on its first failure, not on every insertion.
  boolean loggedComparatorError = false;
  
  // Notified by addToDestination() each time a written file is handed to the destination.
  WriteCompleteListener writeCompleteListener;
  
  // When true the destination is only written to: listNew() only counts files for jam warnings
  // when there is no time-to-live, and run() does no dispatch.
  boolean outputOnly;
  
  boolean strictOrder;
  
  // Minimum milliseconds between repeated warnings for jam, inactivity and read errors; a negative
  // value in the definition means the server value is used.
  long alertInterval;
  
  // Time of the last jam-point-reached log, so that warning repeats at most once per
  // alertInterval.
  long lastJamLog = 0L;
  
  // Milliseconds of waiting accumulated since a scan last found a usable file; run() compares it
  // with the inactivity timeout.
  long noActivityTimeout = 0L;
  
  // --- for the monitoring probe
  
  long startTime;
  
  // inError and errorTime feed getStatus(); errorTime keeps the time of the first failure of the
  // current series.
  boolean inError;
  long errorTime;
  long timeError;
  
  // Jam state reported by getStatus(): when it started and the file named as the jam point.
  boolean jammed;
  long jamTime;
  String jamFile;
  // Keeps log() from sending more than one jam-point-release until the next jam-point-reached.
  boolean jamPointReleaseSent;
  
  // Set when the inactivity timeout is exceeded; cleared when a scan finds a usable file or, for
  // output-only destinations, when send() is called.
  boolean inactive;
  long inactivityTime;
  
  // USABLE entries found by the last scan (or raw file count for output-only destinations),
  // decreased as files are acknowledged; it drives jam detection and the slowed poll.
  int usableCount = 0;
  
  // Standard error by default; replaced by a per-destination log file when the debug level is
  // nonzero.
  PrintWriter debugWriter = new PrintWriter(System.err, true);
  
  CronCalendar cronCalendar;
  
  // Builds all state from the definition in a required order: destPath before fileOper, workPath
  // and ctrlReceived before purgeCtrl() and purgeTransactions(), which run last; it throws
  // IllegalArgumentException when the directory is missing, unreadable or not a directory, or when
  // the write-complete listener cannot be created.
  FSInteraction(FSBroker brk, DestinationDefinition dd) 
  {
    broker = brk;
    destName = dd.getName();
    setName(destName);
    outputOnly = dd.getOutputOnly();
    
    serverConfig = broker.getServerConfig();
    destDefinition = dd;
    
    // A single configured jam point is wrapped in a one-element array paired with a cron
    // expression that is satisfied at every moment, so run() and listNew() can always use the
    // array form.
    if(destDefinition.getJamWarningPoints() == null)
    {
    	int[] i = {destDefinition.getJamWarningPoint()};
    	destDefinition.setJamWarningPoints(i);
    	
    	// set calendar : " * " 
    	String[] s = {"* * * * * ? *"};
    	destDefinition.setJamCalendar(s);
    }
    
    // Same wrapping for a single inactivity timeout, paired with the always-satisfied cron
    // expression.
    if(destDefinition.getInactivityTimeouts() == null)
    {
    	long[] l = {destDefinition.getInactivityTimeout()};
    	destDefinition.setInactivityTimeouts(l);
    	
    	// set calendar : " * "
    	String[] s = {"* * * * * ? *"};
    	destDefinition.setInactivityCalendar(s);
    }
    
    if(dd instanceof QueueDefinition)
      destination = Delegate.createQueue(destName);
    else
      destination = Delegate.createTopic(destName);
    
    String cs = dd.getCharset();
    if(cs == null)
      cs = serverConfig.getCharset();
    charset = Charset.forName(cs);
    
    // Debug bits are 1 for reception, 2 for fire and 4 for state; any nonzero level opens
    // <zenvizo.base>/logs/<destName>.log, first renaming an existing log to .bak, and on failure
    // output stays on standard error.
    int debugLevel = dd.getDebug();
    if(debugLevel != 0)
    {
      StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
      sb.append(File.separator).append("logs");
      sb.append(File.separator).append(destName).append(".log");
      File f = new File(sb.toString());
      if(f.exists())
      {
        File p = f.getParentFile();
        File old = new File(p, destName+".bak");
        f.renameTo(old);
      }
      try
      {
        debugWriter = new PrintWriter(new FileOutputStream(f), true);
      }
      catch(FileNotFoundException fnfe)
      {
        System.err.println("can't create log debug file for destination " + destName + " :");
        fnfe.printStackTrace();
      }
    }
    
    // A negative destination value means the server alert interval applies.
    alertInterval = dd.getAlertInterval();
    if(alertInterval < 0)
      alertInterval = serverConfig.getAlertInterval();
    
    // The file list and both maps trace their changes to debugWriter when the matching debug level
    // is on.
    files = new TracedArrayList(debugReception(), destName);
    ((TracedArrayList)files).setDebugWriter(debugWriter);
    
    toDestination = new ArrayList();
    waitAckMap = new TracedMap(debugLevel > 0, destName, "WAIT-ACK");
    ((TracedMap)waitAckMap).setDebugWriter(debugWriter);
    waitTxMap = new TracedMap(debugLevel > 0, destName, "WAIT-TX");
    ((TracedMap)waitTxMap).setDebugWriter(debugWriter);
    // Daemon, so this polling thread does not keep the JVM alive.
    setDaemon(true);
    
    // Consuming destinations start on the long poll; output-only ones start on the configured
    // interval through resetPoll().
    if(! outputOnly)
    {
      pollInterval = LONG_POLL;
    }
    else
    {
      resetPoll();
    }
    
    // System properties are expanded by parseSystemProperty, '/' becomes the platform separator
    // and a trailing separator is added, so later code can append file names directly, e.g.
    // "/data/in" becomes "/data/in/" on Unix.
    destPath = StringUtility.parseSystemProperty(destDefinition.getPath()).replace('/', File.separatorChar);
    if(! destPath.endsWith(File.separator))
      destPath = destPath + File.separator;
    // FileOperations is obtained per path, so interactions on the same directory share it and its
    // lock.
    fileOper = FileOperations.getInstance(destPath, destName);
    
    File dir = new File(destPath);
    // The directory is created only when the definition allows it; otherwise the checks below
    // reject a missing one.
    if(!dir.exists() && destDefinition.getCreate())
    {
      dir.mkdirs();
    }
    if(! dir.exists()) throw new IllegalArgumentException(destPath + " does not exist");
    if(! dir.isDirectory()) throw new IllegalArgumentException(destPath + " not a directory");
    if(! dir.canRead()) throw new IllegalArgumentException(destPath + " read access denied");
    
    // The listener class is instantiated by reflection with its no-argument constructor and
    // configured from the config properties; any failure is logged and rethrown, which aborts
    // construction.
    WriteComplete wc = dd.getWriteComplete();
    if(wc != null)
    {
      String lc = wc.getListenerClass();
      if(lc != null && lc.trim().length() > 0)
      {
        try
        {
          writeCompleteListener = (WriteCompleteListener)Class.forName(lc).newInstance();
          ConfigProperty[] cp = wc.getConfigProperty();
          if(cp != null)
          {
            ConfigProperty.configure(writeCompleteListener, cp);
          }
        }
        catch(Throwable th)
        {
          logError("write-complete-listener", th);
          throw new IllegalArgumentException(th.toString());
        }
      }
    }
    
    // workPath becomes <instance work path>/<destName with '_' for spaces>, e.g. work "/w" and
    // destination "my dest" give "/w/my_dest" and ctrlReceived "/w/my_dest/received".
    workPath = serverConfig.getInstanceWorkPath().replace('/', File.separatorChar);
    StringBuffer sb = new StringBuffer(workPath);	// <work path>/<destination>	==> "received acknowledged expired"
    if(! workPath.endsWith(File.separator))
      sb.append(File.separatorChar);
    String wname = destName.replace(' ', '_');
    sb.append(wname);
    workPath = sb.toString();
    
    sb.append(File.separatorChar);
    boolean ok = false;
    ctrlReceived = sb.toString() + "received";
    dir = new File(ctrlReceived);
    // mkdirs() returns false when the directory already exists; purgeCtrl() simply returns and
    // purgeTransactions() logs if it is still missing.
    ok = dir.mkdirs();
    
    // configures the onAcknowledge directive :
    // - discard       -> nothing saved
    // - / or empty    -> <work>/acknowledged
    // - just a dir    -> file goes here
    // - class=...     -> instanciate a MessageProcessed named here
    String on = destDefinition.getOnAcknowledge();
    // Only plain directory values are expanded with parseSystemPropertyURL; the keywords and
    // class= values are kept literally.
    if(on != null && ! "discard".equals(on) && ! "keep".equals(on) && ! on.startsWith("class="))
      on = StringUtility.parseSystemPropertyURL(on);
    
    if(! "discard".equals(on))
    {
      // The 6-character "class=" prefix is stripped, e.g. "class=a.B;dir=/x" keeps "a.B;dir=/x",
      // which processAcnowledgedFile() splits on ';'.
      if(on.startsWith("class="))
        onAcknowledgeClass = on.substring(6);
      else
      {
        saveAcknowledged = on;
        // "/" or an empty value selects <workPath>/acknowledged.
        if(saveAcknowledged.equals("/") || saveAcknowledged.length() == 0)
          saveAcknowledged = sb.toString() + "acknowledged";
        dir = new File(saveAcknowledged);
        // "keep" is left as the value; processAcnowledgedFile() tests it to save the control
        // marked consumed instead of moving the file.
        if("keep".equals(saveAcknowledged))
        {
          // kept in place, its control marked consumed; no directory needed
        }
        else if(dir.exists())
        {
          // An unusable directory leaves saveAcknowledged null, so processAcnowledgedFile() takes
          // the branch that calls moveMessage without a target.
          if(! dir.isDirectory() || ! dir.canWrite())
            saveAcknowledged = null;
        }
        else if(! dir.mkdirs())		// to have it ready to use
          saveAcknowledged = null;
      }
    }
    
    // configures the onExpiration directive :
    // - keep          -> kept in the received directory
    // - discard       -> nothing saved
    // - / or empty    -> <work>/expired
    // - just a dir    -> file goes here
    // - class=...     -> instanciate a MessageProcessed named here
    on = destDefinition.getOnExpiration();
    if(on != null && ! "discard".equals(on) && ! "keep".equals(on) && ! on.startsWith("class="))
      on = StringUtility.parseSystemPropertyURL(on);
    
    // With keepExpired, checkExpired() leaves committed, ready expired files in place and marks
    // their entry EXPIRED.
    if("keep".equals(on))
      keepExpired = true;
    else if(! "discard".equals(on))
    {
      if(on.startsWith("class="))
        onExpirationClass = on.substring(6);
      else
      {
        saveExpired = on;
        // "/" or an empty value selects <workPath>/expired; an unusable directory leaves
        // saveExpired null, so expired files are moved without a target.
        if(saveExpired.equals("/") || saveExpired.length() == 0)
          saveExpired = sb.toString() + "expired";
        dir = new File(saveExpired);
        if(dir.exists())
        {
          if(! dir.isDirectory() || ! dir.canWrite())
            saveExpired = null;
        }
        else if(! dir.mkdirs())		// to have it ready to use
          saveExpired = null;
      }
    }
    
    // null or "date" keeps date order, "name" orders by file name, any other value is a comparator
    // class name; a class that fails to load is logged and date order is used, and every choice is
    // wrapped in EntryComparator.
    String compName = destDefinition.getSortComparator();
    if(compName == null || "date".equals(compName))
      comparator = defaultComparator;
    else if("name".equals(compName))
      comparator = new EntryComparator(new FileNameComparator());
    else
    {
      try
      {
        comparator = new EntryComparator((Comparator)Class.forName(compName).newInstance());
      }
      catch(Exception x)
      {
        logError("sort-comparator", x);
        comparator = defaultComparator;
      }
    }
    // Startup cleaning: controls without a message file, then controls of transactions left
    // uncommitted (null means all transactions).
    purgeCtrl();
    purgeTransactions(null);
  }
  
  /** Deletes orphan control files, for cleaning */
  void purgeCtrl() 
  {
    // For output-only destinations with no time-to-live every control is deleted; otherwise a
    // control is deleted only when <destPath><name> no longer exists. Called at startup, after
    // each poll pass and when run() ends.
    File ctrlDir = new File(ctrlReceived);
    if(!ctrlDir.exists() || !ctrlDir.isDirectory()) return;
    
    String list[] = fileOper.listFileNames(ctrlDir);
    for(int i=0; i<list.length; i++) 
    {
      String name = list[i];
      if(name.endsWith(".ctrl")) 
      {
        File oneFile = new File(ctrlDir, list[i]);
        if(outputOnly && getDefinition().getTimeToLive() == 0L)
        {
          fileOper.deleteFiles(oneFile.getAbsolutePath());
        }
        else
        {
          // The message name is the control name up to the first ".ctrl", e.g. "a.xml.ctrl" gives
          // "a.xml"; the doubled separator in the path is normalised by java.io.File.
          name = name.substring(0, name.indexOf(".ctrl"));
          StringBuffer sb = new StringBuffer(destPath);
          sb.append(File.separatorChar).append(name);
          File msg = new File(sb.toString());
          if(! msg.exists() && debugState())
            debugWriter.println("JeeFS.S> "+(new Date())+" Purge control: "+destName+" delete control "+oneFile.getAbsolutePath());
          if(! msg.exists()) fileOper.deleteFiles(oneFile.getAbsolutePath());
        }
      }
    }
  }
  
  void setLongPoll() 
  { 
    // While the interval equals LONG_POLL, run() leaves it unchanged instead of reloading it from
    // configuration.
    pollInterval = LONG_POLL; 
  }

  void resetPoll() 
  { 
    // Hierarchy of definition, then server, then DEFAULT_POLL, e.g. definition 0 and server 5000
    // give 5000 ms; the result is always positive.
    pollInterval = getDefinition().getPollInterval();
    if(pollInterval <= 0) pollInterval = FSBroker.getServerConfig().getPollInterval();	// hierarchic configuration
    if(pollInterval <= 0) pollInterval = DEFAULT_POLL;
  }

  // Each pass picks the jam point valid now, computes a wait, waits on this monitor (woken early
  // by addToDestination() or close()), then either scans with listNew() or, while messages are
  // still pending, periodically purges and redelivers; it then checks inactivity, dispatches
  // through fireMessagePresent() and purges controls. It ends on stop or, with stopOnError, after
  // reporting to the error listener.
  public void run() 
  {
    boolean initialList = false;
    boolean virgin = true;
    startTime = System.currentTimeMillis();
    long lastListTime = 0L;
    long lastLog = 0L;
    if(debugReception())
      debugWriter.println("JeeFS.R> "+(new Date())+" Start polling for: "+destName+" poll interval :"+pollInterval);

    pollThread = Thread.currentThread();
    // Cached and refreshed only after a purge-and-redeliver pass.
    long ackTimeout = getAckTimeout();
    boolean stillHave = false;
    while (true) 
    {
      if(debugReception())
        debugWriter.println("JeeFS.R> "+(new Date())+" Repolling for: "+destName+" poll interval :"+pollInterval);
      long start = System.currentTimeMillis();
      
      // Default jam point 500; the first calendar entry whose cron expression matches the current
      // time gives the point, and arrays of different lengths keep the default.
      int jam = 500;
      if(destDefinition.getJamWarningPoints() != null && destDefinition.getJamCalendar() != null && destDefinition.getJamCalendar().length == destDefinition.getJamWarningPoints().length)
      {
          for (int i=0; i<destDefinition.getJamCalendar().length; i++)
          {
        	 if(checkCalendar(destDefinition.getJamCalendar()[i]))
    	  		{
            	  	jam = destDefinition.getJamWarningPoints()[i];
            	  	break;
    	  		}
          }
      }
      
      // Reloading each pass lets configuration changes apply without restart, except while on the
      // long poll.
      if(pollInterval != LONG_POLL) resetPoll();
      long instantPollInterval = pollInterval;
      // stillHave means the last dispatch left messages; the next wait is then 25 ms per listener,
      // e.g. 4 listeners give 100 ms, and no listener gives LONG_POLL.
      if(stillHave) 
      {
        instantPollInterval = 25 * listenersSize();
        if(instantPollInterval == 0) instantPollInterval = LONG_POLL;
      }
      else 
      {
        // A backlog above the jam point stretches the wait: pollInterval 10000, jam 500 and 1200
        // usable files give (1+2)*10000 = 30000 ms, capped at LONG_POLL-1.
        if(jam > 0 && usableCount > jam && listenersSize() > 0) 
        {
          instantPollInterval = (1+ usableCount/jam) * pollInterval;
          if(instantPollInterval >= LONG_POLL) instantPollInterval = LONG_POLL -1L;
        }
      }

      // lock the polling thread
      long t = System.currentTimeMillis();
      // Elapsed time is tracked so a repeated wait only waits for the remainder; that remainder
      // stays positive because the loop ends once waited reaches the interval, which keeps
      // wait(0), an unbounded wait, from happening.
      long waited = 0L;
      boolean goOn = false;
      do
      {
    	  //wait
        synchronized(this) 
        {
          try 
          {
            // Woken early by notifyAll() in addToDestination() and close().
            this.wait(instantPollInterval - waited);
          } 
          catch(Exception x) 
          {
            debugWriter.println("Wait interupted for : "+destName+" : "+x.getMessage());
          }
        }
        waited = (System.currentTimeMillis() - t);
        
        // computes if we have to continue waiting or not
    	goOn = true;
        // The wait stops when messages are pending, when the full interval has passed, or when the
        // backlog is not above the jam point or no jam point is set. Only a jammed destination with
        // time left goes back to waiting after a wake-up.
        if(stillHave)
        	goOn = false; //don't continue
        else
        if(waited >= instantPollInterval)
        	goOn = false; // don't continue, wait is over
        else
        if(jam <= 0 || usableCount <= jam)
        	goOn = false;
        
      } while(goOn);
      
      // Actual time spent waiting, added to the inactivity counter when the scan finds nothing
      // usable.
      long timewait = (System.currentTimeMillis() - t);
      
      try 
      {
        if(debugReception())
          debugWriter.println("JeeFS.R> "+(new Date())+" End wait for: "+destName+" poll interval :"+pollInterval+" waited : "+(int)(System.currentTimeMillis() - start)+" stillHave "+stillHave+" usable-count "+usableCount+" jam-point "+jam+" lastList "+(int)(System.currentTimeMillis() - lastListTime));

        // Checked right after waking so close() ends the loop without another scan.
        if(stop) break;
        
        if(! stillHave) 
        {
          // true only when at least one entry ended the scan USABLE.
          boolean something = listNew();
          lastListTime = System.currentTimeMillis();
          if(! something) 
            noActivityTimeout += timewait;
          else
            noActivityTimeout = 0L;
        }
        else 
        {
          // While messages are pending no scan is made; every min(pollInterval, ackTimeout) ms
          // vanished entries are purged and redelivery is checked under the monitor, e.g. 10 s
          // poll and 1 h ack timeout give a pass every 10 s.
          if(System.currentTimeMillis() - lastListTime >= (pollInterval<ackTimeout? pollInterval : ackTimeout)) 
          {
            synchronized(this) 
            {
              purgeFileList();	// has a chance to solve the stillHave hangup
              checkRedeliver(false, false);
            }
            lastListTime = System.currentTimeMillis();
            ackTimeout = getAckTimeout();
            noActivityTimeout = 0L;
          }
        }
        
        // check if inactive
        if(!outputOnly)
        {
        	//Check inactivityTimeout
            long inactivityTimeout = 0;
            
            // The inactivity timeout is picked by calendar like the jam point; it stays 0 (no
            // check) when no entry matches or the arrays differ in length.
            if(destDefinition.getInactivityTimeouts() != null && destDefinition.getInactivityCalendar() != null && destDefinition.getInactivityTimeouts().length == destDefinition.getInactivityCalendar().length)
            {
            	for (int i=0; i<destDefinition.getInactivityCalendar().length; i++)
            	{
        	 		if(checkCalendar(destDefinition.getInactivityCalendar()[i]))
        	 		{
        	 			inactivityTimeout = destDefinition.getInactivityTimeouts()[i];
        	 			break;
        	 		}
            	}
            }
            
            // Once quiet time exceeds the timeout the destination is inactive; the warning is
            // logged at most once per alertInterval and the counter restarts after each log.
            if(inactivityTimeout > 0L && noActivityTimeout > inactivityTimeout) 
            {
              inactive = true;
              long now = System.currentTimeMillis();
              long sum = inactivityTime + alertInterval;
              if(inactivityTime == 0L || sum < now)
              {
                inactivityTime = now;
                log("no-activity-timeout-reached");
                noActivityTimeout = 0L;
              }
            }
        }
        
        if(stop) break;
        
        if(! outputOnly) 
        {
          // The subclass dispatch result decides whether the next pass scans or waits briefly for
          // pending messages.
          stillHave = fireMessagePresent();
          if(stop) break;
        }
        
        // Leftover controls are removed on every successful pass.
        purgeCtrl();	// may contains files leaved over controls log file
        // A successful pass clears the error flag, so getStatus() reports healthy again.
        inError = false;
      }
      catch(Exception x) 
      {
        // Only the first failure of a series records errorTime.
        if(! inError) 
        {
          inError = true;
          errorTime = System.currentTimeMillis();
        }
        // Without stopOnError, a failure within alertInterval of the last logged one is skipped
        // silently; lastLog starts at 0, so the first failure is always logged.
        if(! destDefinition.getStopOnError() && System.currentTimeMillis()-lastLog <= alertInterval)
        {
          continue;
        }
        String error = x.getMessage();
        if(error == null) error = x.toString();
        JMSException jex = new JMSException(destPath + ":" + error);
        jex.initCause(x);
        ErrorEvent evt = new ErrorEvent(this, jex);
        logError("read-destination", jex);
        // With stopOnError the registered error listener receives the event and polling stops.
        if(! destDefinition.getStopOnError())
        {
          if(System.currentTimeMillis()-lastLog > alertInterval)
          {
            lastLog = System.currentTimeMillis();
          }
        }
        else
        {
          errorListener.errorOccured(evt);
          break;
        }
      }
    }
    // Final cleaning after the loop ends through stop or error.
    purgeCtrl();
  }
  
  /** Check if new files appeared. If yes, then loads the control file if exists, 
    * build a NamedEntry and adds it to the list. It is for polling only. */
  synchronized boolean listNew() 
  {
    // Returns true only when at least one entry ends the scan USABLE; it holds the monitor, so
    // send(), commitSend() and addToDestination() wait for the scan to finish.
    File dir;
    String error;
    String[] list;
    
    // Consuming destinations first drop entries whose file vanished and check redelivery.
    if(! outputOnly) 
    {
      purgeFileList();
      checkRedeliver(false,false);
    }
    else
    {
      // Output-only with no time-to-live: no entries are tracked and toDestination is cleared; the
      // directory is only counted to drive jam warnings, and the method returns false.
      if(getDefinition().getTimeToLive() == 0L)
      {
        toDestination.clear();
        
        int jwp = 500;
        if(destDefinition.getJamWarningPoints() != null && destDefinition.getJamCalendar() != null && destDefinition.getJamCalendar().length == destDefinition.getJamWarningPoints().length)
        {
        	for (int i=0; i<destDefinition.getJamCalendar().length; i++)
        	{
        		if(checkCalendar(destDefinition.getJamCalendar()[i]))
        		{
        			jwp = destDefinition.getJamWarningPoints()[i];
        			break;
        		}
        	}
        }
        
        // A jam point of zero or less disables the count.
        if(jwp <= 0) return false;
        
        dir = new File(destPath);
        if(!dir.exists()) return false;
        
        list = fileOper.listFileNames(dir);
        usableCount = list.length;
        // jamFile is the name at index jwp in listing order, e.g. jwp 500 and 600 files name the
        // 501st listed file.
        if(jwp > 0 && usableCount > jwp && !jammed)
        {
          jammed = true;
          jamTime = System.currentTimeMillis();
          jamFile = list[jwp];
        }
        else
        {
          if(jammed)
            log("jam-point-release");
          jammed = false;
          jamFile = null;
        }
        // While the count stays over the point, jam-point-reached is logged at most once per
        // alertInterval.
        if(jwp > 0 && usableCount > jwp && System.currentTimeMillis()-lastJamLog > alertInterval) 
        {
          log("jam-point-reached","count",usableCount+"/"+jwp,"jamFile",jamFile);
          lastJamLog = System.currentTimeMillis();
        }
        return false;
      }
    }
    
    // Directory problems are thrown as RuntimeException, which run() catches, logs and counts as
    // an error.
    error = null;
    dir = new File(destPath);
    if(! dir.exists()) 
    {
      error = "File not found";
    }
    else if(! dir.canRead()) 
    {
      error = "read - Permission denied";
    }
    else if (! dir.isDirectory()) 
    {
      error = "Not a directory";
    }
    if(error != null) 
    {
      throw new RuntimeException(error);	// the run() will log it
    }
    if(debugReception())
      debugWriter.println("JeeFS.R> "+ (new Date()) +" Start poll list for: "+destName+" in : "+dir);
    
    // This local array of directory files hides the field; the entry list is always reached as
    // this.files below.
    File[] files = fileOper.listFiles(dir);
    usableCount = 0;
    boolean hasUsable = false;
    NamedEntry ent;
    MessageControl ctrl;
    // Maps file name to its known entry so each directory entry is matched to its known entry in
    // constant time.
    Map known = new HashMap();
    int knownSz = this.files.size();
    for(int i=0; i < knownSz; i++)
    {
      ent = (NamedEntry)this.files.get(i);
      known.put(ent.getFile().getName(), ent);
    }
    for(int i=0; i<files.length; i++)
    {
      if(!files[i].isDirectory()) 
      {
        ctrl = null;
        ent = null;
        NamedEntry knownEnt = (NamedEntry)known.get(files[i].getName());
        // A file not yet in the list gets its control from ctrlReceived, which may be unconfigured
        // when none was saved.
        if(knownEnt == null)				// new file (usable or not)
        {		
          ctrl = fileOper.loadControl(ctrlReceived, files[i].getName());
          if(debugReception())
            debugWriter.println("JeeFS.R> "+(new Date())+" New file for : "+destName+" file : "+files[i]+" configured : "+ctrl.isConfigured());
          boolean save = false;
          // The control is (re)initialised when never configured or older than the file, so a file
          // rewritten after its control was saved gets fresh size, timestamp and the current
          // time-to-live.
          if(! ctrl.isConfigured() || ctrl.getTimestamp() < files[i].lastModified()) 
          {
            save = true;
            ctrl.setProperty("FileName", files[i].getName());
            ctrl.setProperty("FileSize", new Long(files[i].length()));
            ctrl.setProperty("ParentName", destPath);
            ctrl.setProperty("Charset", charset.displayName());
            ctrl.setTimestamp(files[i].lastModified());
            ctrl.setTTL(getDefinition().getTimeToLive());
          }
          ent = new NamedEntry(files[i], ctrl, destName);
          ent.setDebug(destDefinition.getDebug());
          ent.setDebugWriter(debugWriter);
          // A path in toDestination means the writer finished through addToDestination(), so the
          // new entry starts STABLE; the path is removed so it is not applied twice.
          if(toDestination.remove(files[i].getAbsolutePath())) 
          {
            if(debugReception())
              debugWriter.println("JeeFS.R> "+(new Date())+" File from jms-send for : "+destName+" file : "+files[i]);
            ent.setState(NamedEntry.STABLE);
          }
          // Output-only entries are neither added to the list nor saved.
          if(! outputOnly) 
          {
            try 
            {
              fileOper.addOrderedFile(this.files, ent, comparator);
            } 
            catch (Exception x) 
            {
              if(! loggedComparatorError) 
              {
                logError("sort-comparator", x);
                loggedComparatorError = true;
              }
              fileOper.addOrderedFile(this.files, ent, defaultComparator);
            }
            if(save) 
            {
              try 
              {
                fileOper.saveControl(ctrl);
              } 
              catch(Exception x) 
              {
                x.printStackTrace(debugWriter);
              }
            }
          }
        }
        else		// known file
        {  	
          ent = knownEnt;
          MessageControl cachedCtrl = ent.getControl();
          boolean load = false;
          // A cached control is reloaded from disk only while still unconfigured; a configured one
          // stays in memory, shared with the entry.
          if(! cachedCtrl.isConfigured())	// not yet readed
            load = true;
          
          if(load) 
          {
            ctrl = fileOper.loadControl(ctrlReceived, files[i].getName());
            ent.setControl(ctrl);
          }
          else 
          {
            ctrl = cachedCtrl;		// shared for in memory
          }
          if(debugReception())
          {
            debugWriter.print("JeeFS.R> "+(new Date())+" Known file for : "+destName+" file : "+files[i]+" ready : "+ctrl.isReady()+" load ");
            if(load)
              debugWriter.println("done");
            else
              debugWriter.println("skipped");
          }
          // A ready control whose entry reports a size or timestamp change is reset and rewritten,
          // the entry is re-sorted, and an entry awaiting acknowledgement is passed to recover(),
          // whose JMSException is ignored.
          if(ctrl.isReady() && ent.checkChanged()) 
          {
            // hoops, the file size (and timestamp) has changed -> new name index
            if(debugReception())
              debugWriter.println("JeeFS.R> "+(new Date())+" Known file changed for : "+destName+" file : "+files[i]);
            ctrl.reset();
            ctrl.setProperty("FileName", files[i].getName());
            ctrl.setProperty("FileSize", new Long(files[i].length()));
            ctrl.setProperty("ParentName", destPath);
            ctrl.setProperty("Charset", charset.displayName());
            ctrl.setTimestamp(files[i].lastModified());
            ctrl.setTTL(getDefinition().getTimeToLive());
            try 
            {
              fileOper.saveControl(ctrl);
            } 
            catch(Exception x) 
            {
              x.printStackTrace(debugWriter);
            }
            // Removed as an entry, so changes made to the list earlier in this scan do not
            // matter.
            this.files.remove(ent);	// reorder
            try 
            {
              fileOper.addOrderedFile(this.files, ent, comparator);
            } 
            catch(Exception x) 
            {
              if(!loggedComparatorError) 
              {
                logError("sort-comparator", x);
                loggedComparatorError = true;
              }
              fileOper.addOrderedFile(this.files, ent, defaultComparator);
            }
            if(waitAckMap.get(ent.getName()) != null) 
            {
              try {
                recover(ent.getName(), (String)null);
              } 
              catch(JMSException jx) 
              {
                // nothing to do, expectation is on the message from the producer
              }
            }
          }
          // A consumed control (onAcknowledge keep) marks the entry CONSUMED; otherwise a pending
          // toDestination path marks it STABLE.
          if(ctrl.getConsumed() !=null)
            ent.setState(NamedEntry.CONSUMED);
          else if(toDestination.remove(files[i].getAbsolutePath())) 
            ent.setState(NamedEntry.STABLE);
        }
        
        // check expiration before anything else - if yes, it is removed
        if(ent.getState(0) != NamedEntry.EXPIRED)
        {
          // Expired files are moved or marked EXPIRED here; the returned flag only drives the
          // debug line, the entry state decides what follows.
          boolean expired = checkExpired(ctrlReceived, files[i], ctrl);
          if(expired && debugReception())
            debugWriter.println("\tJeeFS.R> "+(new Date())+" "+destName+" expired file : "+files[i]);
        }
        
        // Only STABLE entries are filtered; a result "name=value" is split at the first '=', "xml"
        // going to XmlDocument and anything else to MatchValue, e.g. "match=ORD-1" stores
        // MatchValue "ORD-1", and only while MatchValue is unset.
        if(! outputOnly && ent.getState(0) == NamedEntry.STABLE) 
        {
          boolean save = false;
          String matchValue = null;
          if((matchValue = match(files[i])) != null) 
          {
            if(debugReception())
              debugWriter.println("JeeFS.R> "+(new Date())+" Matched for: "+destName+" file : "+files[i]+" result : "+matchValue);
            if(matchValue.length() > 0 && ctrl.getProperty("MatchValue") == null)
            {
              int eq = matchValue.indexOf("=");
              String mn = matchValue.substring(0,eq);
              String mv = matchValue.substring(eq+1);
              if("xml".equals(mn))
                ctrl.setProperty("XmlDocument", mv);
              else
                ctrl.setProperty("MatchValue", mv);
              save = true;
            }
            // The subclass decides whether the file has takers: USABLE if so, USELESS otherwise;
            // for topics the control is saved because subscriber data was added.
            if(addSubscribers(files[i], ctrl)) 
            {
              if(this instanceof TopicInteraction) save = true;		// was for 1st time in topic add subscriber
              ent.setState(NamedEntry.USABLE);
            }
            else
            {
              if(debugReception())
                debugWriter.println("JeeFS.R> "+(new Date())+" Add subscriber failed for: "+destName+" file : "+files[i]);
              ent.setState(NamedEntry.USELESS);
            }
          }
          else
          {
            // not matched
            if(debugReception())
              debugWriter.println("JeeFS.R> "+(new Date())+" No match for: "+destName+" file : "+files[i]+" result : "+matchValue);
            ent.setState(NamedEntry.USELESS);
          }
          if(save) 
          {
            try 
            {
              fileOper.saveControl(ctrl);
            } 
            catch(Exception x) 
            {
              x.printStackTrace(debugWriter);
            }
          }
        }
        if(debugReception())
          debugWriter.println("JeeFS.R> "+(new Date())+" State for: "+destName+" file : "+files[i]+" is : "+NamedEntry.stateNames[ent.getState(0)]+" exists:"+files[i].exists()+" modified "+new Date(files[i].lastModified()));
        // Each usable entry counts toward the jam point, and the first one found ends an inactive
        // period with a release log.
        if(ent.getState(0) == NamedEntry.USABLE) 
        {
          usableCount++;
          if(inactive)
          {
            log("no-activity-timeout-release");
            inactive = false;
          }
          hasUsable = true;
        }
        // Yielding per file lets other threads run during a long scan.
        yield();
      }
    }
    // Final ordering under the fileOper lock, the same lock purgeFileList() holds while removing
    // entries.
    synchronized(fileOper)
    {
      Collections.sort(this.files, comparator);
    }
    if(debugReception())
    {
      debugWriter.println("JeeFS.R> "+(new Date())+" Usable files for "+destName+" "+usableCount+" list is :");
      for(int i=0; this.files!=null && i<this.files.size(); i++)
        debugWriter.println("\t"+this.files.get(i));
    }
    int jwp = 500;
    if(destDefinition.getJamWarningPoints() != null && destDefinition.getJamCalendar() != null && destDefinition.getJamCalendar().length == destDefinition.getJamWarningPoints().length)
    {
    	for (int i=0; i<destDefinition.getJamCalendar().length; i++)
    	{
    		if(checkCalendar(destDefinition.getJamCalendar()[i]))
    		{
    			jwp = destDefinition.getJamWarningPoints()[i];
    			break;
    		}
    	}
    }
    
    // For consuming destinations the jam file is the first USABLE entry in the sorted list.
    if(jwp > 0 && usableCount > jwp && !jammed)
    {
      jammed = true;
      jamTime = System.currentTimeMillis();
      jamFile = null;
      for(int i=0; this.files!=null && i<this.files.size(); i++)
        if(((NamedEntry)this.files.get(i)).getState(0) == NamedEntry.USABLE)
        {
          jamFile = ((NamedEntry)this.files.get(i)).getFile().getName();
          break;
        }
    }
    else
    {
      if(jammed)
        log("jam-point-release");
      jammed = false;
      jamFile = null;
    }
    if(jwp > 0 && usableCount > jwp && System.currentTimeMillis()-lastJamLog > alertInterval) 
    {
      log("jam-point-reached","count",usableCount+"/"+jwp,"jamFile",jamFile);
      lastJamLog = System.currentTimeMillis();
    }
    return hasUsable;
  }
  
  /** To clean the list, this in case of one file destroyed or redeliver.
    * (because redeliver can occurs on none-present file)
    * so, it is better to be sure that these files are really deleted
    * Protected, for not removing element under execution of redeliver */
  void purgeFileList() 
  {
    NamedEntry fent;
    File file;
    // Entries whose file no longer exists lose their control and leave the list; removal through
    // the iterator keeps the walk valid.
    synchronized(fileOper)
    {
      ListIterator lit = files.listIterator();
      while(lit.hasNext()) 
      {
        fent = (NamedEntry)lit.next();
        file = fent.getFile();
        if(! file.exists() && debugState())
          debugWriter.println("JeeFS.S> "+(new Date())+" Purge file list: "+destName+" delete control "+fent);
        if(! file.exists()) 
        {
          fent.getControl().delete();
          lit.remove();
        }
      }
    }
  }

  boolean onlySufficient(boolean[] sufficient) 
  {
    // True when every filter is marked sufficient, and also for an empty array.
    for(int i=0; i<sufficient.length; i++)
      if(! sufficient[i]) return false;
    return true;
  }

  /** Match the filter with the control
    * @param candidate The file candidate to match against
    * @return not null if at least one match */
  String match(File candidate) 
  {
    // Directories and other non-regular files never match.
    if(!candidate.isFile()) return null;
    
    FilterCondition[] filt = DelegateConf.getFilterCondition(getDefinition());
    // No filter means a match with no value, shown by the empty string.
    if(filt == null) return "";					// no filter ->  everything match
    
    // The sufficient flags are padded with false up to the filter count and stored back, e.g. 2
    // flags and 3 filters leave the third filter required.
    boolean[] sufficient = getDefinition().getSufficient();
    if(sufficient == null)
    {
      sufficient = new boolean[ filt.length ];
      for(int i=0; i<sufficient.length; i++)
        sufficient[i] = false;
      getDefinition().setSufficient(sufficient);
    }
    else if(sufficient.length < filt.length)
    {
      sufficient = new boolean[ filt.length ];
      System.arraycopy(getDefinition().getSufficient(), 0, sufficient, 0, getDefinition().getSufficient().length);
      for(int i=getDefinition().getSufficient().length; i<sufficient.length; i++)
        sufficient[i] = false;
      getDefinition().setSufficient(sufficient);
    }
    
    int ok = 0;
    String cause = null;
    // A required filter that does not match returns null at once; cause keeps the last match,
    // "xml=..." for type 2, "match=..." for type 4, "" otherwise.
    for(int i = 0; i < filt.length; i++) 
    {
      try 
      {
        String match = MessageFilter.match(filt[i], candidate, charset);
        if(match == null && ! sufficient[i])
          return null;					// non matching flat-line file found or pattern not present in file

        if(match != null) 
        {
          StringBuffer sb = new StringBuffer();
          if(filt[i].getType() == 2)
          {
            sb.append("xml=");
            sb.append(match);
            cause = sb.toString();
          }
          else if(filt[i].getType() == 4)
          {
            sb.append("match=");
            sb.append(match);
            cause = sb.toString();
          }
          else
            cause = "";
          ok++;
        }
      } 
      catch(JMSException x) 
      {
        // A filter that throws is logged and counts as no match, without the early return.
        logError("match", x);
      }
    }
    // With all filters sufficient one match is enough; otherwise all must match, e.g. flags
    // [true,false] with only the second matching give ok=1 of 2, so null.
    if(onlySufficient(sufficient))
      return ok > 0 ? cause : null;
    else
      return ok == filt.length ? cause : null;
  }
  
  boolean filterAccepted(String sel, File candidate, MessageControl ctrl)
  {
    // Builds a Joram message from the control header values by index and its properties, then
    // evaluates the selector; any parse or selector error prints a trace and rejects the file.
    if(sel == null || sel.length() == 0)		// no selector -> true
      return true;
    else
    {
      // converts control to a message
      try
      {
        // creates a message header
        Message joram = new Message();
        for(int i=0; i<ctrl.values.length; i++)
        {
          if(ctrl.values[i] == null)
          {
            continue;
          }
          switch(i)
          {
          case 0 : // timestamp
          {
            joram.setTimestamp(Long.parseLong(ctrl.values[i]));
            break;
          }
          case 1 :
          {
            // JMSMessageID => ID:Identifier
            break;		// not selectable
          }
          case 2 : 
          {
            joram.setPriority(Integer.parseInt(ctrl.values[i]));
            break;
          }
          case 3 :
          {
            joram.setExpiration(Long.parseLong(ctrl.values[i]));
            break;
          }
          case 4 :
          case 5 :
          {
            break;		// not selectable
          }
          case 6 :
          {
            joram.setIdentifier(ctrl.values[i]);
            break;
          }
          case 7 :
          {
            // destinationType
            break;
          }
          case 8 :
          {
            joram.setCorrelationId(ctrl.values[i]);
            break;
          }
          case 9 :
          {
            // Reply-to is stored as "name:type:temporary", e.g. "orders:queue:false" gives
            // setReplyTo("orders", true); fewer than three tokens throw and reject the file.
            StringTokenizer st = new StringTokenizer(ctrl.values[9], ":");
            String dn = st.nextToken();
            String dt = st.nextToken();
            String tmp = st.nextToken();
            boolean queue = false;
            boolean tempo = false;
            if("queue".equals(dt))
              queue = true;
            if("true".equals(tmp))
              tempo = true;
            joram.setReplyTo(dn, queue);
            break;
          }
          default: break;
          }
        }
        // add its properties
        Iterator it = ctrl.properties.keySet().iterator();
        String label;
        while(it.hasNext())
        {
          label = (String)it.next();
          joram.setObjectProperty(label, ctrl.properties.get(label));
        }
        // Every control property is copied first, so the selector can test them as message
        // properties.
        boolean ok = Selector.matches(joram, sel);
        return ok;
      }
      catch(Exception x)
      {
        x.printStackTrace(debugWriter);
        return false;
      }
    }
  }
  
  long getPollInterval() 
  {
    // May be LONG_POLL, the value that stops run() from reloading the interval.
    return pollInterval;
  }

  // ----------------------------------- ABSTRACTS -------------------------------------------------
  
  /** To wake the waiting subscribers. Order depends of the destination type. */
  abstract boolean addSubscribers(File file, MessageControl ctrl);
  
  // Called here with both flags false and under this monitor, from run() and listNew().
  abstract void checkRedeliver(boolean all, boolean urgent);
  
  /** To wake the waiting subscribers related to the current list and delegate acquisition.
    * Order depends of the destination type. */
  abstract boolean fireMessagePresent();

  /** @return the listeners size */
  abstract int listenersSize();
  
  // ----------------------------------- Interaction -------------------------------------------------
  
  public String getDestinationName()
  {
    return destName;
  }

  public String getPath() 
  {
    return destPath;
  }
  
  public Destination getDestination()
  {
    return destination;
  }
  
  public void setErrorListener(ErrorListener lst)
  {
    // run() notifies this listener when stopOnError ends polling; close() sends it an event with
    // no exception and then drops it.
    errorListener = lst;
  }
  
  /** When a file is getted from the sender. It is given here because
   * it has to be inserted inside the list if it is not in waiting mode, that is
   * contained in inserted */
  public File send(javax.jms.Message msg, int dm, int pri, long ttl, boolean inserted, String cliId) throws JMSException
  {
    // Assigns "ID:"+unique id when the message has none, fills Charset and FileName when missing,
    // builds the control and writes the file under the monitor. Stream messages wait for
    // messageCompleted(), transacted ones wait in waitTxMap for commitSend(), others reach the
    // destination at once; returns the file written.
    File msgFile = null;
    // Writing to an output-only destination ends its inactive state.
    if(outputOnly) inactive = false;	// start the generation back
    MessageControl ctrl = null; String name = null;
    FSMessage mess = (FSMessage)msg;
    String id = mess.getJMSMessageID();
    if(id == null)
    {
      id = Delegate.createUniqueId();
      mess.setJMSMessageID("ID:"+id);
    }
    // Charset and FileName are filled in when they are absent or not strings; FileName defaults
    // to the message id.
    String cs = null;
    // A property that cannot be read as a string is treated as absent.
    try { cs = mess.getStringProperty("Charset"); } catch(JMSException x) {}
    if(cs == null)
      mess.setStringProperty("Charset", charset.displayName());
    try { name = mess.getStringProperty("FileName"); } catch(JMSException x) {}
    if(name == null)
    {
      // The file name defaults to the id as held here, which has no "ID:" prefix when it was just
      // generated.
      mess.setStringProperty("FileName", id);
      name = id;
    }
    mess.setStringProperty("ParentName", destPath);
    
    long time = mess.getJMSTimestamp();
    ctrl = new MessageControl(ctrlReceived, name);
    ctrl.setDeliveryMode(dm); ctrl.setPriority(pri);
    // A producer time-to-live of 0 takes the destination default.
    if(ttl == 0L) ttl = getDefinition().getTimeToLive();	// when used by the producer with this constant
    ctrl.setTTL(ttl); ctrl.setTimestamp(time);
    ctrl.setProducerID(cliId);
    ctrl.setControlHeader(mess);
    msgFile = null;
    // Stream messages stay not ready until messageCompleted() clears the flag.
    if(msg instanceof StreamMessageBase) 
    {
      ctrl.setNotReady(true);
    }
    // Transacted sends are marked uncommitted so scans and purgeTransactions() treat them as
    // pending.
    if(inserted) 
    {	// session transacted, will wait for the commit
      ctrl.setNotCommited(true);
    }
    synchronized(this) 
    {
      try 
      {
        msgFile = fileOper.saveMessage(msg, ctrl, destPath);
      } 
      catch(JMSException x) 
      {
        throw x;
      }
      if(! (msg instanceof StreamMessageBase))
      {
        if(inserted) 						// waits for the commit
        {
          NamedEntry ent = new NamedEntry(msgFile, ctrl, destPath);
          ent.setDebugWriter(debugWriter);
          ent.setDebug(destDefinition.getDebug());
          waitTxMap.put(ent.getName(), ent);
        }
        else
        {
          addToDestination(msgFile.getAbsolutePath());
        }
      }
    }
    return msgFile;
  }

  /** This call by the connection close, for completing writing message onto file system It can be called both by :<ul>
    * <li>a producer
    * <li>a subscriber to push back a control but a producer has changed the controlHeader for instance
    * </ul> */
  public void messageCompleted(File msg) throws JMSException 
  {
    // Reloads the control, sets FileSize if missing and the timestamp from the file, updates a
    // listed entry, then either parks uncommitted messages in waitTxMap or saves the control as
    // ready and hands the file to addToDestination().
    String contPath = msg.getAbsolutePath();
    MessageControl ctrl = fileOper.loadControl(ctrlReceived, msg.getName());
    if(ctrl.getProperty("FileSize") == null)
      ctrl.setProperty("FileSize", new Long(msg.length()));
    ctrl.setTimestamp(msg.lastModified());
    synchronized(this) 
    {
      // Entries are found by comparing the absolute path with NamedEntry.value.
      int idx = indexOfValue(files, msg.getAbsolutePath());
      if(idx != -1) 
      {
        NamedEntry ent = (NamedEntry)files.get(idx);
        ent.setModified(ctrl.getTimestamp());
      }

    }
    if(!ctrl.isCommited()) 
    {
      ctrl.setNotReady(false);	// saved by commitSend
      NamedEntry ent = new NamedEntry(msg, ctrl, destName);
      ent.setDebug(destDefinition.getDebug());
      ent.setDebugWriter(debugWriter);
      synchronized(this) 
      {
        waitTxMap.put(ent.getName(), ent);
      }
    }
    else 
    {
      if(!ctrl.isConfigured())
      {
        ctrl.setTTL(getDefinition().getTimeToLive());
      }
      ctrl.setNotReady(false);
      try 
      {
        // On a save failure the message is moved without a target and a JMSException is thrown, so
        // the file never reaches the destination.
        ctrl.save(fileOper);
      } catch (IOException x) 
      {
        x.printStackTrace(debugWriter);
        try 
        {
          fileOper.moveMessage(msg, ctrl, null, null);
        } 
        catch(IOException xx) 
        {
          // nothing to do... but info is lost !
        }
        throw new JMSException(x.toString());
      }
      addToDestination(msg.getAbsolutePath());
    }
  }

  /** To notify it is to cancel a previous messageCompleted().
    * For a file writer topic and write fault in file system. */
  public void messageAborted(File msg) 
  {
    // A null file is ignored; the message is moved without a target, and I/O errors are ignored.
    if(msg == null) return;
    String contPath = msg.getAbsolutePath();
    MessageControl ctrl = fileOper.loadControl(msg);
    try 
    {
      fileOper.moveMessage(msg, ctrl, null, null);
    } 
    catch(IOException x) 
    {}
    
  }

  public void commitSend(String id) throws JMSException 
  {
    // An unknown id is logged and returns without error; otherwise the control is saved as
    // committed and the file handed to addToDestination().
    NamedEntry ent = null;
    synchronized(this) 
    {
      ent = (NamedEntry)waitTxMap.remove(id);
      
      if(ent == null) 
      {
        logError("commit-send", new FileNotFoundException(id));
        debugWriter.println("Not found for commit send : "+id);
        return;
      }
      MessageControl ctrl = ent.getControl();
      try 
      {
        ctrl.setNotCommited(false);
        ctrl.save(fileOper);
        StringBuffer sb = new StringBuffer(destPath);
        sb.append(File.separatorChar).append(ctrl.getMessageName());
        addToDestination(ent.getFile().getAbsolutePath());
      } 
      catch(IOException x) 
      {
        // On save failure the whole producer transaction is purged when its JMSXProducerTXID is
        // known, and TransactionRolledBackException is thrown either way.
        String txId = (String)ctrl.getProperty("JMSXProducerTXID");
        if(txId == null)
        {
          logError("commit-send", new NullPointerException("JMSXProducerTXID"));
          throw new TransactionRolledBackException(x.toString());
        }
        purgeTransactions(txId);			// delete all files created in the same transaction
        logError("commit-send", x);
        throw new TransactionRolledBackException(x.toString());
      } 
      finally 
      {
        waitTxMap.remove(id);
      }
    }
  }

  /** Aborting the creation of a file in the repertory */
  public void rollbackSend(String id) throws JMSException 
  {
    // An unknown id is logged under the commit-send operation and returns; a known one is moved
    // without a target and I/O errors are ignored.
    NamedEntry ent = null;
    synchronized(this) 
    {
      ent = (NamedEntry)waitTxMap.remove(id);
      
      if(ent == null) 
      {
        logError("commit-send", new FileNotFoundException(id));
        debugWriter.println("Not found for rollback send : "+id);
        return;
      }
      try 
      {
        fileOper.moveMessage(ent.getFile(), ent.getControl(), null, null);
      } 
      catch(IOException x) 
      {
      }
    }
  }
  
  void purgeTransactions(String txId) 
  {
    // With a txId only that transaction is checked; with null, controls are grouped by
    // JMSXProducerTXID and any group holding an uncommitted control has all its files moved, e.g.
    // three controls of T with one uncommitted move all three; complete groups and controls
    // without an id are left alone.
    boolean one = false;
    if(txId != null) one = true;
    
    File dir = new File(ctrlReceived);
    Exception error = null;
    if(!dir.exists()) 
    {
      error = new InvalidDestinationException(ctrlReceived + ":" + "File not found");
    } 
    else if(!dir.canRead()) 
    {
      error = new InvalidDestinationException(ctrlReceived + ":" + "read - Permission denied");
    } 
    else if(!dir.isDirectory()) 
    {
      error = new InvalidDestinationException(ctrlReceived + ":" + "Not a directory");
    }
    if(error != null) 
    {
      logError("purge-transactions", error);
      return;
    }
    HashMap transactions = new HashMap();
    MessageControl ctrl;
    String name;
    
    String[] list = fileOper.listFileNames(dir);
    
    /** The controls of one transaction, flagged when it has to be discarded */
    class FlagedList extends ArrayList
    {
      boolean discard = false;
      FlagedList() { super(); }
      void setDiscard(boolean how) { discard = how; }
      boolean getDiscard() { return discard; }
    }
    
    for(int i=0; i<list.length; i++)
    {
      name = list[i];
      int dot = name.indexOf(".ctrl");
      // The name must end with ".ctrl": "a.ctrl" is read, "a.ctrl.bak" is skipped.
      if(dot != -1 && dot == name.length()-".ctrl".length()) {
        ctrl = new MessageControl(ctrlReceived, name.substring(0, dot));
        ctrl.load(fileOper);
        if(ctrl.isConfigured()) 
        {
          String thisTxId = (String)ctrl.getProperty("JMSXProducerTXID");
          if(! one) 
          {
            // In all-transactions mode txId is reassigned per control, so one variable serves both
            // modes.
            txId = thisTxId;
          }
          else if(! txId.equals(thisTxId))
          {
            continue;		// not the transaction we seek
          }
          if(txId != null)
          {
            FlagedList fl = (FlagedList)transactions.get(txId);
            if(fl == null)
            {
              fl = new FlagedList();
              transactions.put(txId, fl);
            }
            if(! ctrl.isCommited())
              fl.setDiscard(true);		// file must go to the trash
            fl.add(ctrl);
          }
        }
      }
    }
    File msg;
    
    Iterator it;
    MessageControl mc;
    FlagedList fl;
    Iterator tx = transactions.values().iterator();
    while(tx.hasNext())
    {
      fl = (FlagedList)tx.next();
      if(! fl.getDiscard())		// not aborted transaction do not clean anything, they are complete in repertory
        continue;
      it = fl.iterator();
      while(it.hasNext())
      {
        mc = (MessageControl)it.next();
        // destPath ends with a separator, so the name is appended directly.
        msg = new File(destPath + mc.getName());
        try
        {
          fileOper.moveMessage(msg, mc, null, null);
        } 
        catch(Exception x) 
        {
        }
      }
    }
  }
  
  // ----------------- close
  
  public synchronized void close() 
  {
    // Only the first call acts: the listener gets an event with no exception and is dropped, stop
    // is set and the polling thread woken so run() leaves at its stop check.
    if(closed) return;
    closed = true;
    if(errorListener != null)
    {
      ErrorEvent evt = new ErrorEvent(this, null);
      errorListener.errorOccured(evt);
      errorListener = null;
    }
    stop = true;
    
    // unlock the polling thread if possible
    this.notifyAll();
    
    // Only temporary destinations lose their directory, work directory and shared FileOperations
    // instance.
    if(! getDefinition().getTemporary())// keeps old files..
      return;	
    
    File dir		= new File(destPath);
    fileOper.deleteRecursive(dir);
    dir = new File(workPath);
    fileOper.deleteRecursive(dir);
    FileOperations.removeInstance(destPath);
  }
  
  // -----------------
  
  /** The file has been acknowledged. It is moved, with the control, in the onAcknowledge directory if defined,
    * or given to the onAcknowledge class, then it is removed from the list unless onAcknowledge is keep. */
  void processAcnowledgedFile(NamedEntry ent) 
  {
    // With saveAcknowledged, the control is marked consumed and either saved in place (keep) or
    // moved with the file; with a class, the class handles the file; otherwise the file is moved
    // without a target. The entry leaves the list and usableCount drops unless onAcknowledge is
    // keep.
    File file = ent.getFile();
    if(saveAcknowledged != null) 
    {
      String toMsg	= null;
      String toCtrl = null;
      MessageControl ctrl	= ent.getControl();
      ctrl.setConsumed("true");
      if(saveAcknowledged.equals("keep")) 
      {
        try 
        {
          ctrl.save(fileOper);
        }
        catch(IOException x) 
        {
          x.printStackTrace(debugWriter);
        }
      }
      else 
      {
        toMsg = saveAcknowledged;
        try 
        {
          fileOper.moveMessage(file, ctrl, saveAcknowledged, null);
        }
        catch(IOException x) 
        {
          x.printStackTrace(debugWriter);
        }
      }
      // Tested on the definition value, so a kept file stays listed and is marked CONSUMED at the
      // next scan.
      if(! "keep".equals(destDefinition.getOnAcknowledge()))	// do not delete
      {
        files.remove(ent);
        usableCount--;
      }
      return;
    }
    else if(onAcknowledgeClass != null) 
    {
      try 
      {
        String className = null;
        // The value is "class;key=value;...": the first token is the class, and each later key
        // calls its declared set<Key>(String), e.g. "dir=/x" calls setDir("/x").
        StringParser sp = new StringParser(onAcknowledgeClass, ";");
        HashMap map = new HashMap();
        String s;
        int i = 0, pos;
        while(sp.hasMoreTokens())
        {
          s = sp.nextToken();
          if(i == 0)
          {
            className = s;
          }
          else
          {
            // Tokens without '=' are ignored.
            if((pos = s.indexOf('=')) != -1)
            {
              map.put(s.substring(0, pos), s.substring(pos+1));
            }
          }
          i++;
        }
        
        if(className != null)
        {
          Class mpClass = Class.forName(className);
          MessageProcessed mp = (MessageProcessed)mpClass.newInstance();
          Iterator it;
          String k,v;
          Method m;
          Class par[];
          Object p[];
          if(map.size() > 0)
          {
            it = map.keySet().iterator();
            while(it.hasNext())
            {
              k = (String)it.next();
              v = (String)map.get(k);
              try
              {
                par = new Class[1];
                par[0] = String.class;
                m = mpClass.getDeclaredMethod("set"+Character.toUpperCase(k.charAt(0))+k.substring(1), par);
                p = new Object[1];
                p[0] = v;
                m.invoke(mp, p);
              }
              catch(Throwable t0)
              {
                // A missing or failing setter is traced and the next key is tried.
                t0.printStackTrace(debugWriter);
              }
            }
          }
          mp.messageProcessed(file);
          // Clearing file makes the moveMessage below get only the control, since the class took
          // the file.
          file = null;
        }
      } 
      catch(Throwable t) 
      {
        t.printStackTrace(debugWriter);
      }
    }
    try 
    {
      fileOper.moveMessage(file, ent.getControl(), null, null);
    } 
    catch(IOException x) 
    {
      x.printStackTrace();
    }
    if(! "keep".equals(destDefinition.getOnAcknowledge()))	// do not delete
    {
      files.remove(ent);
      usableCount--;
    }
  }

  // ------------------------------------------------------ Destination ------------------------------------------------------
  
  public DestinationDefinition getDefinition() 
  { 
    // Looked up by name each call, so a reloaded server configuration is seen; the constructor's
    // definition is used when the lookup finds none.
    DestinationDefinition dd = null;
    if(destination instanceof Queue)
      dd = FSBroker.getServerConfig().getQueueDefinition(destName);
    else
      dd = FSBroker.getServerConfig().getTopicDefinition(destName);
    if(dd != null)
      return dd;
    else
      return destDefinition;

  }

  public JmsServer getServerConfif() 
  { 
    return serverConfig; 
  }
  
  /** @return the index into the list of the element which name is <i>name</i> */
  int indexOfNamedEntry(List lst, String name) 
  {
    // Linear search on NamedEntry.name; -1 when absent.
    NamedEntry ent;
    int sz = lst.size();
    for(int i=0; i<sz; i++) 
    {
      ent = (NamedEntry)lst.get(i);
      if(name.equals(ent.name)) 
      {
        return i;
      }
    }
    return -1;
  }
  
  NamedEntry getEntryById(String id)
  {
    // First entry whose control message id equals id, or null.
    NamedEntry ent;
    int sz = files.size();
    MessageControl ctrl;
    for(int i=0; i<sz; i++) 
    {
      ent = (NamedEntry)files.get(i);
      ctrl = ent.getControl();
      if(ctrl != null && ctrl.getMessageId().equals(id))
      {
        return ent;
      }
    }
    return null;
  }
      
  /** @return the index into the list of the element which value is <i>val</i> */
  int indexOfValue(List lst, Object val)
  {
    // Linear search comparing val with NamedEntry.value; -1 when absent.
    NamedEntry ent;
    int sz = lst.size();
    for(int i=0; i<sz; i++) 
    {
      ent = (NamedEntry)lst.get(i);
      if(val.equals(ent.value)) 
      {
        return i;
      }
    }
    return -1;
  }
  
  /** @return the index, searched from the end, of the entry with the same file name, -1 if none */
  int indexOfFile(List lst, File newf, Comparator comp)
  {
    // Compares file names only, from the end, so with duplicates the last one is found.
    File file;
    NamedEntry ent;
    int sz = lst.size();
    for(int i=sz-1; i>=0; i--) 
    {
      ent = (NamedEntry)lst.get(i);
      file = ent.getFile();
      if(newf.getName().equals(file.getName())) 
      {
        return i;
      }
    }
    return -1;
  }
  
  /** Checks whether the message has expired. If so, it is moved (to the onExpiration directory if defined)
    * or kept when keepExpired, and true is returned. */
  boolean checkExpired(String where, File file, MessageControl ctrl) 
  {
    // A control not yet written gets the file timestamp and current time-to-live, so expiry can
    // still be computed.
    if(!ctrl.isConfigured()) 
    {	// control has not been written as the cleaning starts
      ctrl.setTimestamp(file.lastModified());
      ctrl.setTTL(getDefinition().getTimeToLive());
    }
    if(ctrl.isExpired()) 
    {
      boolean move	= true;
      String toMsg	= null;
      String toCtrl	= null;
      // Only committed, ready messages may be kept or saved to saveExpired; others are moved
      // without a target.
      if(ctrl.isCommited() && ctrl.isReady())
      {
        if(keepExpired)
          move = false;
        else if(saveExpired != null)
          toMsg = saveExpired;
      }
      String id = ctrl.getMessageId();
      // The list entry is found by matching the message id against entry names.
      int idx = indexOfNamedEntry(files, id);
      if(move)
      {
        try 
        {
          fileOper.moveMessage(file, ctrl, toMsg, toCtrl);
        } 
        catch(IOException x) 
        {
        }
        if(idx != -1)
        {
          files.remove(idx);
        }
      }
      else
      {
        if(idx != -1)
        {
          NamedEntry ent = (NamedEntry)files.get(idx);
          ent.setState(NamedEntry.EXPIRED);
        }
      }
      // The path is dropped so a later scan does not mark it STABLE; the method returns true
      // whenever expired.
      toDestination.remove(file.getAbsolutePath()); // in case it is present
      return true;
    }
    return false;
  }

  /** adds the name until ack is got */
  synchronized void addToWaitAck(NamedEntry ent) 
  {
    // Keyed by entry name; listNew() looks here to recover a changed file awaiting
    // acknowledgement.
    waitAckMap.put(ent.getName(), ent);
  }
  

  int getAckTimeout()
  {
    // Definition, then server, then ACK_TIMEOUT (3600000 ms, one hour).
    DestinationDefinition dd = getDefinition();
    int to = dd.getAckTimeout();
    if(to <= 0)
    {
      to = FSBroker.getServerConfig().getAckTimeout();
      if(to <= 0) to = ACK_TIMEOUT;
    }
    return to;
  }
  
  /** Called when write completed, notifies the write complete listener if any
   *  and wakes up the polling when the file is new for the destination. */
  synchronized boolean addToDestination(String fileName)
  {
    // The listener is told on every call, duplicates included; its failures are logged and
    // ignored.
    if(writeCompleteListener != null)
    {
      try
      {
        WriteCompletedEvent evt = new WriteCompletedEvent(fileName);
        evt.setDestinationPath(destPath);
        writeCompleteListener.writeCompleted(evt);
      }
      catch(Throwable th)
      {
        logError("write-completed", th);
      }
    }
    // A path already waiting returns false without a wake-up; a new one is recorded and wakes
    // run(), and the next scan removes it and marks the file STABLE.
    int idx = toDestination.indexOf(fileName);
    if(idx == -1) 
    {
      if(debugReception())
        debugWriter.println("JeeFS.R> "+(new Date())+" Received file from jms client for : "+destName+" file : "+fileName);
      // adds it inside the list if we wait for deliver and not yet inserted or dispatched
      toDestination.add(fileName);
      this.notifyAll();	// force polling
      return true;
    }
    return false;	// already in dest repo
  }
  
  boolean debugReception()
  {
    // Debug bit 1 traces reception, bit 2 firing and bit 4 state changes.
    int debugLevel = getDefinition().getDebug();
    return ((debugLevel & 1) != 0);
  }
  
  boolean debugFire()
  {
    int debugLevel = getDefinition().getDebug();
    return ((debugLevel & 2) != 0);
  }
  
  boolean debugState()
  {
    int debugLevel = getDefinition().getDebug();
    return ((debugLevel & 4) != 0);
  }
   
  void logError(String op, Throwable x)
  {
    logError(op, x, null, null);
  }
  
  void logError(String op, Throwable x, String key, String info)
  {
    // Level is error, or warning when no exception is given; the record names the destination as
    // queue or topic and the operation.
    PrintWriter logWriter = broker.getLogWriter();
    if(logWriter != null)
    {
      SimpleLogRecord logRecord = new SimpleLogRecord();
      String level = "error";
      if(x == null) level = "warning";
      logRecord.fill(level, "jeefs.server.inter-error");
      String type = "topic";
      if(destDefinition instanceof QueueDefinition)
        type = "queue";
      logRecord.addField(type, destDefinition.getName());
      logRecord.addField("operation", op);
      if(key != null)
        logRecord.addField(key, info);
      if(x!=null) logRecord.setError(x);
      logWriter.print(logRecord);
      logWriter.flush();
    }
  }
  
  void log(String op, String m1, String v1)
  {
    log(op, m1, v1, null, null);
  }
  
  void log(String op)
  {
    log(op, null, null, null, null);
  }
  
  void log(String op, String m1, String v1, String m2, String v2)
  {
    // After one release log further ones are dropped until the next jam-point-reached.
    if("jam-point-release".equals(op))
    {
      if(jamPointReleaseSent) return;
      jamPointReleaseSent = true;
    }
    else if("jam-point-reached".equals(op))
    {
      jamPointReleaseSent = false;
    }
    PrintWriter logWriter = broker.getLogWriter();
    if(logWriter != null)
    {
      SimpleLogRecord logRecord = new SimpleLogRecord();
      String level = "warning";
      logRecord.fill(level, "jeefs.server");
      String type = "topic";
      if(destDefinition instanceof QueueDefinition)
        type = "queue";
      logRecord.addField("name", destDefinition.getName());
      logRecord.addField("id", type);
      logRecord.addField("message", op);
      if(m1!=null && v1!=null) logRecord.addField(m1, v1);
      if(m2!=null && v2!=null) logRecord.addField(m2, v2);
      logWriter.print(logRecord);
      logWriter.flush();
    }
  }
  
  public String getStatus()
  {
    // Format
    // "1.<start>-<err>[.<errorTime>]-<jam>[.<jamTime>.<jamFile>]-<inactive>[.<inactivityTime>]",
    // e.g. start 1000 and jammed at 5000 on a.xml give "1.1000-0-1.5000.a.xml-0".
    StringBuffer sb = new StringBuffer("1.");
    sb.append(startTime).append("-");
    sb.append(inError ? "1" : "0");
    if(inError) sb.append(".").append(errorTime);
    sb.append("-");
    sb.append(jammed ? "1" : "0");
    if(jammed)
    {
      sb.append(".").append(jamTime);
      sb.append(".").append(jamFile);
    }
    sb.append("-");
    sb.append(inactive ? "1" : "0");
    if(inactive)
      sb.append(".").append(inactivityTime);
    return sb.toString();
  }

  private boolean checkCalendar(String cron)
  {
	  // A null or empty expression always applies; an invalid one prints a trace and yields false,
	  // so that calendar entry is skipped; the check uses the current time on every call.
	  if(cron == null || cron.length() == 0) return true;

	  boolean result = false;
	  
    try {	
      CronExpression ce = new CronExpression(cron);
      result = ce.isSatisfiedBy(new Date());
    } catch (Exception e) {
    	System.err.println("checkCalendar: Error in CronExpression ["+cron+"]");
    	e.printStackTrace();
    }
    
	  return result;
  }
  
}
