/*
 * Drives the running broker's console through ConsoleClient, signed on as admin, and checks every
 * saved change in the configuration file written by TestBroker.config, read back as text and cut
 * out with element. One broker (registry on 25131, console on 25132) and a stub of the host's
 * manager on 25133 serve all tests in the class. Destination and gateway names therefore differ
 * between tests, and whatever one test leaves in the file is seen by the others. Gateways reading
 * from HTTP are checked in the web.xml under the temporary folder and in the stub's reload counter
 * instead.
 */
package zenvizo.jms.server.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EventObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;
import zenvizo.jms.server.WriteCompleteListener;

/**
 * Job 5: create, edit and delete destinations (EditDD, Confirm) and gateways of each endpoint
 * kind (EditGW); each saved change lands in the configuration file (web.xml of the HTTP gateway
 * application for gateways reading from HTTP).
 */
public class ConsoleEditTest {

    /**
     * A class rule, so the folder lasts as long as the static broker that writes into it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static FSBroker broker;
    static File conf;
    /** The host's Tomcat manager, which reloads the HTTP gateway application. */
    static HttpServer manager;
    /**
     * Checked as absolute counts (1, then 2), so only the gateway test may cause reloads.
     */
    static int reloads;

    /** A write-complete listener with one Integer setting. */
    public static class Retrying implements WriteCompleteListener {
        /**
         * Does nothing; it gives the listener the Integer setting named retries that the gateway
         * test configures with type java.lang.Integer.
         */
        public void setRetries(Integer n) {
        }

        public void writeCompleted(EventObject evt) {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Bound to the loopback address on 25133; a backlog of 0 means the system default.
        manager = HttpServer.create(new InetSocketAddress("127.0.0.1", 25133), 0);
        // Every request under this path is counted and answered with 200 and a body starting "OK
        // -".
        manager.createContext("/manager/reload", x -> {
            reloads++;
            byte[] ok = "OK - Reloaded application at context path /HttpJeefs\n".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, ok.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(ok);
            }
        });
        manager.start();
        // The temporary folder is the base under which the host configuration and
        // apps/HttpJeefs/WEB-INF/web.xml are found.
        System.setProperty("zenvizo.base", tmp.getRoot().getPath());
        File hostConf = new File(tmp.getRoot(), "conf/server.xml");
        hostConf.getParentFile().mkdirs();
        // The host configuration names 25133, the stub's port, as its http port; it is written
        // before the broker starts.
        Files.write(hostConf.toPath(), ("<zenvizo-server class=\"zenvizo.server.deploy.runtime.ZenvizoServer\">"
                + "<tomcat-config><http-port>25133</http-port></tomcat-config></zenvizo-server>").getBytes(StandardCharsets.ISO_8859_1));
        // Registry and console get ports of their own, apart from BrokerTest's.
        conf = TestBroker.config(tmp.getRoot(), 25131, 25132);
        broker = TestBroker.start(conf);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The broker is shut down before the stub stops.
        broker.shutdown();
        manager.stop(0);
    }

    static String config() throws Exception {
        // The file is read again on every call, so each check sees it as the last save left it.
        return new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The part of the configuration file from the named element to its end tag. */
    static String element(String xml, String tag, String name) {
        // element(xml, "queue-definition", "NEWQ") finds "<name>NEWQ</name>", backs up to the
        // nearest "<queue-definition" before it, and returns up to but not including
        // "</queue-definition>"; a missing name gives -1 and fails the assertion.
        int i = xml.indexOf("<name>" + name + "</name>");
        assertTrue(name + " in " + xml, i > 0);
        i = xml.lastIndexOf("<" + tag, i);
        return xml.substring(i, xml.indexOf("</" + tag + ">", i));
    }

    /** Asks to delete from an edit page, confirms, and lands on the index. */
    static String delete(ConsoleClient c) throws Exception {
        // DELETE only asks; the confirmation page names the action before anything is removed.
        c.form("DELETE").submit("DELETE");
        assertTrue(c.page.body(), c.page.body().contains("You're about to <B>DELETE</B>"));
        c.form("CONFIRM_DELETE").submit("CONFIRM_DELETE");
        // The confirmation answers with a Refresh to the index, whose body is returned.
        return c.follow().body();
    }

    @Test
    public void createsEditsAndDeletesDestinations() throws Exception {
        ConsoleClient c = new ConsoleClient(25132);
        // A new client for each test, so each test has its own cookies and session.
        c.logon("admin", "admin");
        for (String[] d : new String[][] { { "queue", "NEWQ" }, { "topic", "NEWT" } }) {
            // Taken from the page logon landed on.
            c.form("CREATE_DDEF").submit("CREATE_DDEF");
            assertTrue(c.page.body(), c.page.body().contains("Create new destination"));
            // DTYPE chooses queue or topic, and the path lies under the temporary folder.
            c.form("SAVE").set("DTYPE", d[0]).set("NAME", d[1]).set("PATH", new File(tmp.getRoot(), "dest/" + d[1]).getPath()).submit("SAVE");
            // The page reached after saving links to the new destination's edit page.
            assertTrue(c.follow().body().contains("jeefsEditDD.jsp?NAME=" + d[1]));
            // d[0] turns the element into queue-definition or topic-definition.
            String dd = element(config(), d[0] + "-definition", d[1]);
            assertTrue(dd, dd.contains("<path>" + new File(tmp.getRoot(), "dest/" + d[1]).getPath() + "</path>"));
        }

        c.get("/jeefsEditDD.jsp?NAME=NEWQ");
        assertTrue(c.page.body(), c.page.body().contains("Edit queue NEWQ"));
        // NVSEP ";" travels encoded as %3B and must come back unencoded in the file.
        c.form("SAVE").set("TTL", "60000").set("MESSCLASS", "zenvizo.jms.FSMapMessage").set("NVSEP", ";").submit("SAVE");
        c.follow();
        String dd = element(config(), "queue-definition", "NEWQ");
        assertTrue(dd, dd.contains("<time-to-live>60000</time-to-live>"));
        assertTrue(dd, dd.contains("<message-class>zenvizo.jms.FSMapMessage</message-class>"));
        assertTrue(dd, dd.contains("<name-value-separator>;</name-value-separator>"));
        // When reopened, the edit form is prefilled from the saved definition.
        c.get("/jeefsEditDD.jsp?NAME=NEWQ");
        ConsoleClient.Form f = c.form("SAVE");
        assertEquals("60000", f.value("TTL"));
        assertEquals("zenvizo.jms.FSMapMessage", f.value("MESSCLASS"));

        // Deletes from the NEWQ edit page opened just before; NEWT must stay in the file.
        String index = delete(c);
        assertFalse(index.contains("jeefsEditDD.jsp?NAME=NEWQ"));
        assertFalse(config().contains("<name>NEWQ</name>"));
        assertTrue(config().contains("<name>NEWT</name>"));
    }

    /** Opens the new-gateway form from the index and fills in the general fields. */
    static ConsoleClient.Form newGateway(ConsoleClient c, String name, String read, String write) throws Exception {
        // Starts from the index, because the last page may be any page.
        c.get("/");
        c.form("CREATE_GWDEF").submit("CREATE_GWDEF");
        assertTrue(c.page.body(), c.page.body().contains("Create new Gateway"));
        // The suffix _0 marks fields of the read side and _1 those of the write side; TYPE_0 and
        // TYPE_1 choose the endpoint kinds.
        return c.form("SAVE").set("NAME", name).set("ENABLE", "false").set("TYPE_0", read).set("TYPE_1", write);
    }

    static String saved(ConsoleClient c, ConsoleClient.Form f, String name) throws Exception {
        // Submitting with SAVE replaces client.page, which follow then reads.
        f.submit("SAVE");
        assertTrue(c.follow().body().contains("jeefsEditGW.jsp?NAME=" + name));
        return element(config(), "gateway-definition", name);
    }

    @Test
    public void createsEditsAndDeletesGatewaysOfEachKind() throws Exception {
        ConsoleClient c = new ConsoleClient(25132);
        c.logon("admin", "admin");
        String registry = "rmi://localhost:25131/jeefs";

        ConsoleClient.Form f = newGateway(c, "FTP2SMB", "ftp", "smb");
        f.set("URL_0", "ftp://ftphost:21/in").set("USER_0", "bob").set("PASS_0", "secret").set("CNXMODE_0", "passive")
                .set("FTP_FILTER_COND_0", "name").set("FTP_FILTER_VAL_0", "*.txt").set("URL_1", "smb://server/share/out/").set("DOMAIN_1", "WG");
        // FTP_FILTER_COND_0 and FTP_FILTER_VAL_0 are saved together as one filter, name=*.txt.
        String gw = saved(c, f, "FTP2SMB");
        assertTrue(gw, gw.contains("<read-from class=\"zenvizo.jms.gw.FtpEndpointDefinition\">"));
        assertTrue(gw, gw.contains("<url>ftp://ftphost:21/in</url>") && gw.contains("<filter>name=*.txt</filter>")
                && gw.contains("<connect-mode>passive</connect-mode>"));
        assertFalse("passwords are kept crypted", gw.contains("secret"));
        assertTrue(gw, gw.contains("<write-to class=\"zenvizo.jms.gw.SmbEndpointDefinition\">") && gw.contains("<domain>WG</domain>"));

        f = newGateway(c, "SMB2MAIL", "smb", "mail");
        f.set("URL_0", "smb://server/share/in/").set("DOMAIN_0", "WG").set("SMB_MESS_TYPE_0", "zenvizo.jms.FSMapMessage").set("SMB_FLD_SEP_0", ";")
                .set("SMTP_1", "smtphost").set("PORT_1", "2525").set("TO_1", "ops@example.org").set("SUBJECT_1", "a file");
        // The smb read side keeps a message type and field separator, and the mail write side
        // keeps its host, recipient and port.
        gw = saved(c, f, "SMB2MAIL");
        assertTrue(gw, gw.contains("<message-type>zenvizo.jms.FSMapMessage</message-type>") && gw.contains("<field-separator>;</field-separator>"));
        assertTrue(gw, gw.contains("<write-to class=\"zenvizo.jms.gw.MailEndpointDefinition\">") && gw.contains("<smtp-host>smtphost</smtp-host>")
                && gw.contains("<to>ops@example.org</to>") && gw.contains("<port>2525</port>"));

        f = newGateway(c, "TOPIC2FTP", "topic", "ftp");
        f.set("URL_0", registry).set("TNAME_0", "TOPIC1").set("TCID_0", "gwclient").set("TDSN_0", "gwsub")
                .set("URL_1", "ftp://ftphost:21/out").set("USER_1", "bob");
        // A topic read side keeps client id and durable subscription name.
        gw = saved(c, f, "TOPIC2FTP");
        assertTrue(gw, gw.contains("<topic-name>TOPIC1</topic-name>") && gw.contains("<client-id>gwclient</client-id>")
                && gw.contains("<durable-subscribe-name>gwsub</durable-subscribe-name>"));
        assertTrue(gw, gw.contains("<write-to class=\"zenvizo.jms.gw.FtpEndpointDefinition\">"));

        f = newGateway(c, "MAIL2HTTP", "mail", "http");
        f.set("HOST_0", "pophost").set("PORT_0", "1110").set("USER_0", "bob").set("PASS_0", "pw").set("MBOX_0", "INBOX").set("PROTO_0", "pop3")
                .set("URL_1", "http://webhost/post").set("HTTP_METHOD", "POST");
        // The mail read side is stored with host, user and mailbox; the http write side with its
        // method.
        gw = saved(c, f, "MAIL2HTTP");
        assertTrue(gw, gw.contains("<host>pophost</host>") && gw.contains("<user>bob</user>") && gw.contains("<mbox>INBOX</mbox>"));
        assertTrue(gw, gw.contains("<write-to class=\"zenvizo.jms.gw.HttpEndpointDefinition\">") && gw.contains("<method>POST</method>"));

        // queue to a remote topic, and queue to a directory with a write-complete listener
        f = newGateway(c, "QUEUE2TOPIC", "queue", "topic");
        f.set("URL_0", registry).set("QNAME_0", "QUEUE1").set("URL_1", "rmi://otherhost:1099/jeefs").set("RTNAME_1", "REMOTE");
        // The remote topic name RTNAME_1 is saved as the write side's topic-name.
        gw = saved(c, f, "QUEUE2TOPIC");
        assertTrue(gw, gw.contains("<queue-name>QUEUE1</queue-name>") && gw.contains("<topic-name>REMOTE</topic-name>"));
        f = newGateway(c, "QUEUE2DIR", "queue", "fs");
        // WC_NAME_0, WC_VALUE_0 and WC_TYPE_0 make the first listener setting, retries = 3 of type
        // Integer, which Retrying.setRetries takes.
        f.set("URL_0", registry).set("DIR_1", new File(tmp.getRoot(), "out").getPath()).set("POLICY_1", "save")
                .set("LISTENER_CLASS", Retrying.class.getName()).set("WC_NAME_0", "retries").set("WC_VALUE_0", "3").set("WC_TYPE_0", "java.lang.Integer");
        gw = saved(c, f, "QUEUE2DIR");
        assertTrue(gw, gw.contains("<write-to class=\"zenvizo.jms.gw.FSEndpointDefinition\">") && gw.contains("<policy>save</policy>"));
        assertTrue(gw, gw.contains("<config-property-type>java.lang.Integer</config-property-type>"));

        // edit: the form shows what was saved, the listener setting with its type
        c.get("/jeefsEditGW.jsp?NAME=QUEUE2DIR");
        // The saved gateway is read back through the edit form's prefilled fields.
        f = c.form("SAVE");
        assertEquals("queue", f.value("TYPE_0"));
        assertEquals("fs", f.value("TYPE_1"));
        assertEquals("3", f.value("WC_VALUE_0"));
        assertEquals("java.lang.Integer", f.value("WC_TYPE_0"));
        assertEquals("save", f.value("POLICY_1"));
        // POTO is saved as polling-timeout; the listener setting's type must survive the edit.
        f.set("POLICY_1", "replace").set("POTO", "2000");
        gw = saved(c, f, "QUEUE2DIR");
        assertTrue(gw, gw.contains("<policy>replace</policy>") && gw.contains("<polling-timeout>2000</polling-timeout>"));
        assertTrue(gw, gw.contains("<config-property-type>java.lang.Integer</config-property-type>"));

        // Reopened because delete needs the DELETE button of an edit page.
        c.get("/jeefsEditGW.jsp?NAME=QUEUE2DIR");
        String index = delete(c);
        assertFalse(index.contains("jeefsEditGW.jsp?NAME=QUEUE2DIR"));
        assertFalse(config().contains("<name>QUEUE2DIR</name>"));

        // reading from HTTP: a servlet of the HTTP gateway application, which the host reloads
        File webXml = new File(tmp.getRoot(), "apps/HttpJeefs/WEB-INF/web.xml");
        // A gateway reading from HTTP is saved as a servlet in the application's web.xml, not in
        // the broker's configuration.
        f = newGateway(c, "HTTP2QUEUE", "http", "queue");
        f.set("URL_0", "http://localhost:25133/HttpJeefs/servlet/").set("HTTP_FILENAME", "order").set("HTTP_SUFFIX", ".xml")
                .set("URL_1", registry).set("QNAME_1", "EMISSION");
        f.submit("SAVE");
        assertTrue(c.follow().body().contains("jeefsEditGW.jsp?NAME=HTTP2QUEUE"));
        String web = new String(Files.readAllBytes(webXml.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(web, web.contains("<servlet-name>HTTP2QUEUE</servlet-name>") && web.contains("<param-value>order</param-value>")
                && web.contains("<param-value>EMISSION</param-value>"));
        // Saving it asked the stub to reload the application once.
        assertEquals(1, reloads);
        // The broker's configuration file has no trace of it.
        assertFalse(config().contains("HTTP2QUEUE"));
        c.get("/jeefsEditGW.jsp?NAME=HTTP2QUEUE");
        assertEquals(".xml", c.form("SAVE").value("HTTP_SUFFIX"));
        index = delete(c);
        assertFalse(index.contains("jeefsEditGW.jsp?NAME=HTTP2QUEUE"));
        web = new String(Files.readAllBytes(webXml.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(web, web.contains("HTTP2QUEUE"));
        // Deleting it triggers a second reload.
        assertEquals(2, reloads);
    }

    @Test
    public void aRefusedNewSmbGatewayComesBackWithItsFields() throws Exception {
        ConsoleClient c = new ConsoleClient(25132);
        c.logon("admin", "admin");
        // An empty name, so the save is refused.
        ConsoleClient.Form f = newGateway(c, "", "smb", "fs");
        f.set("URL_0", "smb://server/share/in/").set("DOMAIN_0", "WG").set("SMB_DELRD_0", "true").set("SMB_STB_MESS_0", "size=10")
                .set("SMB_POSTCMD_0", "done").set("SMB_FILTER_COND_0", "ends").set("SMB_FILTER_VAL_0", ".csv")
                .set("SMB_MESS_TYPE_0", "zenvizo.jms.FSMapMessage").set("SMB_FLD_SEP_0", ";").set("DIR_1", "/tmp/x");
        f.submit("SAVE");
        // The refusal answers with an error page instead of a Refresh.
        assertTrue(c.page.body(), c.page.body().contains("<h2>Name is mandatory</h2>"));
        // Submitting the error page's first form, with no button, brings back the new-gateway form
        // holding what was typed.
        c.form(null).submit(null);
        f = c.form("SAVE");
        // Each smb read-side field comes back as entered.
        assertEquals("smb", f.value("TYPE_0"));
        assertEquals("WG", f.value("DOMAIN_0"));
        assertEquals("true", f.value("SMB_DELRD_0"));
        assertEquals("size=10", f.value("SMB_STB_MESS_0"));
        assertEquals("done", f.value("SMB_POSTCMD_0"));
        assertEquals("ends", f.value("SMB_FILTER_COND_0"));
        assertEquals(".csv", f.value("SMB_FILTER_VAL_0"));
        assertEquals("zenvizo.jms.FSMapMessage", f.value("SMB_MESS_TYPE_0"));
        assertEquals(";", f.value("SMB_FLD_SEP_0"));
    }
}
