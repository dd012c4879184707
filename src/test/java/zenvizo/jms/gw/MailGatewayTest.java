/*
 * Starts a broker with EMISSION, QUEUE1 and TOPIC1, an FTP server and GreenMail's SMTP, POP3 and
 * IMAP servers once for the class. Each test then builds a gateway from a shipped definition
 * rewritten to those ports, feeds it mails, JMS messages or files, and checks what arrives on the
 * other side. Before each test the mailboxes are emptied, the gw account is set and a queue
 * connection is opened; after each test that connection is closed. Helpers send mail over SMTP,
 * count mails over POP3, unwrap ObjectMessage or BytesMessage bodies and pick received mails by
 * subject. Every test stops its gateway in a finally block, so a failed assertion does not leave
 * it polling during the next test.
 */
package zenvizo.jms.gw;

import static org.junit.Assert.*;
import static zenvizo.jms.gw.GatewayServers.*;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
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
import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import zenvizo.jms.MailMessage;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * Mail gateways run from the shipped definitions in conf/ the way JmsGateway -f runs them, against
 * GreenMail (SMTP 27101, POP3 27102, IMAP 27103), Apache FtpServer (27104) and a broker in this JVM
 * (registry 27100), all on loopback.
 */
public class MailGatewayTest {

    /**
     * One scratch root per class, deleted after it, holding the broker store, the FTP home, the
     * gateways' work paths and the rewritten definitions.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in servers() and shared by every test of the class.
     */
    static FSBroker broker;
    static FtpServer ftp;
    static File ftpHome;
    static GreenMail mail;

    /**
     * Opened fresh in connect() for each test. The session is non-transacted with
     * AUTO_ACKNOWLEDGE, so a receive also acknowledges what it returns.
     */
    QueueConnection qc;
    QueueSession qs;

    @BeforeClass
    public static void servers() throws Exception {
        // The gateways run in this JVM, so they see this system property; it points at a folder
        // inside the class's scratch root.
        System.setProperty("zenvizo.base", tmp.newFolder("base").getPath());
        // Registry port 27100 is the one used by the RMI lookups below and by the localhost:1099
        // replacement in gateway().
        broker = TestBroker.start(tmp.newFolder("broker"), 27100, 0);
        // These are the destinations the definitions use: EMISSION is read by the queue-to-SMTP
        // gateway, QUEUE1 is written by the POP3 and IMAP gateways, and TOPIC1 serves both topic
        // tests.
        for (String d : new String[] { "EMISSION", "QUEUE1", "TOPIC1" })
            TestBroker.startDestination(broker, d);
        ftpHome = tmp.newFolder("ftp");
        ftp = GatewayServers.ftp(27104, "27105-27109", ftpHome);
        // All three servers are bound to loopback on the ports that gateway() puts in place of
        // 3025, 3110 and 3143.
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(27101, "127.0.0.1", "smtp"),
                new ServerSetup(27102, "127.0.0.1", "pop3"), new ServerSetup(27103, "127.0.0.1", "imap") });
        mail.start();
    }

    @AfterClass
    public static void stop() {
        mail.stop();
        ftp.stop();
        broker.shutdown();
    }

    /**
     * Runs before each test, so mail counts and waitForIncomingEmail start from an empty server.
     * The gw/secret account is the one the definitions and onServer() log in with.
     */
    @Before
    public void connect() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        mail.setUser("gw@localhost", "gw", "secret");
        // The queue factory is fetched over RMI from the broker's registry and logged in as guest.
        qc = ((QueueConnectionFactory) Naming.lookup("rmi://localhost:27100/jeefs/FSQueueConnectionFactory"))
                .createQueueConnection("guest", "guest");
        qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // Without start() the connection delivers nothing, and every receive would time out.
        qc.start();
    }

    @After
    public void close() throws Exception {
        qc.close();
    }

    /** The shipped definition name pointed at this test's servers; ftpDir replaces the FTP directory. */
    static JmsGateway gateway(String name, String ftpDir) throws Exception {
        // Arguments after the name come in pairs: the text in the shipped definition, then its
        // replacement. They rewrite the broker registry, the three mail ports, the relative work
        // path (made absolute under the scratch root) and the FTP address and directory. A null
        // ftpDir is concatenated as the text "null".
        JmsGateway gw = new JmsGateway(conf(tmp.getRoot(), name, "localhost:1099", "localhost:27100",
                "<port>3025<", "<port>27101<", "<port>3110<", "<port>27102<", "<port>3143<", "<port>27103<",
                "<work-path>work/gw", "<work-path>" + tmp.getRoot() + "/work",
                "127.0.0.1:2121/in", "127.0.0.1:27104/" + ftpDir).getPath());
        // The gateway is started before it is returned, so the caller's waits cover its first
        // polls.
        gw.start();
        return gw;
    }

    /** Mails a text, with a text attachment when attachment is not null, to gw@localhost through GreenMail's SMTP. */
    static void deliver(String from, String subject, String text, String attachment) throws Exception {
        Properties p = new Properties();
        p.put("mail.smtp.host", "127.0.0.1");
        p.put("mail.smtp.port", "27101");
        // The session has only a host and a port, so it sends without authentication.
        MimeMessage m = new MimeMessage(javax.mail.Session.getInstance(p));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(javax.mail.Message.RecipientType.TO, "gw@localhost");
        m.setSubject(subject);
        // Without an attachment the mail is single-part text. With one, it becomes a multipart
        // mail with a text part and a part named att.txt and marked "attachment", which is what
        // the attachment assertions in pop3ToQueue expect.
        if (attachment == null)
            m.setText(text);
        else {
            MimeMultipart mp = new MimeMultipart();
            MimeBodyPart t = new MimeBodyPart();
            t.setText(text);
            mp.addBodyPart(t);
            MimeBodyPart a = new MimeBodyPart();
            a.setText(attachment);
            a.setFileName("att.txt");
            a.setDisposition("attachment");
            mp.addBodyPart(a);
            m.setContent(mp);
        }
        // The mail goes to GreenMail's SMTP port and lands in the gw@localhost mailbox created in
        // connect().
        Transport.send(m);
    }

    /** The number of mails in gw@localhost's POP3 mailbox. */
    static int onServer() throws Exception {
        return onServer(27102);
    }

    /** The number of mails in gw@localhost's mailbox on the POP3 server at that port. */
    static int onServer(int port) throws Exception {
        // Opens a new POP3 session for each count. The folder is read-only and closed with false,
        // so counting neither deletes nor expunges the mails the tests check.
        Store st = javax.mail.Session.getInstance(new Properties()).getStore("pop3");
        st.connect("127.0.0.1", port, "gw", "secret");
        Folder f = st.getFolder("INBOX");
        f.open(Folder.READ_ONLY);
        int n = f.getMessageCount();
        f.close(false);
        st.close();
        return n;
    }

    static MailMessage mailMessage(Message m) throws Exception {
        // When receive timed out it returned null. The instanceof check then fails and shows
        // "null" as the message.
        assertTrue(String.valueOf(m), m instanceof ObjectMessage);
        return (MailMessage) ((ObjectMessage) m).getObject();
    }

    /** The mails GreenMail received over SMTP for gw@localhost, once there are count of them. */
    static MimeMessage[] sent(int count) throws Exception {
        // Waits up to 20000 ms until GreenMail has received count mails in total, then returns
        // those for gw@localhost.
        assertTrue("mails sent by the gateway", mail.waitForIncomingEmail(20000, count));
        return mail.getReceivedMessagesForDomain("gw@localhost");
    }

    /**
     * Picks the first mail whose subject matches exactly. The tests use it because the order in
     * which the gateway sends mails is not asserted.
     */
    static MimeMessage withSubject(MimeMessage[] mails, String subject) throws Exception {
        for (MimeMessage m : mails)
            if (subject.equals(m.getSubject()))
                return m;
        // fail throws an AssertionError, so the return statement below is reached only to satisfy
        // the compiler.
        fail("no mail with subject " + subject);
        return null;
    }

    @Test
    public void pop3ToQueueSendsEachMailAsAMailMessageAndDeletesIt() throws Exception {
        // The mail is delivered before the gateway starts, so its first poll already finds it.
        deliver("alice@example.com", "hello queue", "the body", "attached text");
        JmsGateway gw = gateway("gw-pop3-queue.xml", null);
        try {
            MailMessage mm = mailMessage(qs.createReceiver(qs.createQueue("QUEUE1")).receive(20000));
            assertEquals("hello queue", mm.getSubject());
            assertEquals("alice@example.com", mm.getFromAddress());
            assertEquals(1, mm.getAttachmentCount());
            assertEquals("att.txt", mm.getAttachmentName(0));
            // The attachment bytes are decoded as ISO-8859-1, which maps each byte to one
            // character, and compared with the text that was attached.
            assertEquals("attached text", new String(mm.getAttachment(0), "ISO-8859-1"));
            // Deletion follows forwarding, so it is awaited rather than asserted at once.
            await("the mail deleted from the server", () -> onServer() == 0);
        } finally {
            stopAndWait(gw);
        }
    }

    /** Without DeleteOnRead the forwarded UIDLs are kept, so later polls forward new mails only. */
    @Test
    public void pop3ToTopicForwardsEachMailOnceAndLeavesItOnTheServer() throws Exception {
        // The subscriber is created and the connection started before the mails are sent and
        // before the gateway exists. A non-durable subscriber only gets what is published after it
        // is created.
        TopicConnection tc = ((TopicConnectionFactory) Naming.lookup("rmi://localhost:27100/jeefs/FSTopicConnectionFactory"))
                .createTopicConnection("guest", "guest");
        JmsGateway gw = null;
        try {
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber sub = ts.createSubscriber(ts.createTopic("TOPIC1"));
            tc.start();
            deliver("bob@example.com", "first", "one", null);
            deliver("bob@example.com", "second", "two", null);
            gw = gateway("gw-pop3-topic.xml", null);
            // The receives expect the two mails in delivery order.
            assertEquals("first", mailMessage(sub.receive(20000)).getSubject());
            assertEquals("second", mailMessage(sub.receive(20000)).getSubject());
            // The third mail is sent only after the first two have been forwarded, so it reaches a
            // later poll than they did.
            deliver("carol@example.com", "third", "three", null);
            // a poll that forwarded the first two again would give "first" here
            assertEquals("third", mailMessage(sub.receive(20000)).getSubject());
            // All three mails are still on the server, since this definition does not delete them.
            assertEquals(3, onServer());
        } finally {
            tc.close();
            if (gw != null)
                stopAndWait(gw);
        }
    }

    @Test
    public void imapToQueueSendsTheMailAsItIsOnce() throws Exception {
        JmsGateway gw = gateway("gw-imap-queue.xml", null);
        try {
            // raw one comes while QUEUE1 is gone: it must not be listed as forwarded, and goes once QUEUE1 is back
            Thread.sleep(2000);
            TestBroker.stopDestination(broker, "QUEUE1");
            deliver("dave@example.com", "raw one", "raw body", null);
            // During these 3000 ms the gateway's polls find "raw one" while QUEUE1 is stopped.
            Thread.sleep(3000);
            TestBroker.startDestination(broker, "QUEUE1");
            // The receiver is created only after QUEUE1 has been started again.
            QueueReceiver r = qs.createReceiver(qs.createQueue("QUEUE1"));
            String raw = bytes(r.receive(20000));
            // The body holds the raw mail: a Subject header, then the body after the blank CRLF
            // CRLF line. This shows the IMAP gateway forwards the message bytes rather than a
            // MailMessage.
            assertTrue(raw, raw.contains("Subject: raw one") && raw.contains("\r\n\r\nraw body"));
            deliver("dave@example.com", "raw two", "second body", null);
            assertTrue(bytes(r.receive(20000)).contains("Subject: raw two"));
            // Both mails remain on the server, so this definition does not delete them either.
            assertEquals(2, onServer());
        } finally {
            stopAndWait(gw);
        }
    }

    static String bytes(Message m) throws Exception {
        assertTrue(String.valueOf(m), m instanceof BytesMessage);
        // The body length is cast to int, which holds because the bodies in these tests are small.
        // The ISO-8859-1 decoding below turns any byte sequence into a string of the same length.
        byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
        ((BytesMessage) m).readBytes(b);
        return new String(b, "ISO-8859-1");
    }

    @Test
    public void queueToSmtpMailsTextAsAnAttachmentAndAMailMessageAsItself() throws Exception {
        JmsGateway gw = gateway("gw-queue-smtp.xml", null);
        try {
            // EMISSION is the queue the queue-to-SMTP definition reads from.
            javax.jms.QueueSender s = qs.createSender(qs.createQueue("EMISSION"));
            TextMessage t = qs.createTextMessage("report content");
            // The FileName property becomes the attachment's name: the test expects report.txt as
            // the second part, after the fixed text "The message is attached.".
            t.setStringProperty("FileName", "report.txt");
            s.send(t);
            MailMessage mm = new MailMessage();
            mm.setSubject("object subject");
            mm.setText("object text");
            mm.setFromAddress("erin@example.com");
            mm.setToAddress("gw@localhost");
            // kept.bin has four bytes of content. dropped.bin is an empty file that is added and
            // then removed.
            File kept = tmp.newFile("kept.bin");
            Files.write(kept.toPath(), "kept".getBytes("ISO-8859-1"));
            mm.addAttachment("dropped.bin", tmp.newFile("dropped.bin"), "application/octet-stream");
            mm.addAttachment("kept.bin", kept, "application/octet-stream");
            mm.removeAttachment("dropped.bin"); // its slot stays, with no file
            s.send(qs.createObjectMessage(mm));
            // The gateway sends two mails, one per message, and they are picked by subject because
            // their order is not fixed.
            MimeMessage[] mails = sent(2);
            Multipart mp = (Multipart) withSubject(mails, "message from EMISSION").getContent();
            assertEquals("The message is attached.", mp.getBodyPart(0).getContent());
            assertEquals("report.txt", mp.getBodyPart(1).getFileName());
            assertEquals("report content", content(mp.getBodyPart(1)));
            MimeMessage o = withSubject(mails, "object subject");
            assertEquals("erin@example.com", o.getFrom()[0].toString());
            Multipart om = (Multipart) o.getContent();
            // Only two parts: the text and kept.bin. The slot left by the removed attachment
            // produces no part.
            assertEquals(2, om.getCount());
            // The text is trimmed because the received part may end with a line break.
            assertEquals("object text", String.valueOf(om.getBodyPart(0).getContent()).trim());
            assertEquals("kept.bin", om.getBodyPart(1).getFileName());
            // acknowledged: nothing left in the queue
            await("EMISSION emptied", () -> new File(tmp.getRoot(), "broker/dest/EMISSION").list().length == 0);
        } finally {
            stopAndWait(gw);
        }
    }

    /**
     * getInputStream returns the part's content with its transfer encoding already decoded.
     */
    static String content(javax.mail.Part p) throws Exception {
        return new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
    }

    @Test
    public void topicToSmtpMailsTheContentAsTheBody() throws Exception {
        JmsGateway gw = gateway("gw-topic-smtp.xml", null);
        TopicConnection tc = ((TopicConnectionFactory) Naming.lookup("rmi://localhost:27100/jeefs/FSTopicConnectionFactory"))
                .createTopicConnection("guest", "guest");
        try {
            // Publishing before the gateway's topic subscriber exists would lose the message,
            // since only later publications reach that subscriber.
            await("the gateway's subscriber", () -> gw.receiver instanceof TopicClient && ((TopicClient) gw.receiver).subscriber != null);
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            BytesMessage b = ts.createBytesMessage();
            b.writeBytes("bytes in the body".getBytes("ISO-8859-1"));
            b.setStringProperty("FileName", "b.bin");
            ts.createPublisher(ts.createTopic("TOPIC1")).publish(b);
            MimeMessage m = withSubject(sent(1), "message from TOPIC1");
            // getContent returns a String equal to the bytes, so this gateway mails the content as
            // a single text body rather than as an attachment.
            assertEquals("bytes in the body", m.getContent());
        } finally {
            tc.close();
            stopAndWait(gw);
        }
    }

    /** Two files: the gateway goes on after the first mail. */
    @Test
    public void ftpToSmtpMailsEachFileAsAnAttachmentAndDeletesIt() throws Exception {
        // The files are placed in the FTP home's mail-in directory before the gateway starts, and
        // gateway() points the definition at that directory.
        File in = new File(ftpHome, "mail-in");
        in.mkdirs();
        Files.write(new File(in, "one.txt").toPath(), "first file".getBytes("ISO-8859-1"));
        Files.write(new File(in, "two.txt").toPath(), "second file".getBytes("ISO-8859-1"));
        JmsGateway gw = gateway("gw-ftp-smtp.xml", "mail-in");
        try {
            // The test waits for both mails before checking deletion, so a gateway that stopped
            // after the first file would fail here.
            MimeMessage[] mails = sent(2);
            await("both files deleted", () -> in.list().length == 0);
            // A TreeMap sorts the entries by file name, so the toString comparison does not depend
            // on the order of the mails.
            java.util.Map<String, String> got = new java.util.TreeMap<String, String>();
            for (MimeMessage m : mails) {
                assertEquals("file from FTP", m.getSubject());
                // The first body part is taken as the file, so this definition's mails carry no
                // text part before the attachment.
                javax.mail.BodyPart p = ((Multipart) m.getContent()).getBodyPart(0);
                got.put(p.getFileName(), content(p));
            }
            assertEquals("{one.txt=first file, two.txt=second file}", got.toString());
        } finally {
            stopAndWait(gw);
        }
    }
}
