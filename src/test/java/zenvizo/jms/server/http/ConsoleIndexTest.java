/*
 * Starts a broker whose configuration adds a gateway GW1 from queue EMISSION into a directory,
 * disabled at start. ConsoleClient drives the console on port 25112 to check the index page and
 * save the server-definition form. It also toggles destinations and gateways singly and all at
 * once, and reloads the configuration file. All three tests share one broker and one configuration
 * file, which the save and reload tests rewrite. config() always rereads the file, so each
 * assertion sees what the console actually stored.
 */
package zenvizo.jms.server.http;

import static org.junit.Assert.*;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * Jobs 2, 3 and 7: the index page and the server definition; starting and stopping destinations
 * and gateways; reloading the configuration.
 */
public class ConsoleIndexTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static FSBroker broker;
    static File conf;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("zenvizo.base", tmp.getRoot().getPath());
        conf = TestBroker.config(tmp.getRoot(), 25111, 25112);
        String xml = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1);
        // a gateway from queue EMISSION into a directory, stopped at start
        xml = xml.replace("</jms-server>", "<gateway-definition><name>GW1</name><auto-enable>false</auto-enable>"
                + "<read-from class=\"zenvizo.jms.gw.QueueEndpointDefinition\"><url>rmi://localhost:25111/jeefs</url>"
                + "<user>guest</user><password>guest</password><queue-name>EMISSION</queue-name></read-from>"
                + "<write-to class=\"zenvizo.jms.gw.FSEndpointDefinition\"><directory>" + new File(tmp.getRoot(), "out").getPath()
                + "</directory><policy>replace</policy></write-to></gateway-definition>\n</jms-server>");
        Files.write(conf.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        broker = TestBroker.start(conf);
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.shutdown();
    }

    static String config() throws Exception {
        return new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The index row of a destination or gateway: its state icon and its Start/Stop link. */
    static String row(String page, String toggle, String name) {
        // Returns the state icon and the toggle link joined by one space, e.g. "CheckValid.gif
        // jeefsCommand.jsp?TOGGLE=dest&NAME=QUEUE1&WAY=Stop". Callers take split(" ")[1] to follow
        // the link. The pattern accepts a td or th cell with an optional <b>. name is inserted
        // unescaped, so it must contain no regex characters.
        Matcher m = Pattern.compile("(Check(?:Unv|V)alid\\.gif)></td><t[dh]\\s*>(?:<b>)?<a href=(jeefsCommand\\.jsp\\?TOGGLE=" + toggle + "&NAME=" + name + "&WAY=\\w+)")
                .matcher(page);
        assertTrue(name + " in " + page, m.find());
        return m.group(1) + " " + m.group(2);
    }

    @Test
    public void showsTheDefinitionsAndSavesTheServerDefinition() throws Exception {
        ConsoleClient c = new ConsoleClient(25112);
        String index = c.logon("admin", "admin").body();
        // The index must link to the edit pages of the three destinations, the gateway, the admin
        // role map and two action permissions. It must also show the registry URL and reach the
        // end marker of the permission section.
        for (String s : new String[] { "jeefsEditDD.jsp?NAME=EMISSION", "jeefsEditDD.jsp?NAME=QUEUE1", "jeefsEditDD.jsp?NAME=TOPIC1",
                "jeefsEditGW.jsp?NAME=GW1", "jeefsEditRM.jsp?NAME=admin", "jeefsEditAP.jsp?NAME=admin", "jeefsEditAP.jsp?NAME=temporary",
                "rmi://localhost:25111/jeefs", "<!-- END ACTION PERMISSION -->" })
            assertTrue(s, index.contains(s));
        // A page ending in its closing tags shows that rendering was not cut off part-way.
        assertTrue(index, index.trim().endsWith("</body></html>"));

        ConsoleClient.Form f = c.form("SAVE");
        // 5000 is the poll interval before any save.
        assertEquals("5000", f.value("PI"));
        // set returns the form, so the calls chain. The double quote in the password tests how the
        // value is escaped and stored.
        f.set("PI", "7000").set("AI", "120000").set("GAT_URL_0", "rmi://otherhost:1099/jeefs").set("GAT_USER_0", "guest").set("GAT_PASS_0", "pa\"ss");
        f.submit("SAVE");
        // The save answers with a redirect, which follow() fetches to get the index again.
        index = c.follow().body();
        // the stored password is shown as a mask, which saves it unchanged
        assertEquals("********", c.form("SAVE").value("GAT_PASS_0"));
        // The typed password is not echoed back in the page, not even in its escaped form.
        assertFalse(index, index.contains("pa&quot;ss"));
        String xml = config();
        // Resubmitting the form with the mask unchanged must leave the file byte for byte the
        // same, password included.
        c.form("SAVE").submit("SAVE");
        assertEquals(xml, config());
        // The password is stored as the output of Cipher.crypt with these arguments, not as typed.
        assertTrue(xml, xml.contains("<password>" + zenvizo.util.Cipher.crypt("WL", "WLpa\"ss") + "</password>"));
        index = c.follow().body();
        assertTrue(index, index.contains("name=PI value=\"7000\""));
        assertTrue(xml, xml.contains("<poll-interval>7000</poll-interval>"));
        assertTrue(xml, xml.contains("<alert-interval>120000</alert-interval>"));
        assertTrue(xml, xml.contains("<url>rmi://otherhost:1099/jeefs</url>"));

        // a refused value: the error page's Back form carries the posted values back
        f = c.form("SAVE");
        // A non-numeric ACK value is refused with an error page, and nothing is written.
        f.set("ACK", "soon").submit("SAVE");
        String error = c.page.body();
        assertTrue(error, error.contains("<h2>Ack must be numeric</h2>"));
        // The error page's form posts back to the index and carries every posted value, both the
        // refused one and the valid ones.
        ConsoleClient.Form back = c.form(null);
        assertEquals("jeefsIndex.jsp", back.action);
        assertEquals("soon", back.value("ACK"));
        assertEquals("7000", back.value("PI"));
        // The refused save leaves the configuration file without the posted value.
        assertFalse(config().contains("soon"));
    }

    @Test
    public void startsAndStopsDestinationsAndGateways() throws Exception {
        ConsoleClient c = new ConsoleClient(25112);
        c.logon("admin", "admin");
        // The destinations are started directly on the broker, not through the console.
        TestBroker.startDestination(broker, "QUEUE1");
        TestBroker.startDestination(broker, "EMISSION");
        String index = c.get("/").body();
        assertEquals("CheckValid.gif jeefsCommand.jsp?TOGGLE=dest&NAME=QUEUE1&WAY=Stop", row(index, "dest", "QUEUE1"));
        assertTrue(index.contains("jeefsInspect.jsp?NAME=QUEUE1"));

        // one destination: stopped; started again, refused by the licence
        c.get("/" + row(index, "dest", "QUEUE1").split(" ")[1]);
        // Following the Stop link stops QUEUE1, and the index row turns to the unvalid icon with a
        // Start link.
        index = c.follow().body();
        assertEquals("CheckUnvalid.gif jeefsCommand.jsp?TOGGLE=dest&NAME=QUEUE1&WAY=Start", row(index, "dest", "QUEUE1"));
        assertFalse(broker.isDestinationRunning("QUEUE1"));
        // Starting QUEUE1 again through the console fails: the row and the broker state stay
        // stopped, and jeefs.log under the base records the start error as refused by the licence.
        c.get("/" + row(index, "dest", "QUEUE1").split(" ")[1]);
        index = c.follow().body();
        assertEquals("CheckUnvalid.gif jeefsCommand.jsp?TOGGLE=dest&NAME=QUEUE1&WAY=Start", row(index, "dest", "QUEUE1"));
        assertFalse(broker.isDestinationRunning("QUEUE1"));
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/jeefs.log").toPath()), StandardCharsets.ISO_8859_1)
                .matches("(?s).*jeefs.dest.start-error queue=\"QUEUE1\".*licence refused.*"));

        // one gateway
        assertEquals("CheckUnvalid.gif jeefsCommand.jsp?TOGGLE=gw&NAME=GW1&WAY=Start", row(index, "gw", "GW1"));
        // Unlike the destination, GW1 does start from the console, and its row switches to Stop.
        c.get("/" + row(index, "gw", "GW1").split(" ")[1]);
        index = c.follow().body();
        assertEquals("CheckValid.gif jeefsCommand.jsp?TOGGLE=gw&NAME=GW1&WAY=Stop", row(index, "gw", "GW1"));
        assertTrue(broker.isGatewayRunning("GW1"));
        c.get("/" + row(index, "gw", "GW1").split(" ")[1]);
        index = c.follow().body();
        assertEquals("CheckUnvalid.gif jeefsCommand.jsp?TOGGLE=gw&NAME=GW1&WAY=Start", row(index, "gw", "GW1"));
        assertFalse(broker.isGatewayRunning("GW1"));

        // all gateways, all destinations
        c.form("START_ALLGW").submit("START_ALLGW");
        // The start-all form starts GW1; the stop-all forms then stop the gateways and the
        // destinations.
        index = c.follow().body();
        assertTrue(broker.isGatewayRunning("GW1"));
        assertEquals("CheckValid.gif jeefsCommand.jsp?TOGGLE=gw&NAME=GW1&WAY=Stop", row(index, "gw", "GW1"));
        c.form("STOP_ALLGW").submit("STOP_ALLGW");
        index = c.follow().body();
        assertFalse(broker.isGatewayRunning("GW1"));
        c.form("STOP_ALLDD").submit("STOP_ALLDD");
        index = c.follow().body();
        assertFalse(broker.isDestinationRunning("EMISSION"));
        assertEquals("CheckUnvalid.gif jeefsCommand.jsp?TOGGLE=dest&NAME=EMISSION&WAY=Start", row(index, "dest", "EMISSION"));
        // Start-all hits the same licence refusal, so both destinations stay stopped with Start
        // links.
        c.form("START_ALLDD").submit("START_ALLDD");
        index = c.follow().body();
        for (String d : new String[] { "EMISSION", "QUEUE1" })
            assertEquals("CheckUnvalid.gif jeefsCommand.jsp?TOGGLE=dest&NAME=" + d + "&WAY=Start", row(index, "dest", d));
        assertFalse(broker.isDestinationRunning("EMISSION"));
    }

    @Test
    public void reloadsTheConfigurationOnceSignedOn() throws Exception {
        // Appends a role map named reloaded, which shows on the index only once the file has been
        // reloaded.
        String xml = config().replace("</jms-server>", "<role-map><role-name>reloaded</role-name><user>guest</user></role-map>\n</jms-server>");
        Files.write(conf.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        conf.setLastModified(System.currentTimeMillis() + 2000);
        ConsoleClient c = new ConsoleClient(25112);
        // Without a session, the reload request gets the sign-on form and does not reload, so the
        // index seen after logon still lacks the new role.
        assertTrue(ConsoleLogonTest.signOnForm(c.get("/jeefsCommand.jsp?RELOAD_SERVER=yes")));
        assertFalse(c.logon("admin", "admin").body().contains("jeefsEditRM.jsp?NAME=reloaded"));
        // Once signed on, the reload answers with the plain body "OK", and the next index lists
        // the new role.
        HttpResponse<String> r = c.get("/jeefsCommand.jsp?RELOAD_SERVER=yes");
        assertEquals("OK", r.body());
        assertTrue(c.get("/").body().contains("jeefsEditRM.jsp?NAME=reloaded"));
    }
}
