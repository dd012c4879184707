/*
 * Runs the shipped FTP gateway definitions against real servers in this JVM: a broker with
 * EMISSION, QUEUE1 and TOPIC1, an Apache FtpServer whose guest home is a temporary folder, and the
 * JDK HTTP server recording requests in posted. Each test seeds FTP directories by writing
 * straight into that home folder. It then starts a gateway through gateway(), which rewrites the
 * definition's hosts, ports and directories, and checks the far side: a JMS message, files on disk
 * or a recorded request. The servers are started once and shared by all tests, and each test stops
 * its own gateway with stopAndWait before the next one runs.
 */
package zenvizo.jms.gw;

import static org.junit.Assert.*;
import static zenvizo.jms.gw.GatewayServers.*;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * Gateways that read from or write to FTP (Apache FtpServer on 127.0.0.1:26101), run from the shipped
 * definitions in conf/ the way JmsGateway -f runs them, against a broker in this JVM (registry 26100).
 */
public class FtpGatewayTest {

    /**
     * Holds the broker state, the FTP home, the rewritten definitions and the gateway work
     * folders; as a class rule it is removed after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static FSBroker broker;
    static FtpServer ftp;
    static HttpServer http;
    /**
     * Requests seen by the HTTP server, keyed as "METHOD file-name". It is a concurrent map
     * because the server's handler thread writes to it while the test thread polls it.
     */
    static Map<String, byte[]> posted = new ConcurrentHashMap<String, byte[]>();
    /**
     * The guest user's FTP root: a file written under home/x is what a gateway sees in FTP
     * directory x.
     */
    static File home;

    @BeforeClass
    public static void servers() throws Exception {
        // Registry on 26100, the port that gateway() puts in place of localhost:1099 in every
        // definition.
        broker = TestBroker.start(tmp.newFolder("broker"), 26100, 0);
        for (String d : new String[] { "EMISSION", "QUEUE1", "TOPIC1" })
            TestBroker.startDestination(broker, d);
        home = tmp.newFolder("ftp");
        // Control port 26101, with passive data ports held to 26102 through 26109.
        ftp = GatewayServers.ftp(26101, "26102-26109", home);
        http = GatewayServers.http(26110, posted);
    }

    @AfterClass
    public static void stop() {
        // Stops HTTP and FTP before the broker; the 0 tells the HTTP server not to wait for
        // exchanges still in progress.
        http.stop(0);
        ftp.stop();
        broker.shutdown();
    }

    /** The shipped definition name, pointed at this test's servers; ftpDir replaces the FTP directory. */
    static JmsGateway gateway(String name, String ftpDir, String... more) throws Exception {
        // The six fixed strings form three find/replace pairs for conf(): the work path, the
        // registry address and the FTP URL. The caller's extra pairs follow, so more must have an
        // even length.
        String[] r = new String[more.length + 6];
        r[0] = "<work-path>work/gw";
        r[1] = "<work-path>" + tmp.getRoot() + "/work";
        r[2] = "localhost:1099";
        r[3] = "localhost:26100";
        r[4] = "127.0.0.1:2121/" + (name.startsWith("gw-ftp") ? "in" : "out");
        r[5] = "127.0.0.1:26101/" + ftpDir;
        System.arraycopy(more, 0, r, 6, more.length);
        JmsGateway gw = new JmsGateway(conf(tmp.getRoot(), name, r).getPath());
        // The gateway is returned already running, so the caller owns stopping it, as each test
        // does in its finally block.
        gw.start();
        return gw;
    }

    static File ftpDir(String name, String... files) throws Exception {
        File d = new File(home, name);
        // mkdirs leaves an existing directory as it is, so seeding the same name twice only adds
        // files.
        d.mkdirs();
        // files alternates name and content: ("a.txt", "hello from ftp") writes one 14-byte file.
        // An odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < files.length; i += 2)
            Files.write(new File(d, files[i]).toPath(), files[i + 1].getBytes("ISO-8859-1"));
        return d;
    }

    /**
     * Opens a new connection as guest on each call; the caller closes it.
     */
    static QueueConnection queueConnection() throws Exception {
        return ((QueueConnectionFactory) Naming.lookup("rmi://localhost:26100/jeefs/FSQueueConnectionFactory"))
                .createQueueConnection("guest", "guest");
    }

    @Test
    public void ftpToQueueTurnsEachFileIntoATextMessageAndDeletesIt() throws Exception {
        File in = ftpDir("q-in", "a.txt", "hello from ftp");
        JmsGateway gw = gateway("gw-ftp-queue.xml", "q-in");
        QueueConnection c = queueConnection();
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Nothing is delivered until the connection starts. If the gateway never sends,
            // receive returns null after 20 s and the instanceof check fails.
            c.start();
            Message m = s.createReceiver(s.createQueue("QUEUE1")).receive(20000);
            assertTrue(String.valueOf(m), m instanceof TextMessage);
            assertEquals("hello from ftp", ((TextMessage) m).getText());
            assertEquals("a.txt", m.getStringProperty("FileName"));
            // The source file is polled for because its deletion can come after the message has
            // already arrived.
            await("a.txt deleted from the FTP directory", () -> !new File(in, "a.txt").exists());
            // a reload that changes the URL reconnects, and the gateway goes on reading
            ftpDir("q-in2", "b.txt", "after reload");
            // configFile is the rewritten copy made by conf(). Changing it is what the running
            // gateway is expected to pick up as a reload.
            File cf = new File(gw.configFile);
            // The trailing < ties the match to the end of the element text, so exactly the
            // directory q-in becomes q-in2.
            Files.write(cf.toPath(), new String(Files.readAllBytes(cf.toPath()), "ISO-8859-1")
                    .replace("26101/q-in<", "26101/q-in2<").getBytes("ISO-8859-1"));
            // Pushes the modification time two seconds ahead, so the rewrite shows as a newer file
            // even if it lands in the same timestamp tick as the first write.
            cf.setLastModified(System.currentTimeMillis() + 2000);
            // b.txt exists only in q-in2, so receiving it shows that the reconnect used the new
            // URL.
            Message m2 = s.createReceiver(s.createQueue("QUEUE1")).receive(20000);
            assertTrue(String.valueOf(m2), m2 instanceof TextMessage);
            assertEquals("after reload", ((TextMessage) m2).getText());
        } finally {
            c.close();
            stopAndWait(gw);
        }
    }

    @Test
    public void ftpToTopicPublishesBytesMessagesAndRunsThePostCommand() throws Exception {
        File in = ftpDir("t-in", "b.bin", "bytes from ftp");
        // The post command renames into done/, which must already exist on the server.
        new File(in, "done").mkdir();
        TopicConnection c = ((TopicConnectionFactory) Naming.lookup("rmi://localhost:26100/jeefs/FSTopicConnectionFactory"))
                .createTopicConnection("guest", "guest");
        JmsGateway gw = null;
        try {
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // This is a non-durable subscriber, so it is created and started before the gateway
            // exists; a message published earlier would never reach it.
            TopicSubscriber sub = s.createSubscriber(s.createTopic("TOPIC1"));
            c.start();
            gw = gateway("gw-ftp-topic.xml", "t-in");
            Message m = sub.receive(20000);
            assertTrue(String.valueOf(m), m instanceof BytesMessage);
            // 100 bytes is room enough for the 14-byte payload, and readBytes returns the count it
            // actually read.
            byte[] b = new byte[100];
            int n = ((BytesMessage) m).readBytes(b);
            assertEquals("bytes from ftp", new String(b, 0, n, "ISO-8859-1"));
            assertEquals("b.bin", m.getStringProperty("FileName"));
            // post command "rename %f done/%f"
            await("b.bin moved into done/", () -> new File(in, "done/b.bin").exists() && !new File(in, "b.bin").exists());
        } finally {
            c.close();
            // gw stays null when gateway() itself throws, and then there is nothing to stop.
            if (gw != null)
                stopAndWait(gw);
        }
    }

    @Test
    public void queueToFtpWritesEachMessageAsItsFileNameAndAMessageDirectoryOverridesTheTarget() throws Exception {
        File out = ftpDir("q-out");
        // A second directory that only a message's Directory property routes to.
        File other = ftpDir("q-other");
        QueueConnection c = queueConnection();
        JmsGateway gw = gateway("gw-queue-ftp.xml", "q-out");
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.QueueSender sender = s.createSender(s.createQueue("EMISSION"));
            TextMessage t = s.createTextMessage("text to ftp");
            t.setStringProperty("FileName", "t.txt");
            sender.send(t);
            BytesMessage b = s.createBytesMessage();
            // At 10000 bytes this is over the 4096-byte MinSizeBeforeLaunchThread noted on
            // bytes(), so this file takes the large-message path.
            b.writeBytes(bytes(10000));
            b.setStringProperty("FileName", "big.bin");
            sender.send(b);
            // a message's own Directory (as an FTP reader sets it) redirects the writer
            TextMessage o = s.createTextMessage("elsewhere");
            o.setStringProperty("FileName", "o.txt");
            // Directory is given relative to the FTP home, like the directory in the rewritten
            // URL.
            o.setStringProperty("Directory", "q-other");
            sender.send(o);
            // All three files are awaited in one condition because they may land in any order.
            // big.bin is checked by its full length so that a file still being uploaded does not
            // pass.
            await("t.txt, big.bin and q-other/o.txt on the FTP server", () -> "text to ftp".equals(text(new File(out, "t.txt")))
                    && new File(out, "big.bin").length() == 10000 && "elsewhere".equals(text(new File(other, "o.txt"))));
            assertEquals("text to ftp", text(new File(out, "t.txt")));
            assertArrayEquals(bytes(10000), Files.readAllBytes(new File(out, "big.bin").toPath()));
            assertEquals("elsewhere", text(new File(other, "o.txt")));
            // The override moves the file instead of adding a copy to q-out.
            assertFalse(new File(out, "o.txt").exists());
        } finally {
            c.close();
            stopAndWait(gw);
        }
    }

    @Test
    public void ftpToDirectoryCopiesEachFile() throws Exception {
        File in = ftpDir("d-in", "c.txt", "to a directory");
        File dir = new File(tmp.getRoot(), "out-ftp");
        // The extra pair swaps the definition's output directory gw-out/ftp for one under the
        // temporary folder; the > and < tie the match to the whole element text.
        JmsGateway gw = gateway("gw-ftp-dir.xml", "d-in", ">gw-out/ftp<", ">" + dir + "<");
        try {
            await("c.txt in the directory", () -> "to a directory".equals(text(new File(dir, "c.txt"))));
            // The copy alone is not enough: the source must also be gone from the FTP directory.
            await("c.txt deleted from the FTP directory", () -> !new File(in, "c.txt").exists());
        } finally {
            stopAndWait(gw);
        }
    }

    /** The large file goes through a transfer thread with a clone of the HTTP writer. */
    @Test
    public void ftpToHttpPostsSmallAndLargeFilesToItsOwnUrl() throws Exception {
        // small.txt stays under the 4096-byte threshold and big.txt, 10000 bytes from bytes(),
        // goes over it. ISO-8859-1 maps each byte to one char and back, so the file on disk holds
        // exactly bytes(10000).
        File in = ftpDir("h-in", "small.txt", "small one", "big.txt", new String(bytes(10000), "ISO-8859-1"));
        // The extra pair moves the definition's HTTP target from 8089 to this class's server on
        // 26110.
        JmsGateway gw = gateway("gw-ftp-http.xml", "h-in", "127.0.0.1:8089", "127.0.0.1:26110");
        try {
            // The server keys each POST by its file-name header, so one key per file shows that
            // each file went in a request of its own.
            await("both files posted", () -> posted.containsKey("POST small.txt") && posted.containsKey("POST big.txt"));
            assertEquals("small one", new String(posted.get("POST small.txt"), "ISO-8859-1"));
            assertArrayEquals(bytes(10000), posted.get("POST big.txt"));
            // Both sources are deleted once they are posted, which leaves the FTP directory empty.
            await("both files deleted", () -> in.list().length == 0);
        } finally {
            stopAndWait(gw);
        }
    }
}
