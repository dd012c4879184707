/*
 * Connects a gateway endpoint to a JMS topic and then either subscribes to it or publishes to it,
 * depending on the direction chosen at construction. The constructor picks the read or write
 * endpoint from the gateway definition and validates it. connect() opens the broker connection
 * through connectTopic, which looks up the factory over RMI and, for senders, falls back to
 * alternate brokers. It then creates a subscriber or a publisher on the session. The send methods
 * build a JMS message from a file, bytes, an existing message or a mail, publish it, and run an
 * optional write-complete listener. Failures record the first error time and cause, write a
 * throttled log record and drop the session, so the next send or receive reconnects; onException
 * and reconfigure reset the same shared fields.
 */
package zenvizo.jms.gw;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSObjectMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.server.WriteCompleteListener;
import zenvizo.jms.server.WriteCompletedEvent;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.Cipher;

/**
 * This class is a private implementation of Gateway using JMS transport.
 */
public class TopicClient extends JmsClient implements ExceptionListener {
  /**
   * Operation code from JmsGateway; checkConfig uses it to decide whether the FTP or SMB source
   * settings must be validated.
   */
  int operation;
  /**
   * Direction, compared with JmsGateway.FROM and JmsGateway.TO: FROM makes this client a
   * subscriber, anything else a publisher.
   */
  int way;
  /**
   * The topic endpoint in use; reconfigure updates it in place, field by field.
   */
  TopicEndpointDefinition config;
  // JMS Part
  TopicConnectionFactory factory;
  /**
   * Connection, session, subscriber and publisher are created by connectTopic and connect, and
   * cleared by disconnect or onException; a null session is the signal to reconnect.
   */
  TopicConnection connection;
  TopicSession ses;
  TopicSubscriber subscriber;
  TopicPublisher publisher;
  /**
   * Name of the last file or message sent; it feeds debug output and the write-complete event of
   * sendMessage(Message).
   */
  String fileName;
  /**
   * URL the cached factory was looked up at, stored with its trailing slash, so a reconnect to the
   * same URL skips the RMI lookup.
   */
  String factoryUrl;

  /**
   * The active values describe the broker actually tried or reached, which may be an alternate;
   * log() reports these rather than the configured ones.
   */
  String activeUrl;
  String activeUser;
  String activeTopicName;
  String activeSelector;
  String activeClientId;
  String activeDurableSubscribeName;
  /**
   * Time of the last error record written; log() compares it with alertInterval to suppress
   * repeated error records.
   */
  long timeError;

  /**
   * Fails with FatalException when the chosen endpoint is missing or invalid, so an instance that
   * exists always has a non-null config with a topic name.
   */
  TopicClient(GatewayDefinition cfg, int op, int w) throws FatalException {
    super(cfg);
    this.operation = op;
    this.way = w;
    if (this.way == JmsGateway.FROM) {
      // The cast assumes the gateway's read side is a topic endpoint whenever this client
      // receives.
      this.config = (TopicEndpointDefinition)this.srvConfig.getReadFrom();
    } else {
      this.config = (TopicEndpointDefinition)this.srvConfig.getWriteTo();
    }
    // Consistency check
    checkConfig(this.config);
  }

  /**
   * Besides the topic checks, the FTP-to-JMS and SMB-to-JMS operations require the source's
   * message type to be one of msgType, and a map message type also needs a field separator.
   */
  void checkConfig(TopicEndpointDefinition cfg) throws FatalException {
    if (cfg == null) throw new FatalException("jms: no config defined");
    if (cfg.getTopicName() == null) throw new FatalException("jms: no topic name defined");
    if (this.operation == JmsGateway.FROM_FTP_TO_JMS) {
      FtpEndpointDefinition ftpd = (FtpEndpointDefinition)this.srvConfig.getReadFrom();
      if (ftpd.getMessageType() == null) throw new FatalException("jms: no Type defined");
      boolean found = false;
      // Linear search over the supported type names; found stays false for an empty array, so
      // every type is then rejected.
      for (int i = 0; i < msgType.length; i++) {
        if (msgType[i].equals(ftpd.getMessageType())) {
          found = true;
          break;
        }
      }
      if (!found) {
        throw new FatalException(ftpd.getMessageType() + ": message type not supported");
      }
      // FSMapMessage bodies are split into name/value pairs, so the separator is mandatory for
      // that type only.
      if ((ftpd.getMessageType().equals("zenvizo.jms.FSMapMessage")) &&
          (ftpd.getFieldSeparator() == null)) {
        throw new FatalException("jms: no Field Separator defined for FSMapMessage");
      }
    } else if (this.operation == JmsGateway.FROM_SMB_TO_JMS) {
      SmbEndpointDefinition smbd = (SmbEndpointDefinition)this.srvConfig.getReadFrom();
      if (smbd.getMessageType() == null) throw new FatalException("jms: no Type defined");
      boolean found = false;
      for (int i = 0; i < msgType.length; i++) {
        if (msgType[i].equals(smbd.getMessageType())) {
          found = true;
          break;
        }
      }
      if (!found) {
        throw new FatalException(smbd.getMessageType() + ": message type not supported");
      }
      if ((smbd.getMessageType().equals("zenvizo.jms.FSMapMessage")) &&
          (smbd.getFieldSeparator() == null)) {
        throw new FatalException("jms: no Field Separator defined for FSMapMessage");
      }
    }
  }

  /**
   * Records the configured connection values as the active ones, then connects. If that fails and
   * this client publishes, it tries the endpoint's own alternates and then the JMS server's
   * alternate connections, in that order, stopping at the first success.
   */
  private void connectTopic() throws MalformedURLException, NotBoundException, RemoteException, JMSException {
    try {
      this.activeUrl = this.config.getUrl();
      this.activeUser = this.config.getUser();
      this.activeTopicName = this.config.getTopicName();
      this.activeSelector = this.config.getSelector();
      this.activeClientId = this.config.getClientId();
      this.activeDurableSubscribeName = this.config.getDurableSubscribeName();

      connectTopic(this.config.getUrl(), this.config.getUser(), this.config.getPassword(), this.config.getClientId());
    } catch (Exception fe) {
      // If it's a failure, a sender tries the alternate connections (if specified)
      Exception e = fe;
      // Only a sender (way TO) fails over; a receiver gives up on the primary broker's error.
      if ((this.way == JmsGateway.TO) && (this.config.getAlternateUrl() != null)) {
        // Cleared so that a log record written before an alternate succeeds does not name the
        // failed primary.
        this.activeUser = this.activeUrl = null;
        log("tryAlternate", null, null, null);
        // The user, topic name and password arrays are read at the same index as the URL array, so
        // each must have at least as many entries.
        for (int i = 0; i < this.config.getAlternateUrl().length; i++) {
          try {
            this.activeUrl = this.config.getAlternateUrl()[i];
            this.activeUser = this.config.getAlternateUser()[i];
            this.activeTopicName = this.config.getAlternateTopicName()[i];
            if (_debug_) debugWriter.println("==> TopicClient: try to connect to alternate JMS broker " + this.activeUrl);
            connectTopic(this.activeUrl, this.activeUser, this.config.getAlternatePassword()[i], this.config.getClientId());
            if (_debug_) debugWriter.println("==> connection done");
            log("startAlternate", null, null, null);
            // These fields mark that traffic now goes to an alternate broker, which one, and since
            // when.
            this.onAlternateServer = true;
            this.alternateServerUrl = this.config.getAlternateUrl()[i];
            this.alternateServerTime = System.currentTimeMillis();
            return;
          } catch (Exception fe2) {
            e = fe2;
          }
        }
      }
      // Reached only if the endpoint alternates are absent or all failed, because a success
      // returns. These alternates keep the active topic name, so the topic of the last attempt is
      // used.
      if ((this.way == JmsGateway.TO) && (this.jmsServer != null) && (this.jmsServer.getGatewayAlternateConnection() != null)) {
        this.activeUser = this.activeUrl = null;
        log("tryAlternate", null, null, null);
        for (int i = 0; i < this.jmsServer.getGatewayAlternateConnection().length; i++) {
          try {
            this.activeUrl = this.jmsServer.getGatewayAlternateConnection()[i].getUrl();
            this.activeUser = this.jmsServer.getGatewayAlternateConnection()[i].getUser();
            if (_debug_) debugWriter.println("==> TopicClient: try to connect to alternate JMS broker " + this.activeUrl);
            connectTopic(this.activeUrl, this.activeUser, this.jmsServer.getGatewayAlternateConnection()[i].getPassword(), this.config.getClientId());
            if (_debug_) debugWriter.println("==> connection done");
            log("startAlternate", null, null, null);
            this.onAlternateServer = true;
            this.alternateServerUrl = this.activeUrl;
            this.alternateServerTime = System.currentTimeMillis();
            return;
          } catch (Exception fe2) {
            e = fe2;
          }
        }
      }
      // In case of failure, rethrow the last exception to explain the cause of the error
      if (e instanceof MalformedURLException) throw (MalformedURLException)e;
      else if (e instanceof NotBoundException) throw (NotBoundException)e;
      else if (e instanceof RemoteException) throw (RemoteException)e;
      else if (e instanceof JMSException) throw (JMSException) e;
    }
  }

  /**
   * Opens a fresh connection and a session for the given URL and credentials, replacing any
   * previous ones.
   */
  private void connectTopic(String turl, String tuser, String tpass, String tcid) throws MalformedURLException, NotBoundException, RemoteException, JMSException {
    // Fall back to the registry of the JMS server
    if (((turl == null) || (turl.length() == 0)) && (this.jmsServer != null)) {
      // An empty or null URL falls back to the JMS server's registry URL; with neither set, the
      // endsWith call below throws NullPointerException.
      turl = this.jmsServer.getRegistryUrl();
    }
    // a valid url must end with a "/"
    if (!turl.endsWith("/")) turl += "/";

    // The factory is kept across reconnects to the same URL; onException clears it, and a
    // different URL looks it up again.
    if ((this.factory == null) || !turl.equals(this.factoryUrl)) {
      // Get a reference to broker
      this.factory = (TopicConnectionFactory)Naming.lookup((turl + "FSTopicConnectionFactory"));
      this.factoryUrl = turl;
    }
    // Unless standalone, connect with the credentials of the first "system" group member
    if (System.getProperty("zenvizo.connector.standalone") == null) {
      // The passed user and password are replaced by those of the first member of the system
      // group; the group must have at least one member.
      String[] admin = Manager.getInstance().getPrincipals().getGroup("system").getMember();
      User usr = Manager.getInstance().getPrincipals().getUser(admin[0]);
      tuser = usr.getName();
      // Decrypt password
      tpass = usr.getEncryptedPassword();
      // If decryption fails the encrypted value is discarded, and the plain password stored for
      // the user is used instead.
      if (tpass != null) try {
        tpass = usr.decrypt(tpass);
      } catch (Exception ignore) {
        tpass = null;
      }
      if (tpass == null) tpass = usr.getPassword();
    }
    // A connection left from an earlier connect is closed before a new one replaces it.
    disconnect();
    // With no user, the connection uses the provider's default identity; with the standalone
    // property unset this branch is never taken, since tuser comes from the system user.
    if (tuser == null) this.connection = this.factory.createTopicConnection();
    else {
      // Passwords encrypted with the "WL" prefix are decrypted, others are used as is
      String pass = tpass;
      try {
        // For example, a stored value that decrypts to "WLsecret" yields "secret", while a result
        // without the prefix leaves the password as given. UnsupportedOperationException from
        // Cipher also keeps it unchanged.
        String p = Cipher.decrypt("WL", pass);
        if (p.startsWith("WL")) pass = p.substring(2);
      } catch (UnsupportedOperationException uoe) {
      }
      this.connection = this.factory.createTopicConnection(tuser, pass);
    }
    // JMS requires the client ID to be set right after creating the connection, before any other
    // use. A durable subscription is tied to this ID.
    if (tcid != null) this.connection.setClientID(tcid);
    // Non-transacted session in client-acknowledge mode, so received messages count as consumed
    // only once acknowledge() is called on them.
    this.ses = this.connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);

    // A successful connect ends any error period: a reset record is logged and the error fields
    // are cleared.
    if (this.inError) {
      log("reset-gw", null, null, null);
      this.inError = false;
      this.errorTime = 0L;
      this.errorCause = null;
    }
  }

  /**
   * Removes the durable subscription of a receiving client, connecting first if there is no
   * session. JMS refuses to unsubscribe while a subscriber on that subscription is open, hence the
   * close first.
   */
  void unsubscribe() throws Exception {
    if (this.ses == null) connectTopic();
    if ((this.way == JmsGateway.FROM) && (this.config.getDurableSubscribeName() != null)) {
      if (this.subscriber != null) this.subscriber.close();
      this.ses.unsubscribe(this.config.getDurableSubscribeName());
    }
  }

  /**
   * The file does not affect topic connections; it exists to match the TxFile-based signature.
   */
  boolean connect(TxFile f) throws FatalException {
    return connect();
  }

  /**
   * Returns true once the subscriber or publisher exists. It returns false for network-type
   * failures (JMSException, RemoteException, NotBoundException) unless stopOnNetworkError is set.
   * Bad destinations, security errors and malformed URLs always end in FatalException.
   */
  boolean connect() throws FatalException {
    try {
      connectTopic();
      // Uses the active topic name, which is an alternate's topic after endpoint failover.
      Topic topic = this.ses.createTopic(this.activeTopicName);
      if (this.way == JmsGateway.FROM) {
        if (this.config.getDurableSubscribeName() == null) {
          // With a selector the subscriber is created with noLocal true, so messages published on
          // this same connection are not delivered to it.
          if (this.config.getSelector() != null) this.subscriber = this.ses.createSubscriber(topic, this.config.getSelector(), true);
          else this.subscriber = this.ses.createSubscriber(topic);
        } else {
          // A durable subscriber keeps messages published while it is offline, under its name plus
          // the connection's client ID.
          if (this.config.getSelector() != null) this.subscriber = this.ses.createDurableSubscriber(topic, this.config.getDurableSubscribeName(), this.config.getSelector(), true);
          else this.subscriber = this.ses.createDurableSubscriber(topic, this.config.getDurableSubscribeName());
        }
        // Register the listener
        if (this.setListener) {
          this.maxMessages = this.config.getMaxMessages();
          this.subscriber.setMessageListener(this);
          // Registering this object means broker failures arrive in onException, which clears the
          // connection state.
          this.connection.setExceptionListener(this);
        }
      } else {
        this.publisher = this.ses.createPublisher(topic);
      }
      return true;
    } catch (InvalidDestinationException e) {
      // errorTime and errorCause keep the first failure of an error period; later failures do not
      // overwrite them until a connect succeeds.
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("topicConnect", e, null, null);
      throw new FatalException(e.getMessage());
    } catch (JMSSecurityException e) {
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("topicConnect", e, null, null);
      throw new FatalException(e.getMessage());
    } catch (JMSException e) {
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("topicConnect", e, null, null);
      // A failure of this kind is retried on a later call unless the gateway is set to stop on
      // network errors.
      if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      return false;
    } catch (MalformedURLException e) {
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("topicConnect", e, null, null);
      throw new FatalException(e.getMessage());
    } catch (RemoteException e) {
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("topicConnect", e, null, null);
      if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      return false;
    } catch (NotBoundException e) {
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("topicConnect", e, null, null);
      if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      return false;
    }
  }

  //// Sending Methods

  boolean sendMessage(Message msg) throws FatalException {
    // Publish and release it
    try {
      // Publishes a message that already exists, using its FileName property for logging and for
      // the write-complete event. The publisher must already exist, since this method does not
      // reconnect.
      fileName = msg.getStringProperty("FileName");
      if (_debug_) debugWriter.println("TopicClient.sendMessage " + Thread.currentThread().getName() + " : obj is Message " + " file=" + fileName);

      long t1 = System.currentTimeMillis();
      // Measured from just before publishing, so the debug time excludes building the message.
      this.publisher.publish(msg);

      // Write complete
      WriteComplete wc = this.config.getWriteComplete();
      // A listener class, when configured, is instantiated, configured and notified after every
      // successful publish. Its failures are printed and never fail the send.
      if ((wc != null) && (wc.getListenerClass() != null)) {
        String lc = wc.getListenerClass();
        try {
          // The listener is loaded by name and built with its no-argument constructor on each
          // send, so it keeps no state between messages.
          WriteCompleteListener wcl = (WriteCompleteListener)Class.forName(lc).newInstance();	
          ConfigProperty[] cp = wc.getConfigProperty();
          if (cp != null) ConfigProperty.configure(wcl, cp);
          WriteCompletedEvent evt = new WriteCompletedEvent(fileName);
          wcl.writeCompleted(evt);
        } catch (Throwable th) {
          th.printStackTrace();
        }
      }

      if (_debug_) debugWriter.println("TopicClient: TOPIC " + Thread.currentThread().getName() + " send in " + (System.currentTimeMillis() - t1));
      return true;
    } catch (JMSException e) {
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      // The file name is read again here because the failure may have come from the first read,
      // leaving fileName stale.
      String fn = ""; try { fn = msg.getStringProperty("FileName"); } catch (JMSException dummy) {}
      log("topic", e, "send", fn);
      // Reopen next time
      disconnect();
      if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      return false;
    }
  }

  /**
   * Builds a message of the source's configured type from the content, copies file and
   * configuration properties onto it and publishes it. Text, map and object types need a byte
   * array, while bytes and stream types need a File.
   */
  boolean sendMessage(Object o, TxFile f) throws FatalException {
    this.fileName = f.getName();
    if (_debug_) debugWriter.println("TopicClient.sendMessage " + Thread.currentThread().getName() + " : obj is " + o.getClass().getName() + " file=" + f.getName());
    // Reconnect if lost connection
    if ((this.ses == null) && !connect()) {
      if (_debug_) debugWriter.println("\tsendMessage " + Thread.currentThread().getName() + " not connected");
      return false;
    }
    if (_debug_) debugWriter.println("sendMessage " + Thread.currentThread().getName() + " ses=" + this.ses);

    byte[] ftpContent = null;
    File ftpFile = null;
    // Get content
    if (o instanceof File) ftpFile = (File)o;
    else if (o instanceof byte[]) ftpContent = (byte[])o;
    // Get message type
    String type;
    // Sources other than FTP or SMB always produce text messages.
    if (this.srvConfig.getReadFrom() instanceof FtpEndpointDefinition) type = ((FtpEndpointDefinition)this.srvConfig.getReadFrom()).getMessageType();
    else if (this.srvConfig.getReadFrom() instanceof SmbEndpointDefinition) type = ((SmbEndpointDefinition)this.srvConfig.getReadFrom()).getMessageType();
    else type = "zenvizo.jms.FSTextMessage";

    Message message;	
    try {
      message = null;
      // With no type matching these names, message stays null and the property step below throws
      // NullPointerException.
      if ("zenvizo.jms.FSTextMessage".equals(type)) {
        message = this.ses.createTextMessage(new String(ftpContent, this.srvConfig.getCharSet()));
      } else if ("zenvizo.jms.FSBytesMessage".equals(type)) {
        message = this.ses.createBytesMessage();
        Delegate.setContent(message, ftpFile);
      } else if ("zenvizo.jms.FSStreamMessage".equals(type)) {
        message = this.ses.createStreamMessage();
        Delegate.setContent(message, ftpFile);
      } else if ("zenvizo.jms.FSMapMessage".equals(type)) {
        message = this.ses.createMapMessage();
        if (this.srvConfig.getReadFrom() instanceof FtpEndpointDefinition)
          message.setStringProperty("NameValueSeparator",
              ((FtpEndpointDefinition)this.srvConfig.getReadFrom()).getFieldSeparator());
        else if (this.srvConfig.getReadFrom() instanceof SmbEndpointDefinition)
          message.setStringProperty("NameValueSeparator",
              ((SmbEndpointDefinition)this.srvConfig.getReadFrom()).getFieldSeparator());
        // The body is the decoded text, which the map message splits using the NameValueSeparator
        // property set above.
        Delegate.setBodyString(message, new String(ftpContent, this.srvConfig.getCharSet()));
      } else if ("zenvizo.jms.FSObjectMessage".equals(type)) {
        message = this.ses.createObjectMessage();
        Delegate.setBodyBytes(message, ftpContent);
      }
      // Set properties related to file
      message.setStringProperty("FileName", f.getName());
      // The file's remote date becomes the JMS timestamp. Note that a provider may overwrite it on
      // publish.
      message.setLongProperty("FileSize", f.getSize());
      message.setJMSTimestamp(f.getRemoteDate());
      // Each file property becomes a string property of the same name.
      if (f.getProperties() != null) {
        Enumeration en = f.getProperties().propertyNames();
        while (en.hasMoreElements()) {
          String k = (String)en.nextElement();
          String v = f.getProperties().getProperty(k);
          message.setStringProperty(k, v);
        }
      }

      // Copy properties from ftp config if there
      ConfigProperty[] prop = null;
      // Configured properties are set after the file properties, so a configured name that matches
      // a file property replaces its value.
      if (this.srvConfig.getReadFrom() instanceof FtpEndpointDefinition) prop = ((FtpEndpointDefinition)this.srvConfig.getReadFrom()).getProperties();
      else if (this.srvConfig.getReadFrom() instanceof SmbEndpointDefinition) prop = ((SmbEndpointDefinition)this.srvConfig.getReadFrom()).getProperties();
      if (prop != null) {
        for (int i = 0; i < prop.length; i++) message.setObjectProperty(prop[i].getConfigPropertyName(), prop[i].getConfigPropertyValue());
      }

      long t1 = System.currentTimeMillis();
      this.publisher.publish(message);

      // Write complete
      WriteComplete wc = this.config.getWriteComplete();
      if ((wc != null) && (wc.getListenerClass() != null)) {
        String lc = wc.getListenerClass();
        try {
          WriteCompleteListener wcl = (WriteCompleteListener)Class.forName(lc).newInstance();	
          ConfigProperty[] cp = wc.getConfigProperty();
          if (cp != null) ConfigProperty.configure(wcl, cp);
          WriteCompletedEvent evt = new WriteCompletedEvent(fileName);
          wcl.writeCompleted(evt);
        } catch (Throwable th) {
          th.printStackTrace();
        }
      }

      if (_debug_) debugWriter.println("TopicClient: TOPIC " + Thread.currentThread().getName() + " send in " + (System.currentTimeMillis() - t1));
      return true;
    } catch (IOException e) {
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("topic", e, "send", f.getName());
      if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      return false;
    } catch (JMSException e) {
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("topic", e, "send", f.getName());
      // Reopen next time
      disconnect();
      if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      return false;
    }
  }

  /**
   * Publishes a mail as an object message carrying FileName and SourceName properties and the
   * mail's date as its timestamp.
   */
  boolean sendMessage(MailMessage mm, Properties prop) throws JMSException, FatalException {
    if (_debug_) debugWriter.println("QueueClient.sendMessage " + Thread.currentThread().getName() + " : obj is MailMessage");
    // Reconnect if lost connection
    try {
      if ((this.ses == null) && !connect()) {
        if (_debug_) debugWriter.println("\tsendMessage " + Thread.currentThread().getName() + " not connected");
        return false;
      }
    } catch (FatalException fx) {
      fx.printStackTrace();
      throw fx;
    }
    if (_debug_) debugWriter.println("sendMessage " + Thread.currentThread().getName() + " ses=" + this.ses);
    try {
      // Create message
      FSObjectMessage message = (FSObjectMessage)this.ses.createObjectMessage();
      // Set properties related to file
      message.setObject(mm);
      message.setStringProperty("FileName", mm.getName());
      message.setStringProperty("SourceName", mm.getSourceName());
      message.setJMSTimestamp(mm.getDate().getTime());

      long t1 = System.currentTimeMillis();
      this.publisher.publish(message);

      // Write complete
      WriteComplete wc = this.config.getWriteComplete();
      // Unlike the other send methods, an empty listener class name is also skipped here.
      if ((wc != null) && (wc.getListenerClass() != null) && (wc.getListenerClass().length() != 0)) {
        String lc = wc.getListenerClass();
        try {
          WriteCompleteListener wcl = (WriteCompleteListener)Class.forName(lc).newInstance();	
          ConfigProperty[] cp = wc.getConfigProperty();
          if (cp != null) ConfigProperty.configure(wcl, cp);
          // The event carries the mail's own name.
          WriteCompletedEvent evt = new WriteCompletedEvent(mm.getName());
          wcl.writeCompleted(evt);
        } catch (Throwable th) {
          th.printStackTrace();
        }
      }

      if (_debug_) debugWriter.println("TOPIC " + Thread.currentThread().getName() + " send in " + (System.currentTimeMillis() - t1));
      return true;
    } catch (JMSException e) {
      // If error, reset session to null, recreated later on
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("queue", e, "send", mm.getName());
      // Reopen next time
      disconnect();
      if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      return false;
    } catch (Exception e) {		
      if (!this.inError) {
        this.inError = true;
        this.errorTime = System.currentTimeMillis();
        this.errorCause = e.getMessage();
      }
      if (_debug_) e.printStackTrace(debugWriter);
      log("queue", e, "send", mm.getName());
      if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      return false;
    }
  }

  /**
   * Connects if needed, starts delivery and, in polling mode, hands each message to onMessage
   * until a receive times out. In listener mode it only starts the connection and returns.
   */
  void receive() throws FatalException {
    boolean jmsCnx = true;
    if (this.ses == null) jmsCnx = connect();
    if (jmsCnx) {
      try {
        // A JMS connection delivers nothing until started, whether to a listener or to receive().
        this.connection.start();
        if (!this.setListener) {
          if (_debug_) debugWriter.println("TopicClient: RCV subscriber=" + this.subscriber + " PollingTimeout=" + this.srvConfig.getPollingTimeout());
          Message msg = null;
          // receive returns null when pollingTimeout passes with no message, which ends this
          // polling round.
          while ((msg = this.subscriber.receive(this.srvConfig.getPollingTimeout())) != null) {
            if (_debug_) debugWriter.println("TopicClient: RCV something - call onMessage");
            onMessage(msg);
            if (_debug_) debugWriter.println("TopicClient: RCV onMessage ended...");
          }
        }
      } catch (JMSException e) {
        if (!this.inError) {
          this.inError = true;
          this.errorTime = System.currentTimeMillis();
          this.errorCause = e.getMessage();
        }
        if (_debug_) e.printStackTrace(debugWriter);
        log("jms-start", e, null, null);
        // Reopen next time
        disconnect();
        if (this.srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage());
      }
    }
  }

  /**
   * Publishing is immediate, so there is nothing to flush.
   */
  void flush() {}

  /**
   * Closes the session and then the connection, ignoring close errors. It nulls both fields so
   * that a null session triggers a reconnect. The factory stays cached.
   */
  void disconnect() {
    if (_debug_) debugWriter.println("TopicClient.disconnect " + Thread.currentThread().getName() + " (" + fileName + ") ses=" + this.ses + " STARTS HERE...");
    // The session and connection are closed; the subscriber and publisher fields are kept, and
    // connect() replaces them.
    if (this.ses != null) {
      try {	
        this.ses.close();
      } catch (JMSException e) {
        // nothing...just trying to be sure to free resources
        if (_debug_) e.printStackTrace(debugWriter);
      }
      this.ses = null;
    }
    if (this.connection != null) {
      try {
        this.connection.close();
      } catch (JMSException e) {
        // nothing...just trying to be sure to free resources
        if (_debug_) e.printStackTrace(debugWriter);
      }
      this.connection = null;
    }
    if (_debug_) debugWriter.println("TopicClient.disconnect " + Thread.currentThread().getName() + " (" + fileName + ") ses=" + this.ses + " ENDS HERE...");
  }

  /**
   * Closes only the connection; under JMS, closing a connection also closes its sessions,
   * subscribers and publishers.
   */
  public void close() {
    if (_debug_) debugWriter.println("TopicClient.close " + Thread.currentThread().getName() + " (" + fileName + ") ses=" + this.ses + " STARTS HERE...");
    if (this.connection != null) {
      try {	
        this.connection.close();
      } catch (JMSException e) {
        // nothing...just trying to be sure to free resources
        if (_debug_) e.printStackTrace(debugWriter);
      }
      this.connection = null;
    }
    if (_debug_) debugWriter.println("TopicClient.close " + Thread.currentThread().getName() + " (" + fileName + ") ses=" + this.ses + " ENDS HERE...");
  }

  /**
   * Pauses delivery without closing anything, and the next receive() restarts it.
   */
  void stopConnection() {
    if (_debug_) debugWriter.println("TopicClient.stopConnection " + Thread.currentThread().getName());
    if (this.connection != null) {
      try {	
        this.connection.stop();
      } catch (JMSException e) {
        // nothing...just trying to be sure to free resources
        if (_debug_) e.printStackTrace(debugWriter);
      }
    }
  }

  /**
   * Returns false: this client leaves acknowledgement of received messages to the caller, as the
   * client-acknowledge session requires.
   */
  boolean isSelfAcknowledge() {
    return false;
  }

  String getType() {
    return "topic";
  }

  /**
   * Uses the configured topic name, not the active one, so it does not change after failover.
   */
  String getClientName() {
    return this.config.getTopicName();
  }

  /**
   * Returns null when the gateway reads from neither an FTP nor an SMB endpoint.
   */
  String getMessageType() {
    EndpointDefinition ep = this.srvConfig.getReadFrom();
    if (ep instanceof FtpEndpointDefinition) return ((FtpEndpointDefinition)ep).getMessageType();
    else if (ep instanceof SmbEndpointDefinition) return ((SmbEndpointDefinition)ep).getMessageType();
    return null;
  }

  /**
   * Builds a new unconnected client on the same gateway definition, with the same listener mode,
   * writers, debug flag and JMS server. Returns null if the definition no longer validates.
   */
  AbstractClient getClone() {
    try {
      TopicClient o = new TopicClient(this.srvConfig, this.operation, this.way);
      o.setSetListener(this.setListener);
      o.setLogTransfert(this.logTransfert);
      o.setLogWriter(this.logWriter);
      o.setDebugWriter(this.debugWriter);
      o.setDebug(this._debug_);
      o.jmsServer = this.jmsServer;
      return o;
    } catch (FatalException e) {
      return null;
    }
  }

  void reconfigure(GatewayDefinition cfg) throws FatalException {
    // Check if we have to reopen jms 
    boolean resetJms = false;
    // Picks the new endpoint on the same side as this client's direction.
    TopicEndpointDefinition jmsC2 = (TopicEndpointDefinition)((this.way == JmsGateway.FROM) ? cfg.getReadFrom() : cfg.getWriteTo());
    // The current topic name is assumed non-null; the other fields are compared
    // null-safely. Selector, alternates and write-complete settings are not compared, so changing
    // them alone does not reconnect.
    if ((this.config.getUrl() == null) ? (jmsC2.getUrl() != null) : !this.config.getUrl().equals(jmsC2.getUrl())) {
      this.config.setUrl(jmsC2.getUrl());
      resetJms = true;
    }
    if (this.config.getUser() == null) {
      if (jmsC2.getUser() != null) {
        this.config.setUser(jmsC2.getUser());
        resetJms = true;
      }
    } else if (!this.config.getUser().equals(jmsC2.getUser())) {
      this.config.setUser(jmsC2.getUser());
      resetJms = true;
    }
    if (this.config.getPassword() == null) {
      if (jmsC2.getPassword() != null) {
        this.config.setPassword(jmsC2.getPassword());
        resetJms = true;
      }
    } else if (!this.config.getPassword().equals(jmsC2.getPassword())) {
      this.config.setPassword(jmsC2.getPassword());
      resetJms = true;
    }
    if (!this.config.getTopicName().equals(jmsC2.getTopicName())) {
      this.config.setTopicName(jmsC2.getTopicName());
      resetJms = true;
    }
    if (this.config.getClientId() == null) {
      if (jmsC2.getClientId() != null) {
        this.config.setClientId(jmsC2.getClientId());
        resetJms = true;
      }
    } else if (!this.config.getClientId().equals(jmsC2.getClientId())) {
      this.config.setClientId(jmsC2.getClientId());
      resetJms = true;
    }
    if (this.config.getDurableSubscribeName() == null) {
      if (jmsC2.getDurableSubscribeName() != null) {
        this.config.setDurableSubscribeName(jmsC2.getDurableSubscribeName());
        resetJms = true;
      }
    } else if (!this.config.getDurableSubscribeName().equals(jmsC2.getDurableSubscribeName())) {
      this.config.setDurableSubscribeName(jmsC2.getDurableSubscribeName());
      resetJms = true;
    }

    // Any change forces a full reconnect, so a new subscriber or publisher is created with the new
    // values.
    if (resetJms) {
      disconnect();
      connect();
    }
  }

  //// Misc Methods

  void log(String label, Exception e, String addLabel, String addValue) {
    // Error records are throttled by alertInterval. For example, with 60000 ms, an error at t0 is
    // logged, one 30 s later is dropped, and one 70 s later is logged and becomes the new
    // reference. Info records are never throttled.
    if (e != null) {
      // For the first error logged, the throttle starts at the error period's start time.
      if (this.timeError == 0L) this.timeError = this.errorTime;
      else {
        long t = System.currentTimeMillis();
        if (t < (this.timeError + this.alertInterval)) return;
        this.timeError = t;
      }
    }
    // The record is labelled "jeefs-gw." plus the label, with level error when an exception is
    // given and info otherwise.
    this.logRecord.fill((e == null) ? "info" : "error", "jeefs-gw." + label);
    // Construct LogRecord
    this.logRecord.addField("name", this.srvConfig.getName());
    this.logRecord.addField("url", this.activeUrl);
    this.logRecord.addField("user", this.activeUser);
    this.logRecord.addField("topicName", this.activeTopicName);
    this.logRecord.addField("selector", this.activeSelector);
    this.logRecord.addField("clientId", this.activeClientId);
    this.logRecord.addField("durableSubscribeName", this.activeDurableSubscribeName);
    // One extra field, such as the send action, is added only when the caller names it.
    if (addLabel != null) this.logRecord.addField(addLabel, addValue);
    if (e != null) this.logRecord.setError(e);
    this.logWriter.print(this.logRecord);
    this.logWriter.flush();
  }

  /**
   * Called by the provider when the connection fails. It does not close anything, only drops the
   * references, so the next send or receive runs a full reconnect.
   */
  public void onException(JMSException ex) {
    if (_debug_) { 
      debugWriter.println("==> TopicClient: onException(" + ex + ") for host " + this.activeUrl);
      ex.printStackTrace(debugWriter);
    }
    // After a broker failure the factory, connection, subscriber and session are cleared,
    // so the next send or receive reconnects.
    this.ses = null;
    this.subscriber = null;
    this.connection = null;
    // Clearing the factory forces a fresh RMI lookup on reconnect, even when the URL is unchanged.
    this.factory = null;
    log("topicBroken", ex, null, null);
  }
}
