/*
 * Runs the anti-spam filter of the shipped gateway config against real servers: an H2 database
 * holding the sender table, a broker with QUEUE1, and GreenMail for SMTP and POP3. The servers
 * start once for the class in servers and stop in stop, so the test shares their state. The test
 * inserts sender rules, sends five mails by SMTP, runs a JmsGateway on a copy of the config
 * pointed at these ports, and reads back which mails reached QUEUE1 as ObjectMessages carrying a
 * MailMessage.
 */
package zenvizo.jms.gw;

import static org.junit.Assert.*;
import static zenvizo.jms.gw.GatewayServers.*;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import zenvizo.jms.MailMessage;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * The anti-spam filter in the shipped conf/gw-pop3-antispam.xml, run the way JmsGateway -f runs it:
 * GreenMail (SMTP 27302, POP3 27301), a broker in this JVM (registry 27300), and the AS_SENDER table
 * made from conf/as_sender.sql in an in-memory H2 database, named by the jdbc/sp4mwars property.
 */
public class AntiSpamMailCheckerTest {

    /**
     * A static class rule, so the folder outlives every test and is deleted only after stop.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive until the JVM exits, so the gateway's
     * own connections see the table made here.
     */
    static final String DB = "jdbc:h2:mem:sp4mwars;DB_CLOSE_DELAY=-1";
    static FSBroker broker;
    static GreenMail mail;
    static Connection db;

    @BeforeClass
    public static void servers() throws Exception {
        // Set first, before the broker or gateway reads it.
        System.setProperty("zenvizo.base", tmp.newFolder("base").getPath());
        System.setProperty("jdbc/sp4mwars", DB);
        db = DriverManager.getConnection(DB);
        // The whole schema script is run as one statement.
        db.createStatement().execute(new String(Files.readAllBytes(new File("conf/as_sender.sql").toPath()), "ISO-8859-1"));
        broker = TestBroker.start(tmp.newFolder("broker"), 27300, 0);
        TestBroker.startDestination(broker, "QUEUE1");
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(27302, "127.0.0.1", "smtp"),
                new ServerSetup(27301, "127.0.0.1", "pop3") });
        mail.setUser("gw@localhost", "gw", "secret");
        mail.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        mail.stop();
        broker.shutdown();
        db.close();
    }

    /**
     * Sends to the gateway's mailbox through GreenMail's SMTP port; the body is only "text of" and
     * the subject.
     */
    static void deliver(String from, String subject) {
        GreenMailUtil.sendTextEmail("gw@localhost", from, subject, "text of " + subject, new ServerSetup(27302, "127.0.0.1", "smtp"));
    }


    /** KO for this recipient or for any ('*'), by address or by domain, drops the mail; OK and unknown senders pass. */
    @Test
    public void dropsMailFromSendersMarkedKoAndPassesTheRest() throws Exception {
        db.createStatement().execute("insert into AS_SENDER values ('spam@bad.example', 'gw@localhost', 'KO', 0),"
                + " ('junk@bad.example', '*', 'KO', 0), ('friend@good.example', 'gw@localhost', 'OK', 0), ('worse.example', '*', 'KO', 0)");
        deliver("spam@bad.example", "spam");
        deliver("friend@good.example", "friendly");
        deliver("junk@bad.example", "junk");
        deliver("new@other.example", "unknown");
        deliver("any@worse.example", "domain");
        QueueConnection c = ((QueueConnectionFactory) Naming.lookup("rmi://localhost:27300/jeefs/FSQueueConnectionFactory"))
                .createQueueConnection("guest", "guest");
        // The argument pairs swap the shipped registry address and POP3 port for this test's.
        JmsGateway gw = new JmsGateway(conf(tmp.getRoot(), "gw-pop3-antispam.xml", "localhost:1099", "localhost:27300",
                "<port>3110<", "<port>27301<").getPath());
        gw.start();
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver r = s.createReceiver(s.createQueue("QUEUE1"));
            c.start();
            List<String> got = new ArrayList<String>();
            // Each receive waits up to 20 s so a gateway polling cycle fits; the two passing mails
            // arrive in the order sent.
            got.add(((MailMessage) ((ObjectMessage) r.receive(20000)).getObject()).getSubject());
            got.add(((MailMessage) ((ObjectMessage) r.receive(20000)).getObject()).getSubject());
            assertEquals("[friendly, unknown]", got.toString());
            // the dropped mails are deleted as well, and nothing else was forwarded
            await("all mails off the server", () -> MailGatewayTest.onServer(27301) == 0);
            // Both forwarded mails were consumed, so an empty queue folder means nothing else was
            // forwarded.
            assertEquals(0, new File(tmp.getRoot(), "broker/dest/QUEUE1").list().length);
            // LAST_SENT was inserted as 0, so a positive value shows the checker updated the row
            // of the dropped sender.
            ResultSet rs = db.createStatement().executeQuery("select LAST_SENT from AS_SENDER where FROM_ADDR='spam@bad.example'");
            assertTrue(rs.next());
            assertTrue(rs.getLong(1) > 0);
        } finally {
            c.close();
            stopAndWait(gw);
        }
    }
}
