/*
 * Starts the port-11099 broker once, with QUEUE1 keeping its files in dest11099/QUEUE1, and runs
 * the JmsQRcv sample through ScriptTest.run, which returns what was printed. send() first puts
 * messages on the queue over its own connection. Each test then checks that the sent bodies were
 * printed and that the queue directory is empty, so every message was consumed.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.rmi.Naming;

import javax.jms.BytesMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.client.JmsQRcv;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/** JmsQRcv, which fixes its registry on port 11099, against conf/jeefs-11099.xml with QUEUE1 started. */
public class QueueReceiveSampleTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static FSBroker broker;
    static File queue1;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = TestBroker.start11099(tmp.getRoot());
        TestBroker.startDestination(broker, "QUEUE1");
        queue1 = new File(tmp.getRoot(), "dest11099/QUEUE1");
    }

    @AfterClass
    public static void stopBroker() {
        broker.shutdown();
    }

    /**
     * Uses a non-transacted session, so each send is stored at once, and closes the connection
     * before the sample runs. A null bytes argument sends only the text message.
     */
    static void send(String text, String bytes) throws Exception {
        QueueConnectionFactory f = (QueueConnectionFactory) Naming.lookup("rmi://localhost:11099/jeefs/FSQueueConnectionFactory");
        QueueConnection c = f.createQueueConnection("guest", "guest");
        QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("QUEUE1");
        QueueSender snd = s.createSender(q);
        snd.send(s.createTextMessage(text));
        if (bytes != null) {
            BytesMessage b = s.createBytesMessage();
            b.writeBytes(bytes.getBytes());
            snd.send(b);
        }
        c.close();
    }

    @Test(timeout = 60000)
    public void jmsQRcvReceivesSynchronouslyPrintsAndAcknowledges() throws Exception {
        send("sync hello", null);
        String[] printed = ScriptTest.run(() -> JmsQRcv.main(new String[0]));
        assertTrue(printed[0], printed[0].contains("sync hello"));
        assertEquals(0, queue1.list().length);
    }

    @Test(timeout = 90000)
    public void jmsQRcvListensOverRmiPrintsAndCommits() throws Exception {
        send("async hello", "async bytes");
        // With the async argument, both the text and the bytes body must appear in the output;
        // this test allows 90 s.
        String[] printed = ScriptTest.run(() -> JmsQRcv.main(new String[] { "async" }));
        assertTrue(printed[0], printed[0].contains("async hello"));
        assertTrue(printed[0], printed[0].contains("async bytes"));
        assertEquals(0, queue1.list().length);
    }
}
