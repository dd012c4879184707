package zenvizo.jms.gw;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.Naming;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * HttpGateway deployed in Jetty 9.4 (127.0.0.1:27501, context /HttpJeefs) with its init-params, posting
 * into a broker in this JVM (registry 27500).
 */
public class HttpGatewayTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static FSBroker broker;
    static Server jetty;

    @BeforeClass
    public static void servers() throws Exception {
        // The servlets' port init-param and the RMI URLs used by the receivers both point at this
        // registry port.
        broker = TestBroker.start(tmp.newFolder("broker"), 27500, 0);
        // Both destinations are started here, once, so the posts made by any test reach
        // destinations that are already running.
        TestBroker.startDestination(broker, "QUEUE1");
        TestBroker.startDestination(broker, "TOPIC1");
        jetty = new Server();
        // The connector listens only on the loopback address and port that post() builds its URLs
        // from.
        ServerConnector http = new ServerConnector(jetty);
        http.setHost("127.0.0.1");
        http.setPort(27501);
        jetty.addConnector(http);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/HttpJeefs");
        // An empty folder is enough as resource base because every request goes to a servlet
        // mapping.
        ctx.setResourceBase(tmp.newFolder("webapp").getPath());
        // the defaults: host localhost, user anonymous, a TextMessage
        ServletHolder toQueue = new ServletHolder("toQueue", HttpGateway.class);
        toQueue.setInitParameter("port", "27500");
        toQueue.setInitParameter("destinationName", "QUEUE1");
        ctx.addServlet(toQueue, "/servlet/toQueue");
        ServletHolder toTopic = new ServletHolder("toTopic", HttpGateway.class);
        toTopic.setInitParameter("port", "27500");
        // Unlike toQueue, toTopic overrides the credentials, the destination type, the message
        // type and the naming pattern. With this pattern, counter width and suffix, the first
        // unnamed post to toTopic becomes up-toTopic-001.bin and the second up-toTopic-002.bin.
        toTopic.setInitParameter("user", "guest");
        toTopic.setInitParameter("password", "guest");
        toTopic.setInitParameter("destinationType", "topic");
        toTopic.setInitParameter("destinationName", "TOPIC1");
        toTopic.setInitParameter("messageType", "BytesMessage");
        toTopic.setInitParameter("fileName", "up-%n-%003d");
        toTopic.setInitParameter("maxNumber", "100");
        toTopic.setInitParameter("suffix", "bin");
        ctx.addServlet(toTopic, "/servlet/toTopic");
        // toObjects posts to the same QUEUE1 as toQueue but wraps the body in an ObjectMessage.
        ServletHolder toObjects = new ServletHolder("toObjects", HttpGateway.class);
        toObjects.setInitParameter("port", "27500");
        toObjects.setInitParameter("destinationName", "QUEUE1");
        toObjects.setInitParameter("messageType", "ObjectMessage");
        ctx.addServlet(toObjects, "/servlet/toObjects");
        jetty.setHandler(ctx);
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Jetty stops before the broker so that no servlet can still be posting into a broker that
        // has shut down.
        jetty.stop();
        broker.shutdown();
    }

    /**
     * Encodes the body as ISO-8859-1, so each char from 0 to 255 becomes exactly one byte. This is
     * what lets the object test carry raw serialised bytes inside a String. The reply is decoded
     * the same way and trimmed.
     */
    static String post(String servlet, String body, String fileName) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:27501/HttpJeefs/servlet/" + servlet).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (fileName != null)
            c.setRequestProperty("file-name", fileName);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("ISO-8859-1"));
        }
        // getResponseCode sends the request. Asserting 200 first makes a failing post report its
        // status instead of an IOException from getInputStream.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), "ISO-8859-1").trim();
    }

    /** The next message of QUEUE1, received as guest. */
    static Message receiveFromQueue1() throws Exception {
        // A new connection is opened for each call and closed in finally, even when the receive
        // times out.
        QueueConnection c = ((QueueConnectionFactory) Naming.lookup("rmi://localhost:27500/jeefs/FSQueueConnectionFactory"))
                .createQueueConnection("guest", "guest");
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // A JMS connection delivers nothing until it is started. If no message arrives within
            // 20 s, receive returns null, and the caller's instanceof assertion then fails with
            // the text "null".
            c.start();
            return s.createReceiver(s.createQueue("QUEUE1")).receive(20000);
        } finally {
            c.close();
        }
    }

    /**
     * The reported size is the ISO-8859-1 byte count: "<order>" is 7 bytes, é is 1 and "</order>"
     * is 8, which gives 16.
     */
    @Test
    public void postedBodyBecomesATextMessageOnTheQueue() throws Exception {
        // one byte per character in the default encoding ISO-8859-1
        assertEquals("Message 'order.xml' (16 bytes) sent in TextMessage destination 'QUEUE1'", post("toQueue", "<order>\u00e9</order>", "order.xml"));
        Message m = receiveFromQueue1();
        assertTrue(String.valueOf(m), m instanceof TextMessage);
        assertEquals("<order>\u00e9</order>", ((TextMessage) m).getText());
        assertEquals("order.xml", m.getStringProperty("FileName"));
        // The Url property carries the full request URL that the servlet was reached at.
        assertEquals("http://127.0.0.1:27501/HttpJeefs/servlet/toQueue", m.getStringProperty("Url"));
    }

    /** Without a file-name header the name comes from the fileName pattern: servlet name, counter, suffix. */
    @Test
    public void postedBodyBecomesABytesMessageOnTheTopicNamedByThePattern() throws Exception {
        // The subscriber is created and the connection started before posting, because a
        // non-durable topic subscriber receives only messages published while it exists.
        TopicConnection c = ((TopicConnectionFactory) Naming.lookup("rmi://localhost:27500/jeefs/FSTopicConnectionFactory"))
                .createTopicConnection("guest", "guest");
        try {
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber sub = s.createSubscriber(s.createTopic("TOPIC1"));
            c.start();
            assertEquals("Message 'up-toTopic-001.bin' (5 bytes) sent in BytesMessage destination 'TOPIC1'", post("toTopic", "bytes", null));
            assertEquals("Message 'up-toTopic-002.bin' (5 bytes) sent in BytesMessage destination 'TOPIC1'", post("toTopic", "again", null));
            // Only the first of the two messages is read back; the second post only shows that the
            // counter moved on to 002.
            Message m = sub.receive(20000);
            assertTrue(String.valueOf(m), m instanceof BytesMessage);
            byte[] b = new byte[5];
            // readBytes returns the number of bytes it copied, so 5 means the whole body and
            // nothing more.
            assertEquals(5, ((BytesMessage) m).readBytes(b));
            assertEquals("bytes", new String(b, "ISO-8859-1"));
            assertEquals("up-toTopic-001.bin", m.getStringProperty("FileName"));
        } finally {
            c.close();
        }
    }

    /** A posted object; counts how often it is read back. */
    public static class Parcel implements Serializable {
        /**
         * A static field, shared by every Parcel deserialised in this JVM. Jetty, the broker and
         * the receiver all run in the same JVM, so a deserialisation by any of them would be
         * counted.
         */
        static int reads;
        String text = "order 7";

        /**
         * Java serialization calls this private hook each time it reads a Parcel.
         */
        private void readObject(ObjectInputStream in) throws Exception {
            in.defaultReadObject();
            reads++;
        }
    }

    /** The ObjectMessage servlet keeps the posted serialised object as it is: only the receiver reads it. */
    @Test
    public void postedObjectIsKeptForTheReceiverToRead() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(b)) {
            // Writing the object does not call readObject, so reads stays at 0 until something
            // deserialises it.
            out.writeObject(new Parcel());
        }
        // b.size() is the size of the serialised stream. It matches the reported byte count
        // because ISO-8859-1 turns each byte into one char and back unchanged.
        assertEquals("Message 'parcel.ser' (" + b.size() + " bytes) sent in ObjectMessage destination 'QUEUE1'",
                post("toObjects", new String(b.toByteArray(), "ISO-8859-1"), "parcel.ser"));
        Message m = receiveFromQueue1();
        assertTrue(String.valueOf(m), m instanceof ObjectMessage);
        assertEquals("order 7", ((Parcel) ((ObjectMessage) m).getObject()).text);
        // Exactly one read means the servlet and broker passed the bytes through without
        // deserialising them, and only getObject did. A Parcel read earlier in the same JVM would
        // also raise the count.
        assertEquals(1, Parcel.reads);
    }
}
