/*
 * Tests FSBroker two ways. First it runs the broker as a separate JVM from a configuration written
 * by TestBroker.config, then checks the RMI registry bindings, the shutdown on destroy and the
 * entries in the log. Second it runs the broker in this JVM, starts queue EMISSION through
 * TestBroker.startDestination, and checks that a sent text message is stored as a file and can be
 * received. Each test uses its own registry port, so a broker left behind by one test does not
 * hold the other's port.
 */
package zenvizo.jms.server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrokerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsBindsAndStopsOnSigterm() throws Exception {
        File dir = tmp.getRoot();
        File conf = TestBroker.config(dir, 21099, 24003);
        // The child runs FSBroker's main with this JVM's classpath, and stderr is merged into
        // stdout so one reader sees all output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "zenvizo.jms.server.FSBroker", conf.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        // Reads and discards lines until the console start message, so the registry is queried
        // only after it appears; if the stream ends first the loop also stops and the registry
        // assertions fail.
        while ((line = out.readLine()) != null && !line.startsWith("Starting JeeFS Admin HTTP server"))
            ;
        // Naming.list returns names of the form //host:port/name, which is why the expected names
        // below are written that way.
        List<String> names = Arrays.asList(Naming.list("rmi://localhost:21099"));
        for (String n : new String[] { "FSQueueConnectionFactory", "FSTopicConnectionFactory", "FSQueueSession",
                "FSTopicSession", "FSBrokerAdmin" })
            assertTrue(n, names.contains("//localhost:21099/jeefs/" + n));
        assertNotNull(Naming.lookup("rmi://localhost:21099/jeefs/FSBrokerAdmin"));
        // Process.destroy asks for normal termination, which on Unix platforms is SIGTERM, so the
        // broker's own stop path runs and logs jeefs.stop.
        p.destroy();
        // waitFor returns false if the process is still alive after 20 seconds.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(dir, "logs/jeefs.log").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(log, log.contains("jeefs.dev-license"));
        // In the child the configured queue EMISSION logs a start error, while the second test
        // starts it directly through TestBroker.startDestination.
        assertTrue(log, log.contains("jeefs.dest.start-error queue=\"EMISSION\""));
        assertTrue(log, log.contains("jeefs.start"));
        assertTrue(log, log.contains("jeefs.stop"));
    }

    @Test
    public void queueBehindLicenceStoresAndDeliversAFile() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 21199, 0);
        try {
            TestBroker.startDestination(broker, "EMISSION");
            QueueConnectionFactory f = (QueueConnectionFactory) Naming.lookup("rmi://localhost:21199/jeefs/FSQueueConnectionFactory");
            QueueConnection c = f.createQueueConnection("guest", "guest");
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue("EMISSION");
            TextMessage m = s.createTextMessage("hello jeefs");
            m.setStringProperty("FileName", "hello");
            s.createSender(q).send(m);
            // The file is named by the FileName property and placed under dest/EMISSION in dir; it
            // is checked right after send returns.
            File stored = new File(dir, "dest/EMISSION/hello");
            assertTrue(stored.exists());
            assertEquals("hello jeefs", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1));
            // JMS delivers nothing to receivers until the connection is started.
            c.start();
            QueueReceiver r = s.createReceiver(q);
            // receive returns null after 10 seconds without a message, and then getText fails the
            // test.
            TextMessage got = (TextMessage) r.receive(10000);
            assertEquals("hello jeefs", got.getText());
            c.close();
        } finally {
            // Shutdown runs in finally, so a failed assertion still stops the broker.
            broker.shutdown();
        }
    }
}
