package zenvizo.jms.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Remote;

import javax.jms.Destination;

import zenvizo.jms.Delegate;
import zenvizo.jms.gw.FSEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.server.conf.DelegateConf;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.TopicDefinition;

/**
 * Test helper: runs a broker from the shipped conf/jeefs.xml in a temporary folder, and starts
 * destinations behind the licence check, the way DestinationManager.add does without the licence request.
 */
public class TestBroker {

    /** Writes conf/jeefs.xml into dir with its registry and console ports and all paths moved into dir. */
    public static File config(File dir, int port, int httpPort) throws Exception {
        return config("conf/jeefs.xml", dir, port, httpPort);
    }

    /** The same for another shipped broker configuration (registry on 1099, console on 4003). */
    public static File config(String conf, File dir, int port, int httpPort) throws Exception {
        // ISO-8859-1 maps every byte to one char and back, so the file's bytes pass through
        // unchanged apart from the replacements.
        String xml = new String(Files.readAllBytes(new File(conf).toPath()), StandardCharsets.ISO_8859_1);
        // Backslashes become slashes so the path also works inside a file: URL on Windows. The
        // trailing slash lets the replacements append "work" or "dest/", e.g. ">dest/" becomes
        // ">/tmp/x/dest/".
        String base = dir.getAbsolutePath().replace('\\', '/') + "/";
        // Each replacement acts only where the shipped file holds exactly this text; any other
        // spelling keeps the default port or path.
        xml = xml.replace("localhost:1099", "localhost:" + port)
                .replace("<http-port>4003", "<http-port>" + httpPort)
                .replace("file:work", "file:" + base + "work")
                .replace(">dest/", ">" + base + "dest/")
                .replace(">logs/", ">" + base + "logs/")
                .replace(">conf/principals.xml", ">" + new File("conf/principals.xml").getAbsolutePath());
        File file = new File(dir, "jeefs.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** Starts a broker in this JVM from conf/jeefs-11099.xml (registry on 11099), paths moved into dir, no console. */
    public static FSBroker start11099(File dir) throws Exception {
        String base = dir.getAbsolutePath().replace('\\', '/') + "/";
        // An http port of 0 means no console, as with start(dir, port, 0).
        String xml = new String(Files.readAllBytes(new File("conf/jeefs-11099.xml").toPath()), StandardCharsets.ISO_8859_1)
                .replace("<http-port>4004", "<http-port>0")
                .replace("file:work", "file:" + base + "work")
                .replace(">dest11099/", ">" + base + "dest11099/")
                .replace(">logs/", ">" + base + "logs/")
                .replace(">conf/principals.xml", ">" + new File("conf/principals.xml").getAbsolutePath());
        File file = new File(dir, "jeefs-11099.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        FSBroker broker = new FSBroker();
        broker.setConfigFile(file.getPath());
        broker.configure();
        broker.startup();
        return broker;
    }

    /** Configures and starts a broker in this JVM. */
    public static FSBroker start(File dir, int port, int httpPort) throws Exception {
        return start(config(dir, port, httpPort));
    }

    /** Starts a broker in this JVM from a configuration file written by config. */
    public static FSBroker start(File conf) throws Exception {
        FSBroker broker = new FSBroker();
        broker.setConfigFile(conf.getPath());
        broker.configure();
        broker.startup();
        return broker;
    }

    /**
     * Lets this broker's sessions start temporary destinations behind the licence check:
     * FSSessionRem.createTemporary then goes through a DestinationManager whose add starts the
     * destination the way startDestination does, without the licence request.
     */
    public static void startTemporaries(final FSBroker broker) {
        // The anonymous subclass overrides the package-private add. Exceptions are wrapped because
        // add declares none.
        DestinationManager manager = new DestinationManager() {
            void add(DestinationDefinition q) {
                try {
                    start(broker, q);
                } catch (Exception x) {
                    throw new IllegalStateException(x);
                }
            }
        };
        manager.broker = broker;
        // FSBroker.manager is static, so this replacement applies to every broker in the JVM until
        // it is replaced again. It keeps the error listener of the manager it replaces.
        manager.errorListener = FSBroker.manager.errorListener;
        FSBroker.manager = manager;
    }

    /** Stops and removes a started destination (DestinationManager.remove); its files stay. */
    public static void stopDestination(FSBroker broker, String name) {
        broker.getDestinationManager().remove(name);
    }

    /** DestinationManager.add for a configured destination, minus the licence request. */
    public static void startDestination(FSBroker broker, String name) throws Exception {
        start(broker, FSBroker.getDestinationDefinition(name));
    }

    static void start(FSBroker broker, DestinationDefinition q) throws Exception {
        String name = q.getName();
        DestinationManager manager = broker.getDestinationManager();
        // Everything below runs while holding the lock on the shared destinations map.
        synchronized (DestinationManager.destinations) {
            Destination dest;
            Interaction interact;
            // Any definition that is not a QueueDefinition is cast to TopicDefinition; another
            // kind throws ClassCastException.
            if (q instanceof QueueDefinition) {
                dest = Delegate.createQueue(name);
                interact = new FSQueueInteraction(broker, (QueueDefinition) q);
            } else {
                dest = Delegate.createTopic(name);
                interact = new FSTopicInteraction(broker, (TopicDefinition) q);
            }
            // The map entry and the error listener are set before initialize, so problems during
            // start-up are reported.
            DestinationManager.destinations.put(dest, interact);
            interact.setErrorListener(manager.errorListener);
            interact.initialize();
            interact.start();
            DelegateConf.setRunning(q, true);
            // The name is bound last, so a lookup never finds a destination that is not yet
            // running. The created destination must implement Remote for this cast.
            broker.bind(name, (Remote) dest);
        }
    }

    /** Gateway GW1, not enabled at start: QUEUE1 read as guest from url, written into dir/gwout. */
    public static GatewayDefinition queueToDirectory(File dir, String url) {
        GatewayDefinition gd = new GatewayDefinition();
        gd.setName("GW1");
        gd.setAutoEnable(false);
        // All gateway files stay under dir, so each test's temporary folder holds them.
        gd.setWorkPath(new File(dir, "gwwork").getPath());
        QueueEndpointDefinition from = new QueueEndpointDefinition();
        from.setUrl(url);
        from.setQueueName("QUEUE1");
        from.setUser("guest");
        from.setPassword("guest");
        FSEndpointDefinition to = new FSEndpointDefinition();
        to.setUrl("file:" + new File(dir, "gwout").getPath());
        // The same directory is given both as a file: URL and as a plain path.
        to.setDirectory(new File(dir, "gwout").getPath());
        gd.setReadFrom(from);
        gd.setWriteTo(to);
        return gd;
    }
}
