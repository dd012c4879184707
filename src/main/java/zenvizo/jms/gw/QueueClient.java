/*
 * Moves files, mail and ready-made messages onto a JMS queue, or takes messages off one, for one
 * gateway direction fixed at construction (FROM reads the queue, any other value writes it).
 * Connecting looks up the connection factory in an RMI registry, then opens a non-transacted
 * client-acknowledge session with either a receiver or a sender; connect() tries the configured
 * broker, then the endpoint's alternate brokers, then the server-wide alternates. The file and
 * mail sendMessage overloads connect lazily when the session is null, build and send the message,
 * then run an optional write-complete listener; a JMS failure closes the session so a later send
 * reconnects. receive() starts the connection and either polls until a wait times out empty or
 * leaves delivery to the registered listener. The error state (inError, errorTime, errorCause) and
 * the active* fields are shared with log(), which throttles repeated error records.
 */
package zenvizo.jms.gw;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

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
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * Implements ExceptionListener so that a connection the provider reports as broken clears the
 * receiver and connection through onException; in listener mode the same instance is also
 * registered as the message listener.
 */
public class QueueClient extends JmsClient implements ExceptionListener {
    /**
     * Gateway operation code from JmsGateway; checkConfig uses it to decide whether the reading
     * endpoint is an FTP or SMB source whose message type must be validated.
     */
    int operation;
    /**
     * Direction: JmsGateway.FROM makes this a receiver on the readFrom endpoint, and any other
     * value makes it a sender on writeTo.
     */
    int way;
    QueueEndpointDefinition config;
    QueueConnectionFactory factory;
    QueueConnection connection;
    /**
     * Null whenever no session is open; the file and mail send overloads test it to decide whether
     * connect() must run first.
     */
    QueueSession ses;
    QueueReceiver receiver;
    QueueSender sender;
    /**
     * Name of the file last sent, used for the write-complete event and in the debug lines of
     * disconnect and close.
     */
    String fileName;
    /**
     * Broker url, user, queue name and selector of the connection attempt in progress or last
     * made; log() copies them into every record, and connect() clears them between failed
     * attempts.
     */
    String activeUrl;
    String activeUser;
    String activeName;
    String activeSelector;
    /**
     * Time of the last error record that log() wrote; it stays zero until the first error is
     * logged and after that drives the alertInterval throttle.
     */
    long timeError ;
    /**
     * Last exception seen while connecting, sending or receiving; connect() derives errorCause
     * from it when every broker fails.
     */
    Exception activeException ;
    /**
     * Picks the endpoint by direction. Only the reading side takes the listener flag from its
     * config, so a writer keeps whatever setListener already holds. Throws FatalException from
     * checkConfig when the endpoint is incomplete.
     */
    QueueClient(GatewayDefinition cfg,int op,int w) throws FatalException {
        super(cfg);
        operation=op;
        way=w;
        if (way==JmsGateway.FROM) {
            config=(QueueEndpointDefinition)srvConfig.getReadFrom();
            setListener=config.getListener();
        }
        else
            config=(QueueEndpointDefinition)srvConfig.getWriteTo();
        checkConfig(config);
    }
    /**
     * Rejects a config before any connection is tried: missing endpoint, missing queue name, or a
     * user with no password. For FTP-to-JMS and SMB-to-JMS the reading endpoint's message type
     * must exactly match an entry of msgType. FSMapMessage also needs a field separator, because
     * sendMessage(Object,TxFile) stores it as the NameValueSeparator property.
     */
    void checkConfig(QueueEndpointDefinition cfg) throws FatalException {
        if (cfg==null)
            throw new FatalException("jms: no config defined");
        if (cfg.getQueueName()==null)
            throw new FatalException("jms: no Queue defined");
        if (cfg.getUser()!=null && cfg.getPassword()==null)
            throw new FatalException("jms: no password defined for user "+cfg.getUser());
        if (operation==JmsGateway.FROM_FTP_TO_JMS) {
            // The cast assumes an FTP-to-JMS operation reads from an FTP endpoint.
            FtpEndpointDefinition ftpd=((FtpEndpointDefinition)srvConfig.getReadFrom());
            if (ftpd.getMessageType()==null)
                throw new FatalException("jms: no Type defined");
            boolean found=false;
            // Linear search by string equality, so a type that differs only in case counts as
            // unsupported.
            for (int i=0; i<msgType.length; i++) {
                if (msgType[i].equals(ftpd.getMessageType())) {
                    found=true;
                    break;
                }
            }
            if (!found)
                throw new FatalException(ftpd.getMessageType()+": message type not supported");
            if (ftpd.getMessageType().equals("zenvizo.jms.FSMapMessage") && ftpd.getFieldSeparator()==null)
                throw new FatalException("jms: no Field Separator defined for FSMapMessage");
        } else
        if (operation==JmsGateway.FROM_SMB_TO_JMS) {
            SmbEndpointDefinition smbd=((SmbEndpointDefinition)srvConfig.getReadFrom());
            if (smbd.getMessageType()==null)
                throw new FatalException("jms: no Type defined");
            boolean found=false;
            for (int i=0; i<msgType.length; i++) {
                if (msgType[i].equals(smbd.getMessageType())) {
                    found=true;
                    break;
                }
            }
            if (!found)
                throw new FatalException(smbd.getMessageType()+": message type not supported");
            if (smbd.getMessageType().equals("zenvizo.jms.FSMapMessage") && smbd.getFieldSeparator()==null)
                throw new FatalException("jms: no Field Separator defined for FSMapMessage");
        }
    }
    /**
     * The file plays no part in connecting; this overload only lets callers that hold a TxFile
     * reach the same connect().
     */
    boolean connect(TxFile f) throws FatalException {
        return connect() ;
    }
    /**
     * Fallback order is the endpoint's own broker, then each endpoint alternate in array order,
     * then each server-wide gateway alternate, stopping at the first success. A FatalException
     * from any attempt ends the search at once, while other exceptions move on to the next broker.
     * When an alternate succeeds, onAlternateServer, alternateServerUrl and alternateServerTime
     * record which one and when.
     */
    boolean connect() throws FatalException {
        boolean b=connect(config.getUrl(),config.getUser(),config.getPassword(),config.getQueueName(),config.getSelector()) ;
        if (!b && config.getAlternateUrl()!=null) {
            // Cleared before the tryAlternate record, so that record carries no fields from the
            // failed primary attempt.
            activeSelector=null ;
            activeName=null;
            activeUser=null ;
            activeUrl=null ;
            log("tryAlternate",null,null,null) ;
            for (int i=0; i<config.getAlternateUrl().length; i++) {
                try {
                    if (_debug_) debugWriter.println("==> QueueClient: try to connect to queue alternate JMS broker " + config.getAlternateUrl()[i]) ;
                    String qselector=null ;
                    // Alternate selectors are used only when there is exactly one per alternate
                    // url; otherwise every alternate is read without a selector. For example, 3
                    // urls with 2 selectors gives null for all three. The user, password and
                    // queue-name arrays are indexed the same way and must be at least as long as
                    // the url array.
                    if (config.getAlternateSelector()!=null && config.getAlternateSelector().length==config.getAlternateUrl().length)
                        qselector=config.getAlternateSelector()[i] ;
                    b=connect(config.getAlternateUrl()[i],config.getAlternateUser()[i],config.getAlternatePassword()[i],config.getAlternateQueueName()[i],qselector) ;
                    if (b) {
                        onAlternateServer=true;
                        alternateServerUrl=config.getAlternateUrl()[i];
                        alternateServerTime=System.currentTimeMillis() ;
                        log("startAlternate",null,null,null) ;
                        break ;
                    }
                    else {
                        activeSelector=null ;
                        activeName=null;
                        activeUser=null ;
                        activeUrl=null ;
                    }
                } catch (FatalException fe) {
                    throw fe ;
                } catch (Exception e) {
                    if (_debug_) { StringUtility.CleanThrowable(e) ; e.printStackTrace(debugWriter) ; }
                }
            }
        }
        // Server-wide alternates supply only the url and credentials; queue name and selector
        // still come from the endpoint config.
        if (!b && jmsServer!=null && jmsServer.getGatewayAlternateConnection()!=null) {
            activeSelector=null ;
            activeName=null;
            activeUser=null ;
            activeUrl=null ;
            log("tryAlternate",null,null,null) ;
            for (int i=0; i<jmsServer.getGatewayAlternateConnection().length; i++) {
                try {
                    if (_debug_) debugWriter.println("==> QueueClient: try to connect to alternate JMS broker " + jmsServer.getGatewayAlternateConnection()[i].getUrl()) ;
                    b=connect(jmsServer.getGatewayAlternateConnection()[i].getUrl(),
                              jmsServer.getGatewayAlternateConnection()[i].getUser(),
                              jmsServer.getGatewayAlternateConnection()[i].getPassword(),
                              config.getQueueName(),
                              config.getSelector()) ;
                    if (b) {
                        onAlternateServer=true;
                        alternateServerUrl=jmsServer.getGatewayAlternateConnection()[i].getUrl();
                        alternateServerTime=System.currentTimeMillis() ;
                        log("startAlternate",null,null,null) ;
                        break ;
                    }
                    else {
                        activeSelector=null ;
                        activeName=null;
                        activeUser=null ;
                        activeUrl=null ;
                    }
                } catch (FatalException fe) {
                    throw fe ;
                } catch (Exception e) {
                    if (_debug_) { StringUtility.CleanThrowable(e) ; e.printStackTrace(debugWriter) ; }
                }
            }
        }
        if (!b) {
            // Only the first failure of an outage sets errorTime and errorCause, so both keep
            // describing when and why the outage began.
            if (!inError) {
                inError=true;
                errorTime = System.currentTimeMillis();
                if (activeException!=null) {
                    errorCause = activeException.getMessage();
                    // Keeps only the text before the nested-exception suffix: a message "refused;
                    // nested exception is: X" becomes "refused".
                    if (errorCause.indexOf("; nested exception")!=-1)
                        errorCause=errorCause.substring(0,errorCause.indexOf("; nested exception")) ;
                }
                else
                    errorCause="can't connect" ;
            }
        } else {
            if (inError)
                log("reset-gw",null,null,null) ;
            inError=false;
        }
        return b ;
    }
    /**
     * Connects to one broker. The active* fields are set first, so a failure logged below names
     * this attempt. Invalid destination, security and malformed-url errors always throw
     * FatalException. JMS, remote and not-bound errors throw only when stopOnNetworkError is set,
     * and otherwise return false so connect() can try the next broker.
     */
    boolean connect(String qurl,String quser,String qpass,String qname,String qselector) throws FatalException  {
        if (_debug_) {
            debugWriter.println("==> '"+getClientName()+"' connect("+qurl+","+quser+",****,"+qname+","+qselector+") - jmsServer="+jmsServer);
            if (jmsServer!=null)
                debugWriter.println("\tjmsServer.getRegistryUrl="+jmsServer.getRegistryUrl()) ;
        }
        activeUrl=qurl ;
        activeUser=quser ;
        activeName=qname ;
        activeSelector=qselector ;
        try {
            // A null or empty url falls back to the registry url of the local JMS server; when
            // there is no server, the url must be given.
            if ( (qurl==null || qurl.length()==0) && jmsServer!=null)
                qurl=jmsServer.getRegistryUrl() ;
            // Makes the factory name a path under the url: "//host:1099" becomes
            // "//host:1099/FSQueueConnectionFactory".
            if (!qurl.endsWith("/"))
                qurl=qurl+"/" ;
            factory=(QueueConnectionFactory)Naming.lookup(qurl+"FSQueueConnectionFactory");
            // Unless the standalone system property is set, the user and password passed in are
            // replaced by those of the first member of the system group, so endpoint credentials
            // matter only when standalone. The group needs at least one member. The stored
            // encrypted password is decrypted when possible, and the plain password is used when
            // decryption fails or nothing is stored.
            if (System.getProperty("zenvizo.connector.standalone")==null) {
                String[] admin=Manager.getInstance().getPrincipals().getGroup("system").getMember() ;
                User usr=Manager.getInstance().getPrincipals().getUser(admin[0]) ;
                quser=usr.getName();
                qpass=usr.getEncryptedPassword();
                if (qpass!=null) {
                    try {
                        qpass=usr.decrypt(qpass) ;
                    } catch (Exception ignore) {
                        qpass=null ;
                    }
                }
                if (qpass==null)
                    qpass=usr.getPassword() ;
            }
            // Closes any connection left from an earlier attempt before opening a new one, so
            // reconnecting does not leave two connections open.
            close() ;
            if (quser==null)
                connection=factory.createQueueConnection();
            else {
                String pass=qpass ;
                // If decrypting with the WL key yields text that starts with that same prefix, the
                // rest is the password; otherwise the value is used unchanged.
                try {
                    String p=Cipher.decrypt("WL",pass);
                    if (p.startsWith("WL"))
                        pass=p.substring(2) ;
                } catch (UnsupportedOperationException uoe) {
                    // cipher not available: the password is used as given
                }
                connection=factory.createQueueConnection(quser,pass);
            }
            // Non-transacted and CLIENT_ACKNOWLEDGE: received messages stay unacknowledged until
            // acknowledge() is called on them, which is why isSelfAcknowledge() returns false.
            ses=connection.createQueueSession(false, QueueSession.CLIENT_ACKNOWLEDGE);
            Queue queue=ses.createQueue(qname) ;
            if (way==JmsGateway.FROM) {
                // A null selector receives every message on the queue.
                receiver=ses.createReceiver(queue,qselector);
                if (_debug_) debugWriter.println("==> '"+getClientName()+"' use listener: "+setListener) ;
                // In listener mode the provider delivers messages to onMessage and connection
                // failures to onException; nothing is delivered until receive() starts the
                // connection.
                if (setListener) {
                    maxMessages=config.getMaxMessages();
                    receiver.setMessageListener(this);
                    connection.setExceptionListener(this);
                }
            } else {
                sender=ses.createSender(queue);
            }
            // Clears the error flag as soon as one broker accepts the connection.
            inError=false ;
            if (_debug_) debugWriter.println("==> QueueClient: connected on JMS broker "+qurl+" destination="+qname) ;
            return true ;
       }
       catch (InvalidDestinationException e) {
            if (_debug_) {
                debugWriter.println("Error connecting url="+qurl+" name="+qname+" user="+quser+" pass=**** selector="+qselector) ;
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queueConnect",e,null,null) ;
            activeException=e;
            throw new FatalException(e.getMessage());
        }
        catch (JMSSecurityException e) {
            if (_debug_) {
                debugWriter.println("Error connecting url="+qurl+" name="+qname+" user="+quser+" pass=**** selector="+qselector) ;
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queueConnect",e,null,null) ;
            activeException=e;
            throw new FatalException(e.getMessage());
        }
        catch (JMSException e) {
            if (_debug_) {
                debugWriter.println("Error connecting url="+qurl+" name="+qname+" user="+quser+" pass=**** selector="+qselector) ;
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;

            }
            log("queueConnect",e,null,null) ;
            activeException=e;
            // Network-type failures count as recoverable unless the gateway is set to stop on
            // network errors.
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
        }
        catch (MalformedURLException e) {
            if (_debug_) {
                debugWriter.println("Error connecting url="+qurl+" name="+qname+" user="+quser+" pass=**** selector="+qselector) ;
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queueConnect",e,null,null) ;
            activeException=e;
            throw new FatalException(e.getMessage());
        }
        catch (RemoteException e) {
            if (_debug_) {
                debugWriter.println("Error connecting url="+qurl+" name="+qname+" user="+quser+" pass=**** selector="+qselector) ;
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queueConnect",e,null,null) ;
            activeException=e;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
        }
        catch (NotBoundException e) {
            if (_debug_) {
                debugWriter.println("Error connecting url="+qurl+" name="+qname+" user="+quser+" pass=**** selector="+qselector) ;
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queueConnect",e,null,null) ;
            activeException=e;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
        }
    }
    /**
     * Forwards a message built elsewhere. It does not connect, so the sender must already exist.
     * FileName is read from the message for the debug line and the write-complete event.
     */
    boolean sendMessage(Message msg) throws FatalException {
        try {
            fileName=msg.getStringProperty("FileName") ;
            if (_debug_) debugWriter.println("QueueClient.sendMessage " + currentThread().getName() + " : obj is Message " + " file=" + fileName);
            long t1=System.currentTimeMillis() ;
            sender.send(msg);
            WriteComplete wc=config.getWriteComplete() ;
            // The listener class is loaded and created through its no-arg constructor on every
            // send, configured from the endpoint's properties, then given the file name. Any
            // Throwable it raises is swallowed, so a listener failure never turns a sent message
            // into a failed send.
            if (wc!=null && wc.getListenerClass()!=null) {
                String lc = wc.getListenerClass() ;
                try {
                    WriteCompleteListener wcl=(WriteCompleteListener)Class.forName(lc).newInstance();
                    ConfigProperty[] cp=wc.getConfigProperty() ;
                    if (cp!=null)
                        ConfigProperty.configure(wcl,cp);
                    WriteCompletedEvent evt=new WriteCompletedEvent(fileName) ;
                    wcl.writeCompleted(evt) ;
                }
                catch (Throwable th) {
                    if (_debug_) {
                        StringUtility.CleanThrowable(th) ;
                        th.printStackTrace(debugWriter);
                    }
                }
            }
            if (_debug_) debugWriter.println("QUEUE " + Thread.currentThread().getName()+" sent in "+(System.currentTimeMillis()-t1));
            inError=false;
            return true ;
        }
        catch (JMSException e) {
            if (!inError) {
                inError=true;
                errorTime = System.currentTimeMillis();
                errorCause = e.getMessage();
            }
            if (_debug_) {
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            // Read again under its own try, so a failure to read the property still leaves an
            // empty name for the log record.
            String fn="" ;
            try {
                fn=msg.getStringProperty("FileName");
            } catch (JMSException ign) {
            }
            log("queue",e,"send",fn) ;
            activeException=e;
            // Closing the session makes the next file or mail send reconnect, because those
            // overloads call connect() when ses is null.
            disconnect() ;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
        }
    }
    /**
     * Builds a message from a file given either as a File or as its bytes, then sends it. The
     * message class comes from the reading FTP or SMB endpoint and defaults to text for any other
     * endpoint. Text, map and object bodies read the whole file into memory when only a File was
     * given. Bytes and stream bodies are filled from the File itself, so they need o to be a File.
     */
    boolean sendMessage(Object o,TxFile f) throws FatalException {
        fileName=f.getName() ;
        if (_debug_) debugWriter.println("QueueClient.sendMessage " + currentThread().getName() + " : obj is " + o.getClass().getName()+" file="+f.getName());
        try {
            // Lazy connect: a closed session triggers a full connect() with its fallbacks, and a
            // false result skips the send without an exception.
            if (ses==null) {
                if (!connect()) {
                    if (_debug_) debugWriter.println("\tsendMessage " + currentThread().getName() + " not connected");
                    return false ;
                }
            }
        }
        catch (FatalException fx) {
            if (_debug_) {
                StringUtility.CleanThrowable(fx) ;
                fx.printStackTrace(debugWriter);
            }
            throw fx ;
        }
        if (_debug_) debugWriter.println("sendMessage " + currentThread().getName() + " ses=" + ses);
        byte[] ftpContent=null;
        File ftpFile=null ;
        if (o instanceof File) {
            ftpFile=(File)o;
        }
        else if (o instanceof byte[]) {
            ftpContent=(byte[])o;
        }
        String type;
        if (srvConfig.getReadFrom() instanceof FtpEndpointDefinition)
            type=((FtpEndpointDefinition)srvConfig.getReadFrom()).getMessageType();
        else if (srvConfig.getReadFrom() instanceof SmbEndpointDefinition)
            type=((SmbEndpointDefinition)srvConfig.getReadFrom()).getMessageType();
        else
            type="zenvizo.jms.FSTextMessage";
        try {
            Message o1=null ;
            if ("zenvizo.jms.FSTextMessage".equals(type)) {
                if (ftpContent==null && ftpFile!=null)
                    ftpContent=FileContent.getContent(ftpFile);
                // Decoded with the gateway charset, so the same bytes give a different text body
                // under a different charset.
                o1=ses.createTextMessage(new String(ftpContent,srvConfig.getCharSet()));
            }
            else if ("zenvizo.jms.FSBytesMessage".equals(type)) {
                o1=ses.createBytesMessage();
                Delegate.setContent(o1,ftpFile);
            }
            else if ("zenvizo.jms.FSStreamMessage".equals(type)) {
                o1=ses.createStreamMessage();
                Delegate.setContent(o1,ftpFile);
            }
            else if ("zenvizo.jms.FSMapMessage".equals(type)) {
                if (ftpContent==null && ftpFile!=null)
                    ftpContent=FileContent.getContent(ftpFile);
                o1=ses.createMapMessage();
                // The separator comes from whichever endpoint type is reading; for FTP and SMB
                // sources checkConfig has already required it for FSMapMessage.
                String separator=(srvConfig.getReadFrom() instanceof SmbEndpointDefinition)
                        ?((SmbEndpointDefinition)srvConfig.getReadFrom()).getFieldSeparator()
                        :((FtpEndpointDefinition)srvConfig.getReadFrom()).getFieldSeparator();
                o1.setStringProperty("NameValueSeparator",separator);
                Delegate.setBodyString(o1,new String(ftpContent,srvConfig.getCharSet()));
            }
            else if ("zenvizo.jms.FSObjectMessage".equals(type)) {
                o1=ses.createObjectMessage();
                if (ftpContent==null && ftpFile!=null)
                    ftpContent=FileContent.getContent(ftpFile);
                Delegate.setBodyBytes(o1,ftpContent);
            }
            // o1 is assigned only by the five branches above, so the type must be one of them.
            o1.setStringProperty("FileName", f.getName());
            o1.setLongProperty("FileSize",f.getSize());
            // The message timestamp is the remote file's date, not the send time.
            o1.setJMSTimestamp(f.getRemoteDate());
            // Properties.getProperty returns null for non-String values, so those are read with
            // get and stored as their toString text; for example, an Integer 5 becomes "5". Null
            // values are skipped.
            if (f.getProperties()!=null) {
                Enumeration en=f.getProperties().propertyNames();
                while(en.hasMoreElements()) {
                    String k=(String)en.nextElement();
                    String v=f.getProperties().getProperty(k);
                    if (v!=null)
                        o1.setStringProperty(k,v) ;
                    else {
                        Object ov=f.getProperties().get(k);
                        if (ov!=null)
                            o1.setStringProperty(k,ov.toString()) ;
                    }
                }
            }
            // Endpoint config properties are applied after the file's own properties, so a config
            // property with the same name replaces the file's value.
            ConfigProperty[] prop=null;
            if (srvConfig.getReadFrom() instanceof FtpEndpointDefinition)
                prop=((FtpEndpointDefinition)srvConfig.getReadFrom()).getProperties() ;
            else if (srvConfig.getReadFrom() instanceof SmbEndpointDefinition)
                prop=((SmbEndpointDefinition)srvConfig.getReadFrom()).getProperties() ;
            if (prop!=null) {
                for (int i=0; i<prop.length; i++)
                    o1.setObjectProperty(prop[i].getConfigPropertyName(),prop[i].getConfigPropertyValue()) ;
            }
            long t1=System.currentTimeMillis() ;
            sender.send(o1);
            WriteComplete wc=config.getWriteComplete() ;
            // Same write-complete handling as sendMessage(Message), except that an empty class
            // name is skipped here.
            if (wc!=null && wc.getListenerClass()!=null && wc.getListenerClass().length()!=0) {
                String lc = wc.getListenerClass() ;
                try {
                    WriteCompleteListener wcl=(WriteCompleteListener)Class.forName(lc).newInstance();
                    ConfigProperty[] cp=wc.getConfigProperty() ;
                    if (cp!=null)
                        ConfigProperty.configure(wcl,cp);
                    WriteCompletedEvent evt=new WriteCompletedEvent(fileName) ;
                    wcl.writeCompleted(evt) ;
                }
                catch (Throwable th) {
                    if (_debug_) {
                        StringUtility.CleanThrowable(th) ;
                        th.printStackTrace(debugWriter);
                    }
                }
            }
            if (_debug_) debugWriter.println("QUEUE " + Thread.currentThread().getName()+" sent in "+(System.currentTimeMillis()-t1));
            inError=false;
            return true ;
        }
        catch (IOException e) {
            if (!inError) {
                inError=true;
                errorTime = System.currentTimeMillis();
                errorCause = e.getMessage();
            }
            if (_debug_) {
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queue",e,"send",f.getName()) ;
            activeException=e;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
       }
       catch (JMSException e) {
            if (!inError) {
                inError=true;
                errorTime = System.currentTimeMillis();
                errorCause = e.getMessage();
            }
            if (_debug_) {
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            // This JMS send failure reaches the log only in debug mode, although errorCause still
            // records it.
            if (_debug_) log("queue",e,"send",f.getName());

            activeException=e;
            disconnect() ;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
        }
    }
    /**
     * Wraps a mail as the object body of an FSObjectMessage, tagged with FileName, SourceName and
     * the given properties. The cast needs the session to produce FSObjectMessage instances; a
     * failed cast lands in the generic Exception branch.
     */
    boolean sendMessage(MailMessage mm,Properties prop) throws JMSException, FatalException {
        if (_debug_) debugWriter.println("QueueClient.sendMessage " + currentThread().getName() + " : obj is MailMessage");
        try {
            if (ses==null) {
                if (!connect()) {
                    if (_debug_) debugWriter.println("\tsendMessage " + currentThread().getName() + " not connected");
                    return false ;
                }
            }
        }
        catch (FatalException fx) {
            fx.printStackTrace();
            throw fx ;
        }
        if (_debug_) debugWriter.println("sendMessage " + currentThread().getName() + " ses=" + ses);
        try {
            FSObjectMessage message= (FSObjectMessage) ses.createObjectMessage();
            message.setObject(mm);
            message.setStringProperty("FileName", mm.getName());
            message.setStringProperty("SourceName", mm.getSourceName());
            // Each key is copied through getProperty, so any entry whose value is not a String
            // arrives as null.
            if (prop!=null) {
                Enumeration en=prop.propertyNames();
                while(en.hasMoreElements()) {
                    String k=(String)en.nextElement();
                    String v=prop.getProperty(k);
                    message.setStringProperty(k,v) ;
                }
            }
            long t1=System.currentTimeMillis() ;
            // The mail's own date becomes the message timestamp; without one, the time taken just
            // before sending is used.
            if (mm.getDate()!=null)
                message.setJMSTimestamp(mm.getDate().getTime()) ;
            else
                message.setJMSTimestamp(t1) ;
            sender.send(message);
            WriteComplete wc=config.getWriteComplete() ;
            if (wc!=null && wc.getListenerClass()!=null && wc.getListenerClass().length()!=0) {
                String lc = wc.getListenerClass() ;
                try {
                    WriteCompleteListener wcl=(WriteCompleteListener)Class.forName(lc).newInstance();
                    ConfigProperty[] cp=wc.getConfigProperty() ;
                    if (cp!=null)
                        ConfigProperty.configure(wcl,cp);
                    // The event carries the name of the mail just sent.
                    WriteCompletedEvent evt=new WriteCompletedEvent(mm.getName()) ;
                    wcl.writeCompleted(evt) ;
                }
                catch (Throwable th) {
                    if (_debug_) {
                        StringUtility.CleanThrowable(th) ;
                        th.printStackTrace(debugWriter);
                    }
                }
            }
            if (_debug_) debugWriter.println("QUEUE " + Thread.currentThread().getName()+" send in "+(System.currentTimeMillis()-t1));
            inError=false;
            return true ;
        } catch (JMSException e) {
            if (!inError) {
                inError=true;
                errorTime = System.currentTimeMillis();
                errorCause = e.getMessage();
            }
            if (_debug_) {
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queue",e,"send",mm.getName()) ;
            activeException=e;
            disconnect() ;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
       } catch (Exception e) {
            if (!inError) {
                inError=true;
                errorTime = System.currentTimeMillis();
                errorCause = e.getMessage();
            }
            if (_debug_) {
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queue",e,"send",mm.getName()) ;
            activeException=e;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
       }
    }
    /**
     * Sends a local file as a bytes message named after the file and stamped with the current
     * time.
     */
    boolean sendMessage(File file,Properties prop) throws JMSException, FatalException {
        if (_debug_) debugWriter.println("QueueClient.sendMessage " + currentThread().getName() + " : obj is File");
        try {
            if (ses==null) {
                if (!connect()) {
                    if (_debug_) debugWriter.println("\tsendMessage " + currentThread().getName() + " not connected");
                    return false ;
                }
            }
        } catch (FatalException fx) {
            fx.printStackTrace();
            throw fx ;
        }
        if (_debug_) debugWriter.println("sendMessage " + currentThread().getName() + " ses=" + ses);
        try {
            Message message= ses.createBytesMessage();
            Delegate.setContent(message,file);
            message.setStringProperty("FileName", file.getName());
            if (prop!=null) {
                Enumeration en=prop.propertyNames();
                while(en.hasMoreElements()) {
                    String k=(String)en.nextElement();
                    String v=prop.getProperty(k);
                    message.setStringProperty(k,v) ;
                }
            }
            long t1=System.currentTimeMillis() ;
            message.setJMSTimestamp(t1) ;
            sender.send(message);
            WriteComplete wc=config.getWriteComplete() ;
            if (wc!=null && wc.getListenerClass()!=null && wc.getListenerClass().length()!=0) {
                String lc = wc.getListenerClass() ;
                try {
                    WriteCompleteListener wcl=(WriteCompleteListener)Class.forName(lc).newInstance();
                    ConfigProperty[] cp=wc.getConfigProperty() ;
                    if (cp!=null)
                        ConfigProperty.configure(wcl,cp);
                    WriteCompletedEvent evt=new WriteCompletedEvent(file.getName()) ;
                    wcl.writeCompleted(evt) ;
                }
                catch (Throwable th) {
                    if (_debug_) {
                        StringUtility.CleanThrowable(th) ;
                        th.printStackTrace(debugWriter);
                    }
                }
            }
            if (_debug_) debugWriter.println("QUEUE " + Thread.currentThread().getName()+" send in "+(System.currentTimeMillis()-t1));
            inError=false;
            return true ;
        } catch (JMSException e) {
            if (!inError) {
                inError=true;
                errorTime = System.currentTimeMillis();
                errorCause = e.getMessage();
            }
            if (_debug_) {
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queue",e,"send",file.getName()) ;

            activeException=e;
            disconnect() ;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
       } catch (Exception e) {
            if (!inError) {
                inError=true;
                errorTime = System.currentTimeMillis();
                errorCause = e.getMessage();
            }
            if (_debug_) {
                StringUtility.CleanThrowable(e) ;
                e.printStackTrace(debugWriter) ;
            }
            log("queue",e,"send",file.getName()) ;

            activeException=e;
            if (srvConfig.getStopOnNetworkError())
                throw new FatalException(e.getMessage());
            else
                return false;
       }
    }
    /**
     * A null receiver means there is no connection or the connection broke, so connect() runs
     * first; a false result returns quietly. The connection must be started before the receiver
     * gets anything. Without a listener the loop drains the queue, each receive waiting up to the
     * polling timeout, and returns once a wait ends empty. With a listener, starting the
     * connection is all this method does.
     */
    void receive() throws FatalException {
        boolean jmsCnx=true;
        if (receiver==null)
            jmsCnx=connect() ;
        if (jmsCnx) {
            try {
                connection.start();
                if (!setListener) {
                    Message msg;
                    while ( (msg=receiver.receive(srvConfig.getPollingTimeout()))!=null) {
                        onMessage(msg);
                        inError=false;
                    }
                }
            }
            catch (JMSException e) {
                if (!inError) {
                    inError=true;
                    errorTime = System.currentTimeMillis();
                    errorCause = e.getMessage();
                }
                if (_debug_) {
                    StringUtility.CleanThrowable(e) ;
                    e.printStackTrace(debugWriter) ;
                }
                log("jms-start",e,null,null) ;
                activeException=e;
                // With stopOnNetworkError set, the exception ends the gateway before any cleanup
                // runs.
                if (srvConfig.getStopOnNetworkError())
                    throw new FatalException(e.getMessage());
                // Nulling the receiver makes the next receive() call connect again.
                disconnect() ;
                receiver=null;
                connection=null;
                factory=null;
            }
            catch (Exception e) {
                if (!inError) {
                    inError=true;
                    errorTime = System.currentTimeMillis();
                    errorCause = e.getMessage();
                }
                if (_debug_) {
                    StringUtility.CleanThrowable(e) ;
                    e.printStackTrace(debugWriter) ;
                }
                log("jms-start",e,null,null) ;
                activeException=e;
                disconnect() ;
                receiver=null;
                connection=null;
                factory=null;
            }
        }
    }
    /**
     * Closes only the session; the connection stays open until close() or the next connect(),
     * which calls close() first.
     */
    void disconnect() {
        if (_debug_) debugWriter.println("QueueClient.disconnect " + currentThread().getName()+" ("+fileName+") ses="+ses+" STARTS HERE...");
        if (ses!=null) {
            try {
                ses.close();
            } catch (JMSException e) {
                if (_debug_) {
                    StringUtility.CleanThrowable(e) ;
                    e.printStackTrace(debugWriter) ;
                }
            }
            ses=null;
        }
        if (_debug_) debugWriter.println("QueueClient.disconnect " + currentThread().getName()+" ("+fileName+") ses="+ses+" ENDS HERE...");
    }
    /**
     * Closes the connection, which under JMS also closes its sessions, receivers and senders; the
     * field is cleared even when close fails.
     */
    void close() {
        if (_debug_) debugWriter.println("QueueClient.close " + currentThread().getName()+" ("+fileName+") con="+connection+" BEGINS HERE...");
        if (connection!=null) {
            try {
                connection.close();
            } catch (JMSException e) {
                if (_debug_) {
                    StringUtility.CleanThrowable(e) ;
                    e.printStackTrace(debugWriter) ;
                }
            }
            connection=null;
        }
        if (_debug_) debugWriter.println("QueueClient.close " + currentThread().getName()+" ("+fileName+") con="+connection+" ENDS HERE...");
    }
    /**
     * Pauses delivery without closing anything; receive() resumes it with connection.start().
     */
    void stopConnection() {
        if (_debug_) debugWriter.println("QueueClient.stopConnection " + currentThread().getName()+" ("+fileName+")");
        if (connection!=null) {
            try {
                connection.stop();
            } catch (JMSException e) {
                if (_debug_)
                    e.printStackTrace(debugWriter);
            }
        }
    }
    String getType() {
        return "queue";
    }
    /**
     * The queue name identifies this client in debug output.
     */
    String getClientName() {
        return config.getQueueName() ;
    }
    /**
     * Null when the reading endpoint is neither FTP nor SMB.
     */
    String getMessageType() {
        EndpointDefinition ep=srvConfig.getReadFrom();
        if (ep instanceof FtpEndpointDefinition)
            return ((FtpEndpointDefinition)ep).getMessageType();
        else if (ep instanceof SmbEndpointDefinition)
            return ((SmbEndpointDefinition)ep).getMessageType();
        else
            return null;
    }
    /**
     * Builds a fresh client on the same gateway config, carrying over the listener, logging and
     * debug settings and jmsServer. No connection is shared, so the clone connects on first use.
     * Returns null when the config fails checkConfig.
     */
    AbstractClient getClone() {
        try {
            QueueClient o=new QueueClient(srvConfig,operation,way);
            o.setSetListener(setListener) ;
            o.setLogTransfert(logTransfert) ;
            o.setLogWriter(logWriter) ;
            o.setDebugWriter(debugWriter) ;
            o.setDebug(_debug_);
            o.jmsServer=jmsServer;
            return o ;
        } catch (FatalException e) {
            return null ;
        }
    }
    /**
     * This class buffers no sends, so there is nothing to flush.
     */
    void flush() {
    }
    /**
     * Copies only url, user, password and queue name from the new config, and reconnects only when
     * one of them changed. Selector and alternates are not updated. A null url is compared like
     * any other value.
     */
    void reconfigure(GatewayDefinition cfg) throws FatalException {
        boolean resetJms=false;
        QueueEndpointDefinition jmsC2=(way==JmsGateway.FROM)?(QueueEndpointDefinition)cfg.getReadFrom():(QueueEndpointDefinition)cfg.getWriteTo();
        if (config.getUrl()==null ? jmsC2.getUrl()!=null : !config.getUrl().equals(jmsC2.getUrl())) {
            config.setUrl(jmsC2.getUrl());
            resetJms=true;
        }
        if (config.getUser()==null) {
            if (jmsC2.getUser()!=null) {
                config.setUser(jmsC2.getUser());
                resetJms=true;
            }
        } else if (!config.getUser().equals(jmsC2.getUser())) {
            config.setUser(jmsC2.getUser());
            resetJms=true;
        }
        if (config.getPassword()==null) {
            if (jmsC2.getPassword()!=null) {
                config.setPassword(jmsC2.getPassword());
                resetJms=true;
            }
        } else if (!config.getPassword().equals(jmsC2.getPassword())) {
            config.setPassword(jmsC2.getPassword());
            resetJms=true;
        }
        // The queue name is compared directly, relying on checkConfig having required it.
        if (!config.getQueueName().equals(jmsC2.getQueueName())) {
            config.setQueueName(jmsC2.getQueueName());
            resetJms=true;
        }
        if (resetJms) {
            // disconnect() closes the session, and connect() closes the old connection before
            // opening one with the new settings.
            disconnect();
            connect();
        }
    }
    /**
     * The session mode is CLIENT_ACKNOWLEDGE, so acknowledgment is not left to the session.
     */
    boolean isSelfAcknowledge() {
        return false ;
    }

    /**
     * Writes one info or error record carrying the active broker fields. Error records are
     * throttled: the first is always written, and later ones only once alertInterval has passed
     * since the last error written. With alertInterval 60000 and an error logged at t, an error at
     * t+30000 is dropped, while one at t+70000 is written and becomes the new reference. Info
     * records are never dropped.
     */
    void log(String label,Exception e,String addLabel,String addValue) {
        if (e!=null) {
            if (timeError==0) {
                timeError = errorTime ;
            }
            else {
                long t=System.currentTimeMillis() ;
                if (t<timeError+alertInterval)
                    return ;
                timeError=t ;
            }
        }
        logRecord.fill((e==null)?"info":"error","jeefs-gw."+label) ;
        logRecord.addField("name",srvConfig.getName()) ;
        logRecord.addField("url",activeUrl);
        logRecord.addField("user",activeUser);
        logRecord.addField("queueName",activeName);
        logRecord.addField("selector",activeSelector);
        if (addLabel!=null)
            logRecord.addField(addLabel,addValue) ;
        if (e!=null) {
            StringUtility.CleanThrowable(e);
            logRecord.setError(e);
            // When the throttle reference differs from errorTime, the record also carries the
            // formatted time at which the outage started.
            if (timeError!= errorTime)
                logRecord.addField("timeError",sdf.format(new Date(errorTime))) ;
        }
        if (logWriter!=null) {
            logWriter.print(logRecord) ;
            logWriter.flush() ;
        }
    }

    /**
     * Called by the provider when the connection breaks. Dropping receiver, connection and factory
     * makes the next receive() reconnect, while the session field is left as it is. The broken
     * connection is logged only in debug mode.
     */
    public void onException(JMSException ex) {
        if (_debug_) {
            debugWriter.println("==> QueueClient: onException("+ex+") for host "+activeUrl);
            ex.printStackTrace(debugWriter) ;
        }
        receiver=null;
        connection=null;
        factory=null;
        if (_debug_)
            log("queueBroken",ex,null,null) ;
    }
}
