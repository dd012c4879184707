/*
 * Polls an SMB directory and hands each file judged complete to a peer client, or, in the write
 * direction, copies content the peer delivers onto an SMB share. On the read side, receive calls
 * smbDir, which lists the directory and compares each entry with the name-keyed TxFile map in
 * list. That map is loaded from and saved to a .dat file in the work path. Files judged stable go
 * to smbGet, either inline or on a worker thread. Each worker is a clone sharing list, out and
 * smbClient, and is tracked in processList so that disconnect can wait for it. smbGet downloads
 * the file, verifies and filters it, sends it on, then deletes it or records it and runs the
 * optional postCommand. On the write side, sendMessage resolves the target, copies the bytes, then
 * runs postCommand and any configured write-complete listener.
 */
package zenvizo.jms.gw;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.FieldPosition;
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

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import zenvizo.jms.GatewayCompleteImpl;
import zenvizo.jms.MailMessage;
import zenvizo.jms.filter.FilterCondition;
import zenvizo.jms.filter.StableMessage;
import zenvizo.jms.server.WriteCompleteListener;
import zenvizo.jms.server.WriteCompletedEvent;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.Cipher;
import zenvizo.util.StringUtility;

public class SmbClient extends AbstractClient {
	/**
	 * Directory handle for the configured URL. Null means not connected: smbDir, smbGet and
	 * sendMessage reconnect when they find it null, and every network error sets it back to null.
	 */
	SmbFile smbClient;
	int way;
	/**
	 * Append writer on the .dat file, opened by loadFileList. smbGet appends one line per file it
	 * keeps; save closes it and sets it to null, after which those appends are skipped.
	 */
	PrintWriter out;
	/**
	 * File name to TxFile record for every file being tracked. Worker clones share the same map,
	 * so each access is wrapped in synchronized(list).
	 */
	Map list;
	/**
	 * Cleared by stopTransfert; the directory loop and the read loop in smbGet check it and stop
	 * early.
	 */
	volatile boolean stayingAlive= true;
	boolean smbDebug= false;
	Calendar c= Calendar.getInstance();
	/**
	 * File a worker clone must fetch; run does nothing when it is null, which is the case for
	 * scanner instances.
	 */
	TxFile curFile= null;
	/**
	 * Files larger than this many bytes are fetched on a worker thread; checkConfig replaces the
	 * default with the configured value.
	 */
	long minSize= 4096;
	/**
	 * Cap on live threads in threadGroup; 0 disables the cap.
	 */
	int maxTxThread= 50;
	ThreadGroup threadGroup;
	/**
	 * Worker thread to clone, created only for the read direction; surveyProcess removes finished
	 * threads.
	 */
	HashMap<Thread, SmbClient> processList;
	/**
	 * Bytes read so far and expected size of the current download, read by getTxRate while
	 * disconnect waits for workers.
	 */
	volatile long totalSize= 0L;
	volatile long fileSize= 0L;
	/**
	 * Default stable-message rule, replaced by checkConfig when a non-class rule is configured.
	 */
	StableMessage sm= new StableMessage();
	/**
	 * Pluggable stability check from a "class ..." stable-message setting; when set, it takes the
	 * place of sm both before and after download.
	 */
	GatewayStableMessage gwsm;
	/**
	 * True only for read-direction instances built by the package constructor; save and the wait
	 * in disconnect depend on it.
	 */
	boolean smbScanner= false;
	/**
	 * Content larger than this many bytes is spooled to a temp file instead of being held in
	 * memory.
	 */
	private int maxRamSize= 4096;

   public SmbClient() {}

	/**
	 * Picks the read or write endpoint by direction and validates it, storing the parsed settings.
	 * Only the read direction gets a process map and a persisted file list.
	 */
	SmbClient(GatewayDefinition cfg, int w) throws FatalException {
		super(cfg);
		way= w;
		if ( way==JmsGateway.FROM ) {
			config= srvConfig.getReadFrom();
		} else {
			config= srvConfig.getWriteTo();
		}
		checkConfig( ((SmbEndpointDefinition)config), true);
		if ( way==JmsGateway.FROM ) {
			processList= new HashMap<Thread, SmbClient>();
			loadFileList();
			smbScanner= true;
		}
		threadGroup= new ThreadGroup("SMB-TX-"+ cfg.getName());
	}

	/**
	 * Builds a worker for one file that shares the scanner's file map, record writer, SMB handle
	 * and filter, but sends through its own peer clone. way, processList, smbScanner, sm and gwsm
	 * are not copied. So the worker's disconnect never waits for threads, and its post-download
	 * check uses a fresh StableMessage.
	 */
	private SmbClient( SmbClient proc, TxFile file ) {
		this.curFile= file;
		peer= proc.peer.getClone();
		peer.setDebug(proc._debug_);
		this.config= proc.config;
		srvConfig= proc.srvConfig;
		list= proc.list;
		setLogTransfert( proc.logTransfert );
		setLogWriter( proc.logWriter );
		setDebugWriter( proc.debugWriter );
		setDebug( proc._debug_ );
		smbDebug= proc.smbDebug;
		out= proc.out;
		smbClient= proc.smbClient;
		contentNeeded= proc.contentNeeded;
		filterCondition= proc.filterCondition;
      jmsServer= proc.jmsServer;
	}

	/**
	 * Validates an endpoint and parses its settings. When rt is false the parsed objects are
	 * discarded, but the sufficient array is still padded. A stable message of the form "class a.B
	 * x=1 y=" loads a.B as a GatewayStableMessage and sets only x, because empty values and tokens
	 * without '=' are dropped. Any other stable-message text is parsed by StableMessage, and any
	 * parse error becomes a FatalException. Host, user and password must be non-null; empty
	 * strings pass.
	 */
	void checkConfig(SmbEndpointDefinition cfg, boolean rt) throws FatalException {
		if ( cfg==null ) throw new FatalException("smb: no config defined");
		if ( cfg.getStableMessage()!=null && cfg.getStableMessage().length()>0 ) {
			try {
				if ( cfg.getStableMessage().startsWith("class ") ) {
					StringTokenizer st= new StringTokenizer(cfg.getStableMessage().substring(6));
					String className= st.nextToken();
					GatewayStableMessage gsm= (GatewayStableMessage)Class.forName(className).newInstance();
					ArrayList l= new ArrayList();
					while ( st.hasMoreTokens() ) {
						String x= st.nextToken();
						int pos;
						if ( (pos=x.indexOf('='))!=-1 ) {
							String name= x.substring(0, pos).trim();
							String value= StringUtility.escape(x.substring(pos+1)).trim();
							if ( value.length()>0 ) {
								ConfigProperty cp= new ConfigProperty();
								cp.setConfigPropertyName(name);
								cp.setConfigPropertyValue(value);
								cp.setConfigPropertyType("java.lang.String");
								l.add(cp);
							}
						}
					}
					if ( l.size()>0 ) {
						ConfigProperty[] cp= (ConfigProperty[])l.toArray(new ConfigProperty[l.size()]);
						ConfigProperty.configure(gsm, cp);
					}
					if ( rt ) gwsm= gsm;
				} else {
					StableMessage smes= new StableMessage(cfg.getStableMessage());
					if ( rt ) sm= smes;
				}
			} catch (Exception e) {
				throw new FatalException("StableMessage: "+ e.getMessage());
			}
		}
		if ( cfg.getFilter()!=null ) {
			FilterCondition[] fcs= new FilterCondition[cfg.getFilter().length];
			for ( int i=0; i<cfg.getFilter().length; i++ ) {
				try {
					FilterCondition fc= new FilterCondition( cfg.getFilter()[i] );
					fcs[i]= fc;
				} catch (Exception e) {
					throw new FatalException("FilterCondition: "+ e.getMessage());
				}
			}
			if ( rt ) filterCondition= fcs;
			// Pads the per-filter sufficient flags with false to match the filter count. For
			// example, three filters with one flag give [flag, false, false].
			if ( cfg.getSufficient()==null ) {
				cfg.setSufficient( new boolean[cfg.getFilter().length] );
			} else if ( cfg.getSufficient().length<cfg.getFilter().length ) {
				boolean[] suff= new boolean[cfg.getFilter().length];
				System.arraycopy( cfg.getSufficient(), 0, suff, 0, cfg.getSufficient().length );
				cfg.setSufficient(suff);
			}
		}
		if ( cfg.getHost()==null ) throw new FatalException("smb: no Host defined");
		if ( cfg.getUser()==null ) throw new FatalException("smb: no User defined");
		if ( cfg.getPassword()==null ) throw new FatalException("smb: no Password defined");
		if ( rt ) minSize= cfg.getMinSizeBeforeLaunchThread();
		if ( rt ) maxTxThread= cfg.getMaxTxThread();
	}

	void setDebug(boolean b){
		_debug_= b;
		smbDebug= b;
	}

	/**
	 * Also closes the peer, which ends a send in progress on this instance.
	 */
	public void stopTransfert() {
		stayingAlive= false;
		if ( peer!=null ) peer.close();
	}

	/**
	 * Entry point for worker clones. On failure the file's entry is dropped from the shared map,
	 * so the next scan treats the file as new and evaluates it again.
	 */
	public void run() {
		if ( curFile==null ) return;
		try {
			smbGet( curFile, true );
			disconnect();
		} catch (Exception e ) {
			// Removing the entry is what lets a failed file be retried by a later directory scan.
			synchronized(list) { list.remove( curFile.getName() ); }
			log("smb", e, "get", curFile.getName());
			if ( _debug_ ) {
				debugWriter.println("ERROR in TX "+ curFile.getName() +":");
				e.printStackTrace(debugWriter);
			}
			disconnect();
		}
	}


	synchronized boolean connect() throws FatalException {
		return connect((String)null);
	}

	/**
	 * Uses the endpoint's own URL and credentials; file is only added to the error log record.
	 */
	synchronized boolean connect(String file) throws FatalException {
		String url= ((SmbEndpointDefinition)config).getUrl();
		String user= ((SmbEndpointDefinition)config).getUser();
		String pass= ((SmbEndpointDefinition)config).getPassword();
		String domain= ((SmbEndpointDefinition)config).getDomain();
		return connect(url, user, pass, domain, file);
	}

	synchronized boolean connect(TxFile f) throws FatalException {
		return connect( f, null );
	}

	/**
	 * Each of Url, User, Password and Domain in the file's properties overrides the configured
	 * value.
	 */
	synchronized boolean connect(TxFile f, String file) throws FatalException {
		String url= ((SmbEndpointDefinition)config).getUrl();
		String user= ((SmbEndpointDefinition)config).getUser();
		String pass= ((SmbEndpointDefinition)config).getPassword();
		String domain= ((SmbEndpointDefinition)config).getDomain();
		String s;
		if ( (s=f.getProperties().getProperty("Url"))!=null ) url= s;
		if ( (s=f.getProperties().getProperty("User"))!=null ) user= s;
		if ( (s=f.getProperties().getProperty("Password"))!=null ) pass= s;
		if ( (s=f.getProperties().getProperty("Domain"))!=null ) domain= s;

		return connect(url, user, pass, domain, file);
	}

	/**
	 * Builds the directory handle, with NTLM credentials only when both user and password are
	 * non-empty. Success clears the error state and logs one reset record. Failure records the
	 * first error time and returns false. A message starting with "Logon failure" instead ends the
	 * gateway with FatalException.
	 */
	synchronized boolean connect(String url, String user, String pass, String domain, String file) throws FatalException {
		try {
			if ( user!=null && user.length()>0 && pass!=null && pass.length()>0 ) {
				// the password may be stored encrypted; a decrypted value carries a "WL" prefix
				try {
					String p= Cipher.decrypt("WL", pass);
					if ( p.startsWith("WL") ) { pass=p.substring(2); }
				} catch (UnsupportedOperationException uoe) { }
				NtlmPasswordAuthentication ntlm= new NtlmPasswordAuthentication(domain, user, pass);
				smbClient= new SmbFile(url, ntlm);
			} else {
				smbClient= new SmbFile(url);
			}
			// A reset record is logged only when the gateway was in error, so repeated successful
			// connects stay silent.
			if ( inError ) {
				log("reset-gw", null);
				inError= false;
				errorTime= 0L;
				errorCause= null;
			}
		} catch (Exception e) {
			if ( !inError ) {inError= true;
				errorTime= System.currentTimeMillis();
				errorCause= e.getMessage();
			}
			if ( _debug_ ) debugWriter.println(srvConfig.getName()+" connect error: "+e.getMessage());
			if ( file==null ) {
				log("smbConnect", e);
			} else {
				log("smbConnect", e, "file", file);
			}
			if ( e.getMessage().startsWith("Logon failure") ) throw new FatalException(e.getMessage());
			return false;
		}
		if ( _debug_ ) debugWriter.println("SMB GW "+srvConfig.getName()+" connected using URL "+smbClient.getURL());
		return true;
	}

	/**
	 * Runs the polling passes for one call. A delay-based stable rule without a listener needs two
	 * passes, so a file first seen in the first pass can be compared in the second. For that case
	 * the polling timeout is raised above the delay: with a delay of 5000 ms and a polling timeout
	 * of 1000 ms, the timeout becomes 5100 ms.
	 */
	void receive() throws FatalException {
		if ( gwsm instanceof GatewayCompleteImpl ) {
			((GatewayCompleteImpl)gwsm).setDebug( _debug_ );
			((GatewayCompleteImpl)gwsm).setDebugWriter( debugWriter );
		}
		int max=1;
		if ( !setListener  && sm.getType()==StableMessage.TYPE_DELAY ) {
			max=2;
			if ( srvConfig.getPollingTimeout()<sm.getLongValue() ) {
				srvConfig.setPollingTimeout( sm.getLongValue()+100 );
			}
		}
		long t= System.currentTimeMillis();
		for ( int i=0; stayingAlive && i< max; i++ ) {
			smbDir();
			surveyProcess();
			// With polling, the thread sleeps for whatever is left of the polling timeout after
			// the scan.
			if ( !setListener ) {
				t= System.currentTimeMillis()-t;
				if ( t < srvConfig.getPollingTimeout() ) {
					try { sleep(srvConfig.getPollingTimeout()- t); } catch (InterruptedException ie) {}
				}
			}
		}
	}

	/**
	 * Drops finished worker threads from processList and returns how many are still alive; 0 when
	 * this instance has no process map.
	 */
	private int surveyProcess() {
		if ( processList==null ) return 0;
		Iterator it= processList.keySet().iterator();
		while ( it.hasNext() ) {
			Thread tx= (Thread) it.next();
			if ( !tx.isAlive() ) it.remove();
		}
		return processList.size();
	}

	/**
	 * One scan of the directory: decides for each plain file whether to fetch it now, record it
	 * for later, or skip it, then forgets entries for names no longer listed. Any network error
	 * clears smbClient so the next scan reconnects, and aborts the scan. The gateway stops only
	 * when stopOnNetworkError is set.
	 */
	private synchronized void smbDir() throws FatalException {
		SmbFile dir[]= null;
		if ( smbClient==null && !connect() ) return;
		if ( _debug_ ) debugWriter.println("SMB GW "+srvConfig.getName()+" lists directory "+smbClient.getPath());
		try {
			dir= smbClient.listFiles();
		} catch (IOException e) {
			SmbException smbe= null;
			boolean logError= true;
			if ( e instanceof SmbException ) {
				smbe= (SmbException)e;
				// A missing directory or file is not logged, but the handle is still dropped and
				// the scan ends.
				if ( smbe.getNtStatus()==SmbException.NT_STATUS_NO_SUCH_FILE ) logError=false;
			}
			if ( _debug_ ) {
				if ( smbe!=null ) {
					debugWriter.println("GOT SmbException: NTStatus="+smbe.getNtStatus() +" : "+smbe.getLocalizedMessage());
					debugWriter.println("NT_STATUS_NO_SUCH_FILE="+SmbException.NT_STATUS_NO_SUCH_FILE);
				}
				e.printStackTrace(debugWriter);
			}
			smbClient= null;
			if ( logError ) log("smb", e);
			if ( srvConfig.getStopOnNetworkError() ) {
				throw new FatalException(e.getMessage());
			}
			return;
		}
		for ( int i=0; stayingAlive && i<dir.length; i++ ) {
			if (".".equals(dir[i]) || "..".equals(dir[i])) continue;
			TxFile f= new TxFile(dir[i].getName());
			try {
				if ( dir[i].isDirectory() ) continue;
				f.setSize( dir[i].length() );
				f.setRemoteDate( dir[i].lastModified() );
			} catch (IOException e) {
				if ( !inError ) {
					inError= true;
					errorTime= System.currentTimeMillis();
					errorCause= e.getMessage();
				}
				if ( _debug_ ) {
					e.printStackTrace(debugWriter);
				}
				smbClient= null;
				log("smb", e, "getFileInfo", f.getName());
				if ( srvConfig.getStopOnNetworkError() ) {
					throw new FatalException(e.getMessage());
				}
				return;
			}
			if ( _debug_ ) debugWriter.println("SMB GW file="+f.toString().replace('\f', ' '));
			// Filters apply to the name here only when they do not need content; otherwise smbGet
			// applies them after download. An exception from match lets the file through.
			if ( filterCondition!=null && !isContentNeeded() ) {
				try {
					boolean res= match(f.getName());
					if ( !res ) {
						continue;
					}
				} catch (Exception e) {}
			}
			TxFile old;
			synchronized(list) { old= (TxFile)list.get( f.getName() ); }
			boolean process= false;
			// First sighting. A class check or an exact size match fetches the file at once, and
			// no stable rule fetches it at once. A delay rule only records the file, so it can be
			// compared on a later scan.
			if ( old==null ) {
				if ( gwsm!=null ) {
					try {
						if ( gwsm.verify(smbClient, f.getName()) ) {
							f.setTmpSize(f.getSize());
							process= true;
						}
					} catch (Exception e) { e.printStackTrace( debugWriter ); }
				} else if ( sm.getType()==StableMessage.TYPE_DELAY ) {
					// Stores the first sighting; the delay is measured from this entry's date on
					// later scans.
					synchronized(list) { list.put( f.getName(), f ); }
				} else if ( sm.getType()==StableMessage.TYPE_SIZE ) {
					if ( f.getSize()==sm.getLongValue() ) {
						f.setTmpSize(f.getSize());
						process= true;
					}
				} else {
					process= true;
				}
				if ( _debug_ ) debugWriter.println("SMB GW  for "+f.getName()+" : old=null sm.getType="+sm.getType()+" process="+process);
				if ( process ) {
					try {
						// Files larger than minSize go to a worker thread unless the cap is
						// reached. For example, with minSize 4096 and a cap of 50, a 10000-byte
						// file is fetched inline when 50 workers are alive. With 10 workers alive,
						// it gets its own thread.
						if ( minSize>0 && f.getSize()>minSize ) {
							if ( maxTxThread!=0 && threadGroup.activeCount()>=maxTxThread ) {
								if ( _debug_ ) debugWriter.println(">>> Execute SMB GET in GW thread for file "+f.getName()+" because max number of TX thread reached ("+maxTxThread+")");
								smbGet( f, false );
							} else {
								if ( _debug_ ) debugWriter.println(">>> Launch SMB TX thread ("+threadGroup.activeCount()+"/"+maxTxThread+") for file "+f.getName()+" because minSize="+minSize+" and size="+f.getSize());
								// The entry is stored as processed before the thread starts, so
								// later scans skip this file while the worker holds it.
								f.isProcessed= true;
								synchronized(list) { list.put( f.getName(), f ); }
								// The worker needs its own instance because smbGet is synchronized
								// on the instance; the peer is cloned for the same reason.
								SmbClient smbc= new SmbClient( this, f );
								Thread tx= new Thread( threadGroup, smbc );
								tx.setPriority( getPriority()-1 );
								processList.put( tx, smbc );
								tx.start();
							}
						} else {
							if ( _debug_ ) debugWriter.println(">>> Execute SMB GET in GW thread for file "+f.getName()+" because minSize="+minSize+" and size="+f.getSize());
							smbGet( f, false );
						}
					} catch (IOException iox) {
						if ( !inError ) {
							inError= true;
							errorTime= System.currentTimeMillis();
							errorCause= iox.getMessage();
						}
						if ( _debug_ ) iox.printStackTrace(debugWriter);
						log("smb", iox, "read", f.getName());
						smbClient= null;
						if ( srvConfig.getStopOnNetworkError() ) {
							throw new FatalException(iox.getMessage());
						}
						return;
					}
				}
			} else {
				if ( _debug_ ) debugWriter.println("SMB GW  old="+old.toString().replace('\f', ' '));
				// Known file that changed in size or date and is not held by a worker. For a delay
				// rule it is fetched only when the two entries' getDate values differ by more than
				// the delay and the size equals the tmpSize seen on the previous check. Example
				// with a 5000 ms delay: first seen at size 100; at +6000 the size is 200, so
				// tmpSize becomes 200; at +12000 the size is still 200, so it is fetched.
				if ( !old.isProcessed &&
						( old.getSize()!=f.getSize() || old.getRemoteDate()!=f.getRemoteDate() ) ) {
					if ( _debug_ ) {
						debugWriter.print("\tSIZE: new="+f.getSize()+" old="+old.getSize());
						debugWriter.println("  DELAY="+sm.getLongValue()+" diff="+getDiffDate(f.getDate()- old.getDate()) );
						debugWriter.println("\tDATE: new="+getDate(f.getRemoteDate())+" old="+getDate(old.getRemoteDate()) );
					}
					if ( gwsm!=null ) {
						try {
							if ( gwsm.verify(smbClient, f.getName()) ) {
								f.setTmpSize(old.getTmpSize());
								process= true;
							}
						} catch (Exception e) { e.printStackTrace( debugWriter ); }
					} else if ( sm.getType()==StableMessage.TYPE_DELAY ) {
						if ( sm.getLongValue() < f.getDate()-old.getDate() ) {
							if ( f.getSize()==old.getTmpSize() ) {
								f.setTmpSize(old.getTmpSize());
								process= true;
							} else {old.setTmpSize(f.getSize());
							}
						}
					} else {
						f.setTmpSize( f.getSize() );
						process= true;
					}
				} else if ( !old.isProcessed && old.getSize()==f.getSize() &&
										old.getRemoteDate()==f.getRemoteDate() && old.getTmpSize()==-1 ) {
					f.setTmpSize(f.getSize());
					process= true;
				} else if ( !old.isProcessed && sm.getType()==StableMessage.TYPE_SIZE &&
										f.getSize()==sm.getLongValue() && old.getTmpSize()!=f.getSize() ) {
					process= true;
				}
				if ( process ) {
					try {
						// Unlike the first-sighting branch, minSize 0 is not treated specially
						// here, so with minSize 0 every non-empty file goes to a worker.
						if ( f.getSize()>minSize ) {
							if ( maxTxThread!=0 && threadGroup.activeCount()>=maxTxThread ) {
								if ( _debug_ ) debugWriter.println(">>> Execute SMB GET in GW thread for file "+f.getName()+" because max number of TX thread reached ("+maxTxThread+")");
								smbGet( f, false );
							} else {
								if ( _debug_ ) debugWriter.println(">>> Launch SMB TX thread ("+threadGroup.activeCount()+"/"+maxTxThread+") for file "+f.getName()+" because minSize="+minSize+" and size="+f.getSize());
								f.isProcessed= true;
								synchronized(list) { list.put( f.getName(), f ); }
								SmbClient smbc= new SmbClient( this, f );
								Thread tx= new Thread( threadGroup, smbc );
								tx.setPriority( getPriority()-2 );
								processList.put( tx, smbc );
								tx.start();
							}
						} else {
							if ( _debug_ ) debugWriter.println(">>> Execute SMB GET in GW thread for file "+f.getName()+" because minSize="+minSize+" and size="+f.getSize());
							smbGet( f, false );
						}
					} catch (IOException iox) {
						if ( !inError ) {
							inError= true;
							errorTime= System.currentTimeMillis();
							errorCause= iox.getMessage();
						}
						if ( _debug_ ) iox.printStackTrace(debugWriter);
						log("smb", iox, "read", f.getName());
						smbClient= null;
						if ( srvConfig.getStopOnNetworkError() ) {
							throw new FatalException(iox.getMessage());
						}
						return;
					}
				}
			}
		}
		// Removes entries for names missing from this listing, so a file deleted and created again
		// later counts as new. This is reached only when the whole listing was walked without an
		// early return.
		synchronized(list) {
			ArrayList l= new ArrayList();
			Iterator it= list.keySet().iterator();
			while ( it.hasNext() ) {
				String k= (String) it.next();
				boolean found= false;
				for ( int j=0; j<dir.length; j++ ) {
					if ( k.equals( dir[j].getName() ) ) {found= true; break;}
				}
				if ( !found ) l.add(k);
			}
			for ( int i=0; i<l.size(); i++ ) {
				if ( _debug_ ) debugWriter.println("SMB GW remove file '"+l.get(i)+"' from list");
				list.remove(l.get(i));
			}
		}
	}

	/**
	 * Formats an absolute time with the shared sdf formatter for debug output.
	 */
	private String getDate(long t) {
		StringBuffer sb= sdf.format( new Date(t), new StringBuffer(), new FieldPosition(0) );
		return sb.toString();
	}

	/**
	 * Renders a millisecond duration from the shared Calendar c's hour, minute, second and
	 * millisecond fields, without zero padding.
	 */
	private String getDiffDate(long t) {
      this.c.setTimeInMillis(t);
		String time = this.c.get(Calendar.HOUR_OF_DAY)-1 +":"+ this.c.get(Calendar.MINUTE)+ ":"+ this.c.get(Calendar.SECOND)+ ":"+ this.c.get(Calendar.MILLISECOND);
		return time;
	}

	/**
	 * Download progress as a whole percentage, for example 2048 of 8192 bytes gives 25; -1 when
	 * the expected size is 0.
	 */
	private long getTxRate() {
		if ( fileSize==0 ) return -1;
		return (totalSize*100)/fileSize;
	}

	/**
	 * Downloads one file and hands it to the peer, then deletes or records it and runs
	 * postCommand. If no connection can be made, the entry is dropped so the file is retried as
	 * new. SmbException is rethrown as IOException; other IOExceptions propagate unchanged.
	 * disconnect is true only for worker threads.
	 */
	private synchronized void smbGet(TxFile f, boolean disconnect) throws FatalException,IOException {
		long t= System.currentTimeMillis();
		if ( _debug_ ) debugWriter.println("==> "+currentThread().getName()+" GET SMB file "+f.getName()+" "+getDate(f.getRemoteDate())+" ("+f.getSize()+" bytes)");

		if ( smbClient==null && !connect() ) {
			if ( _debug_ ) debugWriter.println("connect FALSE...");
			synchronized(list) { list.remove( f.getName() ); }
			return;
		}
		// Peers other than JmsClient are treated as wanting the file-backed bytes message type.
		String type= "zenvizo.jms.FSBytesMessage";
		if ( peer instanceof JmsClient ) {
			type= ((JmsClient)peer).getMessageType();
		}
		fileSize= f.getSize();
		int buffSize= 8192;
		byte[] buff= new byte[buffSize];
		File smbFile= null;
		byte[] smbContent= null;
		boolean ramObject= true;
		// Content is kept in memory only for non-file message types and at most maxRamSize bytes.
		// For example, a 3000-byte file for a text message stays in memory; a 5000-byte file, or
		// any FS message type, is spooled to a temp file.
		if ( type.equals("zenvizo.jms.FSBytesMessage") || type.equals("zenvizo.jms.FSStreamMessage") ||
					fileSize>maxRamSize ) ramObject= false;
		if ( _debug_ ) debugWriter.println("SMB TX "+currentThread().getName()+" starts...");
		long t1= System.currentTimeMillis();
		SmbFile smb= null;
		try {
			smb = new SmbFile(smbClient, f.getName());
			OutputStream os= null;
			SmbFileInputStream in= new SmbFileInputStream(smb);
			if ( ramObject ) {
				os= new ByteArrayOutputStream((int)smb.length());
			} else {
				smbFile= File.createTempFile("tx_"+smb.getName(), null);
				os= new FileOutputStream( smbFile );
			}
			int count;
			totalSize= 0;
			// The stop flag is checked after every 8192-byte read, so stopTransfert interrupts a
			// large download within one chunk.
			while ( (count= in.read(buff, 0, buffSize))>=0 ) {
				if ( !stayingAlive ) {
					log("smb", new IOException(f.getName()+ ": read interupted"), "get", f.getName()+ ": read interupted at "+ getTxRate()+ " %");
					throw new FatalException(f.getName()+ ": read interupted");
				}
				os.write(buff, 0, count);
				totalSize+= count;
			}
			in.close();
			if ( ramObject ) {
				smbContent= ((ByteArrayOutputStream)os).toByteArray();
			} else {
				os.close();
			}
		} catch (SmbException e) {
			if ( !inError ) { inError= true;
				errorTime= System.currentTimeMillis();
				errorCause= e.getMessage();
			}
			if ( _debug_ ) debugWriter.println("SMB error: "+e.getNtStatus()+": "+e.getMessage());
			throw new IOException( e.getMessage() );
		}
		if ( _debug_ ) {
			debugWriter.println("SMB TX "+currentThread().getName()+" "+f.getName() +
				" completed in "+(System.currentTimeMillis()-t1)+" ms.");
		}

		// The post-download check runs only when no class-based check already accepted the file in
		// smbDir. A rejected file loses its entry and is evaluated as new on the next scan.
		if ( gwsm==null && sm.needsVerify() && 
					((ramObject && !sm.verify(smbContent)) || (!ramObject && !sm.verify(smbFile))) ) {
			if ( !ramObject ) {
				smbFile.delete();
				if ( _debug_ ) debugWriter.println("SMB DELETE "+currentThread().getName()+" "+f.getName()+" SM OK");
			}
			synchronized(list) { list.remove( f.getName() ); }
			if ( _debug_ ) debugWriter.println(f.getName()+": SM KO");
			return;
		}
		// Content filters run here because they need the bytes. A non-matching file keeps its
		// entry, marked as not matching and not processed, so it is not fetched again while it
		// stays unchanged. Exceptions from the filter let the file through.
		if ( filterCondition!=null && isContentNeeded() ) {
			try {
				String content= null;
				if ( ramObject ) {
					content= new String(smbContent, srvConfig.getCharSet());
				}
				boolean ignore= false;
				if  ( ramObject ) {
					ignore= !match(content);
				} else {
					ignore= !match(smbFile);
				}
				if ( ignore ) {
					if ( !ramObject ) smbFile.delete();
					synchronized(list) {
						f.isProcessed= false;
						f.doesNotMatch= true;
						list.put( f.getName(), f );
					}
					if ( _debug_ ) debugWriter.println(f.getName()+": FILTER KO");
					return;
				}
			} catch (Exception e) { }
		}

		t1= System.currentTimeMillis();
		if ( _debug_ ) debugWriter.println("SMB GW send in peer "+currentThread().getName()+" starting for file "+f.getName() );
		boolean sendDone= false;

		// The source endpoint travels on only in JMS messages: an FTP, SMB or HTTP writer takes
		// these properties as overrides of its own target.
		if ( peer instanceof JmsClient ) {
			((TxFile)f).getProperties().put("Url", ((SmbEndpointDefinition)config).getUrl());
			((TxFile)f).getProperties().put("User", ((SmbEndpointDefinition)config).getUser());
			((TxFile)f).getProperties().put("Password", ((SmbEndpointDefinition)config).getPassword());
			if ( ((SmbEndpointDefinition)config).getDomain()!=null ) {
				((TxFile)f).getProperties().put("Domain", ((SmbEndpointDefinition)config).getDomain());
			}
		}
		// The temp file is deleted whether or not the peer accepted it.
		if ( ramObject ) {
			sendDone= peer.sendMessage( smbContent , f );
		} else {
			sendDone= peer.sendMessage( smbFile , f );
			smbFile.delete();
		}
		// A refused message leaves the remote file in place and skips deletion and postCommand.
		// tmpSize -1 marks the file for another attempt in smbDir.
		if ( !sendDone ) {
			f.isProcessed= false;
			f.setTmpSize(-1);
			if ( _debug_ ) debugWriter.println("SMB GW sent in peer "+currentThread().getName()+" "+f.getName()+" WAS NOT SENT ("+f.toString().replace('\f', ' ')+")");
			return;
		}
		if ( _debug_ ) debugWriter.println("SMB GW sent in peer "+currentThread().getName()+" "+f.getName()+" completed in "+(System.currentTimeMillis()-t1)+" ms.");

		// A failed delete is logged but does not undo the send or stop postCommand.
		if ( ((SmbEndpointDefinition)config).getDeleteOnRead() ) {
			try {
				smb.delete();
				if ( _debug_ ) debugWriter.println( "SMB DELETE "+currentThread().getName()+" "+f.getName() );
			} catch ( SmbException e ) {
				if ( _debug_ ) {
					debugWriter.println( "SMB DELETE error for file "+ f.getName()+ " : "+ e.getMessage() );
					e.printStackTrace(debugWriter);
				}
				log("smb", e, "delete", f.getName());
			} catch ( Exception e ) {
				if ( _debug_ ) {
					debugWriter.println( "SMB DELETE error for file "+ f.getName()+ " : "+ e.getMessage() );
					e.printStackTrace(debugWriter);
				}
				log("smb", e, "delete", f.getName());
			}
		}
		if ( logTransfert ) {
			t= System.currentTimeMillis()-t;
			String time= getDiffDate(t);
			log("smb", null, "get", f.getName()+" ("+f.getSize()+" bytes) "+"in "+time);
		}
		// When files are kept on the share, the entry is stored with tmpSize equal to its size, so
		// an unchanged file matches none of smbDir's fetch branches. The entry is also appended to
		// the .dat file when its writer is open.
		if ( !((SmbEndpointDefinition)config).getDeleteOnRead() ) {
			f.isProcessed= false;
			f.setTmpSize( f.getSize() );
			synchronized(list) { list.put( f.getName(), f ); }
			if ( _debug_ ) debugWriter.println("SMB file not deleted : put in tx list ("+f+")");
			if ( out!=null ) synchronized(out) { out.println( f.toString() ); }
		} else {
			// Only entries stored as processed, which are those handed to worker threads, are
			// removed here after a delete.
			if ( f.isProcessed ) {
				synchronized(list) { list.remove( f.getName() ); }
			}
		}

		try {
			// Post-read command, with %f replaced by the file name and paths taken relative to the
			// fetched file's SmbFile. "rename %f done/%f" moves a.txt to done/a.txt, and "delete"
			// removes every listed path. "empty %f.ok" creates an empty a.ok, since the last
			// extension is dropped. "class" runs a configured GatewayReadComplete, and anything
			// else goes to site. Any error is only written to the debug output.
			if ( ((SmbEndpointDefinition)config).postCommand!=null && ((SmbEndpointDefinition)config).postCommand.length()!=0 ) {
				String s= ((SmbEndpointDefinition)config).postCommand;
				if ( s.startsWith("rename ") ) {
					StringTokenizer st= new StringTokenizer(s.substring(7));
					String from= st.nextToken();
					int pos;
					while ( (pos=from.indexOf("%f"))>=0 ) {
						from= from.substring(0, pos)+ f.getName()+ from.substring(pos+2);
					}
					String to= st.nextToken();
					while ( (pos=to.indexOf("%f"))>=0 ) {
						to= to.substring(0, pos)+ f.getName()+ to.substring(pos+2);
					}
					SmbFile fromFile= new SmbFile(smb, from);
					SmbFile toFile= new SmbFile(smb, to);
					fromFile.renameTo( toFile );
				} else if ( s.startsWith("delete ") ) {
					StringTokenizer st= new StringTokenizer(s.substring(7));
					while ( st.hasMoreTokens() ) {
						String todel= st.nextToken();
						int pos;
						while ( (pos=todel.indexOf("%f"))>=0 ) {
							todel= todel.substring(0, pos)+ f.getName()+ todel.substring(pos+2);
						}
						SmbFile toDelete= new SmbFile(smb, todel);
						toDelete.delete();
					}
				} else if ( s.startsWith("empty ") ) {
					StringTokenizer st= new StringTokenizer(s.substring(6));
					String fichierVide= f.getName();
					int dot= fichierVide.lastIndexOf('.');
					if ( dot!=-1 ) fichierVide= fichierVide.substring(0, dot);
					String emptyFile= st.nextToken();
					int pos;
					while ( (pos=emptyFile.indexOf("%f"))>=0 ) {
						emptyFile= emptyFile.substring(0, pos)+ fichierVide+ emptyFile.substring(pos+2);
					}
					SmbFile empty= new SmbFile(smb, emptyFile);
					empty.createNewFile();
				} else if ( s.startsWith("class ") ) {
					StringTokenizer st= new StringTokenizer(s.substring(6));
					String className= st.nextToken();
					GatewayReadComplete wc= (GatewayReadComplete)Class.forName(className).newInstance();
					if ( wc instanceof GatewayCompleteImpl ) {
						((GatewayCompleteImpl)wc).setDebug( _debug_ );
						((GatewayCompleteImpl)wc).setDebugWriter( debugWriter );
					}
					ArrayList l= new ArrayList();
					while ( st.hasMoreTokens() ) {
						String x= st.nextToken();
						int pos;
						if ( (pos=x.indexOf('='))!=-1 ) {
							String name= x.substring(0, pos).trim();
							String value= StringUtility.escape(x.substring(pos+1)).trim();
							if ( value.length()>0 ) {
								ConfigProperty cp= new ConfigProperty();
								cp.setConfigPropertyName(name);
								cp.setConfigPropertyValue(value);
								cp.setConfigPropertyType("java.lang.String");
								l.add(cp);
							}
						}
					}
					if ( l.size()>0 ) {
						ConfigProperty[] cp= (ConfigProperty[])l.toArray(new ConfigProperty[l.size()]);
						ConfigProperty.configure(wc, cp);
					}
					wc.readCompleted(smb, f.getName());
				} else {
					int pos;
					while ( (pos=s.indexOf("%f"))>=0 ) {
						s= s.substring(0, pos)+ f.getName()+ s.substring(pos+2);
					}
					site(smb, s);
				}
			}
		} catch (Throwable tr ) {
			if ( _debug_ ) {
				debugWriter.println("SMB PostCommand error: "+tr.getMessage());
				tr.printStackTrace(debugWriter);
			}
		}

		if ( disconnect ) disconnect();
	}


	/**
	 * Resolves the write target from the endpoint config, with Url, User, Password and Domain in
	 * the file's properties taking precedence. It then writes under the file's name via the
	 * SmbFile overload. Any exception, including a bad URL, marks the gateway in error and becomes
	 * a FatalException.
	 */
	public synchronized boolean sendMessage(Object o, TxFile f) throws FatalException {
		try {
		String url= ((SmbEndpointDefinition)config).getUrl();
		String user= ((SmbEndpointDefinition)config).getUser();
		String pass= ((SmbEndpointDefinition)config).getPassword();
		String domain= ((SmbEndpointDefinition)config).getDomain();
		String s;
		if ( (s=f.getProperties().getProperty("Url"))!=null ) url= s;
		if ( (s=f.getProperties().getProperty("User"))!=null ) user= s;
		if ( (s=f.getProperties().getProperty("Password"))!=null ) pass= s;
		if ( (s=f.getProperties().getProperty("Domain"))!=null ) domain= s;
		SmbFile smbUrl;
		if ( user!=null && user.length()>0 && pass!=null && pass.length()>0 ) {
			try {
				String p= Cipher.decrypt("WL", pass);
				if ( p.startsWith("WL") ) { pass=p.substring(2); }
			} catch (UnsupportedOperationException uoe) { }
			NtlmPasswordAuthentication ntlm= new NtlmPasswordAuthentication(domain, user, pass);
			smbUrl= new SmbFile(url, ntlm);
			if ( _debug_ ) System.err.println("==> SEND to URL ["+url+"] with PA ("+domain+","+user+",****)");
		} else {
			smbUrl= new SmbFile(url);
			if ( _debug_ ) System.err.println("==> SEND to URL ["+url+"] without PA");
		}

			SmbFile smbFile= new SmbFile(smbUrl, f.getName());

			return sendMessage( o, smbFile );
		} catch (Exception e) {
			if ( !inError ) {
				inError= true;
				errorTime= System.currentTimeMillis();
				errorCause= e.getMessage();
			}
			throw new FatalException(e.getMessage());
		}
	}


	/**
	 * Copies a byte array or a local file to the given SMB file; any other object type returns
	 * false without writing. After the copy it runs postCommand relative to the written file and
	 * any configured WriteComplete listener. A write-direction instance disconnects after each
	 * write.
	 */
	public synchronized boolean sendMessage(Object o, SmbFile f) throws FatalException {
		if ( smbClient==null && !connect(f.getName()) ) return false;
		if ( _debug_ ) debugWriter.println("==> "+currentThread().getName()+" PUT "+f.getName()+" ("+o.getClass().getName()+") using SMB "+f);
		try {
			InputStream in;
			if ( o instanceof byte[] ) {
				in= new ByteArrayInputStream((byte[])o);
			} else if ( o instanceof File ) {
				in= new FileInputStream((File)o);
			} else return false;
			SmbFileOutputStream out= new SmbFileOutputStream(f);

			byte buff[]= new byte[8192];
			int n;
			// Copies in 8192-byte chunks until the input reports end of stream.
			while ( (n=in.read(buff)) > 0 ) {
				out.write(buff,0,n);
			}
			in.close();
			out.close();


		try {
			// Same command syntax as after a read, but paths resolve against the file just written
			// and "class" loads a GatewayWriteComplete; errors only reach the debug output.
			if ( ((SmbEndpointDefinition)config).postCommand!=null && ((SmbEndpointDefinition)config).postCommand.length()!=0 ) {
				String s= ((SmbEndpointDefinition)config).postCommand;
				if ( s.startsWith("rename ") ) {
					StringTokenizer st= new StringTokenizer(s.substring(7));
					String from= st.nextToken();
					int pos;
					while ( (pos=from.indexOf("%f"))>=0 ) {
						from= from.substring(0, pos)+ f.getName()+ from.substring(pos+2);
					}
					String to= st.nextToken();
					while ( (pos=to.indexOf("%f"))>=0 ) {
						to= to.substring(0, pos)+ f.getName()+ to.substring(pos+2);
					}
					SmbFile fromFile= new SmbFile(f, from);
					SmbFile toFile= new SmbFile(f, to);
					fromFile.renameTo( toFile );
				} else if ( s.startsWith("delete ") ) {
					StringTokenizer st= new StringTokenizer(s.substring(7));
					while ( st.hasMoreTokens() ) {
						String todel= st.nextToken();
						int pos;
						while ( (pos=todel.indexOf("%f"))>=0 ) {
							todel= todel.substring(0, pos)+ f.getName()+ todel.substring(pos+2);
						}
						SmbFile toDelete= new SmbFile(f, todel);
						toDelete.delete();
					}
				} else if ( s.startsWith("empty ") ) {
					StringTokenizer st= new StringTokenizer(s.substring(6));
					String fichierVide= f.getName();
					int dot= fichierVide.lastIndexOf('.');
					if ( dot!=-1 ) fichierVide= fichierVide.substring(0, dot);
					String emptyFile= st.nextToken();
					int pos;
					while ( (pos=emptyFile.indexOf("%f"))>=0 ) {
						emptyFile= emptyFile.substring(0, pos)+ fichierVide+ emptyFile.substring(pos+2);
					}
					SmbFile empty= new SmbFile(f, emptyFile);
					empty.createNewFile();
				} else if ( s.startsWith("class ") ) {
					StringTokenizer st= new StringTokenizer(s.substring(6));
					String className= st.nextToken();
					GatewayWriteComplete wc= (GatewayWriteComplete)Class.forName(className).newInstance();
					if ( wc instanceof GatewayCompleteImpl ) {
						((GatewayCompleteImpl)wc).setDebug( _debug_ );
						((GatewayCompleteImpl)wc).setDebugWriter( debugWriter );
					}
					ArrayList l= new ArrayList();
					while ( st.hasMoreTokens() ) {
						String x= st.nextToken();
						int pos;
						if ( (pos=x.indexOf('='))!=-1 ) {
							String name= x.substring(0, pos).trim();
							String value= StringUtility.escape(x.substring(pos+1)).trim();
							if ( value.length()>0 ) {
								ConfigProperty cp= new ConfigProperty();
								cp.setConfigPropertyName(name);
								cp.setConfigPropertyValue(value);
								cp.setConfigPropertyType("java.lang.String");
								l.add(cp);
							}
						}
					}
					if ( l.size()>0 ) {
						ConfigProperty[] cp= (ConfigProperty[])l.toArray(new ConfigProperty[l.size()]);
						ConfigProperty.configure(wc, cp);
					}
					wc.writeCompleted(f, f.getName());
				} else {
					int pos;
					while ( (pos=s.indexOf("%f"))>=0 ) {
						s= s.substring(0, pos)+ f.getName()+ s.substring(pos+2);
					}
					site(f, s);
				}
			}
		} catch (Throwable tr ) {
			if ( _debug_ ) {
				debugWriter.println("SMB PostCommand error: "+tr.getMessage());
				tr.printStackTrace(debugWriter);
			}
		}
		} catch (IOException e) {
			if ( !inError ) {
				inError= true;
				errorTime= System.currentTimeMillis();
				errorCause= e.getMessage();
			}
			if ( _debug_ ) e.printStackTrace(debugWriter);
			log("smb", e, "write", f.getName());
			if ( srvConfig.getStopOnNetworkError() ) {
				throw new FatalException(e.getMessage());
			}
			return false;
		}

		// A new listener instance is created and configured for every successful write; its
		// failures are printed and ignored.
		WriteComplete wc= config.getWriteComplete();
		if ( wc!=null && wc.getListenerClass()!=null ) {
		
			String lc= wc.getListenerClass();
			try {
				WriteCompleteListener wcl= (WriteCompleteListener)Class.forName(lc).newInstance();
				ConfigProperty[] cp= wc.getConfigProperty();
				if ( cp!=null ) ConfigProperty.configure(wcl, cp);
				WriteCompletedEvent evt= new WriteCompletedEvent(f.getName());
				wcl.writeCompleted(evt);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
		if ( _debug_ ) debugWriter.println("SmbClient.sendMessage "+currentThread().getName()+" ends here");
		if ( way==JmsGateway.TO ) disconnect();

		return true;
	}



	/**
	 * Stops this instance's transfers, drops the SMB handle and disconnects the peer. A scanner
	 * then waits up to getDisconnectTimeout seconds, one second per check, for its workers. For
	 * example, a timeout of 10 with two workers running allows at most ten one-second sleeps. Any
	 * worker still listed afterwards is told to stop.
	 */
	synchronized void disconnect() {
		if ( _debug_ ) debugWriter.println("SmbClient.disconnect "+currentThread().getName());
		stopTransfert();
		if ( smbClient!=null ) {
				if ( _debug_ ) debugWriter.println( currentThread().getName() +" Disconnecting from SMB Server");
				smbClient= null;
		}
		if ( peer!=null ) peer.disconnect();
		if ( smbScanner ) {
			if ( processList!=null && processList.size()>0 && srvConfig.getDisconnectTimeout()>0 ) {
				if ( _debug_ ) debugWriter.println("Wait for "+srvConfig.getDisconnectTimeout()+" s for "+processList.size()+" Tx process to stop");
				int j= 0;
				for ( int i=0; i<srvConfig.getDisconnectTimeout() && (j=surveyProcess())!=0; i++ ) {
					if ( _debug_ ) {
						debugWriter.print( "==> "+i+" Still "+j+" tx process to wait" );
						try {
							Iterator it= processList.keySet().iterator();
							if ( it.hasNext() ) {
								Thread tx= (Thread) it.next();
								SmbClient x= processList.get( tx );
								debugWriter.println(" ("+x.getTxRate()+" %)");
							}
						} catch (Exception xxx) {}
					}
					try {sleep(1000);} catch (InterruptedException ie) {}
				}
			}
			// Workers still listed after the wait have their stop flag cleared and their peer
			// closed, which ends their read loop.
			Iterator it= processList.keySet().iterator();
			while ( it.hasNext() ) {
				Thread tx= (Thread) it.next();
				SmbClient x= processList.get( tx );
				if ( _debug_ ) debugWriter.println("Stopping Tx of "+x.curFile.getName()+" ("+x.getName()+") - "+x.hashCode());
				x.stopTransfert();
			}
		}
	}

	void stopConnection() {
		if ( _debug_ ) debugWriter.println("SmbClient.stopConnection "+currentThread().getName());
	}

	void close() {
		if ( _debug_ ) debugWriter.println("SmbClient.close "+currentThread().getName());
	}

	/**
	 * Replaces the whole .dat file with a header and one line per tracked entry; does nothing for
	 * instances that are not scanners. The append writer is closed first and left null, so smbGet
	 * stops appending records after a save.
	 */
	public void save() throws FatalException {
		if ( !smbScanner ) return;
		if ( !workPathSet ) setWorkPath();
		try {
			if ( out!=null ) {out.close(); out=null;}
			String s= workPath+srvConfig.getName()+".dat";
			PrintWriter pw= new PrintWriter( new FileOutputStream( s ) );
			pw.println("# "+ new Date().toString() );
			pw.println("# format: name date remoteDate size tmpSize");
			Iterator it= list.values().iterator();
			boolean hasConnection= false;
			for ( int i=1; it.hasNext(); i++ ) {
				TxFile x= (TxFile) it.next();
				pw.println(x.toString());
			}
			pw.flush();
			pw.close();
			if ( _debug_ ) debugWriter.println("TX file saved");
		} catch (IOException e) {
			if ( _debug_ ) e.printStackTrace(debugWriter);
		}
	}

	/**
	 * Rebuilds list from the .dat file, creating the file when it does not exist. Comment lines,
	 * unparsable lines and entries stored as processed are skipped, and a later line for the same
	 * name replaces an earlier one. The file is then reopened for appending with auto-flush.
	 */
	void loadFileList() throws FatalException {
		setWorkPath();
		String s= workPath+srvConfig.getName()+".dat";
		list= Collections.synchronizedMap( new HashMap() );
		try {
			File file= new File(s);
			if ( file.exists() ) {
				BufferedReader in= new BufferedReader( new FileReader( file ) );
				String line;
				while ( (line=in.readLine())!=null ) {
					if ( line.startsWith("#") ) continue;
					try {
						TxFile f= new TxFile();
						f.load(line);
						if ( !f.isProcessed ) list.put( f.getName(), f );
					} catch (Exception e) { }
				}
				in.close();
			} else {
				file.createNewFile();
			}
			out= new PrintWriter( new FileOutputStream( s, true ), true );
		} catch (IOException e) {
			throw new FatalException(e.getMessage());
		}
		if ( _debug_ ) { }
	}

	String getType() {
		return "smb";
	}

	/**
	 * Builds a fresh instance of the same direction from srvConfig, so the clone reparses the
	 * config and, when reading, reloads the file list. Returns null when the config is rejected.
	 */
	AbstractClient getClone() {
		try {
			SmbClient o= new SmbClient(srvConfig, way);
			o.setLogTransfert( logTransfert );
			o.setLogWriter( logWriter );
			o.setDebugWriter( debugWriter );
			o.setDebug( _debug_ );
			o.jmsServer= jmsServer;
			return o;
		} catch (FatalException e) {
			return null;
		}
	}


	/**
	 * Changes to the URL, user or password force a reconnect. Changes to the filter, stable
	 * message and delete-on-read are stored in the config, and checkConfig rebuilds the filter and
	 * stable-message objects from it.
	 */
	void reconfigure(GatewayDefinition cfg) throws FatalException {
		// Only URL, user and password changes set this flag; a domain change is not compared.
		boolean resetSmb= false;
		SmbEndpointDefinition smbC2= null;
		if ( way==JmsGateway.FROM ) {
			smbC2= (SmbEndpointDefinition)cfg.getReadFrom();
		} else {
			smbC2= (SmbEndpointDefinition)cfg.getWriteTo();
		}
		if ( !((SmbEndpointDefinition)config).getUrl().equals( smbC2.getUrl() ) ) {
			((SmbEndpointDefinition)config).setUrl( smbC2.getUrl() );
			resetSmb= true;
		}
		if ( !((SmbEndpointDefinition)config).getUser().equals( smbC2.getUser() ) ) {
			((SmbEndpointDefinition)config).setUser( smbC2.getUser() );
			resetSmb= true;
		}
		if ( !((SmbEndpointDefinition)config).getPassword().equals( smbC2.getPassword() ) ) {
			((SmbEndpointDefinition)config).setPassword( smbC2.getPassword() );
			resetSmb= true;
		}
		if ( ((SmbEndpointDefinition)config).getFilter()==null ) {
			if ( smbC2.getFilter()!=null ) {
				((SmbEndpointDefinition)config).setFilter( smbC2.getFilter() );
			}
		} else if ( !((SmbEndpointDefinition)config).getFilter().equals( smbC2.getFilter() ) ) {
			((SmbEndpointDefinition)config).setFilter( smbC2.getFilter() );
		}
		if ( ((SmbEndpointDefinition)config).getStableMessage()==null ) {
			if ( smbC2.getStableMessage()!=null ) {
				((SmbEndpointDefinition)config).setStableMessage( smbC2.getStableMessage() );
			}
		} else if ( !((SmbEndpointDefinition)config).getStableMessage().equals( smbC2.getStableMessage() ) ) {
			((SmbEndpointDefinition)config).setStableMessage( smbC2.getStableMessage() );
		}
		if ( ((SmbEndpointDefinition)config).getDeleteOnRead()!=smbC2.getDeleteOnRead() ) {
			((SmbEndpointDefinition)config).setDeleteOnRead( smbC2.getDeleteOnRead() );
		}
		// Parsed settings are cleared before checkConfig so a filter or stable rule removed from
		// the config does not survive from before.
		sm= new StableMessage();
		gwsm= null;
		filterCondition= null;
		checkContentNeeded= contentNeeded= false;
		checkConfig( (SmbEndpointDefinition)config, true );
		// With a changed endpoint the handle is dropped and rebuilt at once; a failed connect
		// returns false and is not reported here.
		if ( resetSmb ) {
			smbClient= null;
			connect();
		}
	}

	/**
	 * Time of the last error record written, used to throttle error logging.
	 */
	long timeError;
	void log(String label, Exception e) {
		log( label, e, null, null );
	}
	/**
	 * Writes one record tagged with the gateway name, URL and user. Info records are always
	 * written. The first error uses errorTime. A later error is dropped when it falls within
	 * alertInterval of the last one written: with alertInterval 60000, errors at T, T+30 s and
	 * T+70 s produce records at T and T+70 s. timeError is added when the throttle time differs
	 * from the error start.
	 */
	void log(String label, Exception e, String addLabel, String addValue) {
		if ( e!=null ) {
			if ( timeError==0 ) {
				timeError= errorTime;
			} else {
				long t= System.currentTimeMillis();
				if ( t < timeError+alertInterval ) return;
				timeError= t;
			}
		}
		logRecord.fill( e==null?"info":"error", "jeefs-gw."+ label );
		logRecord.addField("name", srvConfig.getName());
		logRecord.addField("url", ((SmbEndpointDefinition)config).getUrl());
		logRecord.addField("user", ((SmbEndpointDefinition)config).getUser());
		if ( addLabel!=null ) logRecord.addField(addLabel, addValue);
		if ( e!=null ) {
			logRecord.setError(e);
			if ( timeError!=errorTime ) logRecord.addField("timeError", sdf.format( new Date(errorTime) ));
		}
		logWriter.print(logRecord);
		logWriter.flush();
	}

	/**
	 * Handles "rename X" and "copy X", with X resolved against the directory handle; other
	 * commands are ignored.
	 */
	void site(SmbFile f, String s) throws IOException {
		if ( s.startsWith("rename ") ) {
			SmbFile smb= new SmbFile(smbClient, s.substring(7));
			f.renameTo(smb);
		} else if ( s.startsWith("copy ") ) {
			SmbFile smb= new SmbFile(smbClient, s.substring(5));
			f.copyTo(smb);
		}
	}

	/**
	 * Mail messages are accepted and discarded.
	 */
	synchronized boolean sendMessage(MailMessage mm, Properties prop) throws JMSException,FatalException { return true; }
	void flush() { }
	boolean isSelfAcknowledge() { return false; }


	/**
	 * Prints the SMB status code that smbDir treats as a missing file.
	 */
	public static final void main( String args[] ) throws Exception {
		System.err.println("NT_STATUS_NO_SUCH_FILE="+SmbException.NT_STATUS_NO_SUCH_FILE);
	}
}
