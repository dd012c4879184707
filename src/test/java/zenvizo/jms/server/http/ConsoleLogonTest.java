/*
 * Starts a broker with RMI port 25101 and console port 25102. Through ConsoleClient, it checks
 * that console pages stay behind the sign-on form until an admin signs on, and that logging off
 * brings the form back. signOnForm recognises the page by its exact form tag and password field;
 * ConsoleIndexTest reuses it.
 */
package zenvizo.jms.server.http;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/** Job 1: sign on through the sign-on form, refused with a wrong password, log off. */
public class ConsoleLogonTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static FSBroker broker;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("zenvizo.base", tmp.getRoot().getPath());
        broker = TestBroker.start(tmp.getRoot(), 25101, 25102);
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.shutdown();
    }

    static boolean signOnForm(HttpResponse<String> r) {
        return r.body().contains("<FORM ACTION=jeefsLogon.jsp METHOD=POST>") && r.body().contains("NAME=PASS TYPE=PASSWORD");
    }

    @Test
    public void signsOnRefusesWrongPasswordsAndLogsOff() throws Exception {
        ConsoleClient c = new ConsoleClient(25102);
        assertTrue("a page asks to sign on first", signOnForm(c.get("/jeefsIndex.jsp")));
        // Neither a forged JEEFSUSER cookie nor the FROMJEEBOP parameter is enough to get past the
        // sign-on form.
        assertTrue("a made-up cookie does not sign on", signOnForm(c.get("/jeefsIndex.jsp", "Cookie", "JEEFSUSER=1")));
        assertTrue("FROMJEEBOP does not sign on", signOnForm(c.get("/jeefsIndex.jsp?FROMJEEBOP=YES")));

        assertTrue(signOnForm(c.logon("admin", "wrong")));
        assertTrue(signOnForm(c.get("/")));
        // the right password of a user outside group system (no admin role)
        assertTrue(signOnForm(c.logon("guest", "guest")));
        assertTrue(signOnForm(c.get("/")));

        HttpResponse<String> index = c.logon("admin", "admin");
        // A successful logon ends on /jeefsIndex.jsp after any redirects.
        assertTrue(index.uri().toString(), index.uri().getPath().equals("/jeefsIndex.jsp"));
        assertTrue(index.body(), index.body().contains("Server Definition") && index.body().contains("jeefsLogoff.jsp"));
        // The client keeps the session, so later requests reach the index without signing on
        // again.
        assertTrue(c.get("/").body().contains("Server Definition"));

        assertTrue(signOnForm(c.get("/jeefsLogoff.jsp")));
        assertTrue(signOnForm(c.get("/")));
    }
}
