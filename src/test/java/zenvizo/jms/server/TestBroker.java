package zenvizo.jms.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Remote;

import javax.jms.Destination;

import zenvizo.jms.Delegate;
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
        String xml = new String(Files.readAllBytes(new File("conf/jeefs.xml").toPath()), StandardCharsets.ISO_8859_1);
        String base = dir.getAbsolutePath().replace('\\', '/') + "/";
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

    /** Configures and starts a broker in this JVM. */
    public static FSBroker start(File dir, int port, int httpPort) throws Exception {
        FSBroker broker = new FSBroker();
        broker.setConfigFile(config(dir, port, httpPort).getPath());
        broker.configure();
        broker.startup();
        return broker;
    }

    /** DestinationManager.add for a configured destination, minus the licence request. */
    public static void startDestination(FSBroker broker, String name) throws Exception {
        DestinationDefinition q = FSBroker.getDestinationDefinition(name);
        DestinationManager manager = broker.getDestinationManager();
        synchronized (DestinationManager.destinations) {
            Destination dest;
            Interaction interact;
            if (q instanceof QueueDefinition) {
                dest = Delegate.createQueue(name);
                interact = new FSQueueInteraction(broker, (QueueDefinition) q);
            } else {
                dest = Delegate.createTopic(name);
                interact = new FSTopicInteraction(broker, (TopicDefinition) q);
            }
            DestinationManager.destinations.put(dest, interact);
            interact.setErrorListener(manager.errorListener);
            interact.initialize();
            interact.start();
            DelegateConf.setRunning(q, true);
            broker.bind(name, (Remote) dest);
        }
    }
}
