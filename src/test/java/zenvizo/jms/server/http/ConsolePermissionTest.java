/*
 * Edits the broker's security configuration through the console forms and checks both the pages
 * and the configuration file on disk after each save or delete. The three tests run against one
 * broker and one file. Each test works on its own name (ops, send, receive), so their changes do
 * not meet whatever order they run in. element() reads the file afresh on every call, so each
 * assertion sees what the last submitted form wrote. Deletion always takes two steps, the delete
 * button and then the confirmation, and is followed by the redirect back to a list or destination
 * page.
 */
package zenvizo.jms.server.http;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * Job 5: create, edit and delete a role map (EditRM), a default action permission and a
 * destination's action permission (EditAP, Confirm); each saved change lands in the configuration file.
 */
public class ConsolePermissionTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static FSBroker broker;
    /**
     * Kept so the tests can read the file the broker writes its changes to.
     */
    static File conf;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("zenvizo.base", tmp.getRoot().getPath());
        // The configuration is written first and started from separately, so its path is known to
        // element().
        conf = TestBroker.config(tmp.getRoot(), 25141, 25142);
        broker = TestBroker.start(conf);
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.shutdown();
    }

    static String config() throws Exception {
        // ISO-8859-1 decodes any byte, so reading never fails on the file's encoding.
        return new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * Returns from the opening text up to, but not including, the first close after it, or null
     * when the opening text is absent. For "<role-name>ops" this ends with the indentation that
     * precedes </role-map>. A missing close after a found opening makes indexOf give -1 and
     * substring throw.
     */
    static String element(String open, String close) throws Exception {
        String xml = config();
        int i = xml.indexOf(open);
        return i < 0 ? null : xml.substring(i, xml.indexOf(close, i));
    }

    static void delete(ConsoleClient c) throws Exception {
        c.form("DELETE").submit("DELETE");
        // The first button only shows a confirmation naming the action; nothing is deleted before
        // CONFIRM_DELETE.
        assertTrue(c.page.body(), c.page.body().contains("<B>DELETE</B>"));
        c.form("CONFIRM_DELETE").submit("CONFIRM_DELETE");
        c.follow();
    }

    @Test
    public void createsEditsAndDeletesARoleMap() throws Exception {
        ConsoleClient c = new ConsoleClient(25142);
        c.logon("admin", "admin");
        c.form("CREATE_RM").submit("CREATE_RM");
        // setAll replaces every value of a multi-valued field.
        c.form("SAVE").set("NAME", "ops").setAll("USERS", "guest").setAll("GROUPS", "system").submit("SAVE");
        assertTrue(c.follow().body().contains("jeefsEditRM.jsp?NAME=ops"));
        // Children are indented four spaces and the closing tag two, so the expected text ends
        // with two spaces.
        assertEquals("<role-name>ops</role-name>\n    <user>guest</user>\n    <group>system</group>\n  ",
                element("<role-name>ops", "</role-map>"));

        c.get("/jeefsEditRM.jsp?NAME=ops");
        ConsoleClient.Form f = c.form("SAVE");
        // The edit form comes back filled with the saved user.
        assertEquals("guest", f.value("USERS"));
        // setAll with no values clears GROUPS, so no group element is written at all.
        f.setAll("USERS", "guest", "admin").setAll("GROUPS").submit("SAVE");
        c.follow();
        // Users are written in the order submitted.
        assertEquals("<role-name>ops</role-name>\n    <user>guest</user>\n    <user>admin</user>\n  ", element("<role-name>ops", "</role-map>"));

        c.get("/jeefsEditRM.jsp?NAME=ops");
        delete(c);
        assertFalse(c.page.body().contains("jeefsEditRM.jsp?NAME=ops"));
        // Null means the role name is no longer anywhere in the file.
        assertNull(element("<role-name>ops", "</role-map>"));
    }

    @Test
    public void createsEditsAndDeletesADefaultActionPermission() throws Exception {
        ConsoleClient c = new ConsoleClient(25142);
        c.logon("admin", "admin");
        c.form("CREATE_AP").submit("CREATE_AP");
        c.form("SAVE").set("TYPE", "send").setAll("ROLE", "admin").set("UNCHECKED", "false").submit("SAVE");
        assertTrue(c.follow().body().contains("jeefsEditAP.jsp?NAME=send"));
        // UNCHECKED false is written out, not left to a default.
        assertEquals("<type>send</type>\n    <role>admin</role>\n    <unchecked>false</unchecked>\n  ", element("<type>send", "</action-permission>"));

        c.get("/jeefsEditAP.jsp?NAME=send");
        ConsoleClient.Form f = c.form("SAVE");
        assertEquals("admin", f.value("ROLE"));
        // Clearing ROLE removes every role element; only type and unchecked remain.
        f.setAll("ROLE").set("UNCHECKED", "true").submit("SAVE");
        c.follow();
        assertEquals("<type>send</type>\n    <unchecked>true</unchecked>\n  ", element("<type>send", "</action-permission>"));

        c.get("/jeefsEditAP.jsp?NAME=send");
        delete(c);
        assertFalse(c.page.body().contains("jeefsEditAP.jsp?NAME=send"));
        assertNull(element("<type>send", "</action-permission>"));
        // An admin default permission must still be there, so delete removed only the send entry.
        assertNotNull(element("<type>admin", "</action-permission>"));
    }

    @Test
    public void createsEditsAndDeletesADestinationActionPermission() throws Exception {
        ConsoleClient c = new ConsoleClient(25142);
        c.logon("admin", "admin");
        // Starting from the destination page makes the new permission belong to QUEUE1, as the
        // next check shows.
        c.get("/jeefsEditDD.jsp?NAME=QUEUE1");
        c.form("CREATE_AP").submit("CREATE_AP");
        assertTrue(c.page.body(), c.page.body().contains("for destination <b>QUEUE1</b>"));
        c.form("SAVE").set("TYPE", "receive").setAll("ROLE", "admin").set("UNCHECKED", "false").submit("SAVE");
        String dd = c.follow().body();
        // After saving, the redirect goes back to the destination's page rather than the main
        // list.
        assertTrue(c.page.uri().toString(), c.page.uri().toString().endsWith("/jeefsEditDD.jsp?NAME=QUEUE1"));
        // FROM names the owning destination in the edit link.
        assertTrue(dd, dd.contains("jeefsEditAP.jsp?FROM=QUEUE1&NAME=receive"));
        String queue = element("<name>QUEUE1</name>", "</queue-definition>");
        // Nested one level deeper inside the queue definition, children are indented six spaces.
        assertTrue(queue, queue.contains("<type>receive</type>\n      <role>admin</role>\n      <unchecked>false</unchecked>"));

        c.get("/jeefsEditAP.jsp?FROM=QUEUE1&NAME=receive");
        c.form("SAVE").setAll("ROLE").set("UNCHECKED", "true").submit("SAVE");
        c.follow();
        queue = element("<name>QUEUE1</name>", "</queue-definition>");
        assertTrue(queue, queue.contains("<type>receive</type>\n      <unchecked>true</unchecked>"));

        c.get("/jeefsEditAP.jsp?FROM=QUEUE1&NAME=receive");
        delete(c);
        assertTrue(c.page.uri().toString().endsWith("/jeefsEditDD.jsp?NAME=QUEUE1"));
        assertFalse(c.page.body().contains("NAME=receive"));
        // The queue definition itself stays, so element() is not null here; only its receive
        // permission is gone.
        assertFalse(element("<name>QUEUE1</name>", "</queue-definition>").contains("<type>receive</type>"));
    }
}
