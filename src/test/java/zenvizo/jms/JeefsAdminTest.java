/*
 * Tests the JeefsAdmin command line by calling its main method and comparing what it prints to
 * System.out and System.err with expected text. eachOperation starts a broker on port 24101 and,
 * through FSAdmin, sets the EMISSION queue to keep on acknowledge and adds the gateway GW1. It
 * then runs status, view, list, start, stop and reload for the server, queues, topics and
 * gateways, including unknown names. serverDown checks the message for a port with no broker. The
 * last test checks that without -U, -u and -p the URL and credentials come from a conf folder
 * under the zenvizo.base system property.
 */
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

import zenvizo.jms.gw.JmsGateway;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;
import zenvizo.jms.server.conf.DestinationDefinition;

public class JeefsAdminTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs JeefsAdmin.main and returns what it printed, stdout then stderr. */
    static String[] run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // The streams are swapped for the call and restored in finally even when main throws;
        // autoflush on the replacements puts all output in the buffers before toString.
        PrintStream o = System.out, e = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            JeefsAdmin.main(args);
        } finally {
            System.setOut(o);
            System.setErr(e);
        }
        return new String[] { out.toString(), err.toString() };
    }

    static String[] admin(int port, String... args) throws Exception {
        // Prepends the six connection arguments, so admin(24101, "-o", "list") runs main with
        // eight arguments.
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] { "-U", "rmi://localhost:" + port, "-u", "admin", "-p", "admin" }, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return run(all);
    }

    @Test
    public void eachOperation() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 24101, 0);
        try {
            TestBroker.startDestination(broker, "QUEUE1");
            FSAdmin fsadm = new FSAdmin("localhost", 24101, "jeefs", "admin", "admin");
            DestinationDefinition em = fsadm.getDestinationDefinition("EMISSION");
            em.setOnAcknowledge("keep");
            fsadm.setDestinationDefinition(em);
            fsadm.addGatewayDefinition(TestBroker.queueToDirectory(dir, "rmi://localhost:24101/jeefs/"));

            // With no -o the command prints the server status, identical to the explicit "-o
            // status -t server" run below.
            assertEquals("JeeFS server rmi://localhost:24101 is up and running\n", admin(24101)[0]);
            assertEquals("JeeFS server rmi://localhost:24101 is up and running\n", admin(24101, "-o", "status", "-t", "server")[0]);
            assertTrue(admin(24101, "-o", "view", "-t", "server")[0].startsWith("RegistryUrl: rmi://localhost:24101/jeefs\n"));
            String list = admin(24101, "-o", "list", "-t", "queue")[0];
            // Names are indented four spaces and padded to the longest name plus two: "EMISSION"
            // (8 chars) gets 2 spaces, "QUEUE1" (6) gets 4, and the lone "TOPIC1" gets 2.
            assertTrue(list, list.contains("    EMISSION  " + dir + "/dest/EMISSION\n") && list.contains("    QUEUE1    " + dir + "/dest/QUEUE1\n"));
            assertTrue(admin(24101, "-o", "list", "-t", "topic")[0].matches("    TOPIC1  .*/dest/TOPIC1\n"));
            assertEquals("    GW1\n", admin(24101, "-o", "list", "-t", "gw")[0]);
            String view = admin(24101, "-o", "view", "-t", "queue", "-n", "EMISSION")[0];
            assertTrue(view, view.startsWith("Name: EMISSION\n") && view.contains("On ACK: keep\n"));
            assertTrue(admin(24101, "-o", "view", "-t", "gw", "-n", "GW1")[0]
                    .contains("ReadFrom:    rmi://localhost:24101/jeefs/ queue: QUEUE1\n"));

            String st = admin(24101, "-o", "status", "-t", "queue", "-n", "QUEUE1")[0];
            assertTrue(st, st.startsWith("Destination 'QUEUE1' is running\nStatus: 1.") && st.contains("  StartTime: "));
            admin(24101, "-o", "start", "-t", "gw", "-n", "GW1");
            st = admin(24101, "-o", "status", "-t", "gw", "-n", "GW1")[0];
            assertTrue(st, st.startsWith("Gateway 'GW1' is running\n") && st.contains("  ReadFrom OK\n  WriteTo OK\n"));
            admin(24101, "-o", "stop", "-t", "gw", "-n", "GW1");
            // Every live thread that is a JmsGateway is joined, waiting at most 30 seconds for
            // each.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof JmsGateway)
                    t.join(30000); // its "GW GW1 stopped" must not land in a later command's output
            assertEquals("Gateway 'GW1' is not running\n", admin(24101, "-o", "status", "-t", "gw", "-n", "GW1")[0]);
            admin(24101, "-o", "stop", "-t", "queue", "-n", "QUEUE1");
            assertEquals("Destination 'QUEUE1' is not running\n", admin(24101, "-o", "status", "-t", "queue", "-n", "QUEUE1")[0]);
            // the licence stand-in refuses the start: the status says it is not running and the log says why
            admin(24101, "-o", "start", "-t", "queue", "-n", "QUEUE1");
            assertEquals("Destination 'QUEUE1' is not running\n", admin(24101, "-o", "status", "-t", "queue", "-n", "QUEUE1")[0]);
            String log = new String(Files.readAllBytes(new File(dir, "logs/jeefs.log").toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(log, log.contains("jeefs.dest.start-error queue=\"QUEUE1\""));

            // Errors for unknown names go to stderr, element 1 of the result, with this exact
            // wording.
            assertEquals("NOPE: destination does not exists\n", admin(24101, "-o", "status", "-t", "topic", "-n", "NOPE")[1]);
            assertEquals("NOPE: destination does not exists\n", admin(24101, "-o", "view", "-t", "queue", "-n", "NOPE")[1]);
            assertEquals("NOPE: gateway does not exists\n", admin(24101, "-o", "status", "-t", "gw", "-n", "NOPE")[1]);
            assertEquals("NOPE: gateway does not exists\n", admin(24101, "-o", "view", "-t", "gw", "-n", "NOPE")[1]);

            // reload reads the configuration file again: a queue added there appears
            File conf = new File(dir, "jeefs.xml");
            String xml = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1);
            // QUEUE2 is inserted just before the closing tag of jeefs.xml, behind the broker's
            // back, so only a reload can make it known.
            xml = xml.replace("</jms-server>", "<queue-definition><name>QUEUE2</name><path>" + dir + "/dest/QUEUE2</path>"
                    + "<create>true</create></queue-definition></jms-server>");
            Files.write(conf.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
            String[] r = admin(24101, "-o", "reload");
            // A successful reload prints nothing on either stream.
            assertEquals("", r[0] + r[1]);
            assertTrue(admin(24101, "-o", "list", "-t", "queue")[0].contains("    QUEUE2    " + dir + "/dest/QUEUE2\n"));
        } finally {
            broker.shutdown();
        }
    }

    @Test
    public void serverDown() throws Exception {
        // No broker listens on 24998, so the down message is expected on stderr.
        assertEquals("JeeFS server rmi://localhost:24998 is down\n", run("-U", "rmi://localhost:24998", "-u", "a", "-p", "b")[1]);
    }

    @Test
    public void withoutUrlAndCredentialsReadsZenvizoBase() throws Exception {
        File dir = tmp.newFolder("run");
        File base = tmp.newFolder("base");
        new File(base, "conf").mkdir();
        Files.copy(new File("conf/principals.xml").toPath(), new File(base, "conf/principals.xml").toPath());
        String server = new String(Files.readAllBytes(new File("conf/server.xml").toPath()), StandardCharsets.ISO_8859_1);
        // The copied server.xml has its port text 1099 replaced by 24102, pointing it at the
        // broker started here.
        Files.write(new File(base, "conf/server.xml").toPath(), server.replace(">1099<", ">24102<").getBytes(StandardCharsets.ISO_8859_1));
        FSBroker broker = TestBroker.start(dir, 24102, 0);
        System.setProperty("zenvizo.base", base.getPath());
        try {
            String[] r = run("-o", "list", "-t", "topic");
            assertEquals("", r[1]);
            assertTrue(r[0], r[0].startsWith("    TOPIC1  "));
            JeefsAdmin adm = new JeefsAdmin();
            adm.connect();
            assertEquals("rmi://localhost:24102", adm.url);
            assertEquals("admin", adm.user);
            assertEquals("admin", adm.password);
        } finally {
            // The property is cleared so later tests do not pick up this base folder.
            System.clearProperty("zenvizo.base");
            broker.shutdown();
        }
    }
}
