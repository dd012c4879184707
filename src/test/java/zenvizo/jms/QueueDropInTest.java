/*
 * Starts a broker on registry port 22199 and sets QUEUE1 to poll its directory every 500 ms,
 * taking only files that match *.txt and end in EOF. The test then writes files into that
 * directory and receives from the queue over RMI. A matching file must arrive as one TextMessage
 * only after it is completed, with its name in FileName, and must leave the directory. The file
 * the filter rejects stays.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;

import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;
import zenvizo.jms.server.conf.DestinationDefinition;

/** A file that another program writes into a started queue's directory becomes a message. */
public class QueueDropInTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void matchingFileBecomesAMessageOnceStable() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 22199, 0);
        try {
            DestinationDefinition dd = FSBroker.getDestinationDefinition("QUEUE1");
            // These settings go on the definition before startDestination starts the queue.
            dd.setFileFilter(new String[] { "unix-name=*.txt" });
            dd.setStableCondition(new String[] { "end=EOF" });
            dd.setPollInterval(500);
            TestBroker.startDestination(broker, "QUEUE1");
            File queueDir = new File(dir, "dest/QUEUE1");
            // This file does end with EOF, so only the *.txt filter can keep it out.
            Files.write(new File(queueDir, "skipped.dat").toPath(), "not for the filter EOF".getBytes(StandardCharsets.ISO_8859_1));
            File order = new File(queueDir, "order.txt");
            Files.write(order.toPath(), "first line\n".getBytes(StandardCharsets.ISO_8859_1));

            QueueConnectionFactory f = (QueueConnectionFactory) Naming.lookup("rmi://localhost:22199/jeefs/FSQueueConnectionFactory");
            QueueConnection c = f.createQueueConnection("guest", "guest");
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver r = s.createReceiver(s.createQueue("QUEUE1"));
            c.start();
            // still being written: the stable condition holds it back
            assertNull(r.receive(2000));
            // Opening in append mode adds EOF after the first line. The 10 s receive leaves room
            // for many 500 ms polls.
            FileOutputStream out = new FileOutputStream(order, true);
            out.write("EOF".getBytes(StandardCharsets.ISO_8859_1));
            out.close();
            TextMessage got = (TextMessage) r.receive(10000);
            assertEquals("first line\nEOF", got.getText());
            assertEquals("order.txt", got.getStringProperty("FileName"));
            // the file filter keeps the other file out
            assertNull(r.receive(2000));
            // Delivery removes the source file from the queue directory.
            assertFalse(order.exists());
            assertTrue(new File(queueDir, "skipped.dat").exists());
            c.close();
        } finally {
            broker.shutdown();
        }
    }
}
