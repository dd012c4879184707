/*
 * Covers three ways of running a gateway: started by the broker from its configuration, stopped
 * and restarted through the broker's admin object, and run standalone in a child JVM. servers()
 * builds one broker configuration from conf/jeefs-gw.xml, pointing its FTP port, work path and
 * output folder at the test's server and temporary folder. It seeds in/first.txt before the broker
 * starts, so the broker's gateway has a file to copy at once. The standalone test runs JmsGateway
 * -f as a separate process against the same broker and FTP server.
 */
package zenvizo.jms.gw;

import static org.junit.Assert.*;
import static zenvizo.jms.gw.GatewayServers.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.Admin;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * The ways a gateway is run: by the broker from its configuration at start (conf/jeefs-gw.xml), stopped
 * and started again through the broker's admin object, and standalone with JmsGateway -f. Broker
 * registry on 26400, Apache FtpServer on 26401.
 */
public class GatewayStartTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static FSBroker broker;
    static FtpServer ftp;
    /**
     * home is the FTP guest's root; out is where the ftp-dir gateway copies files to.
     */
    static File home, out;

    @BeforeClass
    public static void servers() throws Exception {
        // The FTP server and its in directory must exist before the broker starts, because the
        // broker starts its gateway straight away.
        home = tmp.newFolder("ftp");
        ftp = GatewayServers.ftp(26401, "26402-26409", home);
        new File(home, "in").mkdir();
        Files.write(new File(home, "in/first.txt").toPath(), "at start".getBytes(StandardCharsets.ISO_8859_1));
        out = new File(tmp.getRoot(), "out-ftp");
        File dir = tmp.newFolder("broker");
        File conf = TestBroker.config("conf/jeefs-gw.xml", dir, 26400, 0);
        // Three rewrites: FTP port 2121 to 26401, the relative work path to one under the broker
        // folder, and gw-out/ftp to out.
        String xml = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1)
                .replace("127.0.0.1:2121", "127.0.0.1:26401")
                .replace("<work-path>work/gw", "<work-path>" + dir + "/work/gw")
                .replace(">gw-out/ftp<", ">" + out + "<");
        Files.write(conf.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        // The broker starts from the rewritten file, so the gateway it launches uses the test's
        // servers.
        broker = TestBroker.start(conf);
    }

    @AfterClass
    public static void stop() {
        ftp.stop();
        broker.shutdown();
    }

    @Test
    public void theBrokerStartsItsConfiguredGatewayAndTheAdminStopsAndStartsIt() throws Exception {
        // Nothing else writes into out, so this file there shows that the gateway started by the
        // broker ran.
        await("first.txt copied by the gateway started with the broker",
                () -> "at start".equals(text(new File(out, "first.txt"))));
        Admin admin = (Admin) Naming.lookup("rmi://localhost:26400/jeefs/FSBrokerAdmin");
        admin.authenticate("admin", "admin");
        assertTrue(admin.isGatewayRunning("ftp-dir"));

        admin.stopGateway("ftp-dir");
        assertFalse(admin.isGatewayRunning("ftp-dir"));
        Files.write(new File(home, "in/second.txt").toPath(), "after restart".getBytes(StandardCharsets.ISO_8859_1));
        // Long enough for a running gateway to poll twice, so a missing second.txt shows the
        // stopped gateway is not reading.
        Thread.sleep(2500); // two polls of a running gateway
        assertFalse(new File(out, "second.txt").exists());

        // second.txt stayed on the server while the gateway was stopped, so after the restart it
        // is copied and then deleted.
        admin.startGateway("ftp-dir");
        assertTrue(admin.isGatewayRunning("ftp-dir"));
        await("second.txt copied after the restart", () -> "after restart".equals(text(new File(out, "second.txt"))));
        await("second.txt deleted", () -> !new File(home, "in/second.txt").exists());
    }

    @Test
    public void jmsGatewayMainRunsAGatewayFileStandalone() throws Exception {
        // The standalone gateway writes to QUEUE1, so the queue is started on the broker first.
        TestBroker.startDestination(broker, "QUEUE1");
        new File(home, "sa-in").mkdir();
        Files.write(new File(home, "sa-in/alone.txt").toPath(), "standalone".getBytes(StandardCharsets.ISO_8859_1));
        // Three pairs: FTP in becomes sa-in on 26401, registry 1099 becomes 26400, and the work
        // path moves to sa-work so it stays apart from the broker's.
        File conf = conf(tmp.getRoot(), "gw-ftp-queue.xml", "127.0.0.1:2121/in", "127.0.0.1:26401/sa-in",
                "localhost:1099", "localhost:26400", "<work-path>work/gw", "<work-path>" + tmp.getRoot() + "/sa-work");
        // A child JVM on this test's classpath, working in tmp, runs the command-line entry point;
        // stderr is merged so a single stream carries all its output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "zenvizo.jms.gw.JmsGateway", "-f", conf.getPath())
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        QueueConnection c = ((QueueConnectionFactory) Naming.lookup("rmi://localhost:26400/jeefs/FSQueueConnectionFactory"))
                .createQueueConnection("guest", "guest");
        try {
            BufferedReader console = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Reads the console until the start line. readLine returns null if the process exits
            // first, and the assert then fails on null.
            while ((line = console.readLine()) != null && !line.equals("JmsGateway started"))
                ;
            assertEquals("JmsGateway started", line);
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            c.start();
            Message m = s.createReceiver(s.createQueue("QUEUE1")).receive(20000);
            assertTrue(String.valueOf(m), m instanceof TextMessage);
            assertEquals("standalone", ((TextMessage) m).getText());
            assertEquals("alone.txt", m.getStringProperty("FileName"));
            await("alone.txt deleted", () -> !new File(home, "sa-in/alone.txt").exists());
        } finally {
            c.close();
            p.destroy();
            // destroy only asks the process to end; waitFor checks that it did so within 20 s.
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        }
    }
}
