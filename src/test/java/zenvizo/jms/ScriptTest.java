package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.client.JmsQueue;
import zenvizo.jms.client.JmsTop;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/** The shipped sample scripts conf/queue.xml and conf/topic.xml, run by JmsQueue and JmsTop against a test broker. */
public class ScriptTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shipped script with its registry port moved and its output file put into dir. Its 3 s
     * receive-async is made longer than a poll interval (10 s) plus the stable delay (2 s), the most a
     * loaded machine may take to hand a queued message to a new listener.
     */
    static String script(String name, File dir, int port) throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the script's bytes survive the round
        // trip unchanged. The replacements are literal: if the shipped text differs, replace()
        // does nothing and the script keeps its old port, timeout or path.
        String xml = new String(Files.readAllBytes(new File("conf/" + name).toPath()), StandardCharsets.ISO_8859_1)
                .replace("localhost:1099", "localhost:" + port)
                .replace("<timeout>3000</timeout>", "<timeout>15000</timeout>")
                .replace(">received.bin<", ">" + new File(dir, "received.bin").getPath() + "<");
        // The edited copy goes into dir, so the shipped script under conf is never modified.
        File file = new File(dir, name);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        return file.getPath();
    }

    interface Main {
        void run() throws Exception;
    }

    /** Runs a sample program and returns what it printed on stdout and stderr. */
    static String[] run(Main main) throws Exception {
        // The real streams are kept so that finally can restore them even when main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        try {
            // Autoflush pushes each println into the buffer, so nothing is lost when the buffer is
            // read after main returns.
            System.setOut(new PrintStream(o, true));
            System.setErr(new PrintStream(e, true));
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { o.toString(), e.toString() };
    }

    /**
     * Counts overlapping matches, because the search restarts one char after each hit:
     * count("aaa", "aa") is 2.
     */
    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }

    @Test
    public void queueScript() throws Exception {
        File dir = tmp.getRoot();
        // This port must match the one handed to script() below, or the script looks up a registry
        // that is not there.
        FSBroker broker = TestBroker.start(dir, 23131, 0);
        try {
            // The queue is started before the script runs, since the script sends to QUEUE1 first.
            TestBroker.startDestination(broker, "QUEUE1");
            String file = script("queue.xml", dir, 23131);
            String[] printed = run(() -> JmsQueue.main(new String[] { file }));
            String out = printed[0], err = printed[1];
            // JmsQueue prints exceptions to stderr instead of throwing them, so an error shows
            // only here.
            assertFalse(err, err.contains("Exception"));
            assertTrue(err, err.contains("Execute:exit"));
            assertTrue(err, err.contains("FOUND : 1")); // browse: the bytes message still queued
            assertEquals(out, 1, count(out, "FileName=first")); // receive
            assertEquals(out, 2, count(out, "FileName=second")); // browse, then receive-async
            assertEquals(out, 1, count(out, "FileName=third")); // committed send, receive-async
            assertEquals(out, 0, count(out, "FileName=rolledback"));
            assertTrue(out, out.contains("message Map Hello World!"));
            // Read as ISO-8859-1 so the binary file compares byte for byte with the ASCII text.
            String bytes = new String(Files.readAllBytes(new File(dir, "received.bin").toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(bytes, bytes.startsWith("Bytes Hello World!"));
            // received, acknowledged or committed: nothing left in the queue
            assertEquals(0, new File(dir, "dest/QUEUE1").list().length);
        } finally {
            // Shutting down in finally frees the registry port even when an assertion fails.
            broker.shutdown();
        }
    }

    @Test
    public void skippedActionsAndErrors() throws Exception {
        File file = new File(tmp.getRoot(), "errors.xml");
        // The sleep is skipped (execute false), so the 60 s timeout is never waited. Both acks
        // have no message. Only the first carries on after its error.
        Files.write(file.toPath(), ("<action-list>"
                + "<action><type>sleep</type><execute>false</execute><timeout>60000</timeout></action>"
                + "<action><type>ack</type><link>none</link><continue-on-error>true</continue-on-error></action>"
                + "<action><type>ack</type><link>none</link></action>"
                + "<action><type>exit</type></action>"
                + "</action-list>").getBytes(StandardCharsets.ISO_8859_1));
        try {
            // JmsTop lets the second ack's NullPointerException leave main.
            run(() -> JmsTop.main(new String[] { file.getPath() }));
            fail("the second ack has no message");
        } catch (NullPointerException expected) {
        }
        String[] printed = run(() -> JmsQueue.main(new String[] { file.getPath() })); // JmsQueue swallows it
        String err = printed[1];
        assertTrue(err, err.contains("Skip:sleep"));
        assertEquals(err, 2, count(err, "Execute:ack"));
        // One NullPointerException per ack. The second one stops the list, so exit never runs.
        assertEquals(err, 2, count(err, "NullPointerException"));
        assertFalse(err, err.contains("Execute:exit"));
    }

    @Test
    public void topicScript() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 23132, 0);
        try {
            TestBroker.startDestination(broker, "TOPIC1");
            // The script uses a temporary topic, which needs the temporary destinations started.
            TestBroker.startTemporaries(broker);
            String file = script("topic.xml", dir, 23132);
            String[] printed = run(() -> JmsTop.main(new String[] { file }));
            String out = printed[0], err = printed[1];
            assertTrue(err, err.contains("Execute:exit"));
            assertEquals(out, 3, count(out, "FileName=first")); // subscriber, selector, durable
            assertEquals(out, 1, count(out, "FileName=second")); // kept for the closed durable subscription
            assertEquals(out, 1, count(out, "FileName=third")); // the temporary topic
            assertTrue(out, out.contains("message Map Hello World!"));
            String subscribers = new String(Files.readAllBytes(new File(dir, "work/jeefs/TOPIC1/subscribers.xml").toPath()),
                    StandardCharsets.ISO_8859_1);
            assertFalse(subscribers, subscribers.contains("sample-durable")); // unsubscribed
            // The tmp folder must exist and be empty. list() on a missing folder returns null and
            // this line would throw.
            assertEquals(0, new File(dir, "work/jeefs/tmp").list().length); // temporary topic deleted
        } finally {
            broker.shutdown();
        }
    }
}
