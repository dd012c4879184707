/*
 * Runs a JMS broker that publishes its connection factories, session proxies and an admin object
 * in an RMI registry, and manages destinations, gateways and permissions from a shared static
 * JmsServer configuration. The broker is set up either by configure, which loads configFile, or by
 * setServerConfig plus setRegistry, and both must come before startup. startup builds the
 * registry, license client, DestinationManager and bindings, then applies the configuration,
 * starts gateways and a Superviser. Admin methods edit the configuration, save it and start or
 * stop services, and reconfigure compares an old and a new configuration while keeping running
 * states. shutdown tears these pieces down in roughly the reverse order.
 */
package zenvizo.jms.server;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSExceptionListener;
import zenvizo.jms.FSQueueConnectionFactory;
import zenvizo.jms.FSQueueSessionProxy;
import zenvizo.jms.FSTopicConnectionFactory;
import zenvizo.jms.FSTopicSessionProxy;
import zenvizo.jms.gw.FSEndpointDefinition;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HttpEndpointDefinition;
import zenvizo.jms.gw.JmsGateway;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.TopicEndpointDefinition;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DelegateConf;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.jms.server.http.HttpServer;
import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.Logger;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.LogRecord;
import zenvizo.util.SimpleLogRecord;
import zenvizo.util.URLParser;

/**
 * Main Broker Class
 * It binds the jms objects in the RMI registry and manages destinations, gateways and permissions,
 * making use of the following classes:
 * <p><ul>
 * <li>Delegate</li>
 * <li>DestinationManager</li>
 * </ul></p>
 */
public class FSBroker {

    // RMI registry and url
    Registry registry;
    /**
     * Set by computeUrl to the registry access point, with the host forced to localhost and no
     * trailing slash; startup reads its port and uses it as the prefix of the session URLs given
     * to the connection factories.
     */
    String registryUrl;
    /**
     * Path part of the registry URL, ending in instanceName when the configuration has a name;
     * bind and unbind put it and a slash in front of every name they register.
     */
    String bindDir;                // directory to bind all jms objects
    /**
     * Static, so every broker in the JVM shares it; computeUrl sets it from the last path segment
     * of the registry URL, and a configured server name overrides that.
     */
    public static String instanceName = "jeefs";

    // jndi names
    static String queueFactJndiName = "FSQueueConnectionFactory";
    static String topicFactJndiName = "FSTopicConnectionFactory";
    /**
     * startup appends these session names after registryUrl/instanceName/ to form the lookup URLs
     * handed to the connection factories, and also binds the proxies under them below bindDir.
     */
    static String queueSesJndiName = "FSQueueSession";
    static String topicSesJndiName = "FSTopicSession";

    /**
     * Static default that main's first argument replaces; configure, updateConfig, configChanged
     * and reconfigure all reload the configuration from this path.
     */
    public static String configFile = "jeefs.xml";

    // jms objects
    FSQueueConnectionFactory queueConnectionFactory;
    FSTopicConnectionFactory topicConnectionFactory;
    FSQueueSessionProxy queueSession;
    FSTopicSessionProxy topicSession;
    
    /**
     * Shared by all instances and replaced by setServerConfig; other code reads it through
     * getServerConfig, which is static so it can be called without a broker reference.
     */
    private static JmsServer serverConfig;

    /**
     * Created in startup and used by every start, stop, add and remove of a destination, and by
     * reconfigure when destinations appear or disappear.
     */
    static DestinationManager manager;

    // counter for temporary names
    static String lock = new String("count-lock");
    /**
     * Guarded by lock; getTemporaryName resets it at Short.MAX_VALUE, so the values it hands out
     * stay between 1 and 32767.
     */
    static short count = 0;

    /**
     * Values are ConnectionContext objects; shutdown sends each one's listener a broker-stopped
     * exception and then clears the map under its own monitor.
     */
    static HashMap connections = new HashMap();

    /**
     * Maps a gateway name to its JmsGateway; shutdown and reconfigure iterate or change it while
     * synchronized on the map itself.
     */
    static HashMap gateways = new HashMap();

    /**
     * Static and shared; the instance method setPrincipals writes it, and checkPermission reads it
     * through the static getPrincipals.
     */
    private static Principals principals;

    Logger logger;
    /**
     * Static; when null, every logging path in this class writes nothing, since each one checks it
     * first.
     */
    static PrintWriter logWriter;
    /**
     * One record reused by startup, shutdown and gatewayStart; it is only created when configure
     * finds a log configuration or setLogWriter is called, while log, logUpdate and logGateError
     * build their own records.
     */
    LogRecord logRecord;

    /**
     * Maps each full bound name (bindDir/name) to its remote object; bind adds an entry only after
     * the registry accepted it, and shutdown unexports and unbinds every entry.
     */
    static HashMap bounds = new HashMap(); // bound jndi names
    /**
     * When set, updateConfig hands configuration changes to this listener instead of updating
     * configFile itself.
     */
    JmsConfigListener configListener;
    /**
     * Set to true by main only after startup returns normally; isStandalone reports it, and it is
     * separate from the zenvizo.connector.standalone system property the permission checks read.
     */
    static boolean standalone = false;
    /**
     * Connected in startup; shutdown frees through it every license string held in
     * DestinationManager.licenses.
     */
    LicenseClientImpl licenseClient;
    /**
     * Created by startup only when the configured HTTP port is positive, so shutdown checks it for
     * null.
     */
    HttpServer http;

    /**
     * A synchronized wrapper, so single add or remove calls need no outer lock, but iterating it
     * still requires synchronizing on the list.
     */
    static List remoteSessions = Collections.synchronizedList(new ArrayList());

    AdminRem adminRem; // administration remote interface
    /**
     * Filled in lazily by the first reconfigure() call from the instance work path, with '/'
     * replaced by the platform separator; cleanUnusedDirs starts from it.
     */
    String workPath;
    /**
     * Rooted at "/" and used by cleanUnusedDirs to delete directories that no destination
     * definition claims.
     */
    FileOperations foper = FileOperations.getInstance("/");


    /**
     * Created in startup and passed to both session proxies; it is not entered in bounds, so
     * shutdown unexports it on its own.
     */
    FSSessionFactoryRem fssessionfactoryrem;
    /**
     * Started as the last step of startup; shutdown tells it to stop before anything else is
     * closed.
     */
    Superviser superviser;

    /**
     * Loads the configuration from configFile, sets up logging when the configuration has a log
     * section, loads principals, and derives registryUrl and bindDir through computeUrl.
     */
    public void configure() throws Exception {
        serverConfig = (JmsServer) FastObjectLoader.load(configFile);
        // From here on the property reads "true", so every later check of it in this JVM
        // (principal checks, the Tomcat port in startup, the permission checks) takes its
        // standalone branch.
        System.setProperty("zenvizo.connector.standalone", "true");

        // Without a log configuration, logWriter keeps any value set through setLogWriter, and
        // logRecord stays null.
        if (serverConfig.getLogConfig() != null) {
            logger = new Logger(serverConfig.getLogConfig(), 1);
            logWriter = logger.getLogWriter();
            zenvizo.util.LogRecord.configure(logger);
            logRecord = new zenvizo.util.LogRecord();
        }

        // This local shadows the static field; setPrincipals below copies it there.
        Principals principals = null;
        String principalsFile = serverConfig.getPrincipalsFile();
        if (principalsFile != null)
            principals = (Principals) FastObjectLoader.load(principalsFile);

        // When no user is found under the name anonymous, a new User with an empty password is
        // added to the loaded principals; the same step is repeated when reconfigure reloads the
        // principals file.
        if (principals != null && principals.getUser("anonymous") == null) {
            User user = new User();
            user.setPassword("");
            principals.add(user);
        }

        // Principals are only required when the standalone property is not "true".
        if (!"true".equals(System.getProperty("zenvizo.connector.standalone")) && principals == null)
            throw new IllegalArgumentException("no principals defined");

        setPrincipals(principals);

        registryUrl = serverConfig.getRegistryUrl();
        // A null registry URL makes computeUrl build one from the local host name.
        computeUrl(registryUrl);
    }

    public static synchronized JmsServer getServerConfig() {
        return serverConfig;
    }

    // a hex name built from a counter and the current time
    static String getTemporaryName() {
        // Builds 10 bytes, 2 from the counter and 8 from the current time, and encodes them as 20
        // lowercase hex characters; for counter 1 and a time of 1000 ms the result is
        // "000100000000000003e8".
        byte buf[] = new byte[10];
        boolean locked = false;
        short n;
        // Only the counter update is locked; everything after it works on the local copy n.
        synchronized (lock) {
            if (count == Short.MAX_VALUE)
                count = 0;
            n = ++count;
        }
        int j = 0;
        // Counter bytes go high byte first, so counter 258 becomes bytes 01 and 02.
        buf[j++] = (byte) (n >>> 8);
        buf[j++] = (byte) (n & 0xff);
        long time_now = System.currentTimeMillis();
        // Multiplication binds tighter than >>>, so i = 7 down to 0 shifts by 56 down to 0 and
        // stores the time's bytes most significant first.
        for (int i = 7; i >= 0; i--)
            buf[j++] = (byte) (time_now >>> 8 * i);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // The & 0xff turns negative bytes into 0..255 before conversion, and single hex digits
            // are padded with '0' so each byte always gives exactly two characters.
            String c = Integer.toHexString(buf[i] & 0xff);
            if (c.length() == 1)
                sb.append('0');
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * Entry point: an optional first argument names the configuration file, then configure and
     * startup run, and a startup failure prints the stack trace and exits with status 1.
     */
    public static void main(String[] args) throws Exception {

        FSBroker jeefs = new FSBroker();

        if (args.length > 0)
            jeefs.setConfigFile(args[0]);

        jeefs.configure();
        // The hook is registered before startup, so it is already in place when the failure path
        // calls System.exit(1) and the JVM runs its shutdown hooks.
        Runtime.getRuntime().addShutdownHook(new BrokerShutdownHook(jeefs));
        try {
            jeefs.startup();
        } catch (Exception x) {
            x.printStackTrace();
            System.exit(1);
        }

        // Reached only when startup returned normally.
        standalone = true;
    }

    public FSBroker() {
    }

    public void setConfigFile(String file) {
        configFile = file;
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setJmsConfigListener(JmsConfigListener listener) {
        this.configListener = listener;
    }

    /**
     * Writes the static field shared by all instances; reconfigure calls this when the principals
     * file has changed.
     */
    public synchronized void setPrincipals(Principals principals) {
        this.principals = principals;
    }

    /**
     * Returns null when no principals file was configured, in which case the standalone permission
     * checks allow every request.
     */
    public static synchronized Principals getPrincipals() {
        return principals;
    }

    /**
     * For embedding with an existing registry: the URL is derived now if a configuration is
     * already present, otherwise setServerConfig derives it later because registry is then
     * non-null, so either call order ends with computeUrl having run.
     */
    public void setRegistry(Registry registry, String registryUrl) throws MalformedURLException {
        this.registry = registry;
        this.registryUrl = registryUrl;
        if (serverConfig != null)
            computeUrl(registryUrl);
    }

    /**
     * Writes the static writer shared by all instances and creates the reusable record so the
     * startup and shutdown logging can use it.
     */
    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;
        logRecord = new LogRecord();
    }

    public static PrintWriter getLogWriter() {
        return logWriter;
    }

    /**
     * A configured name replaces instanceName, and the URL is derived again from the stored
     * registryUrl only once a registry has been set.
     */
    public synchronized void setServerConfig(JmsServer jmsServer) throws MalformedURLException {
        serverConfig = jmsServer;
        if (serverConfig.getName() != null)
            instanceName = serverConfig.getName();
        if (registry != null)
            computeUrl(registryUrl);
    }

    void computeUrl(String url) throws MalformedURLException {
        if (url == null) {
            String host = null;
            try {
                // doPrivileged runs the host lookup with this code's own permissions when a
                // security manager is active; any failure falls back to "localhost".
                host = (String) AccessController.doPrivileged(
                        new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                InetAddress id = InetAddress.getLocalHost();
                                return id.getHostName();
                            }
                        }
                );
            } catch (Exception x) {
                host = "localhost";
            }
            StringBuffer sb = new StringBuffer("rmi://");
            sb.append(host).append('/');
            url = sb.toString();
        }
        URLParser parser = new URLParser(url);
        parser.setHost("localhost"); // the registry is always accessed locally
        url = parser.getAccessPoint();
        String file = parser.getFile();
        if ((file != null) && (file.length() > 0)) {
            if (file.endsWith("/"))
                file = file.substring(0, file.length() - 1);
            // A path like "/b" has its only slash at index 0, which fails the > 0 test, so the
            // whole "/b" becomes instanceName.
            int slash = file.lastIndexOf("/");
            if (slash > 0)
                instanceName = file.substring(slash + 1);
            else if (file.length() > 0)
                instanceName = file;
        }
        // The configured name wins over the name taken from the URL and is appended to bindDir
        // unless bindDir already ends with it; with no path at all, bindDir is just the name.
        // endsWith is a plain suffix test, so a path "/xx" already counts as ending with the name
        // "x".
        if (serverConfig.getName() != null) {
            instanceName = serverConfig.getName();
            if ((file != null) && (file.length() > 0)) {
                if (!file.endsWith(instanceName)) {
                    StringBuffer sb = new StringBuffer(file);
                    sb.append('/').append(instanceName);
                    file = sb.toString();
                }
            } else
                file = instanceName;
        }
        // The trailing slash is removed so that startup's '/' + instanceName does not produce a
        // double slash.
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        registryUrl = url;
        bindDir = file;
    }

    /**
     * Stops the broker in a fixed order: supervisor, gateways, client connections, registry
     * bindings, session factory, destinations, licenses, the tmp work directory, and finally
     * logging and the HTTP server.
     */
    public void shutdown() {
        if (superviser != null)
            superviser.mustStop();
        // A gateway that fails to close is logged and printed, and the loop goes on with the
        // remaining gateways.
        synchronized (gateways) {
            Iterator it = gateways.values().iterator();
            while (it.hasNext()) {
                JmsGateway gw = (JmsGateway) it.next();
                try {
                    gw.close();
                } catch (Exception x) {
                    if (logWriter != null && logRecord.fill("error", "jeefs.gw.error")) {
                        logRecord.addField("name", gw.getDefinition().getName());
                        logRecord.addField("operation", "stop");
                        logRecord.setError(x);
                        logWriter.print(logRecord);
                        logWriter.flush();
                    }
                    System.err.println(x.toString());
                }
            }
        }
        synchronized (connections) {
            // One shared exception object goes to every connection listener; a RemoteException
            // from an unreachable client is ignored so the other clients are still told.
            javax.jms.IllegalStateException stopped = new javax.jms.IllegalStateException("broker stopped.");
            Iterator it = connections.values().iterator();
            while (it.hasNext()) {
                ConnectionContext cc = (ConnectionContext) it.next();
                FSExceptionListener list = cc.getListener();
                if (list != null)
                    try {
                        list.onException(stopped);
                    } catch (RemoteException ignore) {
                    }
            }
            connections.clear();
        }
        // Each remote object is force-unexported (true ends calls in progress) before its name is
        // unbound; an unbind failure is printed and the loop continues.
        Iterator it = bounds.keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            Remote rem = (Remote) bounds.get(name);
            try {
                UnicastRemoteObject.unexportObject(rem, true);
            } catch (Exception ignore) {
            }
            try {
                registry.unbind(name);
            } catch (Exception x) {
                System.err.println("\tFSBroker: " + x.toString());
            }
        }

        try {
            // The session factory is not listed in bounds, so it is unexported separately here.
            fssessionfactoryrem.unexport();
        } catch (Exception x) {
            System.err.println("\tFSBroker: " + x.toString());
        }

        synchronized (DestinationManager.destinations) {
            it = DestinationManager.destinations.values().iterator();
            while (it.hasNext()) {
                Interaction interaction = (Interaction) it.next();
                // Each destination's error listener is detached before it is closed, and the map
                // is cleared while still holding its lock.
                interaction.setErrorListener(null);
                interaction.close();
            }
            DestinationManager.destinations.clear();
        }
        synchronized (DestinationManager.licenses) {
            it = DestinationManager.licenses.values().iterator();
            while (it.hasNext()) {
                String licenseString = (String) it.next();
                // Each license string held by the destination manager is handed back to the
                // license server through the license client.
                licenseClient.free(licenseString);
            }
        }
        // Builds <instance work path>/tmp with platform separators, adding a separator only when
        // the path lacks one, and deletes the files under it.
        String path = serverConfig.getInstanceWorkPath().replace('/', File.separatorChar);
        StringBuffer sb = new StringBuffer(path);
        if (!path.endsWith(File.separator))
            sb.append(File.separatorChar);
        sb.append("tmp");
        FileOperations fo = FileOperations.getInstance(sb.toString());
        fo.deleteFiles(new File(sb.toString()));

        // The stop record is written before the logger is stopped, so it still reaches the log.
        if (logWriter != null && logRecord.fill("stop", "jeefs.stop")) {
            logWriter.print(logRecord);
            logWriter.flush();
        }
        if (logger != null)
            logger.stopLogger(true);
        if (http != null)
            http.stopServer();
    }


    /**
     * Brings the broker up in order: registry, license, destination manager, factory and session
     * bindings, admin object, configuration check, gateways, supervisor, startup log record, HTTP
     * server. Any exception is logged as fatal and rethrown; only a license failure is caught and
     * tolerated.
     */
    public void startup() throws Exception {

        try {

            // Create the registry
            if (registry == null) {
                // Only runs when no registry was supplied through setRegistry; the port comes from
                // registryUrl, and a missing or non-positive port falls back to the standard RMI
                // port 1099.
                URLParser urlparser = new URLParser(registryUrl);
                int port = urlparser.getPort();
                if (port <= 0)
                    port = Registry.REGISTRY_PORT;
                try {
                    // createRegistry fails when the port is taken, for example by an existing
                    // registry, and getRegistry then returns a stub for that port without
                    // contacting it.
                    registry = LocateRegistry.createRegistry(port);
                } catch (Exception e) {
                    registry = LocateRegistry.getRegistry(port);
                }
            }

            // license
            String category = null;
            // A null category becomes "", and with no license JNDI name configured the client
            // reads the license by multicast using the configured timeout.
            category = serverConfig.getLicenseCategory();
            try {
                if (category == null)
                    category = "";
                if (serverConfig.getLicenseJndiName() == null || serverConfig.getLicenseJndiName().length() == 0) {
                    licenseClient = new LicenseClientImpl(category, "jeefs.srv", serverConfig.getLicenseTimeout(), false);
                    System.err.println("JeeFS reads license from multicast - category '" + category + "'");
                } else {
                    licenseClient = new LicenseClientImpl(category, "jeefs.srv", serverConfig.getLicenseJndiName(), false);
                    System.err.println("JeeFS reads license from " + licenseClient.getJndiName() + " - category '" + category + "'");
                }
                licenseClient.connect();
                if (logWriter != null && logRecord.fill("start", "jeefs.license")) {
                    logRecord.addField("license-server", licenseClient.getJndiName());
                    logRecord.addField("category", category);
                    logWriter.print(logRecord);
                    logWriter.flush();
                }
            } catch (Exception x) {
                // A license failure is printed and logged, and startup carries on without a
                // connected license.
                x.printStackTrace();
                if (logWriter != null && logRecord.fill("error", "jeefs.dev-license")) {
                    logRecord.addField("category", category);
                    logRecord.setError(x);
                    logWriter.print(logRecord);
                    logWriter.flush();
                }
            }

            manager = new DestinationManager();
            // The manager receives this broker before any factory or session is bound.
            manager.initialize(FSBroker.this);
            // Create and Bind the ConnectionFactories
            StringBuffer sb = new StringBuffer(registryUrl);
            sb.append('/').append(instanceName).append('/');
            sb.append(queueSesJndiName);
            queueConnectionFactory = Delegate.createFSQueueConnectionFactory(sb.toString());
            bind(queueFactJndiName, queueConnectionFactory);

            sb.setLength(0);
            sb.append(registryUrl);
            sb.append('/').append(instanceName).append('/');
            sb.append(topicSesJndiName);

            topicConnectionFactory = Delegate.createFSTopicConnectionFactory(sb.toString());
            bind(topicFactJndiName, topicConnectionFactory);

            // A single session factory backs both the queue and the topic session proxies.
            fssessionfactoryrem = new FSSessionFactoryRem(this);

            // Create and Bind the QueueSession
            queueSession = Delegate.createFSQueueSessionProxy(fssessionfactoryrem);
            bind(queueSesJndiName, queueSession);

            // Create and Bind the TopicSession
            topicSession = Delegate.createFSTopicSessionProxy(fssessionfactoryrem);
            bind(topicSesJndiName, topicSession);

            adminRem = new AdminRem(this);
            // Bound under bindDir like the rest; bind throws AlreadyBoundException when that name
            // is already registered.
            bind("FSBrokerAdmin", adminRem);

            // Prints every name in the registry, including any bound by other programs.
            String[] names = registry.list();
            for (int j = 0; j < names.length; j++)
                System.err.println("Bound rmi:" + names[j]);

            // Reloads the configuration if its file changed, reloads changed principals and
            // removes stale work directories before gateways and the supervisor start.
            reconfigure();
            gatewayStart();
            superviser = new Superviser(this);
            superviser.start();
            // Builds one start record with the URL, the name, a "name path" field per destination
            // and a description per gateway.
            if (logWriter != null && logRecord.fill("start", "jeefs.start")) {
                logRecord.addField("url", registryUrl);
                logRecord.addField("name", instanceName);
                DestinationDefinition[] dd = listDestinationDefinition();
                if (dd != null) {
                    for (int i = 0; i < dd.length; i++) {
                        String what = "topic";
                        if (dd[i] instanceof zenvizo.jms.server.conf.QueueDefinition)
                            what = "queue";
                        StringBuffer b = new StringBuffer(dd[i].getName());
                        b.append(' ').append(dd[i].getPath());
                        logRecord.addField(what, b.toString());
                    }
                }
                GatewayDefinition[] gd = listGatewayDefinition();
                for (int i = 0; gd != null && i < gd.length; i++) {
                    StringBuffer b = new StringBuffer(gd[i].getName());
                    b.append(" from");
                    // Describes the source by endpoint type; an unrecognised type leaves nothing
                    // after " from".
                    if (gd[i].getReadFrom() instanceof FtpEndpointDefinition)
                        b.append(" FTP '").append(((FtpEndpointDefinition) gd[i].getReadFrom()).getUrl()).append("'");
                    else if (gd[i].getReadFrom() instanceof QueueEndpointDefinition)
                        b.append(" Queue '").append(((QueueEndpointDefinition) gd[i].getReadFrom()).getQueueName()).append("'");
                    else if (gd[i].getReadFrom() instanceof TopicEndpointDefinition)
                        b.append(" Topic '").append(((TopicEndpointDefinition) gd[i].getReadFrom()).getTopicName()).append("'");
                    else if (gd[i].getReadFrom() instanceof SmbEndpointDefinition)
                        b.append(" SMB '").append(((SmbEndpointDefinition) gd[i].getReadFrom()).getUrl()).append("'");
                    else if (gd[i].getReadFrom() instanceof HttpEndpointDefinition)
                        b.append(" HTTP '").append(((HttpEndpointDefinition) gd[i].getReadFrom()).getUrl()).append("'");
                    else if (gd[i].getReadFrom() instanceof MailEndpointDefinition)
                        b.append(" MAIL '").append(((MailEndpointDefinition) gd[i].getReadFrom()).getUser()).append("@")
                                .append(((MailEndpointDefinition) gd[i].getReadFrom()).getHost()).append("'");
                    b.append(" to");
                    // For an FTP target only the host is shown, while an FTP source shows its
                    // whole URL.
                    if (gd[i].getWriteTo() instanceof FtpEndpointDefinition)
                        b.append(" FTP '").append(((FtpEndpointDefinition) gd[i].getWriteTo()).getHost()).append("'");
                    else if (gd[i].getWriteTo() instanceof SmbEndpointDefinition)
                        b.append(" SMB '").append(((SmbEndpointDefinition) gd[i].getWriteTo()).getUrl()).append("'");
                    else if (gd[i].getWriteTo() instanceof HttpEndpointDefinition)
                        b.append(" HTTP '").append(((HttpEndpointDefinition) gd[i].getWriteTo()).getUrl()).append("'");
                    else if (gd[i].getWriteTo() instanceof MailEndpointDefinition)
                        b.append(" MAIL '").append(((MailEndpointDefinition) gd[i].getWriteTo()).getTo()).append("@")
                                .append(((MailEndpointDefinition) gd[i].getWriteTo()).getHost()).append("'");
                    else if (gd[i].getWriteTo() instanceof QueueEndpointDefinition)
                        b.append(" Queue '").append(((QueueEndpointDefinition) gd[i].getWriteTo()).getQueueName()).append("'");
                    else if (gd[i].getWriteTo() instanceof TopicEndpointDefinition)
                        b.append(" Topic '").append(((TopicEndpointDefinition) gd[i].getWriteTo()).getTopicName()).append("'");
                    else if (gd[i].getWriteTo() instanceof FSEndpointDefinition)
                        b.append(" Dir '").append(((FSEndpointDefinition) gd[i].getWriteTo()).getDirectory()).append("'");
                    // Shows the autoEnable setting, not whether the gateway actually started.
                    b.append(" (").append(gd[i].getAutoEnable() ? "enabled" : "disabled").append(")");
                    logRecord.addField("gateway", b.toString());
                }

                Properties prop = null;
                try {
                    // A missing resource gives a null stream and load then throws; the Throwable
                    // is swallowed and prop stays an empty Properties object rather than null.
                    InputStream in = getClass().getClassLoader().getResourceAsStream("zenvizo/jms/server/version.properties");
                    prop = new Properties();
                    prop.load(in);
                } catch (Throwable t) {
                }
                // The version goes to standard output only when present, and every property is
                // added to the record as a "jeefs-<key>" field.
                if (prop != null && prop.getProperty("version") != null)
                    System.out.println("JeeFS Version " + prop.getProperty("version"));
                if (prop != null) {
                    Enumeration en = prop.propertyNames();
                    while (en.hasMoreElements()) {
                        String k = (String) en.nextElement();
                        logRecord.addField("jeefs-" + k, prop.getProperty(k));
                    }
                }
                logWriter.print(logRecord);
                logWriter.flush();
            }
            // The HTTP admin server is created only for a positive port, and it is given Tomcat's
            // HTTP port only when the standalone property is unset.
            if (serverConfig.getHttpPort() > 0) {
                http = new HttpServer(adminRem, serverConfig.getHttpPort(), logWriter);
                if (System.getProperty("zenvizo.connector.standalone") == null)
                    http.setTomcatPort(Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort());
                http.start();
            }
        } catch (Exception x) {
            // Logged as fatal-error, then rethrown so that main prints it and exits.
            if (logWriter != null && logRecord.fill("fatal-error", "jeefs.start-error")) {
                logRecord.setError(x);
                logWriter.print(logRecord);
                logWriter.flush();
            }
            throw x;
        }
    }

    /**
     * Builds a JmsGateway for each configured gateway and registers it by name even when it is not
     * auto-enabled, so shutdown and getGateway can reach it. The running flag is set only after
     * start returns, and one failing gateway is logged and printed while the rest still start.
     */
    public void gatewayStart() {
        GatewayDefinition[] gw = getServerConfig().getGatewayDefinition();
        if (gw != null) {
            for (int i = 0; i < gw.length; i++) {
                try {
                    JmsGateway gateway = new JmsGateway(gw[i], logWriter, getServerConfig());
                    gateways.put(gw[i].getName(), gateway);
                    if (gw[i].getAutoEnable()) {
                        gateway.start();
                        gw[i].setRunning(true);
                    }
                } catch (Exception x) {
                    if ((logWriter != null) && logRecord.fill("error", "jeefs.gw.error")) {
                        logRecord.addField("name", gw[i].getName());
                        logRecord.addField("operation", "start");
                        logRecord.setError(x);
                        logWriter.print(logRecord);
                        logWriter.flush();
                    }
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves a JMS destination to its definition: an unknown destination is refused, and a
     * temporary one is checked as type 4 against the broker-wide permissions. With a null
     * destination, dd stays null, so only types 4 and 5 can pass.
     */
    boolean checkPermission(int type, String user, String pass, Destination destination) {
        zenvizo.jms.server.conf.DestinationDefinition dd = null;
        if (destination != null) {
            try {
                String name = null;
                // Any destination that is not a Queue is cast to Topic.
                if (destination instanceof Queue)
                    name = ((Queue) destination).getQueueName();
                else
                    name = ((Topic) destination).getTopicName();
                dd = getDestinationDefinition(name);
            } catch (JMSException x) {
                x.printStackTrace();
            }
            if (dd == null)
                return false;
            if (dd.getTemporary())
                type = 4; // temporary destinations are checked broker-wide
        }
        return checkPermission(type, user, pass, dd);
    }

    /**
     * First authenticates the user, then authorises perm. Types 4 and 5 use the broker-wide rules,
     * and every other type uses the destination's own rules with the broker-wide ones as a
     * fallback. An unchecked permission skips both steps.
     */
    public boolean checkPermission(int type, String user, String pass, zenvizo.jms.server.conf.DestinationDefinition dd) {
        String perm = DelegateConf.getPermissionType(type);

        // types 4 and 5 are checked against the broker-wide permissions
        if ((type == 4) || (type == 5)) {
            if (getServerConfig().isUnchecked(perm))
                return true;
            boolean ok = false;
            // Without the standalone property the platform's security service does the login; in
            // standalone mode the loaded principals are used.
            if (System.getProperty("zenvizo.connector.standalone") == null)
                ok = Manager.getInstance().getZenvizoSecurityAccess().login(user, pass);
            else {
                // With no principals loaded, every broker-wide request is allowed.
                if (getPrincipals() == null)
                    return true;
                User userDef = getPrincipals().getUser(user);
                if (userDef == null)
                    return false;
                // A null password is accepted for a user with no password at all; otherwise it is
                // treated as "", so for the anonymous entry, whose password is "", a null password
                // still matches.
                if (pass == null) {
                    if (userDef.getPassword() == null && userDef.getEncryptedPassword() == null)
                        ok = true;
                    else
                        pass = "";
                }
                // An encrypted password is decrypted and takes precedence over the plain one
                // before the comparison.
                String userPassword = userDef.getEncryptedPassword();
                if (userPassword == null)
                    userPassword = userDef.getPassword();
                else
                    userPassword = userDef.decrypt(userDef.getEncryptedPassword());
                ok = ok || pass.equals(userPassword);
            }
            // After login, non-standalone mode checks the system group and roles from the security
            // service, while standalone mode asks the configuration directly.
            if (ok) {
                if (System.getProperty("zenvizo.connector.standalone") == null)
                    ok = checkPermission(perm, user);
                else if (getServerConfig().checkPermission(perm, user))
                    ok = true;
                else
                    ok = false;
            }
            return ok;
        }

        // Without a definition the request is refused; this also covers an unknown destination
        // passed in directly.
        if (dd == null)
            return false;
        if (dd.isUnchecked(perm))
            return true;
        boolean ok = false;
        // Same authentication as the broker-wide branch above.
        if (System.getProperty("zenvizo.connector.standalone") == null)
            ok = Manager.getInstance().getZenvizoSecurityAccess().login(user, pass);
        else {
            if (getPrincipals() == null)
                return true;
            User userDef = getPrincipals().getUser(user);
            if (userDef == null)
                return false;
            if (pass == null) {
                if (userDef.getPassword() == null && userDef.getEncryptedPassword() == null)
                    ok = true;
                else
                    pass = "";
            }
            String userPassword = userDef.getEncryptedPassword();
            if (userPassword == null)
                userPassword = userDef.getPassword();
            else
                userPassword = userDef.decrypt(userDef.getEncryptedPassword());
            ok = ok || pass.equals(userPassword);
        }
        // Authorisation tries the destination's own rules first and falls back to the broker-wide
        // rules; in non-standalone mode the private overload does both steps.
        if (ok) {
            if (System.getProperty("zenvizo.connector.standalone") == null)
                ok = checkPermission(dd, perm, user);
            else if (DelegateConf.checkPermission(dd, perm, user))
                ok = true;
            else if (getServerConfig().checkPermission(perm, user))
                ok = true;
            else
                ok = false;
        }
        return ok;
    }

    /**
     * Members of the system group always pass. Otherwise each destination entry whose type is
     * "all" or equals perm allows the request when it is unchecked or shares a role with the user,
     * and if none does the broker-wide entries are tried. Example: an entry of type "all" with
     * role "ops" allows any user who holds "ops".
     */
    private boolean checkPermission(zenvizo.jms.server.conf.DestinationDefinition dd, String perm, String user) {
        // members of the system group are always allowed
        String[] admin = Manager.getInstance().getPrincipals().getGroup("system").getMember();
        for (int i = 0; i < admin.length; i++)
            if (admin[i].equals(user))
                return true;
        String[] userRoles = Manager.getInstance().getZenvizoSecurityAccess().getRoles(user);
        ActionPermission[] ap = dd.getActionPermission();
        for (int i = 0; i < ap.length; i++) {
            String t = ap[i].getType();
            if ("all".equals(t) || perm.equals(t)) {
                if (ap[i].getUnchecked())
                    return true;
                if (ap[i].getRole() != null) {
                    for (int j = 0; j < ap[i].getRole().length; j++) {
                        for (int k = 0; k < userRoles.length; k++) {
                            if (ap[i].getRole()[j].equals(userRoles[k]))
                                return true;
                        }
                    }
                }
            }
        }
        // No destination entry matched, so the broker-wide action permissions decide.
        return checkPermission(userRoles, perm, user);
    }

    private boolean checkPermission(String perm, String user) {
        // Broker-wide check for non-standalone mode: system group members pass, and everyone else
        // is matched by the roles the security service returns for them.
        String[] admin = Manager.getInstance().getPrincipals().getGroup("system").getMember();
        for (int i = 0; i < admin.length; i++)
            if (admin[i].equals(user))
                return true;
        String[] userRoles = Manager.getInstance().getZenvizoSecurityAccess().getRoles(user);
        return checkPermission(userRoles, perm, user);
    }

    /**
     * The first broker-wide entry of type "all" or perm that is unchecked, or that shares a role
     * with the user, allows the request; with no such entry the answer is false.
     */
    private boolean checkPermission(String[] userRoles, String perm, String user) {
        ActionPermission[] ap = getServerConfig().getActionPermission();
        for (int i = 0; i < ap.length; i++) {
            String t = ap[i].getType();
            if ("all".equals(t) || perm.equals(t)) {
                if (ap[i].getUnchecked())
                    return true;
                if (ap[i].getRole() != null) {
                    for (int j = 0; j < ap[i].getRole().length; j++) {
                        for (int k = 0; k < userRoles.length; k++) {
                            if (ap[i].getRole()[j].equals(userRoles[k]))
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the Destination definition from the server configuration.
     * The broker tries first to find a queue definition,
     * and if it fails it searches for a topic definition.
     * A temporary destination, which is not in the configuration, gives the definition it runs with.
     *
     * @param name the destination name
     * @return the destination definition
     */

    public static zenvizo.jms.server.conf.DestinationDefinition getDestinationDefinition(String name) {
        // The temporary-destination lookup uses queue and topic objects from Delegate as map keys;
        // a running destination that is neither in the configuration nor temporary still gives
        // null.
        Object obj = getServerConfig().getQueueDefinition(name);
        if (obj == null)
            obj = getServerConfig().getTopicDefinition(name);
        if (obj == null && DestinationManager.destinations != null) {
            Interaction inter = (Interaction) DestinationManager.destinations.get(Delegate.createQueue(name));
            if (inter == null)
                inter = (Interaction) DestinationManager.destinations.get(Delegate.createTopic(name));
            if (inter != null && inter.getDefinition().getTemporary())
                obj = inter.getDefinition();
        }
        return (zenvizo.jms.server.conf.DestinationDefinition) obj;
    }

    /**
     * Adds a destination definition configuration and start its service
     *
     * @param dd the destination configuration definition
     */

    public synchronized void addDestinationDefinition(zenvizo.jms.server.conf.DestinationDefinition dd) throws JMSException, LicenseException {
        // The definition goes into the in-memory configuration first, is started only when
        // autoEnable is set, and is saved last. LicenseException and JMSException are rethrown
        // unchanged, other exceptions are wrapped in a JMSException, and each outcome is logged.
        try {
            if (dd instanceof zenvizo.jms.server.conf.QueueDefinition)
                getServerConfig().addQueueDefinition((zenvizo.jms.server.conf.QueueDefinition) dd);
            else
                getServerConfig().addTopicDefinition((zenvizo.jms.server.conf.TopicDefinition) dd);
            if (dd.getAutoEnable())
                manager.add(dd);
            getServerConfig().save();
        } catch (LicenseException x) {
            logUpdate("addDestinationDefinition", dd, x);
            throw x;
        } catch (JMSException x) {
            logUpdate("addDestinationDefinition", dd, x);
            throw x;
        } catch (Exception x) {
            x.printStackTrace();
            logUpdate("addDestinationDefinition", dd, x);
            throw new JMSException(x.toString());
        }
        logUpdate("addDestinationDefinition", dd, null);
    }

    /**
     * Removes a destination definition configuration.
     *
     * @param name of the destination definition
     */

    public synchronized void removeDestinationDefinition(String name) throws JMSException {
        // The service is stopped before its entry leaves the configuration. An unknown name
        // returns silently without logging. A temporary destination is found by lookup but is not
        // in the configuration, so removal returns false and ends in a JMSException.
        try {
            boolean ret = false;
            zenvizo.jms.server.conf.DestinationDefinition dd = getDestinationDefinition(name);
            if (dd == null)
                return; // already deleted
            manager.remove(name);
            if (dd instanceof zenvizo.jms.server.conf.QueueDefinition)
                ret = getServerConfig().removeQueueDefinition(name);
            else
                ret = getServerConfig().removeTopicDefinition(name);
            if (!ret)
                throw new IllegalArgumentException(name);
            getServerConfig().save();
        } catch (JMSException x) {
            logUpdate("removeDestinationDefinition", name, x);
            throw x;
        } catch (Exception x) {
            logUpdate("removeDestinationDefinition", name, x);
            throw new JMSException(x.toString());
        }
        logUpdate("removeDestinationDefinition", name, null);
    }

    /**
     * Sets (replace) a destination definition.
     * Its name must be the same as an already existing destination definition
     *
     * @param dd the destination configuration
     */

    public synchronized void setDestinationDefinition(zenvizo.jms.server.conf.DestinationDefinition dd) throws JMSException, LicenseException {
        // The destination must already exist; its definition is replaced in memory, the
        // configuration is saved, and reconfigure() then checks the file and work directories
        // again. A save failure is logged under the addDestinationDefinition operation name.
        String name = dd.getName();
        if (getDestinationDefinition(name) == null)
            throw new JMSException("No such destination:" + name);
        if (dd instanceof zenvizo.jms.server.conf.QueueDefinition) {
            getServerConfig().removeQueueDefinition(name);
            getServerConfig().addQueueDefinition((zenvizo.jms.server.conf.QueueDefinition) dd);
        } else {
            getServerConfig().removeTopicDefinition(name);
            getServerConfig().addTopicDefinition((zenvizo.jms.server.conf.TopicDefinition) dd);
        }
        try {
            getServerConfig().save();
        } catch (Exception x) {
            logUpdate("addDestinationDefinition", dd, x);
            throw new JMSException(x.toString());
        }
        reconfigure();
    }

    /**
     * Lists the destination default configuration. Lists the array of all destination definitions including the 'not-running' ones
     *
     * @return a destination definition array, null if none
     */

    public synchronized zenvizo.jms.server.conf.DestinationDefinition[] listDestinationDefinition() throws JMSException {
        // Queues come first and topics follow; for 2 queues and 3 topics the result has 5 entries,
        // with the topics at indexes 2 to 4. The result is null when both lists are empty.
        zenvizo.jms.server.conf.DestinationDefinition[] qd = getServerConfig().getQueueDefinition();
        zenvizo.jms.server.conf.DestinationDefinition[] td = getServerConfig().getTopicDefinition();
        int size = 0;
        if (qd != null)
            size += qd.length;
        if (td != null)
            size += td.length;
        zenvizo.jms.server.conf.DestinationDefinition[] dd = null;
        if (size > 0) {
            int off = 0;
            dd = new zenvizo.jms.server.conf.DestinationDefinition[size];
            if (qd != null) {
                System.arraycopy(qd, 0, dd, off, qd.length);
                off = qd.length;
            }
            if (td != null)
                System.arraycopy(td, 0, dd, off, td.length);
        }
        return dd;
    }

    /**
     * Stops a destination by name.
     *
     * @param name of the destination
     */

    public synchronized void stopDestination(String name) throws JMSException {
        // Stopping needs an existing, running destination, otherwise an IllegalStateException
        // "stopped" is thrown; the service is removed before the running flag is cleared.
        zenvizo.jms.server.conf.DestinationDefinition dd = getDestinationDefinition(name);
        if (dd == null)
            throw new JMSException("No such destination: " + name);
        if (!DelegateConf.getRunning(dd))
            throw new javax.jms.IllegalStateException("stopped");
        manager.remove(name);
        DelegateConf.setRunning(dd, false);
        log("stop-destination", name);
    }

    /**
     * Starts a destination by name.
     *
     * @param name of the destination
     */

    public synchronized void startDestination(String name) throws JMSException, LicenseException {
        // Starting an already running destination throws IllegalStateException "running"; the
        // manager's add starts the service.
        zenvizo.jms.server.conf.DestinationDefinition dd = getDestinationDefinition(name);
        if (dd == null)
            throw new JMSException("No such destination: " + name);
        if (DelegateConf.getRunning(dd))
            throw new javax.jms.IllegalStateException("running");
        manager.add(dd);
        log("start-destination", name);
    }

    /**
     * Returns the running state for the specified destination.
     *
     * @param name of the destination
     * @return true if is currently running, false otherwise
     * @throws JMSException if no such destination.
     */

    public boolean isDestinationRunning(String name) throws JMSException {
        // Not synchronized, so it reads the running flag of whatever definition the configuration
        // currently holds.
        zenvizo.jms.server.conf.DestinationDefinition dd = getDestinationDefinition(name);
        if (dd == null)
            throw new JMSException("No such destination:" + name);
        return DelegateConf.getRunning(dd);
    }

    // RM MANAGE

    /**
     * Returns a list of all role maps.
     *
     * @return a role map array, null if none
     */

    public RoleMap[] getRoleMaps() throws JMSException {
        return getServerConfig().getRoleMap();
    }

    /**
     * Adds a role map definition to the broker.
     *
     * @param rm the role map definition
     */

    public void addRoleMap(RoleMap rm) throws JMSException {
        // Every failure, including one during save, is wrapped in a JMSException and logged.
        try {
            getServerConfig().addRoleMap(rm);
            getServerConfig().save();
        } catch (Exception x) {
            logUpdate("addRoleMap", rm, x);
            throw new JMSException(x.toString());
        }
        logUpdate("addRoleMap", rm, null);
    }

    /**
     * Removes a role map definition from the broker.
     *
     * @param name the role map definition name
     */

    public void removeRoleMap(String name) throws JMSException {
        // Removal and save are both inside the try, so a failure in either is wrapped in a
        // JMSException and logged.
        try {
            getServerConfig().removeRoleMap(name);
            getServerConfig().save();
        } catch (Exception x) {
            logUpdate("removeRoleMap", name, x);
            throw new JMSException(x.toString());
        }
        logUpdate("removeRoleMap", name, null);
    }

    /**
     * Redefines a rolemap.
     *
     * @param rm the new role map definition
     */

    public void setRoleMap(RoleMap rm) throws JMSException {
        // Replacement is a removal followed by addRoleMap, and the save only happens inside
        // addRoleMap.
        if (getServerConfig().removeRoleMap(rm.getRoleName()))
            addRoleMap(rm);
        else
            throw new JMSException("no such RoleMap:" + rm.getRoleName());
    }

    // AP MANAGE

    /**
     * Returns a list of all broker-wide action permission maps.
     *
     * @return an action permissions array, null if none
     */

    public ActionPermission[] getActionPermissions() throws JMSException {
        return getServerConfig().getActionPermission();
    }

    /**
     * Adds an action permission definition to the broker.
     *
     * @param ap the action permission definition
     */

    public void addActionPermissions(ActionPermission ap) throws JMSException {
        // Same pattern as the role maps: update the configuration, save it, and log.
        try {
            getServerConfig().addActionPermission(ap);
            getServerConfig().save();
        } catch (Exception x) {
            logUpdate("addActionPermissions", ap, x);
            throw new JMSException(x.toString());
        }
        logUpdate("addActionPermissions", ap, null);
    }

    /**
     * Removes an action permission definition from the broker.
     *
     * @param type the action permission type
     */

    public void removeActionPermissions(String type) throws JMSException {
        // Entries are removed by their type.
        try {
            getServerConfig().removeActionPermission(type);
            getServerConfig().save();
        } catch (Exception x) {
            logUpdate("removeActionPermissions", type, x);
            throw new JMSException(x.toString());
        }
        logUpdate("removeActionPermissions", type, null);
    }

    /**
     * Redefines an action permission definition.
     *
     * @param ap the new action permission definition
     */

    public void setActionPermissions(ActionPermission ap) throws JMSException {
        // Entries are matched by type; the old entry is removed in memory and addActionPermissions
        // saves the result.
        if (getServerConfig().removeActionPermission(ap.getType()))
            addActionPermissions(ap);
        else
            throw new JMSException("no such ActionPermission:" + ap.getType());
    }


    // GATEWAYS

    public GatewayDefinition getGatewayDefinition(String name) {
        // Reads the current shared configuration; null for an unknown name.
        return getServerConfig().getGatewayDefinition(name);
    }

    /**
     * Adds a gateway definition to the broker.
     *
     * @param gd the gateway definition
     */

    public synchronized void addGatewayDefinition(GatewayDefinition gd) throws JMSException {
        // The definition is saved before it is started, so a start failure throws a JMSException
        // while the gateway stays in the saved configuration.
        try {
            getServerConfig().addGatewayDefinition(gd);
            getServerConfig().save();
            if (gd.getAutoEnable())
                startGateway(gd.getName());
        } catch (JMSException x) {
            logUpdate("addGatewayDefinition", gd, x);
            throw x;
        } catch (Exception x) {
            logUpdate("addGatewayDefinition", gd, x);
            throw new JMSException(x.toString());
        }
        logUpdate("addGatewayDefinition", gd, null);
    }

    /**
     * Removes a gateway definition from the broker.
     *
     * @param name the gateway definition name
     */

    public synchronized void removeGatewayDefinition(String name) throws JMSException {
        try {
            // stopGateway throws for an unknown name, so removing one ends in a JMSException; the
            // delete flag is passed to the gateway's close, and the configuration is saved only
            // when the entry was actually removed.
            stopGateway(name, true);
            boolean ret = getServerConfig().removeGatewayDefinition(name);
            if (ret)
                getServerConfig().save();
        } catch (JMSException x) {
            logUpdate("removeGatewayDefinition", name, x);
            throw x;
        } catch (Exception x) {
            logUpdate("removeGatewayDefinition", name, x);
            throw new JMSException(x.toString());
        }
        logUpdate("removeGatewayDefinition", name, null);
    }

    /**
     * Redefines a gateway definition by removing the old one and adding the new one.
     *
     * @param gd the new gateway definition
     */

    public synchronized void setGatewayDefinition(GatewayDefinition gd) throws JMSException {
        // checks for no such gateway
        if (getGatewayDefinition(gd.getName()) == null)
            throw new JMSException("No such gateway:" + gd.getName());
        // Both calls are synchronized on this broker like this method, so the monitor is simply
        // re-entered.
        removeGatewayDefinition(gd.getName());
        addGatewayDefinition(gd);
    }

    /**
     * Returns a list of all gateway definitions.
     *
     * @return a gateway definition array, null if none
     */

    public synchronized GatewayDefinition[] listGatewayDefinition() throws JMSException {
        // Returns the configuration's own array.
        return getServerConfig().getGatewayDefinition();
    }

    /**
     * Returns the running state for the specified gateway.
     *
     * @param name of the gateway
     * @return true if is currently running, false otherwise
     * @throws JMSException if no such gateway.
     */

    public boolean isGatewayRunning(String name) throws JMSException {
        GatewayDefinition dd = getGatewayDefinition(name);
        if (dd == null)
            throw new JMSException("No such gateway:" + name);
        // Reports the definition's running flag, which startGateway and stopGateway keep up to
        // date.
        return dd.getRunning();
    }

    /**
     * Stops a gateway by name.
     *
     * @param name of the gateway
     */

    public synchronized void stopGateway(String name) throws JMSException {
        stopGateway(name, false);
    }

    /**
     * Stopping a gateway that is not running returns quietly; the running flag is cleared only
     * after close succeeds.
     */
    public synchronized void stopGateway(String name, boolean delete) throws JMSException {
        GatewayDefinition dd = getGatewayDefinition(name);
        if (dd == null)
            throw new JMSException("No such gateway: " + name);
        if (!dd.getRunning())
            return;
        JmsGateway gate = (JmsGateway) gateways.get(name);
        try {
            gate.close(delete);
            dd.setRunning(false);
        } catch (Exception x) {
            x.printStackTrace();
            logUpdate("stopGateway", name, x);
            throw new JMSException(x.toString());
        }
        log("stop-gw", name);
    }

    /**
     * Starts a gateway by name.
     *
     * @param name of the gateway
     */

    public synchronized void startGateway(String name) throws JMSException {
        GatewayDefinition dd = getGatewayDefinition(name);
        if (dd == null)
            throw new JMSException("No such gateway: " + name);
        // Starting a running gateway returns quietly; otherwise a new JmsGateway replaces any map
        // entry under the same name and is marked running only after start returns.
        if (dd.getRunning())
            return;
        try {
            JmsGateway gateway = new JmsGateway(dd, logWriter, getServerConfig());
            gateways.put(name, gateway);
            gateway.start();
            dd.setRunning(true);
        } catch (Exception x) {
            logUpdate("startGateway", name, x);
            x.printStackTrace();
            throw new JMSException(x.toString());
        }
        log("start-gw", name);
    }

    // JeeFS

    // Applies a configuration update, through the config listener when one is set,
    // otherwise by updating the configuration file directly.
    void updateConfig(ServerDefinition sd) throws JMSException {
        // With a listener, the diff compares the old configuration with whatever serverConfig
        // holds after the listener returns; if that is still the same object, nothing is added or
        // removed. Without a listener the change is written to configFile, which is then reloaded
        // and compared.
        try {
            if (configListener != null) {
                JmsServer old = serverConfig;
                configListener.jmsConfigChanged(new EventObject(sd));
                reconfigure(old, serverConfig);
            } else {
                JmsServer old = serverConfig;
                configChanged(sd);
                JmsServer newConf = (JmsServer) FastObjectLoader.load(configFile);
                reconfigure(old, newConf);
            }
        } catch (Exception x) {
            logUpdate("reconfigure", "ServerDefinition", x);
            x.printStackTrace();
            throw new JMSException(x.toString());
        }
        logUpdate("reconfigure", "ServerDefinition", null);
    }

    /**
     * Public entry that compares against the current configuration.
     */
    public void reconfigure(JmsServer newConf) {
        reconfigure(serverConfig, newConf);
    }

    /**
     * Uses its own record, writes nothing when fill refuses "jeefs." + operation, and adds only
     * the name field.
     */
    void log(String operation, String name) {
        if (logWriter != null) {
            zenvizo.util.LogRecord logRecord = new zenvizo.util.LogRecord();
            if (!logRecord.fill("jeefs." + operation))
                return;
            logRecord.addField("name", name);
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * A success writes a "jeefs.adm.update" record only when fill accepts it, while an error
     * always writes an error record. The extra fields depend on the target's type, and other types
     * get only the operation.
     */
    void logUpdate(String operation, Object target, Exception x) {
        if (logWriter != null) {
            zenvizo.util.LogRecord logRecord = new zenvizo.util.LogRecord();
            if (x == null && !logRecord.fill("jeefs.adm.update"))
                return;
            if (x != null) {
                logRecord.fill("error", "jeefs.adm.error");
                logRecord.setError(x);
            }
            logRecord.addField("operation", operation);
            if (target instanceof String) {
                logRecord.addField("name", (String) target);
            } else if (target instanceof zenvizo.jms.server.conf.DestinationDefinition) {
                zenvizo.jms.server.conf.DestinationDefinition dd = (zenvizo.jms.server.conf.DestinationDefinition) target;
                String type = "topic";
                if (target instanceof zenvizo.jms.server.conf.QueueDefinition)
                    type = "queue";
                logRecord.addField(type, dd.getName());
                logRecord.addField("path", dd.getPath());
            } else if (target instanceof GatewayDefinition) {
                GatewayDefinition gw = (GatewayDefinition) target;
                logRecord.addField("name", gw.getName());
            } else if (target instanceof ActionPermission) {
                ActionPermission ap = (ActionPermission) target;
                logRecord.addField("type", ap.getType());
            } else if (target instanceof RoleMap) {
                RoleMap rm = (RoleMap) target;
                logRecord.addField("name", rm.getRoleName());
            }
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }

    /**
     * Prefixes the name with bindDir, so "FSBrokerAdmin" with bindDir "/jeefs" becomes
     * "/jeefs/FSBrokerAdmin"; bounds records it only after the registry accepted the binding.
     */
    void bind(String name, Remote obj) throws RemoteException, AlreadyBoundException, AccessException {
        StringBuffer sb = new StringBuffer(bindDir);
        sb.append('/').append(name);
        name = sb.toString();
        registry.bind(name, obj);
        bounds.put(name, obj);
    }

    /**
     * Uses the same bindDir/name form as bind.
     */
    void unbind(String name) throws RemoteException, NotBoundException, AccessException {
        StringBuffer sb = new StringBuffer(bindDir);
        sb.append('/').append(name);
        name = sb.toString();
        registry.unbind(name);
    }

    DestinationManager getDestinationManager() {
        return manager;
    }

    JmsGateway getGateway(String name) {
        return (JmsGateway) gateways.get(name);
    }

    boolean isStandalone() {
        return standalone;
    }

    public String getRegistryUrl() {
        return registryUrl;
    }

    public AdminRem getAdminRem() {
        return adminRem;
    }

    /**
     * Each entry directly under file that is named "tmp" is searched the same way, and any other
     * entry is deleted recursively unless a destination definition, including a running temporary
     * one, uses its name. listFiles gives null for a non-directory or on an I/O error, and nothing
     * is done then.
     */
    void cleanUnusedDirs(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if ("tmp".equals(name))
                    cleanUnusedDirs(files[i]);
                else if (getDestinationDefinition(name) == null)
                    foper.deleteRecursive(files[i]);
            }
        }
    }

    // 1. checks for changes in the configuration
    // 2. checks for changes in the principals
    // 3. deletes the directories not contained in the configuration

    void reconfigure() {
        // The work path is fixed on the first call and not recomputed afterwards.
        if (workPath == null)
            workPath = getServerConfig().getInstanceWorkPath().replace('/', File.separatorChar);
        JmsServer conf = getServerConfig();
        long l = JmsServer.lastModified(configFile);
        // The configuration is reloaded only when its file is newer than the loaded copy; a
        // failure to load or apply it is swallowed.
        if (conf.getLoadTime() < l) {
            JmsServer newConf = null;
            synchronized (this) {
                try {
                    newConf = (JmsServer) FastObjectLoader.load(configFile);
                    reconfigure(conf, newConf);
                } catch (Exception x) {
                }
            }
        }
        // The principals file name comes from the configuration as it was before any reload above.
        String principalsFile = conf.getPrincipalsFile();
        if (principalsFile != null) {
            if (JmsServer.lastModified(principalsFile) > getPrincipals().getLoadTime()) {
                try {
                    Principals principals = (Principals) FastObjectLoader.load(principalsFile);
                    if (principals.getUser("anonymous") == null) {
                        User user = new User();
                        user.setPassword("");
                        principals.add(user);
                    }
                    setPrincipals(principals);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the reload so that directories of destinations removed from the configuration
        // are deleted too.
        File file = new File(workPath);
        cleanUnusedDirs(file);
    }

    /**
     * Compares two configurations by name: destinations only in newConf are added, those only in
     * conf are removed, and for kept ones the running flag is copied to the newly loaded
     * definition object. Gateways are created, reconfigured or closed in the same way.
     * setServerConfig installs newConf last, but an exception from the destination manager skips
     * it.
     */
    synchronized void reconfigure(JmsServer conf, JmsServer newConf) {
        try {
            zenvizo.jms.server.conf.QueueDefinition[] nqd = newConf.getQueueDefinition();
            if (nqd != null) {
                for (int i = 0; i < nqd.length; i++) {
                    String name = nqd[i].getName();
                    // A new definition is passed to the manager's add whatever its autoEnable
                    // value.
                    if (conf.getQueueDefinition(name) == null)
                        getDestinationManager().add(nqd[i]);
                }
            }
            zenvizo.jms.server.conf.QueueDefinition[] qd = conf.getQueueDefinition();
            if (qd != null) {
                for (int i = 0; i < qd.length; i++) {
                    String name = qd[i].getName();
                    zenvizo.jms.server.conf.QueueDefinition newQueue = null;
                    // A kept queue whose settings changed is not restarted here; only its running
                    // flag carries over.
                    if ((newQueue = newConf.getQueueDefinition(name)) == null)
                        getDestinationManager().remove(qd[i]);
                    else if (DelegateConf.getRunning(qd[i])) // keep the running state
                        DelegateConf.setRunning(newQueue, true);
                }
            }
            zenvizo.jms.server.conf.TopicDefinition[] ntd = newConf.getTopicDefinition();
            if (ntd != null) {
                for (int i = 0; i < ntd.length; i++) {
                    String name = ntd[i].getName();
                    if (conf.getTopicDefinition(name) == null)
                        getDestinationManager().add(ntd[i]);
                }
            }
            zenvizo.jms.server.conf.TopicDefinition[] td = conf.getTopicDefinition();
            if (td != null) {
                for (int i = 0; i < td.length; i++) {
                    String name = td[i].getName();
                    zenvizo.jms.server.conf.TopicDefinition newTopic = null;
                    if ((newTopic = newConf.getTopicDefinition(name)) == null)
                        getDestinationManager().remove(td[i]);
                    else if (DelegateConf.getRunning(td[i])) // keep the running state
                        DelegateConf.setRunning(newTopic, true);
                }
            }

            synchronized (gateways) {
                GatewayDefinition[] ngw = newConf.getGatewayDefinition();
                if (ngw != null) {
                    for (int k = 0; k < ngw.length; k++) {
                        String name = ngw[k].getName();
                        // An existing gateway is reconfigured in place, and a new one is created
                        // with newConf and started only when auto-enabled; errors are logged per
                        // gateway and do not stop the loop.
                        JmsGateway gate = (JmsGateway) gateways.get(name);
                        if (gate == null) {
                            try {
                                gate = new JmsGateway(ngw[k], getLogWriter(), newConf);
                                gateways.put(name, gate);
                                if (ngw[k].getAutoEnable()) {
                                    gate.start();
                                    ngw[k].setRunning(true);
                                }
                            } catch (Exception x) {
                                logGateError("start", ngw[k], x);
                                x.printStackTrace();
                            }
                        } else {
                            try {
                                gate.reconfigure(ngw[k], newConf);
                            } catch (Exception x) {
                                logGateError("reconfigure", ngw[k], x);
                                x.printStackTrace();
                            }
                        }
                    }
                }
                GatewayDefinition[] gw = conf.getGatewayDefinition();
                if (gw != null) {
                    for (int i = 0; i < gw.length; i++) {
                        String name = gw[i].getName();
                        GatewayDefinition newGateway = null;
                        // A gateway missing from newConf is dropped from the map and closed, and
                        // kept gateways carry their running flag over to the new definition.
                        if ((newGateway = newConf.getGatewayDefinition(name)) == null) {
                            JmsGateway gate = (JmsGateway) gateways.remove(name);
                            try {
                                gate.close();
                            } catch (Exception x) {
                                logGateError("stop", gw[i], x);
                                x.printStackTrace();
                            }
                        } else {
                            if (gw[i].getRunning()) // keep the running state
                                newGateway.setRunning(true);
                        }
                    }
                }
            }
            // This can also change instanceName and recompute the registry URL when a registry is
            // set.
            setServerConfig(newConf);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    // applies the server definition to the stored configuration file
    synchronized void configChanged(ServerDefinition sd) throws Exception {
        // Works on a fresh copy loaded from configFile and saves only when update reports a
        // change; the in-memory configuration is not touched here.
        JmsServer conf = (JmsServer) FastObjectLoader.load(configFile);
        if (conf.update(sd))
            conf.save();
    }

    /**
     * Builds its own SimpleLogRecord, so the shared logRecord is left alone, and records the
     * gateway name and the error.
     */
    void logGateError(String op, GatewayDefinition gw, Exception x) {
        PrintWriter logWriter = getLogWriter();
        if (logWriter != null) {
            SimpleLogRecord logRecord = new SimpleLogRecord();
            logRecord.fill("error", "jeefs.gw.error");
            logRecord.addField("name", gw.getName());
            logRecord.setError(x);
            logWriter.print(logRecord);
            logWriter.flush();
        }
    }
}
