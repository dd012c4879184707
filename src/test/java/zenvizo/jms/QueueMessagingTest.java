/*
 * Runs one broker on registry port 22099 for the whole class, starts QUEUE1 and looks up its
 * QueueConnectionFactory once. Each test opens connections through session(), which records them,
 * so drain() can empty the queue and close them all afterwards. files() lists the queue directory
 * dest/QUEUE1, sorted. Tests compare that list with what was sent, committed or received; a
 * FileName property given on a sent message shows up as the entry's name. The tests cover receive
 * timeouts, selectors, transactions, browsing, body types, a session run on its own thread, queue
 * restart and permission checks, each under a 60-second timeout.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;

/** Queues through the public JMS API from the bound factory: receive, selectors, transactions, browsing. */
public class QueueMessagingTest {

    /**
     * The folder and the broker live for the whole class, so anything one test leaves on the queue
     * reaches the next unless drain() takes it off.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    static FSBroker broker;
    static QueueConnectionFactory factory;
    static File dir;

    /**
     * Filled by session() and by the permission test, and closed connection by connection in
     * drain().
     */
    List<QueueConnection> connections = new ArrayList<QueueConnection>();

    @BeforeClass
    public static void startBroker() throws Exception {
        dir = tmp.getRoot();
        broker = TestBroker.start(dir, 22099, 0);
        TestBroker.startDestination(broker, "QUEUE1");
        factory = (QueueConnectionFactory) Naming.lookup("rmi://localhost:22099/jeefs/FSQueueConnectionFactory");
    }

    @AfterClass
    public static void stopBroker() {
        broker.shutdown();
    }

    /**
     * Starting the connection is what lets receivers on the returned session get messages.
     * AUTO_ACKNOWLEDGE is ignored by JMS when the session is transacted.
     */
    QueueSession session(boolean transacted) throws Exception {
        QueueConnection c = factory.createQueueConnection("guest", "guest");
        connections.add(c);
        c.start();
        return c.createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * The names are sorted so they compare with fixed lists; for example kept and kept-bytes after
     * the commit below.
     */
    String[] files() {
        String[] names = new File(dir, "dest/QUEUE1").list();
        Arrays.sort(names);
        return names;
    }

    @After
    public void drain() throws Exception {
        QueueSession s = session(false);
        QueueReceiver r = s.createReceiver(s.createQueue("QUEUE1"));
        while (r.receive(1000) != null)
            ;
        for (QueueConnection c : connections)
            c.close();
    }

    @Test
    public void receiveWithTimeoutAndNoWaitReturnNullOnAnEmptyQueue() throws Exception {
        QueueSession s = session(false);
        QueueReceiver r = s.createReceiver(s.createQueue("QUEUE1"));
        // With nothing queued, receiveNoWait returns at once and receive(1500) must wait its whole
        // timeout. The 10 s upper bound only catches a receive that hangs.
        long t = System.currentTimeMillis();
        assertNull(r.receiveNoWait());
        assertNull(r.receive(1500));
        long spent = System.currentTimeMillis() - t;
        assertTrue("took " + spent, spent >= 1500 && spent < 10000);
    }

    @Test
    public void selectorsPickTheirMessagesAndReceiveWithoutTimeoutWaitsPastOthers() throws Exception {
        QueueSession s = session(false);
        Queue q = s.createQueue("QUEUE1");
        TextMessage red = s.createTextMessage("red one");
        red.setStringProperty("color", "red");
        s.createSender(q).send(red);
        // A second session sends the blue message from another thread after 1.5 s. By then the
        // main thread is blocked in receive() with no timeout.
        final QueueSession other = session(false);
        Thread later = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                    TextMessage blue = other.createTextMessage("blue one");
                    blue.setStringProperty("color", "blue");
                    other.createSender(other.createQueue("QUEUE1")).send(blue);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        };
        later.start();
        // the red message fails this selector: receive() must go on waiting for the blue one
        TextMessage got = (TextMessage) s.createReceiver(q, "color = 'blue'").receive();
        assertEquals("blue one", got.getText());
        later.join();
        // No message is green, so this returns null after 1 s and the red message is still queued
        // for the next receiver.
        assertNull(s.createReceiver(q, "color = 'green'").receive(1000));
        got = (TextMessage) s.createReceiver(q, "color = 'red'").receive(20000);
        assertEquals("red one", got.getText());
        // A property that was never set reads as null.
        assertNull(got.getStringProperty("absent"));
        // a value holding '=' comes back whole from the stored control
        TextMessage eq = s.createTextMessage("eq one");
        eq.setStringProperty("color", "a=b");
        s.createSender(q).send(eq);
        got = (TextMessage) s.createReceiver(q, "color = 'a=b'").receive(20000);
        assertEquals("a=b", got.getStringProperty("color"));
        // All three were received on a non-transacted AUTO_ACKNOWLEDGE session, so no file
        // remains.
        assertEquals(0, files().length);
    }

    @Test
    public void transactionsCommitAndRollBackSendsAndReceives() throws Exception {
        QueueSession s = session(true);
        Queue q = s.createQueue("QUEUE1");
        TextMessage m = s.createTextMessage("rolled back");
        m.setStringProperty("FileName", "dropped");
        s.createSender(q).send(m);
        // In a transacted session the send already writes a file, and rollback deletes it.
        assertEquals(1, files().length);
        s.rollback();
        assertEquals(0, files().length);

        m = s.createTextMessage("committed");
        m.setStringProperty("FileName", "kept");
        s.createSender(q).send(m);
        BytesMessage b = s.createBytesMessage();
        b.writeBytes("bytes committed".getBytes());
        b.setStringProperty("FileName", "kept-bytes");
        s.createSender(q).send(b);
        QueueSession peek = session(false);
        // Before commit the sent files are not deliverable, so a non-transacted receiver gets
        // nothing within 1 s.
        assertNull(peek.createReceiver(q).receive(1000));
        s.commit();
        assertEquals(Arrays.asList("kept", "kept-bytes"), Arrays.asList(files()));

        QueueSession r = session(true);
        QueueReceiver rcv = r.createReceiver(q);
        assertEquals("committed", ((TextMessage) rcv.receive(20000)).getText());
        // Rolling back puts the received message back, so the same receiver gets committed again
        // before the bytes message.
        r.rollback();
        assertEquals("committed", ((TextMessage) rcv.receive(20000)).getText());
        BytesMessage gotBytes = (BytesMessage) rcv.receive(20000);
        byte[] buf = new byte[100];
        assertEquals("bytes committed", new String(buf, 0, gotBytes.readBytes(buf)));
        // Both messages are received but not committed, so their files stay until commit deletes
        // them.
        assertEquals(2, files().length);
        r.commit();
        assertEquals(0, files().length);
    }

    @Test
    public void browserMadeAfterStartListsTextBytesAndStreamAndClosesCleanly() throws Exception {
        QueueSession s = session(true);
        Queue q = s.createQueue("QUEUE1");
        s.createSender(q).send(s.createTextMessage("text body"));
        BytesMessage b = s.createBytesMessage();
        b.writeBytes("bytes body".getBytes());
        s.createSender(q).send(b);
        StreamMessage st = s.createStreamMessage();
        st.writeObject("stream body");
        st.writeObject(Integer.valueOf(7));
        s.createSender(q).send(st);
        s.commit();

        QueueSession bs = session(false);
        QueueBrowser brw = bs.createBrowser(q);
        List<String> bodies = new ArrayList<String>();
        // Order is not assumed; the bodies are sorted before the check.
        for (Enumeration en = brw.getEnumeration(); en.hasMoreElements();) {
            Message msg = (Message) en.nextElement();
            if (msg instanceof TextMessage)
                bodies.add(((TextMessage) msg).getText());
            else if (msg instanceof BytesMessage) {
                byte[] buf = new byte[100];
                bodies.add(new String(buf, 0, ((BytesMessage) msg).readBytes(buf)));
            } else
                bodies.add(((StreamMessage) msg).readObject() + " " + ((StreamMessage) msg).readObject());
        }
        brw.close();
        bs.close();
        assertEquals(Arrays.asList("bytes body", "stream body 7", "text body"), sorted(bodies));
        // Browsing consumes nothing: all three files remain until drain() receives them.
        assertEquals(3, files().length);
    }

    static List<String> sorted(List<String> l) {
        String[] a = l.toArray(new String[0]);
        Arrays.sort(a);
        return Arrays.asList(a);
    }

    @Test
    public void streamMessageWritesOnlyTheTypesItCanReadBack() throws Exception {
        StreamMessage st = session(false).createStreamMessage();
        try {
            // A StreamMessage accepts only the types it can read back, so a Date must raise
            // MessageFormatException.
            st.writeObject(new Date());
            fail("a Date is not a stream message type");
        } catch (MessageFormatException expected) {
        }
    }

    @Test
    public void mapAndBytesBodiesKeepWhatIsWritten() throws Exception {
        // Works on FSMapMessage and Delegate directly, without the broker. The body string of one
        // map is loaded into another, and both the non-empty and the empty value must survive the
        // round trip.
        FSMapMessage m = new FSMapMessage();
        m.setString("a", "1");
        m.setString("e", "");
        FSMapMessage back = new FSMapMessage();
        Delegate.setBodyString(back, Delegate.getBodyString(m));
        assertEquals("1", back.getString("a"));
        assertEquals("", back.getString("e"));
        // No assertion follows; the test only requires that these writeObject calls do not throw.
        BytesMessage b = session(false).createBytesMessage();
        b.writeObject(Long.valueOf(7L));
        b.writeObject(Character.valueOf('c')); // JMS writes Long and Character too
    }

    @Test
    public void runReturnsWhenTheSessionCloses() throws Exception {
        QueueSession s = session(false);
        // JMS sessions are Runnable. The daemon flag keeps a hanging run from holding the JVM, and
        // closing the session must end run within the 5 s join.
        Thread t = new Thread(s);
        t.setDaemon(true);
        t.start();
        Thread.sleep(300);
        s.close();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void uncommittedSendsArePurgedWhenTheQueueRestarts() throws Exception {
        QueueSession s = session(true);
        Queue q = s.createQueue("QUEUE1");
        TextMessage m = s.createTextMessage("never committed");
        m.setStringProperty("FileName", "pending");
        // The file of an uncommitted send is already on disk under its FileName.
        s.createSender(q).send(m);
        assertEquals(Arrays.asList("pending"), Arrays.asList(files()));
        // the broker loses the session (as in a crash): the restarted queue drops the transaction's file
        TestBroker.stopDestination(broker, "QUEUE1");
        TestBroker.startDestination(broker, "QUEUE1");
        assertEquals(0, files().length);
    }

    @Test
    public void loginWithoutPasswordIsCheckedWhenTheQueueChecksPermissions() throws Exception {
        DestinationDefinition dd = FSBroker.getDestinationDefinition("QUEUE1");
        ActionPermission checked = new ActionPermission();
        checked.setType("all");
        checked.setRole(new String[] { "reader" });
        User nopass = new User();
        nopass.setName("nopass");
        FSBroker.getPrincipals().add(nopass);
        User crypted = new User();
        crypted.setName("crypted");
        // The stored encrypted password is the Base64 text of the UTF-8 bytes of secret.
        crypted.setEncryptedPassword(java.util.Base64.getEncoder().encodeToString("secret".getBytes("UTF-8")));
        FSBroker.getPrincipals().add(crypted);
        RoleMap reader = new RoleMap();
        reader.setRoleName("reader");
        reader.setUser(new String[] { "nopass", "crypted" });
        FSBroker.getServerConfig().addRoleMap(reader);
        System.setProperty("zenvizo.connector.standalone", "true");
        dd.setActionPermission(new ActionPermission[] { checked });
        try {
            // A null password for the user without one is accepted as far as creating a receiver.
            QueueConnection c = factory.createQueueConnection("nopass", null);
            connections.add(c);
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            assertNotNull(s.createReceiver(s.createQueue("QUEUE1")));
            // Neither the connection nor the session checks credentials; the wrong password only
            // fails with JMSSecurityException when the receiver is created.
            QueueConnection wrong = factory.createQueueConnection("guest", "wrong");
            connections.add(wrong);
            QueueSession ws = wrong.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                ws.createReceiver(ws.createQueue("QUEUE1"));
                fail("wrong password accepted");
            } catch (JMSSecurityException expected) {
            }
            // A user who has an encrypted password is refused when none is given.
            QueueConnection enc = factory.createQueueConnection("crypted", null);
            connections.add(enc);
            QueueSession es = enc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            try {
                es.createReceiver(es.createQueue("QUEUE1"));
                fail("no password accepted for an encrypted one");
            } catch (JMSSecurityException expected) {
            }
        } finally {
            // The definition and the property are shared by the whole class, so both are reset in
            // finally.
            dd.setActionPermission(null);
            System.clearProperty("zenvizo.connector.standalone");
        }
    }
}
