/*
 * Polls POP3 and IMAP mailboxes and forwards each mail to a queue, running as a thread over the
 * accounts placed in list. run() builds the QueueClient peer and calls receive() for each account.
 * receive() opens either its own PopClient or a JavaMail store, works out which message numbers to
 * read, and forwards each mail in one of two forms: the raw mail written to a temporary .eml file,
 * or a MailMessage built by setMailMessage() and saveMultiPart(). A mail is deleted from the
 * server or recorded as read only after the queue accepts it. Per-account "<email>.lst" files or
 * the accounts store remember which UIDs were already forwarded.
 */
package zenvizo.jms.gw;

import com.sun.mail.util.QPDecoderStream;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;
import javax.mail.util.SharedByteArrayInputStream;

import zenvizo.jms.JBodyPart;
import zenvizo.jms.MailMessage;
import zenvizo.jms.filter.MessageFilter;
import zenvizo.server.Manager;
import zenvizo.util.ClassVersion;
import zenvizo.util.LogRecord;
import zenvizo.util.MailAccount;
import zenvizo.util.MimeCodec;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Thread whose run() reads every account in list once and then sets finished. receive() and
 * setMailMessage() are public and also run with mailClient null; then, with no peer, each mail is
 * written to a local .jmsg file instead of a queue.
 */
@ClassVersion(date={"29/04/2008","30/04/2008","09/05/2008","14/05/2008","04/06/2008","24/06/2008",
                    "18/09/2008","01/10/2008","04/10/2008","10/10/2008","16/12/2008","29/12/2008",
                    "20/02/2009","02/03/2009","01/04/2009","28/04/2009","28/07/2009"}, 
              reason={"Pop3Checker: write in .lst is made after mail processing",
                      "use-rfc822 forced when used by SpamWars"+
                      " -  use .lst if exists even if !keepMailsAfterRead"+
                      " -  change smtpxxx.eml -> popgwxxx.eml in repository/var/jeefsgw/SP4MWARS_READ",
                      "debug trace in tmp file + remove mail content from debug"+
                      " - Close POP3Checker socket after read", 
                      "POP3Checker socket was not closed on constructor exception"+
                      " + open socket after lock",
                      "improved error handling in POP3Checker"+
                      " + decode asian/russian text",
                      "add sujbect/from/date in log for each received mail", 
                      "bug fixed : msg was deleted without testing queue-sending OK", 
                      "add pop/imap session timeout (120000 ms = 2 mn)",
                      "PopClient replaces javax.mail.pop for SpamWars"+
                      " - can be disabled using system property USE_SW_POP_CLIENT=false", 
                      "pop maintenance operations",
                      "handle JavaMail bug id 4638741 (JavaMail does not handle in-spec Internet group addresses properly)",
                      "bug fixed : mailsToRead was not correctly initialized"+
                      " when ma.isWebmailMode() && !ma.isLeaveMessagesOnServer()",
                      "break mail-reading loop on SocketException",
                      "bug fixed : chunk spaces in attachments file names",
                      "use MimeCodec.decode() on attachment names",
                      "bug fixed : imap + isWebMail",
                      "bug fixed : attachment files were always removed in 'Zenvizo' mode"})
public class MailReader extends Thread {
   //--------------------------------------------------------------------------- 
   private final static String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
   // Logger named "smtp" that receives the short per-mail and per-account summary lines; log4j
   // below carries the detailed debug traces and stack traces.
   private static Log swlog = LogFactory.getLog("smtp");
   private static Log log4j = LogFactory.getLog(MailReader.class);
   // _debug_ switches the verbose output written to debugWriter, which defaults to standard error
   // with auto-flush; the MailClient constructor copies both from the client.
   private boolean _debug_;
   private PrintWriter debugWriter = new PrintWriter(System.err, true);
   private MailEndpointDefinition config;
   // Per-reader instance of the client's MailAccounts class, or null when none is configured or it
   // failed to load. When null, receive() skips every accounts-store notification, and a new POP3
   // list file is created empty instead of being backed by the accounts store.
   MailAccounts mailAccounts;
   // Queue sender for forwarded mails. run() replaces whatever the constructor copied with a fresh
   // QueueClient; when it stays null, as with the default constructor, receive() writes mails to
   // local files instead.
   AbstractClient peer;
   MailClient mailClient;
   // Accounts to read on the next run(); they must be added before the thread starts, and run()
   // clears the list when done.
   ArrayList<MailAccount> list = new ArrayList<MailAccount>();
   // Set to true as the last step of run(), after every account has been tried or the queue client
   // could not be created.
   boolean finished;
   // Header names kept out of the generic header list in setMailMessage(), because those values go
   // into dedicated MailMessage fields. The lookup uses the exact, case-sensitive name, so a
   // header spelled "SUBJECT" still lands in the generic list.
   static Map<String,String> unwantedHeader = new HashMap<String,String>();
   static {
      unwantedHeader.put("Date","");
      unwantedHeader.put("From","");
      unwantedHeader.put("To","");
      unwantedHeader.put("Subject","");
      unwantedHeader.put("Content-Type","");
      unwantedHeader.put("Delivered-To","");
      unwantedHeader.put("Cc","");
   }
   //------------------------------------------------------------------------
   int debugLevel;
   // Server-wide log record and writer taken from Manager in the MailClient constructor; log()
   // uses them only when bit 1 of debugLevel is set.
   LogRecord logRecord;
   PrintWriter logWriter;
   // Email of the account being read, or "" when it has none. It names the "<email>.lst" state
   // files and appears in every log() line.
   String emailAddress;
   // Whether mails stay on the server. receive() overwrites it from the account at the start of
   // each call, so a value set through setKeepMailAfterRead() is replaced on every receive().
   boolean keepMailsAfterRead;
   // True only through the default constructor. When false, receive() applies checkFilter() and
   // tags each MailMessage with the server configuration name instead of "standalone".
   boolean standalone;
   File outputdir;
   String thName;
   // Two-digit year, month, day, then hours and minutes; used only by getSummary(Message) for the
   // sent date.
   SimpleDateFormat logsdf = new SimpleDateFormat("yy/MM/dd HH:mm");
   int nbMailToRead; // 0=all / >0 = nb first mails /<0 = nb last mails
   //------------------------------------------------------------------------
   public MailReader() {
      // debugLevel 14 sets bits 2, 4 and 8. Bit 4 makes log() return at once, so nothing is logged
      // until receive() replaces debugLevel with the account's level.
      debugLevel=14;
      keepMailsAfterRead=true;
      standalone=true;
      thName="MailReader";
   }
   //------------------------------------------------------------------------
   public void setKeepMailAfterRead(boolean keep) {
      keepMailsAfterRead=keep;
   }
   public void setPrintWriter(PrintWriter writer) {
      this.debugWriter=writer;
   }
   public void setDebug(boolean debug) {
      _debug_=debug;
   }
   public void setOutputDir(File dir) {
      this.outputdir=dir;
   }
   public void setNbMailToRead(int nb) {
      this.nbMailToRead=nb;
   }
   //------------------------------------------------------------------------
   public MailReader(MailClient mc, int nbThread) {
      // Copies the client's debug output, endpoint configuration and peer. standalone keeps its
      // default false, so filters and the server configuration name apply to every mail this
      // reader builds.
      mailClient=mc;
      _debug_=mc._debug_;
      debugWriter=mc.debugWriter;
      config=(MailEndpointDefinition)mc.config;
      peer=mc.peer;
      if (mc.mailAccounts != null) {
         try {
            // Creates a separate instance of the client's MailAccounts class through its
            // no-argument constructor, so readers do not share one object. If that fails, the
            // error is logged and mailAccounts stays null, which turns off every accounts-store
            // feature in receive().
            mailAccounts=(MailAccounts)Class.forName(mc.mailAccounts.getClass().getName()).newInstance();
         } catch(Throwable t) {
            swlog.error("error loading MailAccounts class "+mc.mailAccounts.getClass().getName(), t);
            if (_debug_) {
               t.printStackTrace(debugWriter);
            }
         }
      }
      thName="MailReader-"+nbThread;
      // Readers for the server configuration named SP4MWARS_REGISTER get the RegMailReader-
      // prefix: thread 3 becomes "RegMailReader-3" instead of "MailReader-3". receive() gives this
      // name to the current thread while it reads.
      if ("SP4MWARS_REGISTER".equals(mc.srvConfig.getName())) {
         thName="RegMailReader-"+nbThread;
      }
      logRecord=Manager.getInstance().getLogRecord();
      logWriter=Manager.getInstance().getLogWriter();
   }
   //------------------------------------------------------------------------
   public void run() {
      // Reads every queued account once. The queue client is created here, so run() needs a reader
      // built with the MailClient constructor.
      try {
         long t0 = System.currentTimeMillis();
         // A new QueueClient in the mail-to-JMS direction is built on every run, replacing the
         // peer copied from the client, and it is given the client's JMS server.
         peer = new QueueClient(mailClient.srvConfig,JmsGateway.FROM_MAIL_TO_JMS,JmsGateway.TO);
         peer.setJmsServer(mailClient.jmsServer);
         for(int i=0;i<list.size();i++) {
            try {
               receive(list.get(i));
            } catch(Exception e) {
               mailClient.log("mailgw-read",e,
                              "account-"+i, 
                              list.get(i).getUser()+"@"+list.get(i).getProto()+"://"+list.get(i).getHost()+
                              ":"+list.get(i).getPort()+"/"+list.get(i).getMbox());
            }
         }
         if (_debug_) {
            debugWriter.println("["+getName()+"] as read "+list.size()+" mail account in "+
                                (System.currentTimeMillis()-t0)+" ms.");
         }
      } catch(Exception e) {
         e.printStackTrace();
      }
      // The account list is emptied and finished is set even when creating the queue client
      // failed, because the outer catch only prints the stack trace.
      list.clear();
      finished=true;
   }
   //------------------------------------------------------------------------
   // CHECKSTYLE:OFF
   public void receive(MailAccount ma) throws FatalException {
      // Reads one account end to end: choose the client, compute the message numbers, forward each
      // mail, delete or record it once the queue accepts it, then close everything in finally.
      // Most errors are logged and reported through notifyUserError rather than thrown.
      // FatalException is thrown from the MessagingException handler when the cause is a
      // SocketException and the server configuration stops on network errors.
      boolean useSpamWarsPopClient = "true".equals(System.getProperty("SP4MWARS"));
      boolean readHeaderOnly = false;
      HashMap<String,String> reinjectedMap = null;
      // The built-in PopClient does the reading only when SP4MWARS is "true", the protocol is pop3
      // and USE_SW_POP_CLIENT is not "false"; an imap account, for example, always goes through
      // JavaMail.
      if (!"pop3".equals(ma.getProto())||"false".equals(System.getProperty("USE_SW_POP_CLIENT"))) {
         useSpamWarsPopClient = false;
      }
      if (useSpamWarsPopClient && mailAccounts != null) {
         readHeaderOnly = "true".equals(System.getProperty("READ_POP_HEADER_ONLY"));
      }
      //------------------------------------------------------------------------
      keepMailsAfterRead=ma.isLeaveMessagesOnServer();
      //------------------------------------------------------------------------
      String oldName=getName();
      debugLevel=ma.getDebugLevel();
      emailAddress=ma.getEmail()!=null?ma.getEmail():"";
      // The server configuration's polling timeout is pushed into the account only when a
      // MailClient is attached.
      if (mailClient != null) ma.setPollingTimeout(mailClient.srvConfig.getPollingTimeout());
      if (debugLevel > 0) {
         log4j.debug("read mail for account "+ma.toString(true)+
                     " - keepMailsAfterRead="+keepMailsAfterRead);
      }
      // The clients, session, store and trace stream are declared outside the try so the finally
      // block can close them whichever step failed.
      PopClient popClient=null;
      File popTrace=null;
      FileOutputStream osTrace=null;
      Session session=null;
      Store store=null;
      try {
         // The thread carries the reader's name while reading so traces identify it; the finally
         // block restores the previous name.
         Thread.currentThread().setName(thName);
         if (useSpamWarsPopClient) {
            popClient = new PopClient(mailAccounts, ma);
         } else {
            Properties props = StringUtility.cloneProperties(System.getProperties());
            // For SSL accounts the pop3 socket factory becomes the default SSL factory, with no
            // fallback to a plain socket and with server identity checking on. Both port keys take
            // the account port as text. Security.addProvider does nothing when a provider of that
            // name is already installed, so repeated reads do not stack providers.
            if (ma.isSsl()) {
               Security.addProvider(new Provider());
               props.put("mail.pop3.socketFactory.class", SSL_FACTORY);
               props.put("mail.pop3.socketFactory.fallback", "false");
               props.put("mail.pop3.ssl.checkserveridentity", "true");
               props.put("mail.pop3.port", ""+ma.getPort());
               props.put("mail.pop3.socketFactory.port", ""+ma.getPort());
            }
            // Secured authentication turns on APOP for POP3 logins.
            if (ma.isSecuredAuth()) props.put("mail.pop3.apop.enable", "true");
            if ("pop3".equals(ma.getProto())) {
               // Read and connect timeouts default to PopClient.DEFAULT_TIMEOUT only when the
               // system properties do not already set them, so a value given with -D takes
               // precedence. Any protocol other than pop3 gets the imap keys.
               if (props.getProperty("mail.pop3.timeout")==null) {
                  props.put("mail.pop3.timeout", ""+PopClient.DEFAULT_TIMEOUT);
               }
               if (props.getProperty("mail.pop3.connectiontimeout")==null) {
                  props.put("mail.pop3.connectiontimeout", ""+PopClient.DEFAULT_TIMEOUT);
               }
            } else {
               if (props.getProperty("mail.imap.timeout")==null) {
                  props.put("mail.imap.timeout", ""+PopClient.DEFAULT_TIMEOUT);
               }
               if (props.getProperty("mail.imap.connectiontimeout")==null) {
                  props.put("mail.imap.connectiontimeout", ""+PopClient.DEFAULT_TIMEOUT);
               }
            }
            session = Session.getInstance(props);
         }
         // A session trace is captured only when debug logging is enabled and the account debug
         // level is positive. JavaMail or the PopClient writes its protocol dialogue to a
         // temporary dbg-popgw*.eml file, which the finally block filters, logs and deletes.
         if (log4j.isDebugEnabled() && debugLevel > 0) {
            popTrace=File.createTempFile("dbg-popgw", ".eml");
            popTrace.deleteOnExit();
            osTrace=new FileOutputStream(popTrace);
            PrintStream psTrace = new PrintStream(osTrace);
            if (session != null) {
               session.setDebugOut(psTrace);
               session.setDebug(true);
            } else {
               popClient.setDebugOut(psTrace);
               popClient.setDebug(true);
            }
         }
         // The PopClient must be connected and logged on before any of the list, stat, top or retr
         // calls below.
         if (useSpamWarsPopClient) {
            popClient.connect();
            popClient.logon();
         }
         String pass = ma.getPassword();
         Map<Integer,String> mailsToRead = null;
         // UID-based selection applies to accounts kept on the server, to webmail mode, and to
         // every account when the accounts class reports isSpamWars(). For POP3 accounts
         // mailsToRead then maps message numbers to UIDs. It stays null otherwise, and a plain
         // numeric range is read instead.
         if (ma.isLeaveMessagesOnServer() || ma.isWebmailMode() ||
             (mailAccounts != null && mailAccounts.isSpamWars())) {
            if (ma.isLeaveMessagesOnServer()) keepMailsAfterRead=true;
            if ("pop3".equals(ma.getProto())) {
               File dir;
               // Without a MailClient the list files go to GWMAIL under the working directory,
               // which is created if needed.
               if (mailClient != null) {
                  dir=mailClient.msgReadDir;
               } else {
                  dir=new File(System.getProperty("user.dir")+File.separator+"GWMAIL");
                  dir.mkdirs();
               }
               File fp = new File(dir, emailAddress+".lst");
               // A missing list file is created empty when there is no MailAccounts class, so
               // the UIDLs of the forwarded mails are kept in it. For SpamWars accounts the UIDLs
               // go into the database, and the file holds a single marker line that makes
               // fp.exists() true on the next pass.
               if (!fp.exists() && (keepMailsAfterRead || ma.isWebmailMode())) {
                  try {
                     boolean dbg = _debug_;
                     // The list is built with debug output when either the reader debug flag or a
                     // positive account debug level asks for it.
                     if (!dbg && debugLevel > 0) {
                        dbg = true;
                     }
                     if (mailAccounts == null) {
                        new FileOutputStream(fp).close();
                     } else if (mailAccounts.isSpamWars()) {
                        mailAccounts.createReadMailList(ma, "24h", dbg);
                        PrintWriter pw=new PrintWriter(new FileOutputStream(fp), true);
                        pw.println("UIDLS_ARE_STORED_IN_DATABASE");
                        pw.flush();
                        pw.close();
                     }
                  } catch(Throwable t) {
                     // A failure here is only logged. If it leaves no list file, the check below
                     // is skipped and the account falls back to a numeric range.
                     log4j.error("PopClient CTRL file error", t);
                  }
               }
               if (fp.exists()) {
                  try {
                     boolean dbg = _debug_;
                     if (!dbg && debugLevel > 0) {
                        dbg = true;
                     }
                     // On the JavaMail path, a temporary PopClient is opened only to compute the
                     // list of new mails. Its POP session ends right after process(), and the
                     // actual reading is done by JavaMail; the client stays open to record the
                     // UIDLs of the forwarded mails and is closed in the finally block.
                     if (popClient == null) {
                        popClient = new PopClient(mailAccounts, ma,
                                                  fp.getAbsolutePath(), dbg, debugWriter);
                        popClient.connect();
                        popClient.logon();
                     } else {
                        popClient.setStatusFile(fp);
                     }
                     // initialize() followed by process() yields the mails still to forward;
                     // below, its keys are used as message numbers and its values as UIDs.
                     popClient.initialize();
                     mailsToRead = popClient.process();
                     if (!useSpamWarsPopClient) {
                        popClient.maintenance();
                        popClient.sendCommand("QUIT");
                     }
                  } catch(IllegalStateException ise) {
                     log4j.error("PopClient ISE error", ise);
                     popClient.maintenance();
                     popClient.close();
                     throw ise;
                  } catch(IOException ioe) {
                     log4j.error("PopClient IO error", ioe);
                     popClient.maintenance();
                     popClient.close();
                     throw ioe;
                  } catch(Throwable t) {
                     log4j.error("PopClient General error", t);
                     popClient.maintenance();
                     popClient.close();
                     throw new IOException(t);
                  }
               }
            }
         }
         log4j.debug("keepMailsAfterRead="+keepMailsAfterRead);
         Folder folder=null;
         FetchProfile fetchProfile=null;
         if (!useSpamWarsPopClient) {
            // The JavaMail store URL combines protocol, host, port, mailbox, user and password.
            // The default folder serves only to look up the account's mailbox by name.
            URLName url = new URLName(ma.getProto(),
                                      ma.getHost(), ma.getPort(),
                                      ma.getMbox(),
                                      ma.getUser(), pass);
            store=session.getStore(url);
            store.connect();
            folder=store.getDefaultFolder();
            if (folder == null) {
               throw new FatalException("No default folder");
            }
            folder=folder.getFolder(ma.getMbox());
            if (folder == null) {
               throw new FatalException("Invalid folder");
            }
            // READ_WRITE is needed only when mails are deleted, because setting the DELETED flag
            // requires a writable folder.
            if (keepMailsAfterRead) {
               folder.open(Folder.READ_ONLY);
            } else {
               folder.open(Folder.READ_WRITE);
            }
            // FetchProfile lets JavaMail fetch envelopes, flags and the listed headers for all
            // selected messages in one go. SPAMWARS-WM-ID is added in webmail mode because the
            // loop scans for that header.
            fetchProfile=new FetchProfile();
            fetchProfile.add(FetchProfile.Item.ENVELOPE);
            fetchProfile.add(FetchProfile.Item.FLAGS);
            fetchProfile.add("X-mailer");
            if (ma.isWebmailMode()) fetchProfile.add("SPAMWARS-WM-ID");
         }
         int[] messIdx=null;
         String[] messUid=null;
         // Without a UID map the message numbers form a plain range. nbMailToRead 0 reads all
         // messages; otherwise |nbMailToRead| of them are read when the mailbox holds more.
         // Example: with 10 messages, nbMailToRead -3 gives 10, 9, 8 and nbMailToRead 3 gives 1,
         // 2, 3. With 2 messages and nbMailToRead 5, both are read.
         if (mailsToRead == null) {
            int nbTotalMessages;
            if (!useSpamWarsPopClient) {
               nbTotalMessages=folder.getMessageCount();
            } else {
               // Stat: fist item is number of messages
               nbTotalMessages=popClient.statCmd()[0];
            }
            int messageToRead = nbTotalMessages;
            if (nbMailToRead != 0 && nbTotalMessages > Math.abs(nbMailToRead)) {
               messageToRead=Math.abs(nbMailToRead);
            }
            // The count is logged here except for IMAP accounts with a MailClient that keep mails
            // or run in webmail mode. Those are filtered again against the list file below and
            // logged there with the reduced count.
            if (messageToRead > 0 && 
                ( !"imap".equals(ma.getProto()) || 
                  mailClient == null ||
                  (!keepMailsAfterRead && !ma.isWebmailMode()) 
                ) 
               ) {
               
               log("message-number", messageToRead+" messages on server", null);
               swlog.info(messageToRead+" mail(s) on server for "+ma.toString());
               log4j.debug(messageToRead+" mail(s) on server for "+ma.toString());
            }
            if (_debug_) {
               debugWriter.println("--> "+messageToRead+" messages on server");
            }
            messIdx=new int[messageToRead];
            if (nbMailToRead < 0) {
               // read n last mail
               for(int i=0;i<messIdx.length;i++) {
                  messIdx[i]=nbTotalMessages-i;
               }
            }
            else {
               // read n first mails (0=all)
               for(int i=0;i<messIdx.length;i++) {
                  messIdx[i]=i+1;
               }
            }
         } else {
            if (mailsToRead.size() > 0) {
               log("message-number", mailsToRead.size()+" messages to read", null);
               swlog.info(mailsToRead.size()+" mail(s) on server for "+ma.toString());
               log4j.debug(mailsToRead.size()+" mail(s) on server for "+ma.toString());
            } else if (ma.getDebugLevel() > 0) {
               swlog.info("No mail on server for "+ma.toString());
            }
            if (_debug_) {
               debugWriter.println("--> "+mailsToRead.size()+" messages to read");
            }
            // messIdx and messUid are parallel arrays: entry i holds the message number and the
            // UID of the same mail, in the map's iteration order.
            messIdx=new int[mailsToRead.size()];
            messUid=new String[messIdx.length];
            int i=0;
            Iterator<Integer> it=mailsToRead.keySet().iterator();
            while(it.hasNext()) {
               Integer in = it.next();
               messIdx[i]=in.intValue();
               messUid[i++]=mailsToRead.get(in);
            }
         }
         Message[] msgs=null;
         int messageCount=0;
         // On the JavaMail path the Message objects are looked up by number and prefetched. The
         // PopClient path works on message numbers alone and leaves msgs null.
         if (!useSpamWarsPopClient) {
            msgs = folder.getMessages(messIdx);
            messageCount=msgs.length;
            folder.fetch(msgs, fetchProfile);
         } else {
            messageCount=messIdx.length;
         }
         // For IMAP accounts kept on the server, "<email>.lst" holds one "uid index" line per mail
         // already forwarded. Only mails whose UID is not listed are kept, and their lines are
         // appended once the queue has accepted them.
         if ("imap".equals(ma.getProto()) && mailClient != null &&
             (keepMailsAfterRead || ma.isWebmailMode())) {
            HashMap<String,String> map=new HashMap<String,String>();
            File fp=new File(mailClient.msgReadDir, emailAddress+".lst");
            // Opening the list file for append creates it empty when missing, so the read just
            // below finds it; nothing is written through this stream.
            PrintWriter outFile = new PrintWriter(new BufferedOutputStream(new FileOutputStream(fp, true)));
            if (fp.exists()) {
               BufferedReader br = new BufferedReader(new FileReader(fp));
               String line;
               while( (line=br.readLine())!=null ) {
                  // Lines written by this class hold a UID followed by a message number or a
                  // Message-ID. The first token is the key tested below, so a listed UID counts as
                  // forwarded whatever its current message number.
                  StringParser sp=new StringParser(line);
                  String uidl=sp.nextToken();
                  String mid=sp.nextToken();
                  map.put(uidl, mid);
               }
               br.close();
            }
            ArrayList<Integer> list = new ArrayList<Integer>();
            ArrayList<String> listUid = new ArrayList<String>();
            // A message is kept only if its IMAP UID, obtained through UIDFolder, is not in the
            // file. messIdx and messUid are then rebuilt from the kept messages, and the Message
            // objects are fetched again for that subset. Example: five messages, two of whose UIDs
            // are listed, leave three to read.
            for(int i=0;i<msgs.length;i++) {
               String uid =""+((UIDFolder)folder).getUID(msgs[i]);
               if (map.get(uid) == null) {
                  list.add(messIdx[i]);
                  listUid.add(uid);
               }
            }
            outFile.flush();
            outFile.close();
            messIdx=new int[list.size()];
            messUid=new String[list.size()];
            for(int i=0;i<list.size();i++) {
               messIdx[i]=list.get(i);
               messUid[i]=listUid.get(i);
            }
            if (list.size() > 0) {
               log("message-number", list.size()+" messages on server", null);
               swlog.info(list.size()+" mail(s) on server for "+ma.toString());
               log4j.debug(list.size()+" mail(s) on server for "+ma.toString());
            }
            if (_debug_) {
               debugWriter.println("--> "+list.size()+" messages to read");
            }
            msgs = folder.getMessages(messIdx);
            messageCount=msgs.length;
            folder.fetch(msgs, fetchProfile);
         }

         // A paused account with a linked user is reported as a licence error but is still read;
         // each mail it forwards then carries pause=true.
         if (ma.isPause() && ma.getSp4mwarsUser() != null && mailAccounts != null) {
            mailAccounts.notifyUserError(ma, new Exception("no license"), false);
         }

         // Every MailMessage name in this pass starts with the current time in milliseconds,
         // followed by a five-digit message position.
         String baseName=""+System.currentTimeMillis();
         // The accounts store is notified before reading. For isSpamWars() stores, the shared
         // endpoint configuration is switched to RFC822 mode, which then holds for every later
         // mail and account read with this configuration.
         if (mailAccounts != null) {
            mailAccounts.notifyBeforeRead(ma);
            if (mailAccounts.isSpamWars()) {
               // for SpamWarsStandAlone
               config.setUseRfc822(true);
            }
         }
         // The loop stops after messageCount mails, and also after |nbMailToRead| when a limit is
         // set. The messageLoop label lets the header scan below jump straight to the next mail.
         messageLoop: for (int i=0;i<messageCount && (nbMailToRead == 0 || i<Math.abs(nbMailToRead));i++) {
            if (_debug_) {
               debugWriter.println("--> reading message "+(i+1));
            }
            log4j.debug("--> reading message "+(i+1));
            MailMessage mm=null;
            try {
               // The MailMessage conversion runs only outside RFC822 mode. In RFC822 mode mm stays
               // null and the raw mail goes to the queue as a file.
               if (config == null || !config.isUseRfc822()) {
                  mm=new MailMessage();
                  if (!standalone) {
                     // A mail rejected by the filters is skipped without being sent, deleted or
                     // recorded, so it is seen again on the next pass.
                     if (!checkFilter(msgs[i], ma.getEmail())) continue;
                     mm.setSourceName(mailClient.srvConfig.getName());
                  }
                  else mm.setSourceName("standalone");
                  // The position is zero-padded to five digits: the seventh mail is named
                  // "<base>_00007".
                  String s = ""+(i+1);
                  while(s.length()<5) s="0"+s;
                  mm.setName(baseName+"_"+s);
                  if (mailClient != null) {
                     setMailMessage(mm,msgs[i]);
                  }
               }

               // When a queue peer exists, the mail is sent with properties describing the
               // account. These include the password, the domain, the first-read and pause states,
               // and the UID as mail-id when it is known.
               if (peer != null) {
                  boolean msgSentInQueue=false;
                  Properties prop = new Properties();
                  prop.put("gatewayProperties/host", ma.getHost());
                  prop.put("gatewayProperties/port", ""+ma.getPort());
                  prop.put("gatewayProperties/user", ma.getUser());
                  prop.put("gatewayProperties/password", ma.getPassword());
                  prop.put("gatewayProperties/protocol", ma.getProto());
                  prop.put("gatewayProperties/isSsl", ma.isSsl()+"");
                  prop.put("gatewayProperties/leaveOnServer", ma.isLeaveMessagesOnServer()+"");
                  prop.put("gatewayProperties/wmMode", ma.isWebmailMode()+"");
                  if (ma.getEmail() != null) {
                     prop.put("gatewayProperties/email", ma.getEmail());
                  }
                  if (ma.getDomainId() != null && ma.getDomainId().length() > 0) {
                     prop.put("domain-id", ma.getDomainId());
                  }
                  if (mailAccounts != null) {
                     // firstRead is "true" when the account's time is zero or negative.
                     prop.put("firstRead", ma.getTime() <= 0 ? "true" : "false");
                  }  
                  if (ma.isPause()) {
                     prop.put("pause", "true"); // no user license for MA pause
                  }
                  if (messUid != null && messUid[i] != null) prop.put("mail-id", messUid[i]);
                  // CHECKSTYLE:OFF
                  if (config.isUseRfc822()) {
                     boolean headerOnlyMail=false;
                     prop.put("SourceName",mailClient.srvConfig.getName());
                     File msgReadDir = mailClient.msgReadDir;
                     File file;
                     // The raw mail is written to a popgw*.eml temporary file in the message-read
                     // directory before being handed to the queue.
                     file = File.createTempFile("popgw",".eml",mailClient.msgReadDir);
                     // write RFC822 message to temp file
                     if (useSpamWarsPopClient) {
                        // For webmail accounts read by the PopClient, topCmd returns the header
                        // map first. A mail already carrying SPAMWARS-WM-ID has its UID recorded
                        // as read and is skipped without being retrieved.
                        if (!ma.isPause() && ma.isWebmailMode()) {
                           HashMap<String,String> map = popClient.topCmd(messIdx[i]);
                           if (map.get("SPAMWARS-WM-ID") != null) {
                              swlog.info("Msg "+(i+1)+" for "+ma.getEmail() +
                                         " contains already-processed header - skipped.");
                              log4j.debug("Msg "+(i+1)+" for "+ma.getEmail() +
                                          " contains already-processed header - skipped.");
                              popClient.update(ma.getEmail(), messUid[i]);
                              continue;
                           }
                           if (ma.getDebugLevel() > 0) {
                              swlog.info("Msg "+(i+1)+" for "+ma.getEmail() +
                                         " read in file "+file.getName());
                           }
                           popClient.retrCmd(messIdx[i], file);
                        } else {
                           if (ma.getDebugLevel() > 0) {
                              swlog.info("Msg "+(i+1)+" for "+ma.getEmail() +
                                         " read in file "+file.getName());
                           }
                           popClient.retrCmd(messIdx[i], file);
                        }
                     } else {
                        // On the JavaMail path, webmail mode scans the headers for the
                        // SPAMWARS-WM-ID marker and the Message-ID. A marked mail is remembered in
                        // reinjectedMap as UID to Message-ID, is written to the list file after
                        // the loop, and is skipped.
                        if (ma.isWebmailMode()) {
                           boolean found=false;
                           String messId=null;
                           log4j.debug("searching for REINJECT_HEADER");
                           for(Enumeration<Header> en=msgs[i].getAllHeaders();en.hasMoreElements();) {
                              Header header = en.nextElement();
                              log4j.debug("header ["+header.getName()+"]=["+header.getValue()+"]");
                              if (header.getName().equals("SPAMWARS-WM-ID")) {
                                 found=true;
                              } else if (header.getName().equals("Message-ID")) {
                                 messId=header.getValue();
                              }
                              if (found && messId != null) break;
                           }
                           if (found) {
                              log4j.debug("Msg "+(i+1)+" for "+ma.getEmail() +
                                          " contains already-processed header - skipped.");
                              swlog.info("Msg "+(i+1)+" for "+ma.getEmail() +
                                         " contains already-processed header - skipped.");
                              String uid =""+((UIDFolder)folder).getUID(msgs[i]);
                              if (reinjectedMap == null) reinjectedMap=new HashMap<String,String>();
                              reinjectedMap.put(uid, messId);
                              continue messageLoop;
                           }
                        }
                        FileOutputStream fos = new FileOutputStream(file);
                        msgs[i].writeTo(fos);
                        fos.flush();
                        fos.close();
                     }
                     if (_debug_) {
                        debugWriter.println("RFC822 Message wrote in file "+file.getAbsolutePath());
                     }
                     log4j.debug("RFC822 Message wrote in file "+file.getAbsolutePath()+
                                 " with prop "+hidePassword(prop));
                     // sendMessage returns whether the queue accepted the file; that result alone
                     // decides the deletion and recording steps below.
                     msgSentInQueue=((QueueClient)peer).sendMessage(file, prop);
                     // The summary line reads like "Msg 3 (email) uid -> popgw123.eml : [subject *
                     // sender * date]", with the uid part only when a UID is known.
                     StringBuilder sb=new StringBuilder("Msg ");
                     sb.append(i+1).append(" (").append(ma.getEmail()).append(")");
                     if (messUid!=null && messUid[i]!=null) sb.append(" ").append(messUid[i]);
                     sb.append(" -> ").append(file.getName()).append(" : ");
                     if (useSpamWarsPopClient) {
                        sb.append(getSummary(popClient));
                     } else {
                        sb.append(getSummary(msgs[i]));
                     }
                     swlog.info(sb.toString());
                     log4j.debug(sb.toString());
                     // Counting received mails is skipped for the registration address. Any
                     // failure here, including a missing accounts instance, is ignored, because
                     // the mail is already queued.
                     try {
                        if (!ma.getEmail().equals(mailAccounts.getRegistrationAddress())) {
                           mailAccounts.addReceivedMail(ma.getEmail());
                        }
                     } catch(Throwable t) {}
                  } else {
                     // save a copy in BACKUP_MAIL
                     if (ma.getEmail().equals(System.getProperty("SAVE_MAIL"))) {
                       // The copy is made only for the account whose email equals the SAVE_MAIL
                       // system property, into BACKUP_MAIL under the zenvizo.base directory;
                       // failures are ignored.
                       try {
                         File dir = new File(System.getProperty("zenvizo.base"),"BACKUP_MAIL");
                         dir.mkdirs();
                         File file = File.createTempFile("mail_", ".eml", dir);
                         FileOutputStream fos = new FileOutputStream(file);
                         msgs[i].writeTo(fos); 
                         fos.flush();
                         fos.close();
                       } catch(Exception e) {}
                     }
                     msgSentInQueue=peer.sendMessage(mm, prop);
                  }
                  if (_debug_) debugWriter.println("Message sent to peer "+peer+" with properties "+hidePassword(prop));
                  prop.clear();
                  // Once the queue accepts a mail, webmail accounts with a PopClient delete it at
                  // once. Otherwise, mails not kept are deleted, either by a JavaMail DELETED flag
                  // applied at expunge or close, or by a PopClient delete. Kept mails read with a
                  // PopClient have their UID recorded instead. A mail the queue rejects is left
                  // untouched and comes back on the next pass.
                  if (msgSentInQueue && popClient != null && ma.isWebmailMode()) {
                     if (ma.getDebugLevel() > 0) {
                        swlog.info("Msg "+(i+1)+" for "+ma.getEmail() +
                                   " "+(messUid!=null?"("+messUid[i]+")":"")+
                                   " has been deleted from server");
                     }
                     popClient.deleteCmd(messIdx[i]);
                  } else if (msgSentInQueue && !keepMailsAfterRead) {
                     if (!useSpamWarsPopClient) {
                        msgs[i].setFlag(Flags.Flag.DELETED,true);
                     } else {
                        if (ma.getDebugLevel() > 0) {
                           swlog.info("Msg "+(i+1)+" for "+ma.getEmail() +
                                      " "+(messUid!=null?"("+messUid[i]+")":"")+
                                      " has been deleted from server");
                        }
                        popClient.deleteCmd(messIdx[i]);
                     }
                  } else if (msgSentInQueue && keepMailsAfterRead && popClient != null) {
                     if (ma.getDebugLevel() > 0) {
                        swlog.info("Msg "+(i+1)+" for "+ma.getEmail() +
                                   " has been recorded in UIDL database has "+messUid[i]);
                     }
                     
                     popClient.update(ma.getEmail(), messUid[i]);
                  }
                  // Each forwarded IMAP mail kept on the server appends a "uid number" line to the
                  // list file, so the filter above skips it next time.
                  if (msgSentInQueue && "imap".equals(ma.getProto()) && mailClient != null &&
                      (keepMailsAfterRead || ma.isWebmailMode())) {
                     PrintWriter uidFile = new PrintWriter(new FileOutputStream(
                        new File(mailClient.msgReadDir, emailAddress+".lst"), true));
                     uidFile.println(messUid[i]+" "+messIdx[i]);
                     uidFile.flush();
                     uidFile.close();
                  }
               } else {
                  // Without a peer and without a MailClient, each mail is saved as pop###.jmsg in
                  // outputdir or in the working directory; the twelfth mail, for example, becomes
                  // pop012.jmsg. It is then deleted or recorded like a forwarded mail.
                  if (mailClient==null) {
                     String x = ""+(i+1);
                     while (x.length()<3) x="0"+x;
                     File file;
                     if (outputdir!=null) {
                        file = new File(outputdir, "pop"+x+".jmsg");
                     } else {
                        file = new File("pop"+x+".jmsg");
                     }
                     FileOutputStream fos = new FileOutputStream(file);
                     String sum=getSummary(msgs[i]);
                     msgs[i].writeTo(fos);
                     fos.flush();
                     fos.close();
                     if (debugWriter!=null) {
                        debugWriter.println("Msg "+(i+1)+" ("+ma.getEmail()+") -> "+file.getName()+" : "+sum);
                     }
                     if (!keepMailsAfterRead) {
                        msgs[i].setFlag(Flags.Flag.DELETED,true);
                     } else if (keepMailsAfterRead && popClient != null) {
                        popClient.update(ma.getEmail(),messUid[i]);
                     }
                  }
                  else {
                     // With a MailClient but no peer, the mail is only logged.
                     log("no-peer", mm.toString(), null);
                  }
               }
            } catch(AddressException e) {
               // A mail with an unparseable address is flagged for deletion when mails are not
               // kept, so it is not read again on every pass.
               if (!keepMailsAfterRead) msgs[i].setFlag(Flags.Flag.DELETED,true);
               if (_debug_) {
                  debugWriter.println("Can't read message: "+e.toString());
                  e.printStackTrace(debugWriter);
               }
               log("bad-address", "can't read mail", e);
               swlog.error("can't read mail "+(i+1)+" (bad address)", e);
               log4j.error("can't read mail "+(i+1)+" (bad address)", e);
            } catch(SocketException e) {
               swlog.error("can't read mail "+(i+1)+" for account "+ma.toString()+" : "+e.toString());
               log4j.error("can't read mail "+(i+1), e);
               // A socket error ends the whole account: it is rethrown out of the loop to the
               // SocketException handler below.
               throw e;
            } catch(IOException e) {
               if (_debug_) {
                  e.printStackTrace(debugWriter);
                  debugWriter.println(mm);
               }
               log("io-error", mm!= null?mm.toString():"null", e);
               if (mailClient != null) mailClient.log("read-message", e, "account", ma.toString());
               // Messages starting with "-err" are POP3 error replies and are logged without a
               // stack trace. Other I/O errors are logged in full. In both cases the loop moves on
               // to the next mail.
               if (e.getMessage()!=null && e.getMessage().toLowerCase().startsWith("-err")) {
                  swlog.error("can't read mail "+(i+1)+" ["+e.getMessage()+"]");
                  log4j.error("can't read mail "+(i+1)+" ["+e.getMessage()+"]");
               } else {
                  swlog.error("can't read mail "+(i+1)+" for account "+ma.toString(), e);
                  log4j.error("can't read mail "+(i+1), e);
               }
            } catch(Exception e) {
               if (_debug_) {
                  e.printStackTrace(debugWriter);
                  debugWriter.println(mm);
               }
               log("general-error", mm!= null?mm.toString():"null", e);
               if (mailClient != null) mailClient.log("read-message", e, "account", ma.toString());
               swlog.error("can't read mail "+(i+1)+" for account "+ma.toString(), e);
               log4j.error("can't read mail "+(i+1), e);
            }
            try {
               if (mm!=null && config.isUseRfc822()) {
                  mm.removeAttachments();
                  mm.cleanup();
                  mm=null;
               }
            } catch(Exception x) {}
         }
         // UIDs of already-processed webmail mails found on the JavaMail path are appended as "uid
         // Message-ID" lines, so the IMAP list filter above skips them on later passes.
         if (reinjectedMap != null) {
            // db-like in-file  
            File fp=new File(mailClient.msgReadDir, emailAddress+".lst");
            PrintWriter outFile = new PrintWriter(new FileOutputStream(fp, true));
            for(Iterator<String> it=reinjectedMap.keySet().iterator(); it.hasNext(); ) {
               String uid = it.next();
               String messId = reinjectedMap.get(uid);
               outFile.println(uid+" "+messId);
            }
            outFile.flush();
            outFile.close();
            log4j.debug("file "+fp.getAbsolutePath()+" updated");
         }
         // IMAP deletions are expunged explicitly. Closing the folder with true also expunges
         // messages flagged DELETED, which is how POP3 deletions made through JavaMail take
         // effect.
         if (!keepMailsAfterRead) {
            // IMAP: apply the deletion flags
            if ("imap".equals(ma.getProto())) folder.expunge();
         }
         if (folder!=null) folder.close(true);
         // notifyAfterRead is reached only when the whole pass succeeded; the error paths below
         // call notifyUserError instead.
         if (mailAccounts != null) mailAccounts.notifyAfterRead(ma);
      } catch(MessagingException e) {
         if (_debug_) {
            debugWriter.println("Error while reading MA "+ma.toString());
            debugWriter.println("ma.getSp4mwarsUser()="+ma.getSp4mwarsUser());
            e.printStackTrace(debugWriter);
         }
         // A SocketException wrapped in the MessagingException is unwrapped for reporting. When
         // the server configuration stops on network errors, it becomes a FatalException for the
         // caller, thrown after the finally block has closed the clients.
         Exception ex=e;
         Throwable t = e.getCause();
         if (t instanceof SocketException) ex=(Exception)t;
         if (mailClient != null) {
            if (ma.getSp4mwarsUser() != null && mailAccounts != null)
               mailAccounts.notifyUserError(ma, ex, true);
            if (t instanceof SocketException &&
                mailClient.srvConfig.getStopOnNetworkError()) {
               throw new FatalException(e);
            } else {
               mailClient.log("read-error", ex, "account", ma.toString());
            }
         }
         swlog.error("MessagingException while reading "+ma.toString(), e);
         log4j.error("MessagingException while reading "+ma.toString(), e);
      } catch(IllegalStateException e) {
         if (_debug_) {
            debugWriter.println("GW mail got ISO error reading "+ma.toString()+" : ");
            e.printStackTrace(debugWriter);
         }
         String s=e.toString();
         swlog.error("IllegalState error while reading "+ma.toString()+" : "+s);
         log4j.error("IllegalState error while reading "+ma.toString(), e);
         if (mailClient != null) {
            if (ma.getSp4mwarsUser() != null && mailAccounts != null)
               mailAccounts.notifyUserError(ma, e, true);
            mailClient.log("read-error", e, "account", ma.toString());
         }
      } catch(SocketException e) {
         if (_debug_) {
            debugWriter.println("GW mail got IO error reading "+ma.toString()+" : ");
            e.printStackTrace(debugWriter);
         }
         String s = e.toString();
         if (e.getMessage()!= null && e.getMessage().toLowerCase().startsWith("-err")) {
            swlog.error("reading "+ma.toString()+" : server answsers ["+e.getMessage()+"]");
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().startsWith("no route to host")) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage());
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().startsWith("network is unreachable")) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage()+
                        " - check internet connection");
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().startsWith("server not responding")) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage()+
                        " - check internet connection");
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().startsWith("connection reset")) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage()+
                        " - check internet connection");
         } else if (e instanceof ConnectException) {
            swlog.error("connecting "+ma.toString()+" : "+e.getMessage()+
                        " - check internet connection");
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().indexOf("in-use") != -1) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage());
         } else {
            swlog.error("io error while reading "+ma.toString(), e);
         }
         log4j.error("io error while reading "+ma.toString(), e);
         if (mailClient != null) {
            if (ma.getSp4mwarsUser() != null && mailAccounts != null)
               mailAccounts.notifyUserError(ma, e, true);
            mailClient.log("read-error", e, "account", ma.toString());
         }
      } catch(IOException e) {
         if (_debug_) {
            debugWriter.println("GW mail got IO error reading "+ma.toString()+" : ");
            e.printStackTrace(debugWriter);
         }
         String s = e.toString();
         if (e.getMessage()!= null && e.getMessage().toLowerCase().startsWith("-err")) {
            swlog.error("reading "+ma.toString()+" : server answsers ["+e.getMessage()+"]");
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().startsWith("no route to host")) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage());
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().startsWith("network is unreachable")) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage()+
                        " - check internet connection");
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().startsWith("server not responding")) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage()+
                        " - check internet connection");
         } else if (e instanceof UnknownHostException) {
            swlog.error("connecting "+ma.toString()+" : unknown host "+e.getMessage()+
                        " - check internet connection");
         } else if (e instanceof ConnectException) {
            swlog.error("connecting "+ma.toString()+" : "+e.getMessage()+
                        " - check internet connection");
         } else if (e.getMessage()!=null && 
                    e.getMessage().toLowerCase().indexOf("in-use") != -1) {
            swlog.error("reading "+ma.toString()+" : "+e.getMessage());
         } else {
            swlog.error("io error while reading "+ma.toString(), e);
         }
         log4j.error("io error while reading "+ma.toString(), e);
         if (mailClient != null) {
            if (ma.getSp4mwarsUser() != null && mailAccounts != null)
               mailAccounts.notifyUserError(ma, e, true);
            mailClient.log("read-error", e, "account", ma.toString());
         }
      } catch(Exception e) {
         if (_debug_) {
            debugWriter.println("GW mail got error reading "+ma.toString()+" : ");
            e.printStackTrace(debugWriter);
         }
         swlog.error("error while reading "+ma.toString(), e);
         log4j.error("error while reading "+ma.toString(), e);
         if (mailClient != null) {
            if (ma.getSp4mwarsUser() != null && mailAccounts != null)
               mailAccounts.notifyUserError(ma, e, true);         
            mailClient.log("read-error", e, "account", ma.toString());
         }
      } finally {
         // The trace file is read back line by line and filtered before logging. The text after a
         // POP3 PASS command becomes the same number of stars, so "C: PASS secret" becomes "C:
         // PASS ******". After "C: RETR", the server's +OK line is kept, but everything up to the
         // lone "." line is replaced by "[...mail content...]".
         if (osTrace != null && debugLevel > 0) {
            String text=null;
            try {
               osTrace.close();
               BufferedReader br = new BufferedReader(new FileReader(popTrace));
               ByteArrayOutputStream ba=new ByteArrayOutputStream();
               PrintWriter out = new PrintWriter(ba, true);
               String line;
               boolean trace=true, nexta=false;
               while((line=br.readLine())!=null) {
                  line=line.trim();
                  if (line.startsWith("C: RETR ")) {
                     nexta=true;
                  } else if (line.startsWith("C: PASS ")) {
                     int nbstar=0;
                     for(int i=8;i<line.length();i++) nbstar++;
                     line="C: PASS ";
                     for(int i=0;i<nbstar;i++) line+="*";
                  } else if (line.startsWith("-> [PASS ")) {
                     int nbstar=0;
                     for(int i=9;i<line.length() && line.charAt(i) != ']';i++) nbstar++;
                     line="-> [PASS ";
                     for(int i=0;i<nbstar;i++) line+="*";
                     line+="]";
                  } else if (line.startsWith("S: +OK ")) {
                     if (nexta) {
                        out.println(line);
                        out.println("[...mail content...]");
                        trace=false;
                        nexta=false;
                     }
                  } else if (line.equals(".") && !trace) {
                     trace=true;
                     nexta=false;
                  }
                  if (trace) out.println(line);
               }
               text=ba.toString();
               popTrace.delete();
            } catch(Exception ignore) {
               ignore.printStackTrace();
            }
            if (text != null) {
               log4j.debug("Mail session traces ==============");
               log4j.debug(text);
            }
         }
         // The clients are closed whatever happened. The PopClient runs its maintenance step
         // before closing, and each close failure is ignored so the remaining steps still run.
         try {
            if (popClient != null) {
               popClient.maintenance();
               popClient.close();
            }
         } catch(Exception ignore) {}
         try {
            if (store != null) store.close();
         } catch(Exception ignore) {}
         try {
            Thread.currentThread().setName(oldName);
         } catch(Exception x) {}
      }
   }
   //------------------------------------------------------------------------
   // copy of the queue properties with the account password masked, for traces
   private static Properties hidePassword(Properties prop) {
      // Working on a new Properties keeps the real password in the properties sent to the queue;
      // only the traced copy shows ****.
      Properties p = new Properties();
      p.putAll(prop);
      if (p.containsKey("gatewayProperties/password")) p.put("gatewayProperties/password", "****");
      return p;
   }
   //------------------------------------------------------------------------
   private String getSummary(Message msg) {
      // Builds "[subject * sender * sent date]", cutting the subject and the first sender to 30
      // characters plus "[...]"; a 45-character subject, for example, shows its first 30
      // characters then "[...]". A part that is missing or fails is skipped silently.
      StringBuilder sb=new StringBuilder("[");
      try {
         String x = msg.getSubject();
         if (x != null && x.length() > 30) x=x.substring(0,30)+"[...]";
         if (x != null) sb.append(x);
      } catch(Exception e) {}
      try {
         String x = msg.getFrom()[0].toString();
         if (x != null && x.length() > 30) x=x.substring(0,30)+"[...]";
         if (x != null) sb.append(" * ").append(x);
      } catch(Exception e) {}
      try {
         String x = logsdf.format(msg.getSentDate());
         if (x != null) sb.append(" * ").append(x);
      } catch(Exception e) {}
      sb.append("]");
      return sb.toString();
   }
   //------------------------------------------------------------------------
   private String getSummary(PopClient msg) {
      // Same summary built from the PopClient's getSubject, getFrom and getDate values; the date
      // is appended as returned, without formatting.
      StringBuilder sb=new StringBuilder("[");
      try {
         String x = msg.getSubject();
         if (x != null && x.length() > 30) x=x.substring(0,30)+"[...]";
         if (x != null) sb.append(x);
      } catch(Exception e) {}
      try {
         String x = msg.getFrom();
         if (x != null && x.length() > 30) x=x.substring(0,30)+"[...]";
         if (x != null) sb.append(" * ").append(x);
      } catch(Exception e) {}
      try {
         sb.append(" * ").append(msg.getDate());
      } catch(Exception e) {}
      sb.append("]");
      return sb.toString();
   }
   //------------------------------------------------------------------------
   public void setMailMessage(MailMessage mm, Message msg)
      throws MessagingException, IOException {
      // Attachment files are written by default.
      setMailMessage(mm,msg,true);
   }
   //------------------------------------------------------------------------
   public void setMailMessage(MailMessage mm, Message msg, boolean saveAtt)
      throws MessagingException, IOException {
      // Copies the envelope, extra headers and body of a JavaMail message into mm. Text bodies
      // become mm's text and multiparts are walked by saveMultiPart. With saveAtt false, no
      // attachment file is written and updateAttachments is not called.
      try {
         mm.setContentType(msg.getContentType());
      } catch(Exception e) {
         e.printStackTrace();
      }
      // Encoded-word subjects are decoded through MimeCodec before being stored.
      mm.setSubject(MimeCodec.decode(msg.getSubject()));
      mm.setDate(msg.getSentDate());
      ArrayList<String[]> list = new ArrayList<String[]>();
      // Headers not in unwantedHeader are kept as name/value pairs in mail order; repeated headers
      // such as several Received lines stay as separate entries.
      for(Enumeration en = msg.getAllHeaders();en.hasMoreElements();) {
         Header header = (Header)en.nextElement();
         if (unwantedHeader.get(header.getName()) == null) {
            String[] s = new String[2];
            s[0]=header.getName();
            s[1]=header.getValue();
            list.add(s);
         }
      }
      mm.setHeader(list);

      mm.setDeliveredTo(msg.getHeader("Delivered-To"));

      String[] tab=null;
      try {
         Address[] fromRec = msg.getFrom();
         if (fromRec!=null && fromRec.length > 0) {
            tab = new String[fromRec.length];
            for (int ii=0;ii<tab.length;ii++) {
               // Each sender is reparsed into an InternetAddress and stored with
               // toUnicodeString(), so encoded personal names come out decoded. Only an "Illegal
               // route-addr" parse error is tolerated: the raw From header, or FROM, is stored
               // instead. Any other AddressException propagates to the caller.
               InternetAddress ia = new InternetAddress(fromRec[ii].toString());
               tab[ii] = ia.toUnicodeString();
            }
            mm.setFrom(tab);
         }
      } catch(AddressException ea) {
         if (!ea.getMessage().startsWith("Illegal route-addr")) throw ea;
         if (msg.getHeader("From") != null) {
            mm.setFrom(msg.getHeader("From"));
         } else if (msg.getHeader("FROM") != null) {
            mm.setFrom(msg.getHeader("FROM"));
         }
      }
      
      try {
         // Recipient lists fall back to MailMessage.getAddresses on the raw header whenever an
         // AddressException occurs; a list with no recipients leaves the field unset.
         Address[] toRec = msg.getRecipients(Message.RecipientType.TO);
         if (toRec!=null && toRec.length > 0) {
            tab = new String[toRec.length];
            for (int ii=0;ii<tab.length;ii++) {
               InternetAddress ia = new InternetAddress(toRec[ii].toString());
               tab[ii] = ia.toUnicodeString();
            }
            mm.setTo(tab);
         }    
      } catch(AddressException ea) {
         mm.setTo(MailMessage.getAddresses(msg.getHeader("To")));
      }
      try {
         Address[] ccRec = msg.getRecipients(Message.RecipientType.CC);
         if (ccRec!=null && ccRec.length > 0) {
            tab = new String[ccRec.length];
            for (int ii=0;ii<tab.length;ii++) {
               InternetAddress ia = new InternetAddress(ccRec[ii].toString());
               tab[ii] = ia.toUnicodeString();
            }
            mm.setCc(tab);
         }
      } catch(AddressException ea) {
         mm.setCc(MailMessage.getAddresses(msg.getHeader("Cc")));
      }
      try {
         Address[] bccRec = msg.getRecipients(Message.RecipientType.BCC);
         if (bccRec != null && bccRec.length > 0) {
            tab = new String[bccRec.length];
            for (int ii=0;ii<tab.length;ii++) {
               InternetAddress ia = new InternetAddress(bccRec[ii].toString());
               tab[ii] = ia.toUnicodeString();
            }
            mm.setBcc(tab);
         }
      } catch(AddressException ea) {
         mm.setBcc(MailMessage.getAddresses(msg.getHeader("Bcc")));
      }
      if (_debug_) debugWriter.println("Enveloppe : "+mm.toString());
      log("enveloppe", mm.toString(), null);
      // getContent decides the branch below. An IOException leaves o null, which sends the mail to
      // the final branch where it is ignored.
      Object o=null;
      try {
         o=msg.getContent();
         if (_debug_) debugWriter.println("Object is "+o.getClass().getName());
         log("content-type", o.getClass().getName(), null);
      } catch(IOException ioe) {
         ioe.printStackTrace();
      }
      // For text/plain, the charset from Content-Type and the first Content-Transfer-Encoding
      // value are recorded. The text is then read from the DataHandler stream and converted with
      // the platform default charset; if that read fails, the String content is used.
      if (o!=null && msg.isMimeType("text/plain")) {
         try {
            String s = msg.getContentType();
            String xs = MailMessage.getCharSet(s);
            if (xs != null) mm.setTextCharset(xs);
            if (msg.getHeader("Content-Transfer-Encoding") != null) {
               String[] xx = msg.getHeader("Content-Transfer-Encoding");
               if (xx.length > 0) mm.setTextTransferEncoding(xx[0]);
            }
         } catch(Exception aaa) {
            aaa.printStackTrace();
         }
         try {
            DataHandler dh = msg.getDataHandler();
            InputStream is = dh.getInputStream();
            int c;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((c=is.read()) != -1) baos.write(c);
            String txt= new String(baos.toByteArray());
            mm.setText(txt);
         } catch(Exception e) {
            mm.setText((String)o);
         }
         if (_debug_) {
            debugWriter.println("--> text/plain message...");
            debugWriter.println("["+mm.getText()+"]");
         }
         log("type", "text/plain", null);
      }
      else if (o!=null && msg.isMimeType("text/html")) {
         try {
            String s = msg.getContentType();
            String xs = MailMessage.getCharSet(s);
            if (xs != null) mm.setTextCharset(xs);
            if (msg.getHeader("Content-Transfer-Encoding") != null) {
               String[] xx = msg.getHeader("Content-Transfer-Encoding");
               if (xx.length > 0) mm.setTextTransferEncoding(xx[0]);
            }
         } catch(Exception aaa) {
            aaa.printStackTrace();
         }
         try {
            DataHandler dh = msg.getDataHandler();
            InputStream is = dh.getInputStream();
            int c;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((c=is.read()) != -1) baos.write(c);
            String txt= new String(baos.toByteArray());
            mm.setText(txt);
         }  catch(Exception e) {
            mm.setText((String)o);
         }
         mm.setTextMimeType("text/html");
         if (_debug_) {
            debugWriter.println("--> text/html message...");
         }
         log("type", "text/html", null);
      }
      else if (o!=null && msg.isMimeType("multipart/*")) {
         if (_debug_) {
            debugWriter.println("--> multipart message...");
         }
         log("type", "multipart message", null);
         ArrayList<JBodyPart> bp = new ArrayList<JBodyPart>();
         // A multipart with no start boundary keeps whatever body parts saveMultiPart collected
         // before the error; any other MessagingException aborts the conversion.
         try {
            saveMultiPart((Multipart)o, mm, bp, 1, saveAtt);
         } catch(MessagingException me) {
            // a multipart without start boundary is tolerated
            if (!"Missing start boundary".equals(me.getMessage())) {
               throw me;
            }
         }
         mm.setBodyPart(bp);
         // updateAttachments runs only when attachment files may have been written.
         if (saveAtt) mm.updateAttachments();
      }
      else {
         if (_debug_) {
            debugWriter.println("--> ignore message (no mime type) : "+o);
            debugWriter.println(msg.getContentType());
            log("type", "ignore message (no mime type) : "+msg.getContentType(), null);
         }
      }
   }
   // CHECKSTYLE:ON
   //------------------------------------------------------------------------
   private void saveMultiPart(Multipart mp, MailMessage mm, ArrayList<JBodyPart> bp, int level, boolean saveAtt)
      throws MessagingException, IOException {
      // Walks one multipart level, appending a JBodyPart for each part to bp. Nested multiparts
      // recurse with level + 1 into the part's own list, and embedded messages become child
      // MailMessages. Text parts feed mm's text, and other parts are written as files when saveAtt
      // is set. File names combine mm's name, the part index and the level: part 2 at level 1 of
      // "<base>_00001" named "My Doc.pdf" is saved as "<base>_00001_2_1_-My_Doc.pdf".
      for(int i=0;i<mp.getCount();i++) {
         BodyPart part = mp.getBodyPart(i);
         JBodyPart jbp = new JBodyPart();
         String sct = part.getContentType();
         String contentType=sct;
         // Parameters after the first ';' are split on spaces. Only the charset= and name= tokens
         // are taken, passed through MailMessage.unquote; all others are ignored.
         int sc = sct.indexOf(';');
         if (sc != -1) {
            contentType=sct.substring(0,sc);
            String s=sct.substring(sc+1).replace('\n',' ').replace('\r',' ');
            StringParser sp=new StringParser(s," ");
            while(sp.hasMoreTokens()) {
               s=sp.nextToken().trim();
               if (s.startsWith("charset=")) {
                  jbp.setCharset(MailMessage.unquote(s.substring(8)));
               }
               else if (s.startsWith("name=")) {
                  jbp.setName(MailMessage.unquote(s.substring(5)));
               }
            }
         }
         jbp.setContentType(contentType);
         if (part.getHeader("Content-Transfer-Encoding") != null) {
            jbp.setContentEncoding(part.getHeader("Content-Transfer-Encoding")[0]);
         }
         // The part is added to bp before its content is read, so it stays listed even when
         // decoding fails below.
         bp.add(jbp);
         Object content=null;
         ContentType ct;
         try {
            if (_debug_) {
               debugWriter.println("\tlevel="+level+" content-type=["+sct+"]");
               debugWriter.println("\tis "+part.getContent().getClass().getName());
            }
            log("content-type", "["+sct+"] is "+part.getContent().getClass().getName(), null);
            content=part.getContent();
            // Quoted-printable content returned as a QPDecoderStream is read to the end and turned
            // into a String with the platform default charset.
            if (content instanceof QPDecoderStream) {
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               try {
                  BufferedInputStream bis = new BufferedInputStream((QPDecoderStream)content);
                  int c;
                  while ((c=bis.read()) != -1) baos.write(c);
                  ByteArrayInputStream  bais = new ByteArrayInputStream(baos.toByteArray());
                  bais.reset();
                  bis = new BufferedInputStream(bais);
                  baos = new ByteArrayOutputStream();
                  while ((c=bis.read()) != -1) baos.write(c);
                  content=new String(baos.toByteArray());
                  try {
                     bis.close();
                     baos.close();
                  } catch(Exception ex) {}
               } catch(Exception xx) {
                  xx.printStackTrace();
               }
            }
         } catch(Exception ignore) {
            if (_debug_) ignore.printStackTrace(debugWriter);
            log("decode", "", ignore);
         }
         if (_debug_ && !(content instanceof String)) {
            debugWriter.println("\tcontent=["+content+"]");
         }
         if (content!=null && content instanceof Multipart) {
            if (jbp.getMultiPart() == null) {
               jbp.setMultiPart(new ArrayList<JBodyPart>());
            }
            saveMultiPart((Multipart)content, mm, jbp.getMultiPart(), level+1, saveAtt);
         }
         else if (content!=null && content instanceof MimeMessage) {
            // An embedded message becomes a child MailMessage named after mm plus "_<index>_1" and
            // sharing mm's attachment directory, and it is filled recursively. Its
            // MessagingExceptions are logged, and the partly filled child is still attached.
            MimeMessage msg = (MimeMessage)content;
            MailMessage m2 = new MailMessage();
            m2.setName(mm.getName()+"_"+i+"_1");
            m2.setAttachmentDir(mm.getAttachmentDir());
            try {
               setMailMessage(m2,msg,saveAtt);
            } catch(MessagingException me) {
               System.err.println(me.toString());
              log("included-mail", me.toString(), me);
            }
            ArrayList<MailMessage> mailMess;
            if (jbp.getMessage() != null) {
               mailMess=jbp.getMessage();
            }
            else {
               mailMess=new ArrayList<MailMessage>();
               jbp.setMessage(mailMess);
            }
            mailMess.add(m2);
         }
         else {
            ct=null;
            try {
               // An unparseable content type leaves ct null, which also routes the part to the
               // attachment branch when saveAtt is set.
               ct=new ContentType(contentType);
            } catch(ParseException pe) {
               System.err.println("### ParseException for content type ["+contentType+"]");
               System.err.println("### sct = ["+sct+"]");
               System.err.println(mm.printEnveloppe("##  "));
               log("parse-exception", "content type ["+contentType+"] sct="+sct+" mail="+mm.printEnveloppe("##  "), null);
            }
 
            // String text/plain parts are re-read raw from the DataHandler, stored on the part,
            // and appended to mm's text with a newline separator. Parts with a file name are also
            // saved as .txt attachment files when saveAtt is set.
            if (content!=null && ct!=null && ct.match("text/plain")) {
               if (_debug_) debugWriter.println("\tcontent is text/plain");
               if (content instanceof String) {
                  String txt = (String) content;
                  try {
                     DataHandler dh = part.getDataHandler();
                     InputStream is = dh.getInputStream();
                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     int c;
                     while ((c = is.read()) != -1) {
                        baos.write(c);
                     }
                     txt= new String(baos.toByteArray());
                     try {
                        is.close();
                        baos.close();
                     } catch(Exception ex) {
                     }
                  }  catch(Exception e) {
                     e.printStackTrace();
                  }
                  if (_debug_) debugWriter.println("\tcontent=["+txt+"]");
                  jbp.setContent(txt);
                  if (mm.getText() == null) {
                     mm.setText(txt);
                  }
                  else {
                     mm.setText(mm.getText()+"\n"+txt);
                  }
                  String fileName=null;
                  try {
                     fileName=part.getFileName();
                     try {
                        fileName=MimeCodec.decode(fileName);
                        // Spaces become underscores, and File.getName() keeps only the last path
                        // element, so a name such as "dir/My File.txt" is stored as "My_File.txt"
                        // on a platform using '/' as separator.
                        fileName=fileName.replace(' ','_');
                     } catch(Exception x) {}
                     if (fileName != null) {
                        File f = new File(fileName);
                        fileName=f.getName();
                     }
                  } catch(Exception x) {}
                  if (saveAtt && fileName!=null) {
                     String name = fileName;
                     int slash=name.lastIndexOf('/');
                     if (slash != -1) name=name.substring(slash+1);
                     name = "-"+name;
                     String n = mm.getName()+"_"+i+"_"+level+"_"+name+".txt";
                     File fp;
                     if (mailClient != null) {
                        fp=new File(mailClient.attachDir, n);
                     } else if (mm.getAttachmentDir() != null) {
                        fp=new File(mm.getAttachmentDir(), n);
                     } else {
                        fp=new File(n);
                     }
                     FileOutputStream fos = new FileOutputStream(fp);
                     // The file receives the String from getContent rather than the raw text read
                     // above, encoded with the platform default charset.
                     fos.write(((String)content).getBytes());
                     fos.flush();
                     fos.close();
                     jbp.setName(fileName!=null?fileName:fp.getName());
                     jbp.setFile(fp.getAbsolutePath());
                     try {
                        jbp.setDisposition(part.getDisposition());
                     } catch (ParseException pe) {
                     }
                     if (_debug_) debugWriter.println("\t\tAttachment "+jbp.getName()+" - "+
                         jbp.getFile()+" ("+((String)content).length()+" bytes)");
                  }
               }
               else if (content instanceof SharedByteArrayInputStream) {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  ByteArrayInputStream bis = (ByteArrayInputStream)content;
                  int c;
                  while((c=bis.read()) != -1) baos.write(c);
                  content=new String(baos.toByteArray());
                  try {
                     bis.close();
                     baos.close();
                  } catch(Exception ex) {}
                  if (mm.getText() == null) {
                     mm.setText((String)content);
                  }
                  else {
                     mm.setText(mm.getText()+"\n"+(String)content);
                  }
                  String fileName=null;
                  try {
                     fileName=part.getFileName();
                     try {
                        fileName=MimeCodec.decode(fileName);
                        fileName=fileName.replace(' ','_');
                     } catch(Exception x) {}
                     if (fileName != null) {
                        File f = new File(fileName);
                        fileName=f.getName();
                     }
                  } catch(Exception x) {}
                  if (saveAtt && fileName!=null) {
                     String name = fileName;
                     int slash=name.lastIndexOf('/');
                     if (slash != -1) name=name.substring(slash+1);
                     name = "-"+name;
                     String n = mm.getName()+"_"+i+"_"+level+"_"+name+".txt";
                     File fp;
                     if (mailClient != null) {
                        fp=new File(mailClient.attachDir, n);
                     } else if (mm.getAttachmentDir() != null) {
                        fp=new File(mm.getAttachmentDir(), n);
                     } else {
                        fp=new File(n);
                     }
                     FileOutputStream fos = new FileOutputStream(fp);
                     fos.write(((String)content).getBytes());
                     fos.flush();
                     fos.close();
                     jbp.setName(fileName!=null?fileName:fp.getName());
                     jbp.setFile(fp.getAbsolutePath());
                     try {
                        jbp.setDisposition(part.getDisposition());
                     } catch (ParseException pe) {
                     }
                     if (_debug_) debugWriter.println("\t\tAttachment "+jbp.getName()+" - "+
                         jbp.getFile()+" ("+((String)content).length()+" bytes)");
                  }
              }
              else if (content instanceof InputStream) {
                  if (_debug_) debugWriter.println("\tContent is "+content.getClass().getName());
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  InputStream bis = (InputStream)content;
                  int c;
                  while((c=bis.read()) != -1) baos.write(c);
                  content=new String(baos.toByteArray());
                  try {
                     bis.close();
                     baos.close();
                  } catch(Exception ex) {}
                  if (mm.getText() == null) {
                     mm.setText((String)content);
                  }
                  String fileName=null;
                  try {
                     fileName=part.getFileName();
                     try {
                        fileName=MimeCodec.decode(fileName);
                        fileName=fileName.replace(' ','_');
                     } catch(Exception x) {}
                     if (fileName != null) {
                        File f = new File(fileName);
                        fileName=f.getName();
                     }
                  } catch(Exception x) {}
                  if (saveAtt && fileName!=null) {
                     String name = fileName;
                     int slash=name.lastIndexOf('/');
                     if (slash != -1) name=name.substring(slash+1);
                     name = "-"+name;
                     String n = mm.getName()+"_"+i+"_"+level+"_"+name+".txt";
                     File fp;
                     if (mailClient != null) {
                        fp=new File(mailClient.attachDir, n);
                     } else if (mm.getAttachmentDir() != null) {
                        fp=new File(mm.getAttachmentDir(), n);
                     } else {
                        fp=new File(n);
                     }
                     FileOutputStream fos = new FileOutputStream(fp);
                     fos.write(((String)content).getBytes());
                     fos.flush();
                     fos.close();
                     jbp.setName(fileName!=null?fileName:fp.getName());
                     jbp.setFile(fp.getAbsolutePath());
                     try {
                        jbp.setDisposition(part.getDisposition());
                     } catch (ParseException pe) {
                     }
                     if (_debug_) debugWriter.println("\t\tAttachment "+jbp.getName()+" - "+
                         jbp.getFile()+" ("+((String)content).length()+" bytes)");
                  }
              }
              // The first text/plain part seen sets mm's text MIME type from the parameter-free
              // ContentType built above, that is "text/plain".
              if (mm.getTextMimeType() == null) mm.setTextMimeType(ct.toString());
            }
            else if (content!=null && ct!=null && ct.match("text/html")) {
               String s=null;
               if (content instanceof String) {
                  String txt = (String) content;
                  try {
                     DataHandler dh = part.getDataHandler();
                     InputStream is = dh.getInputStream();
                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     int c;
                     while ((c = is.read()) != -1) {
                        baos.write(c);
                     }
                     txt= new String(baos.toByteArray());
                     try {
                        is.close();
                        baos.close();
                     } catch(Exception ex) {
                     }
                  }  catch(Exception e) {
                     e.printStackTrace();
                  }
                  if (_debug_) debugWriter.println("\tcontent=["+txt+"]");
                  s=txt;
               } else if (content instanceof SharedByteArrayInputStream) {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  ByteArrayInputStream bis = (ByteArrayInputStream)content;
                  int c;
                  while((c=bis.read()) != -1) baos.write(c);
                  try {
                     bis.close();
                     baos.close();
                  } catch(Exception ex) {}
                  s=new String(baos.toByteArray());
              } else if (content instanceof InputStream) {
                  if (_debug_) debugWriter.println("\tContent is "+content.getClass().getName());
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  InputStream bis = (InputStream)content;
                  int c;
                  while((c=bis.read()) != -1) baos.write(c);
                  s=new String(baos.toByteArray());
                  try {
                     bis.close();
                     baos.close();
                  } catch(Exception ex) {}
               }
               // HTML parts keep their Content-ID without angle brackets, so "<part1>" becomes
               // "part1". With saveAtt, the HTML is saved under its file name, or as
               // "<name>_<index>_<level>.html" when it has none.
               if (s!=null) {
                  String cid = null;
                  if (part.getHeader("Content-ID") != null) {
                     cid=part.getHeader("Content-ID")[0];
                     if (cid.startsWith("<")) cid=cid.substring(1);
                     if (cid.endsWith(">")) cid=cid.substring(0,cid.length()-1);
                     jbp.setContentId(cid);
                  }
                  if (saveAtt) {
                     String fileName=null;
                     try {
                        fileName=part.getFileName();
                        try {
                           fileName=MimeCodec.decode(fileName);
                           fileName=fileName.replace(' ','_');
                        } catch(Exception x) {}
                        if (fileName != null) {
                           File f = new File(fileName);
                           fileName=f.getName();
                        }
                     } catch(Exception x) {}
                     if (fileName == null || fileName.length()==0) {
                        fileName=mm.getName()+"_"+i+"_"+level+".html";
                     }
                     File fp;
                     if (mailClient != null) {
                        fp=new File(mailClient.attachDir, fileName);
                     } else if (mm.getAttachmentDir() != null) {
                        fp=new File(mm.getAttachmentDir(), fileName);
                     } else {
                        fp=new File(fileName);
                     }
                     FileOutputStream fos = new FileOutputStream(fp);
                     fos.write(s.getBytes());
                     fos.flush();
                     fos.close();
                     jbp.setName(fileName);
                     jbp.setFile(fp.getAbsolutePath());
                  }

                  jbp.setDisposition(part.getDisposition());
               }
            }
            else if (content!=null && ct!=null && ct.match("text/rfc822-headers")) {
               String s=null;
               if (content instanceof String) {
                  s=(String)content;
               } else if (content instanceof SharedByteArrayInputStream) {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  ByteArrayInputStream bis = (ByteArrayInputStream)content;
                  int c;
                  while((c=bis.read()) != -1) baos.write(c);
                  s=new String(baos.toByteArray());
                  try {
                     bis.close();
                     baos.close();
                  } catch(Exception ex) {}
              } else if (content instanceof InputStream) {
                  if (_debug_) debugWriter.println("\tContent is "+content.getClass().getName());
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  InputStream bis = (InputStream)content;
                  int c;
                  while((c=bis.read()) != -1) baos.write(c);
                  s=new String(baos.toByteArray());
                  try {
                     bis.close();
                     baos.close();
                  } catch(Exception ex) {}
               }
               if (s!=null) {
                  jbp.setContent(s);
                  String cid = null;
                  if (part.getHeader("Content-ID") != null) {
                     cid=part.getHeader("Content-ID")[0];
                     if (cid.startsWith("<")) cid=cid.substring(1);
                     if (cid.endsWith(">")) cid=cid.substring(0,cid.length()-1);
                     jbp.setContentId(cid);
                  }
                  if (saveAtt) {
                     String n = mm.getName()+"_"+i+"_"+level+".txt";
                     File fp;
                     if (mailClient != null) {
                        fp=new File(mailClient.attachDir, n);
                     } else if (mm.getAttachmentDir() != null) {
                        fp=new File(mm.getAttachmentDir(), n);
                     } else {
                        fp=new File(n);
                     }
                     FileOutputStream fos = new FileOutputStream(fp);
                     fos.write(s.getBytes());
                     fos.flush();
                     fos.close();
                     jbp.setName(fp.getName());
                     jbp.setFile(fp.getAbsolutePath());
                  }

                  jbp.setDisposition(part.getDisposition());
               }
            }
            else if (saveAtt) {
               if (_debug_) {
                  if (content==null) {
                    debugWriter.println("\tcontent is null, => attachment");
                  } else {
                    debugWriter.println("\tcontent-type is null, => attachment");
                  }
               }
               log("null-content", "object is attachment", null);
               InputStream is=null;
               try {
                  is=part.getInputStream();
               } catch(IOException ioe) {
                  ioe.printStackTrace();
                  continue;
               }
               byte[] buff = new byte[4096];
               String fileName = null;
               try {
                  fileName=part.getFileName();
                  try {
                     fileName=MimeCodec.decode(fileName);
                     fileName=fileName.replace(' ','_');
                  } catch(Exception x) {}
                  if (fileName != null) {
                     File f = new File(fileName);
                     fileName=f.getName();
                  }
               } catch (ParseException pe) {
               } catch(Exception pe) { pe.printStackTrace(); }

               String name = fileName;
               // Without a file name, the suffix comes from the text after the last '/' of the
               // content type, so "image/png" gives ".png"; with a name, it is "-" plus the name.
               // Anything from the first ';' or space is then cut, so parameters never reach the
               // file name.
               if (name==null) {
                  int slash=sct.lastIndexOf('/');
                  if (slash != -1)name= "."+sct.substring(slash+1);
                  else name="";
               }
               else {
                  int slash=name.lastIndexOf('/');
                  if (slash != -1) name=name.substring(slash+1);
                  name = "-"+name;
               }
               if (name != null && name.indexOf(';') != -1) name=name.substring(0,name.indexOf(';'));
               if (name != null && name.indexOf(' ') != -1) name=name.substring(0,name.indexOf(' '));
               int total=0;
               String n = mm.getName()+"_"+i+"_"+level+"_"+name;
               File fp;
               if (mailClient != null) {
                  fp=new File(mailClient.attachDir, n);
               } else if (mm.getAttachmentDir() != null) {
                  fp=new File(mm.getAttachmentDir(), n);
               } else {
                  fp=new File(n);
               }
               // Parent directories are created so the attachment directory need not exist
               // beforehand.
               fp.getParentFile().mkdirs();
               if (_debug_) System.err.println("FILE="+fp.getAbsolutePath());
               FileOutputStream fos = new FileOutputStream(fp);
               try {
                  int len;
                  // A read error stops the copy but keeps the partial file, logs the mail and
                  // still records the part as an attachment.
                  while((len=is.read(buff))>0) {
                     fos.write(buff,0,len);
                     total+=len;
                  }
               } catch(IOException ioe) {
                  System.err.println("ERROR IN Mail message:\n"+mm.simpleDisplay());
                  System.err.println(ioe.toString());
                  log("io-error", mm.simpleDisplay(), ioe);
               } finally {
                  fos.flush();
                  fos.close();
                  try {
                     is.close();
                  } catch(Exception e) {
                     e.printStackTrace();
                  }
               }
               String cid = null;
               if (part.getHeader("Content-ID") != null) {
                  cid=part.getHeader("Content-ID")[0];
                  if (cid.startsWith("<")) cid=cid.substring(1);
                  if (cid.endsWith(">")) cid=cid.substring(0,cid.length()-1);
                  jbp.setContentId(cid);
               }
               jbp.setName(fileName!=null?fileName:fp.getName());
               jbp.setFile(fp.getAbsolutePath());
               try {
                  jbp.setDisposition(part.getDisposition());
               } catch (ParseException pe) {
               }
               if (_debug_) debugWriter.println("\t\tAttachment "+fp.getName()+" ("+total+" bytes)");
               log("attachment", fp.getName()+" ("+total+" bytes)", null);
            }
         }
      }
   }
   //----------------------------------------------------------------
   private boolean checkFilter(Message msg, String to) {
      // Returns true when no filters are configured. For each filter, a mail checker at the same
      // index decides alone and ends the check. Otherwise the target text is matched against the
      // expression: the first sender, the subject, or the first unnamed text body. A miss on a
      // filter not marked sufficient rejects the mail at once, and the mail passes only if every
      // filter matched. Example: with two filters, one of whose targets yields no content, only
      // one can count, so the result is false.
      if (config.getMailFilter() == null) return true;
      int ok=0;
      for(int i=0;i<config.getMailFilter().length;i++) {
         String content=null;
         String res=null;
         try {
            if (mailClient.mailChecker[i]!=null) {
               // Mail checker class has priority over filter
               return mailClient.mailChecker[i].checkMail(msg, to);
            }

            if ("from".equals(config.getMailFilter()[i].getTarget())) {
               Address[] fromRec = msg.getFrom();
               if (fromRec!=null) content=fromRec[0].toString();
            } else if ("subject".equals(config.getMailFilter()[i].getTarget())) {
               content=msg.getSubject();
            } else if ("content".equals(config.getMailFilter()[i].getTarget())) {
               // For content filters, a multipart body uses its first part that has no file name
               // and is text/plain or text/html; any other MIME type gives no content.
               Object o=msg.getContent();
               if (msg.isMimeType("text/plain")) {
                  content=(String)o;
               } else if (msg.isMimeType("multipart/*")) {
                  Multipart mp = (Multipart)o;
                  int cnt = mp.getCount();
                  for (int ii=0;ii<cnt;ii++) {
                     Part part = mp.getBodyPart(ii);
                     String sct = part.getContentType();
                     ContentType ct = new ContentType(sct);
                     if (part.getFileName()==null && (ct.match("text/plain") || ct.match("text/html"))) {
                        content=(String)part.getContent();
                        break;
                     }
                  }
               }
            }
            if (_debug_) {
               debugWriter.println("checkFilter target=<"+config.getMailFilter()[i].getTarget()+
                                   "> - expr=<"+
                                   config.getMailFilter()[i].getExpression()+"> content=<"+
                                   content+">");
            }
            if (content != null || res != null) {
               if (content!= null) {
                  res = MessageFilter.match(config.getMailFilter()[i].getExpression(), content);
               }
               if (_debug_) debugWriter.println("\tRES=<"+res+">");
               if (res == null && !config.getSufficient()[i]) return false;
               if (res != null) ok++;
            }
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      return (ok==config.getMailFilter().length);
   }
   //------------------------------------------------------------------------
   private void log(String header, String mess, Exception ex) {
      // debugLevel is a bit set: 4 silences log() entirely, 2 echoes the line to standard error,
      // and 1 writes a server log record. For example, 3 produces both outputs, while 14 from the
      // default constructor produces nothing because bit 4 is set.
      if ((debugLevel&4) == 4) return;
      if ((debugLevel&2) == 2) {
         System.err.println("==> GW: "+emailAddress+" "+header+" "+mess);
         if (ex != null) ex.printStackTrace();
      }
      if ((debugLevel&1) == 1) {
         try {
            // The record is printed only when fill() returns true for this user, category and
            // header.
            if (logRecord.fill("user", "jeefs.mailgw", "GW", header)) {
               logRecord.addField("email", emailAddress);
               logRecord.addField("data", mess);
               if (ex != null) {
                  logRecord.setError(ex);
               }
               logWriter.print(logRecord);
               logWriter.flush();
            }
         } catch(Exception ignore) {/* ignore because logging*/}
      }
   }
   //------------------------------------------------------------------------
   // CHECKSTYLE:ON
}
