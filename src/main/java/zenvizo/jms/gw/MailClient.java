/*
 * Moves data between JMS and mail in either direction. In write mode it builds an SMTP message
 * from a file, a byte array or a MailMessage and sends it. In read mode it gathers mail accounts
 * and hands them to one or more MailReader instances. The constructor picks the endpoint
 * definition that matches the mode; in read mode it also prepares the attachment and read-state
 * directories and loads any class-based mail filters. Both send paths choose the SMTP server in
 * the same order, and acknowledge the JMS message only after Transport.send returns.
 */
package zenvizo.jms.gw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.jms.JMSException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import zenvizo.convert.XMLJava;
import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Smtp;
import zenvizo.server.resource.ContainerAuthenticator;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.FileContent;
import zenvizo.util.MailAccount;
import zenvizo.util.StringUtility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ClassVersion (date = "24/09/2008", reason="use log4j only for spamwarsin receive")
public class MailClient extends AbstractClient
{
	
	OutputStream debugOutputStream;
	
	// Attachments of read mail go here, under the writing endpoint's queue or topic name; it is
	// created only in read mode.
	File attachDir;
	// Read state for this gateway is kept here; it is created only in read mode.
	File msgReadDir;
	// Time of the last error record written by log. It is zero until the first error and is used
	// to hold back further error records that come within alertInterval.
	long timeError;
	// Has one slot per mail filter. Only filters whose target is "class" get an instance; other
	// slots, and those whose class fails to load, stay null.
	MailChecker mailChecker[];
	// Account source built from the configured mail-account class on the first receive and reused
	// by later polls. sendMessage(MailMessage) also reads its header names.
	MailAccounts mailAccounts;
	
	// Single reader reused for unthreaded reads, created on first need with index 0.
	MailReader mailReader;
	
	// In FROM mode the mail endpoint is the readFrom side and the writeTo side is the JMS
	// destination. In any other mode the writeTo definition is the mail endpoint that messages are
	// sent to.
	MailClient (GatewayDefinition cfg, int mode)  throws FatalException
	{
		super (cfg);
		if (mode == JmsGateway.FROM)
		{
			this.config = cfg.getReadFrom ();
			// Attachments go under zenvizo.base/var/jeefsgw/<queue or topic name>/attachments, and
			// read state goes under zenvizo.base/var/jeefsgw/<gateway name>.
			StringBuffer sb = new StringBuffer (System.getProperty ("zenvizo.base"));
			sb.append (File.separator).append ("var");
			sb.append (File.separator).append ("jeefsgw");
			sb.append (File.separator);
			// If writeTo is neither a queue nor a topic, nothing is appended, so attachments land
			// directly in jeefsgw/attachments.
			if  (cfg.getWriteTo () instanceof QueueEndpointDefinition)
				sb.append (((QueueEndpointDefinition)cfg.getWriteTo ()).getQueueName ());
			else if  (cfg.getWriteTo () instanceof TopicEndpointDefinition)
				sb.append (((TopicEndpointDefinition)cfg.getWriteTo ()).getTopicName ());
			
			 File dest = new File (sb.toString ());
			this.attachDir = new File (dest, "attachments");
			attachDir.mkdirs ();
			sb = new StringBuffer (System.getProperty ("zenvizo.base"));
			sb.append (File.separator).append ("var");
			sb.append (File.separator).append ("jeefsgw");
			sb.append (File.separator).append (cfg.getName ());
			msgReadDir = new File (sb.toString ());
			msgReadDir.mkdirs ();
			// This must run before the filter loop so that the sufficient flags have at least one
			// entry per filter.
			this.checkConfig ((MailEndpointDefinition)config);
			 if (((MailEndpointDefinition)config).getMailFilter () != null)
			 {
				 mailChecker = new MailChecker [((MailEndpointDefinition)config).getMailFilter ().length];
				 for (int i = 0; i < ((MailEndpointDefinition)config).getMailFilter ().length; i++)
				 {
					 if ("class".equals (((MailEndpointDefinition)config).getMailFilter ()[i].getTarget ()))
					 {
						 try
						 {
							 // The class needs an accessible no-argument constructor. A class that
							 // fails to load or is not a MailChecker throws, is caught below, and
							 // leaves its slot null.
							 mailChecker [i] = (MailChecker)
							 Class.forName 
								(((MailEndpointDefinition)config).getMailFilter ()[i].getExpression ()).newInstance (); 
						 }
						 catch (Exception e)
						 {
							 e.printStackTrace ();
						 }
					 }
				 }
			 }
		}
		else
			config = cfg.getWriteTo ();
	}
	
	// Pads the sufficient flags on cfg itself to the filter count, so code that indexes them by
	// filter position stays in range. When the flags are absent, an all-false array is made. When
	// they are shorter, they are copied and the extra entries stay false: with 3 filters, {true}
	// becomes {true,false,false}. A longer array is left as it is.
	private void checkConfig (MailEndpointDefinition cfg) throws FatalException
	{
		if (cfg.getMailFilter () != null)
		{
			if (cfg.getSufficient () == null)
				cfg.setSufficient (new boolean [cfg.getMailFilter ().length]);
			else if (cfg.getSufficient ().length < cfg.getMailFilter ().length)
			{
				boolean suff [] = new boolean [cfg.getMailFilter ().length];
				System.arraycopy (cfg.getSufficient (),0, suff, 0, cfg.getSufficient ().length);
				cfg.setSufficient (suff);
			}
		}
	}
	
	// There is no connection to hold: each send builds its own mail Session, and reading is handed
	// to MailReader.
	@Override
	boolean connect () throws FatalException { return true; }
	@Override
	boolean connect (TxFile f) throws FatalException { return true; }
	@Override
	void disconnect () { }
	@Override
	void close () {}
	@Override
	void stopConnection () {}

	@Override
	String getType () { return "mail"; }
	// Builds a write-mode copy that shares logging, debug settings and the JMS server. In TO mode
	// the constructor does no directory or filter work. Returns null if construction throws.
	@Override
	AbstractClient getClone ()
	{
		try
		{
			MailClient o = new MailClient (srvConfig, JmsGateway.TO);
			o.setLogTransfert (logTransfert);
			o.setLogWriter (logWriter);
			o.setDebugWriter (debugWriter);
			o.setDebug (_debug_);
			o.jmsServer = jmsServer;
			return o;
		}
		catch (FatalException e) { return null; }
	}
	@Override
	void reconfigure (GatewayDefinition cfg) throws FatalException {}
	
	@Override
	boolean sendMessage (Object o, TxFile f) throws FatalException 
	{
		if (_debug_) debugWriter.println ("==> sendMessage TxFile: " + f.toString ());
		try
		{ 
			Properties props = StringUtility.cloneProperties (System.getProperties());
			ContainerAuthenticator authenticator = null;
			// The SMTP server is chosen in this order. First the endpoint's smtpHost, with a login
			// only if both the mail.smtp.user and mail.smtp.password system properties are set.
			// Next the first container Smtp resource, with a login only if its user is non-empty.
			// Last the smtp-host and smtp-port system properties, without a login.
			if (((MailEndpointDefinition)config).getSmtpHost() != null)
			{
				props.put ("mail.smtp.host", ((MailEndpointDefinition)config).getSmtpHost ());
				// The port is set only when positive, so 0 keeps the transport's default port.
				if (((MailEndpointDefinition)config).getPort () > 0)
					props.put ("mail.smtp.port", "" + ((MailEndpointDefinition)config).getPort ());
				if (System.getProperty ("mail.smtp.user") != null && System.getProperty ("mail.smtp.password") != null)
					authenticator = new ContainerAuthenticator (System.getProperty ("mail.smtp.user"), System.getProperty ("mail.smtp.password"));
			}
			else if (Manager.getInstance ().getResources ().getSmtp()  != null)
			{
				Smtp smtp = Manager.getInstance ().getResources ().getSmtp ()[0];
				props.put ("mail.smtp.host", smtp.getHost ());
				if (smtp.getPort () > 0)
					props.put ("mail.smtp.port", "" + smtp.getPort ());
				if (smtp.getUser () != null && smtp.getUser ().length () > 0)
					authenticator = new ContainerAuthenticator (smtp.getUser (), smtp.getPassword ());
			}
			else if (System.getProperty ("smtp-host") != null)
			{
				props.put ("mail.smtp.host", System.getProperty ("smtp-host"));
				if  (System.getProperty ("smtp-port") != null)
				{
					props.put ("mail.smtp.port", System.getProperty ("smtp-port"));
				}
			}

			// The cast through Object is checked only at run time. A null authenticator means no
			// SMTP login.
			Session session = Session.getInstance(props, (Authenticator) (Object) authenticator);
			session.setDebug (false);
			MimeMessage msg = new MimeMessage (session);
			// The sender is the first parsed address of the endpoint's from, else of the
			// default-mail-address property. Otherwise setFrom() takes the address from the
			// session properties or the local default.
			if (((MailEndpointDefinition)config).getFrom() != null && 
					((MailEndpointDefinition)config).getFrom ().length() != 0)
			{
				msg.setFrom (InternetAddress.parse(((MailEndpointDefinition)config).getFrom ())[0]);
			}
			else if (System.getProperty ("default-mail-address") != null)
			{
				msg.setFrom (InternetAddress.parse(System.getProperty ("default-mail-address"))[0]);
			}
			else
			{
				msg.setFrom ();
			}
			// A missing recipient list becomes a SendFailedException, which the catch below turns
			// into the error state and a FatalException.
			if (((MailEndpointDefinition)config).getTo() == null)
			{
				throw new SendFailedException ("No address defined");
			}
			msg.setRecipients (Message.RecipientType.TO, InternetAddress.parse(((MailEndpointDefinition)config).getTo(), false));
			msg.setSubject (((MailEndpointDefinition)config).getSubject ());
			msg.setSentDate (new Date());
			File tmpFile = null;
			// When inBody is false the payload is sent as an attachment named after the TxFile,
			// after an optional text part holding the endpoint's text.
			if (! ((MailEndpointDefinition)config).getInBody ())
			{
				FileDataSource fds = null;
				if (o instanceof byte[])
				{
					// A byte payload is first written to a temporary file because FileDataSource
					// reads from a file. That file is deleted after the send.
					tmpFile = File.createTempFile ("tmp_" + f.getName (), ".gwm");
					FileOutputStream fos = new FileOutputStream (tmpFile);
					fos.write ((byte [])o);
					fos.close ();
					fds = new FileDataSource (tmpFile);
				}
				else if (o instanceof File)
				{
					fds = new FileDataSource ((File)o);
				}

				Multipart mp = new MimeMultipart();
				if (((MailEndpointDefinition)config).getText() != null && 
						((MailEndpointDefinition)config).getText ().length() != 0)
				{
					MimeBodyPart mbp1 = new MimeBodyPart();
					mbp1.setText(((MailEndpointDefinition)config).getText());
					mp.addBodyPart(mbp1);
				}
				MimeBodyPart mbp2 = new MimeBodyPart();
				mbp2.setDataHandler(new DataHandler (fds));
				mbp2.setFileName(f.getName ());
				mp.addBodyPart(mbp2);
				msg.setContent(mp);

			}
			else
			if (o instanceof byte[])
				msg.setText (new String ((byte [])o));
			else if (o instanceof File)
				msg.setText (new String (FileContent.getContent ((File)o)));
			Transport.send(msg);
			if (tmpFile != null)
				tmpFile.delete ();
			// The first success after a failure logs reset-gw and clears the error state, so the
			// next failure starts a new error period.
			if (inError)
			{
				log ("reset-gw", null, null, null);
				inError = false;
				errorTime = 0;
				errorCause = null;
			}
			// Acknowledged only after the send, so on failure the message remains to be processed
			// again. File readers (FTP, SMB) pass no message.
			if (f.getMsg () != null)
				f.getMsg ().acknowledge ();
			return true;
		}
		catch (Exception e)
		{
			// The error time and cause are set only on the first failure, so errorTime keeps the
			// start of the failure period across repeated failures.
			log ("mail", e, "write", f.getName ());
			if (!inError)
			{
				inError = true;
				errorTime = System.currentTimeMillis ();
				errorCause = e.getMessage ();
			}
			throw new FatalException (e);
		}
	}
	
	@Override
	void receive () throws FatalException {
		
		Log log4j = null;
		
		try
		{
			// When the SP4MWARS system property is "true", tracing goes to a commons-logging Log.
			// The current thread is then named "MailClient-" plus the last three digits of the
			// current millisecond count, unless its name already has that prefix. Failures in this
			// setup are ignored.
			if ("true".equals (System.getProperty ("SP4MWARS")))
			{
				log4j = LogFactory.getLog (MailReader.class);
				try
				{
					if (! Thread.currentThread ().getName ().startsWith ("MailClient-"))
					{
						String x = "" + System.currentTimeMillis ();
						Thread.currentThread ().setName ("MailClient-" + x.substring (x.length ()-3));
					}
				}
				catch (Throwable t)
				{
				}
				
			}
		}
		catch (Exception e)
		{
		}
		
		if (log4j != null) log4j.debug ("starts receive");
		
		
		MailEndpointDefinition mepd = (MailEndpointDefinition)config;
		
		// Without a mail-account class, a single account is built from the endpoint settings and
		// read on the calling thread.
		if (mepd.getMailAccountClass () == null || mepd.getMailAccountClass ().length () == 0)
		{
			MailAccount ma = new MailAccount ();
			ma.setUser (config.getUser ());
			String pass = config.getPassword ();
			try
			{
				// The stored password goes through Cipher.decrypt with "WL". Only a result
				// starting with "WL" is used, with those two characters removed. Otherwise, or
				// when decrypt throws UnsupportedOperationException, the stored value is used
				// unchanged.
				String p =  Cipher.decrypt ("WL", pass);
				if (p.startsWith ("WL"))
					pass = p.substring (2);
			}
			catch (UnsupportedOperationException uoe)
			{}
			
			ma.setPassword (pass);
			ma.setProto (mepd.getProto ());
			ma.setHost (mepd.getHost ());
			ma.setPort (mepd.getPort ());
			ma.setMbox (mepd.getMbox ());
			
			// The account address is the endpoint URL when set, else user@host.
			if (config.getUrl () != null && config.getUrl ().length () > 0)
				ma.setEmail (config.getUrl ());
			else
				ma.setEmail (ma.getUser ()+ "@" + ma.getHost ());
			
			ma.setLeaveMessagesOnServer (! mepd.deleteOnRead);
			if (mailReader == null)
				mailReader = new MailReader (this, 0);
			mailReader.receive (ma);
			
			if (log4j != null) log4j.debug ("ends receive (no threaded) " + ma.toString ());

		}
		else
		{
			try
			{
				MailAccount ma[] = null;
				// Accounts are fetched again on every poll, and close is called after each fetch.
				// Accounts in pause are counted and reported under mailgw-license.
				if (mailAccounts != null)
				{
					ma = mailAccounts.getMailAccount ();
					mailAccounts.close ();
					if (ma != null)
					{
						int nbWithNoLicense = 0;
						for (int i = 0; i < ma.length; i++)
							if (ma [i].isPause ()) nbWithNoLicense ++;
						if (nbWithNoLicense > 0)
							log ("mailgw-license", null, "license", 
									"missing " + nbWithNoLicense + " license(s)");
					}
				}
				else
				{
					Class clazz = Class.forName (mepd.getMailAccountClass ());
					Object obj = clazz.newInstance ();
					if (obj instanceof MailAccounts)
					{
						mailAccounts = (MailAccounts)obj;
						ma = mailAccounts.getMailAccount ();
						mailAccounts.close ();	
						if (ma != null)
						{
							int nbWithNoLicense = 0;
							for (int i = 0; i < ma.length; i++)
								if (ma [i].isPause ()) nbWithNoLicense++;
							if (nbWithNoLicense > 0)
								log ("mailgw-license", null, "license", 
										"missing " + nbWithNoLicense + " license"); 
						}
					}
					else
					{	
						// A class that is not a MailAccounts is driven by reflection.
						// getDeclaredMethod finds only methods declared on that class itself, not
						// inherited ones, and getMailAccount must return MailAccount[]. The object
						// is not kept, so it is created again on every poll.
						Method mt = obj.getClass ().getDeclaredMethod ("getMailAccount", (Class[])null);
						ma = (MailAccount [])mt.invoke (obj, (Object[])null);
						mt = obj.getClass ().getDeclaredMethod ("close", (Class[])null);
						mt.invoke (obj, (Object[])null);
					}
				}
				if (ma != null && ma.length != 0)
				{
					// Threads are used only when there is more than one account and the thread
					// limit is above 1 (a limit below 1 counts as 1, as setMaxMailreaderThread
					// clamps it). With 5 accounts and a limit of 2, two readers are made,
					// getting accounts 0,2,4 and 1,3.
					if (ma.length != 1 && (mepd.getMaxMailreaderThread () > 1))
					{
						// One reader is made per account up to the thread limit, so 3 accounts
						// with a limit of 8 give 3 readers.
						MailReader readerThread[] 
		           		  = new MailReader [Math.min (ma.length, mepd.getMaxMailreaderThread ())];
						
						if (log4j != null) 
							log4j.debug ("reading mail using " + readerThread.length + " threads : "
									+ ma.length + " mbox - max thread allowed = " + mepd.getMaxMailreaderThread ());
						
						for (int i = 0; i < readerThread.length; i++)
							readerThread [i] = new MailReader (this, i);
						int j = 0;
						for (int i = 0; i < ma.length; i++)
						{
							if (log4j != null) log4j.debug ("add read ma[" + i + "] for " + ma [i].toString () + " on thread " + j);
							readerThread [j++].list.add (ma [i]);
							if (j == readerThread.length) j = 0;
						}
						for (int i = 0; i < readerThread.length; i++)
						{
							readerThread [i].start ();
							if (log4j != null) log4j.debug ("thread " + (i + 1) + " started");
						}
						if (log4j != null) log4j.debug (readerThread.length + " threads launched");
						long t0 = System.currentTimeMillis ();
						for (int i = 0; i < readerThread.length; i++)
						{
							// Joining every reader makes receive return only after all accounts
							// have been handed out and processed by their threads.
							readerThread [i].join ();
							if (log4j != null) log4j.debug ("thread " + (i + 1) + " joined");
						}
						if (log4j != null) log4j.debug (ma.length +
								" mail accounts read using " + readerThread.length + " threads in " + 
								(System.currentTimeMillis () - t0) + " ms.");
						if (_debug_) debugWriter.println ("=> MailClient read " +
								ma.length +
								" mail accounts using " + readerThread.length + " threads in " + 
								(System.currentTimeMillis () - t0) + " ms.");
					}
					else
					{
						if  (mailReader == null)
							mailReader = new MailReader (this, 0);
						long t0 = System.currentTimeMillis ();
						for (int i = 0; i < ma.length; i++)
						{
							// In the unthreaded path a failure on one account is logged with its
							// index and address, and the loop goes on with the next account.
							try { mailReader.receive (ma[i]); }
							catch (Exception e)
							{
								log ("mailgw-read", e, "account-" + i, 
								ma[i].getUser () + "@" + ma[i].getProto () + 
								"://" + ma[i].getHost () + ":" + ma[i].getPort () + "/" + ma[i].getMbox ());
							}
						}
						if (log4j != null) log4j.debug (ma.length +
								" mail account(s) read using gw thread in " + 
								(System.currentTimeMillis () - t0) + " ms.");
					}	
				}
				else
				{
					if (log4j != null) log4j.debug ("ends receive (no mail account defined using " + mepd.getMailAccountClass () + ")");
				}
			}
			catch (Exception e)
			{
				if (log4j != null) log4j.error ("read failure", e);
				e.printStackTrace ();
				log ("mailgw-read", e, "account-error", "can't read mail account using " + 
						mepd.getMailAccountClass ());
				throw new FatalException (e);
			}
		}
	}

	// MailMessage.formatMessage fills the mail from mm first; endpoint values are then used only
	// for fields that mm leaves null. Unlike the file path, there is no setFrom() fallback and no
	// check for an empty endpoint from.
	@Override
	boolean sendMessage (MailMessage mm, Properties p) throws JMSException, FatalException 
	{
		if (_debug_) 
		{
			debugWriter.println ("==> sendMessage MailMessage: " + mm.hashCode () + " " + mm.toString ());
			new Exception ("SEND_MAIL").printStackTrace (debugWriter);
		}
		try
		{ 	
			Properties props = StringUtility.cloneProperties (System.getProperties());
			ContainerAuthenticator authenticator = null;
			if (((MailEndpointDefinition)config).getSmtpHost() != null)
			{
				props.put ("mail.smtp.host", ((MailEndpointDefinition)config).getSmtpHost ());
				if (((MailEndpointDefinition)config).getPort () > 0)
					props.put ("mail.smtp.port", "" + ((MailEndpointDefinition)config).getPort ());
				if (System.getProperty ("mail.smtp.user") != null && System.getProperty ("mail.smtp.password") != null)
					authenticator = new ContainerAuthenticator (System.getProperty ("mail.smtp.user"), System.getProperty ("mail.smtp.password"));
			}
			else if (Manager.getInstance ().getResources ().getSmtp()  != null)
			{
				Smtp smtp = Manager.getInstance ().getResources ().getSmtp ()[0];
				props.put ("mail.smtp.host", smtp.getHost ());
				if (smtp.getPort () > 0)
					props.put ("mail.smtp.port", "" + smtp.getPort ());
				if (smtp.getUser () != null && smtp.getUser ().length () > 0)
					authenticator = new ContainerAuthenticator (smtp.getUser (), smtp.getPassword ());
			}
			else if (System.getProperty ("smtp-host") != null)
			{
				props.put ("mail.smtp.host", System.getProperty ("smtp-host"));
				if  (System.getProperty ("smtp-port") != null)
				{
					props.put ("mail.smtp.port", System.getProperty ("smtp-port"));
				}
			}
			
			Session session = Session.getInstance(props, (Authenticator) (Object) authenticator);
			session.setDebug (false);
			MimeMessage msg = new JMimeMessage (session);
			MailMessage.formatMessage (mm, msg);
			
			if (mm.getFrom () == null)
			{
				if (((MailEndpointDefinition)config).getFrom() != null)
				{
					msg.setFrom (InternetAddress.parse(((MailEndpointDefinition)config).getFrom ())[0]);
				}
				else if (System.getProperty ("default-mail-address") != null)
				{
					msg.setFrom (InternetAddress.parse(System.getProperty ("default-mail-address"))[0]);
				}
			}
			if (mm.getSubject () == null && ((MailEndpointDefinition)config).getSubject () != null)
				msg.setSubject (((MailEndpointDefinition)config).getSubject ());
			if (mm.getText () == null && ((MailEndpointDefinition)config).getText () != null)
				msg.setText (((MailEndpointDefinition)config).getText ());
			if (mm.getDate () == null) msg.setSentDate (new Date());
			// The endpoint's recipient list is split on commas, and tokens without '@' are
			// skipped: "a@x,ops,b@y" gives two recipients.
			if (mm.getTo () == null && ((MailEndpointDefinition)config).getTo () != null)
			{
				ArrayList<InternetAddress> l = new ArrayList<InternetAddress> ();
				StringTokenizer st = new StringTokenizer (((MailEndpointDefinition)config).getTo (), ",");
				while (st.hasMoreTokens ())
				{
					String adr = st.nextToken ();
					if (adr.indexOf ('@') == -1) continue;
					l.add (new InternetAddress (adr));
				}
				msg.setRecipients (Message.RecipientType.TO, 
						l.toArray (new InternetAddress [l.size ()]));
			}
			Transport.send(msg);
			// The acknowledge and the attachment removal happen only after a successful send.
			mm.getMsg ().acknowledge ();
			mm.removeAttachments ();
			
			return true;
		}
		catch (SendFailedException e)
		{
			// If account classes are loaded and the message carries the header named by the
			// registration address or the local-user header, the failure is printed to stderr.
			// True is then returned without acknowledging the message.
			if  (mailAccounts != null && mm.getHeader (mailAccounts.getRegistrationAddress ()) != null)
			{
				System.err.println ("Error sending registration mail: [" + e.getMessage () + "]");
				if (e.getCause () != null)
					System.err.println ("Cause: [" + e.getCause ().getMessage () + "]");
				return true;
			}
			else if  (mailAccounts != null && mm.getHeader (mailAccounts.getSpamWarsLocalUserHeader ()) != null)
			{
				System.err.println ("Error sending registration mail: [" + e.getMessage () + "]");
				if (e.getCause () != null)
					System.err.println ("Cause: [" + e.getCause ().getMessage () + "]");
				return true;
			} 
			else
			{	
				log ("mail", e, "write", mm.getName ());
				debugWriter.println ("Error send MAilMessage:\n" + mm.toString ());
				e.printStackTrace (debugWriter);
			}
			throw new JMSException (e.getMessage ());
		}
		catch (Exception e)
		{
			log ("mail", e, "write", mm.getName ());
			debugWriter.println ("Error send MAilMessage:\n" + mm.toString ());
			e.printStackTrace (debugWriter);
			throw new JMSException (e.getMessage ());
		}
	}
	
	// Only records with an exception are throttled. The first one sets timeError to errorTime;
	// later ones within alertInterval of the last written record are dropped. With alertInterval
	// 60000 and a record at t=1000, an error at t=30000 is dropped, and one at t=70000 is written
	// and sets timeError to 70000.
	void log (String label, Exception e, String addLabel, String addValue)
	{
		if (e != null)
		{
			if (timeError == 0)
				timeError = errorTime;
			else
			{
				long t = System.currentTimeMillis ();
				if (t < (timeError + alertInterval)) return;
				timeError = t;
			}
		}
		// The level is error when an exception is given, else info, and the category is
		// "jeefs-gw." plus the label.
		logRecord.fill (e == null ? "info" : "error", "jeefs-gw." + label);
		logRecord.addField ("name", srvConfig.getName());
		if (((MailEndpointDefinition)config).getTo() != null)
			logRecord.addField ("to", ((MailEndpointDefinition)config).getTo ());
		if (((MailEndpointDefinition)config).getSmtpHost() != null)
			logRecord.addField ("smtp", ((MailEndpointDefinition)config).getSmtpHost ());
		if (((MailEndpointDefinition)config).getHost () != null)
			logRecord.addField ("host", ((MailEndpointDefinition)config).getProto () +
					"://" + ((MailEndpointDefinition)config).getHost () + ":" + 
					((MailEndpointDefinition)config).getPort ());
		if (addLabel != null)
			logRecord.addField (addLabel, addValue);
		if (e != null)
		{
			logRecord.setError (e);
			// When the throttle time differs from errorTime, the start of the error period is
			// added as a formatted timeError field.
			if (timeError != errorTime)
				logRecord.addField ("timeError", sdf.format (new Date (errorTime)));
		}
		logWriter.print (logRecord);
		logWriter.flush ();	
	}
	
	// Loads a gateway definition from the file named by args[0]. It builds a reading client with
	// debug output on stderr and the Manager's log record and writer, then runs one receive.
	public static void main (String [] args) throws Exception
	{
		int dir = JmsGateway.FROM;
		FileContent.getContent (args [0]);
		XMLJava conv = new XMLJava ();
		conv.setFormat ("package.1=zenvizo.jms.gw");
		GatewayDefinition cfg = (GatewayDefinition) FastObjectLoader.load (args[0]);
		MailClient mc =  new MailClient (cfg, dir); // reading
		mc._debug_ = true;
		mc.debugWriter = new PrintWriter (System.err, true);
		mc.logRecord = Manager.getInstance ().getLogRecord ();
		mc.setLogWriter (Manager.getInstance ().getLogWriter ());
		if (dir == JmsGateway.FROM)
			mc.receive ();
	}

	@Override
	void flush ()
	{
	}
	
	// Returning true tells the caller that this client acknowledges JMS messages itself, as both
	// sendMessage methods do after a successful send.
	@Override
	boolean isSelfAcknowledge ()
	{
		return true;
	}
	
	public void setDebugOutputStream (OutputStream os)
	{
		this.debugOutputStream = os;
	}
	

}
