/*
 * Runs the shipped gateway definitions that read from a queue or a topic against a broker and an
 * HTTP recorder, both started once for the class. gateway() rewrites each definition's registry,
 * work path and HTTP target. connect() gives each test fresh queue and topic sessions. A test
 * sends to EMISSION or publishes to TOPIC1 through send or publish, starts a gateway, and checks
 * what arrives on QUEUE1, TOPIC1, a directory or the HTTP server. The tests also check three
 * behaviours: writers do not keep their earlier connection, a topic reader's durable subscription
 * outlives the gateway, and a lower-case method name still sends a GET.
 */
package zenvizo.jms.gw;

import static org.junit.Assert.*;
import static zenvizo.jms.gw.GatewayServers.*;

import java.io.File;
import java.rmi.Naming;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * Gateways that read from a queue or a topic and write to a queue, a topic, a directory or HTTP, run
 * from the shipped definitions in conf/ the way JmsGateway -f runs them, against a broker in this JVM
 * (registry 26300) and the JDK's HTTP server (26301).
 */
public class GatewayJmsTest {

    /**
     * Holds the broker files, the rewritten definitions and the gateway work folders, all removed
     * after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static FSBroker broker;
    static HttpServer http;
    /**
     * HTTP requests keyed "METHOD file-name" or "GET query". The map is shared by every test, so
     * each HTTP round uses a key unique to its method.
     */
    static Map<String, byte[]> got = new ConcurrentHashMap<String, byte[]>();

    /**
     * These are opened in connect() before each test and closed in close() after it, so no
     * consumer lingers from one test to the next.
     */
    QueueConnection qc;
    QueueSession qs;
    TopicConnection tc;
    TopicSession ts;

    @BeforeClass
    public static void servers() throws Exception {
        broker = TestBroker.start(tmp.newFolder("broker"), 26300, 0);
        for (String d : new String[] { "EMISSION", "QUEUE1", "TOPIC1" })
            TestBroker.startDestination(broker, d);
        http = GatewayServers.http(26301, got);
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
        broker.shutdown();
    }

    @Before
    public void connect() throws Exception {
        qc = ((QueueConnectionFactory) Naming.lookup("rmi://localhost:26300/jeefs/FSQueueConnectionFactory"))
                .createQueueConnection("guest", "guest");
        qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        tc = ((TopicConnectionFactory) Naming.lookup("rmi://localhost:26300/jeefs/FSTopicConnectionFactory"))
                .createTopicConnection("guest", "guest");
        ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // Both connections are started here, so receivers and subscribers that tests create later
        // deliver at once.
        qc.start();
        tc.start();
    }

    @After
    public void close() throws Exception {
        // Closing a connection also closes the sessions and consumers the test made on it.
        qc.close();
        tc.close();
    }

    static JmsGateway gateway(String name, String... more) throws Exception {
        // Three find/replace pairs: the work path, registry 1099 to 26300, and HTTP target 8089 to
        // 26301. Any extra pairs from more follow them.
        String[] r = new String[more.length + 6];
        r[0] = "<work-path>work/gw";
        r[1] = "<work-path>" + tmp.getRoot() + "/work";
        r[2] = "localhost:1099";
        r[3] = "localhost:26300";
        r[4] = "127.0.0.1:8089";
        r[5] = "127.0.0.1:26301";
        System.arraycopy(more, 0, r, 6, more.length);
        JmsGateway gw = new JmsGateway(conf(tmp.getRoot(), name, r).getPath());
        gw.start();
        return gw;
    }

    void send(String queue, String name, String text) throws Exception {
        TextMessage m = qs.createTextMessage(text);
        // FileName names the file on the far side. Origin is a custom property that the queue
        // relay must carry through unchanged.
        m.setStringProperty("FileName", name);
        m.setStringProperty("Origin", "test");
        qs.createSender(qs.createQueue(queue)).send(m);
    }

    void publish(String name, String text) throws Exception {
        TextMessage m = ts.createTextMessage(text);
        m.setStringProperty("FileName", name);
        ts.createPublisher(ts.createTopic("TOPIC1")).publish(m);
    }

    static void assertText(Message m, String name, String text) throws Exception {
        assertTrue(String.valueOf(m), m instanceof TextMessage);
        assertEquals(text, ((TextMessage) m).getText());
        assertEquals(name, m.getStringProperty("FileName"));
    }

    @Test
    public void queueToQueueRelaysMessagesWithTheirProperties() throws Exception {
        // The receiver exists before the gateway starts, and QUEUE1 holds messages in any case, so
        // nothing relayed is missed.
        QueueReceiver r = qs.createReceiver(qs.createQueue("QUEUE1"));
        JmsGateway gw = gateway("gw-queue-queue.xml");
        try {
            send("EMISSION", "relay.txt", "relayed");
            Message m = r.receive(20000);
            assertText(m, "relay.txt", "relayed");
            assertEquals("test", m.getStringProperty("Origin"));
            // This is the writer's connection after the first relay; the second relay must leave
            // it closed.
            QueueConnection first = ((QueueClient) gw.sender).connection;
            send("EMISSION", "relay2.txt", "again");
            assertText(r.receive(20000), "relay2.txt", "again");
            try {
                // Any call on a closed JMS connection throws IllegalStateException, so reaching
                // fail means the first connection was still open.
                first.getClientID();
                fail("the writer's earlier connection is still open");
            } catch (javax.jms.IllegalStateException closed) {
            }
        } finally {
            stopAndWait(gw);
        }
    }

    @Test
    public void queueToTopicPublishesTheMessages() throws Exception {
        // The subscriber is non-durable, so it must exist before the gateway publishes.
        TopicSubscriber sub = ts.createSubscriber(ts.createTopic("TOPIC1"));
        JmsGateway gw = gateway("gw-queue-topic.xml");
        try {
            send("EMISSION", "pub.txt", "published");
            assertText(sub.receive(20000), "pub.txt", "published");
            // Same check as for the queue writer: after the second publish, the publisher's first
            // connection must be closed.
            TopicConnection first = ((TopicClient) gw.sender).connection;
            send("EMISSION", "pub2.txt", "again");
            assertText(sub.receive(20000), "pub2.txt", "again");
            try {
                first.getClientID();
                fail("the publisher's earlier connection is still open");
            } catch (javax.jms.IllegalStateException closed) {
            }
        } finally {
            stopAndWait(gw);
        }
    }

    /** The durable subscription keeps what is published while the gateway is stopped. */
    @Test
    public void topicToQueueReadsDurablyWithItsClientIdAndSubscriptionName() throws Exception {
        QueueReceiver r = qs.createReceiver(qs.createQueue("QUEUE1"));
        JmsGateway gw = gateway("gw-topic-queue.xml");
        try {
            // A message published before the durable subscription exists would be lost, so the
            // test waits until the reader has a subscriber.
            await("the durable subscription", () -> gw.receiver instanceof TopicClient && ((TopicClient) gw.receiver).subscriber != null);
            publish("first.txt", "first");
            assertText(r.receive(20000), "first.txt", "first");
        } finally {
            stopAndWait(gw);
        }
        // Published while no gateway is running; only the durable subscription, registered under
        // the definition's client id and subscription name, can hold it.
        publish("second.txt", "while stopped");
        // The same definition brings the same client id and subscription name, so this gateway
        // receives the held message.
        JmsGateway again = gateway("gw-topic-queue.xml");
        try {
            assertText(r.receive(20000), "second.txt", "while stopped");
        } finally {
            again.close(true);
        }
    }

    @Test
    public void queueToDirectoryWritesTheFileThenItsWriteCompleteMarker() throws Exception {
        File dir = new File(tmp.getRoot(), "out-queue");
        // The pair swaps gw-out/queue for a folder under tmp that the test does not create
        // beforehand.
        JmsGateway gw = gateway("gw-queue-dir.xml", ">gw-out/queue<", ">" + dir + "<");
        try {
            send("EMISSION", "data.txt", "to a directory");
            // The marker is awaited instead of data.txt because it comes after the data, so once
            // it exists data.txt is complete.
            await("data.ok beside data.txt", () -> new File(dir, "data.ok").exists());
            assertEquals("to a directory", text(new File(dir, "data.txt")));
        } finally {
            stopAndWait(gw);
        }
    }

    @Test
    public void queueToHttpSendsWithPutPostAndGet() throws Exception {
        // "get" checks that a lower-case method in the definition still reaches the server as GET,
        // since the server keys by the request method it receives.
        for (String method : new String[] { "PUT", "POST", "GET", "get" }) {
            // Each round starts its own gateway with <method>PUT< replaced; for PUT the
            // replacement changes nothing.
            JmsGateway gw = gateway("gw-queue-http.xml", "<method>PUT<", "<method>" + method + "<");
            try {
                send("EMISSION", method + ".xml", "<rec><name>" + method + "</name><text>a b&amp;c</text></rec>");
                // A GET carries the record's child elements as a query. The text a b&amp;c is a
                // b&c, which encodes as a+b%26c, giving "GET name=get&text=a+b%26c" for "get". PUT
                // and POST are keyed by the file-name header instead, for example "POST POST.xml".
                String key = "GET".equalsIgnoreCase(method) ? "GET name=" + method + "&text=a+b%26c" : method + " " + method + ".xml";
                await(key, () -> got.containsKey(key));
                // Only PUT and POST carry the record as a body to compare.
                if (!"GET".equalsIgnoreCase(method))
                    assertEquals("<rec><name>" + method + "</name><text>a b&amp;c</text></rec>", new String(got.get(key), "ISO-8859-1"));
            } finally {
                // Stopped inside the loop so that the next method's gateway is the only one
                // reading EMISSION.
                stopAndWait(gw);
            }
        }
    }
}
