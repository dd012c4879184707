/*
 * Starts one broker with its web console in a temporary folder and drives the console over HTTP
 * with ConsoleClient, checking both the pages and the broker behind them. The first test checks
 * several things: the monitor page asks for logon first, it shows destination states, and
 * following its Stop link for QUEUE1 really stops that queue in the broker. The second test crawls
 * several console pages and collects, by regular expression, the help links, the script functions
 * called from event attributes and the CSS classes used. It then checks that each item is served
 * or defined, and that both GIF images are served. Both tests share the broker started once before
 * them and shut down after them.
 */
package zenvizo.jms.server.http;

import static org.junit.Assert.*;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/** Job 6: the monitor page, the help pages (English, French) and the resources the pages load. */
public class ConsoleMonitorTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static FSBroker broker;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the broker starts, so that anything reading this property while starting
        // already sees the temporary folder.
        System.setProperty("zenvizo.base", tmp.getRoot().getPath());
        // The second port is the console's HTTP port, the one ConsoleClient connects to. Both
        // ports differ from those of ConsolePermissionTest, so the two brokers never bind the same
        // port.
        broker = TestBroker.start(tmp.getRoot(), 25151, 25152);
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.shutdown();
    }

    @Test
    public void monitorsAndTogglesDestinations() throws Exception {
        ConsoleClient c = new ConsoleClient(25152);
        // Before logon the page only points to the logon page.
        assertTrue(c.get("/monitor.jsp").body().contains("jeefsLogon.jsp"));
        c.logon("admin", "admin");
        // Only QUEUE1 is started here, so EMISSION is expected to show as stopped.
        TestBroker.startDestination(broker, "QUEUE1");
        String page = c.get("/monitor.jsp").body();
        assertTrue(page, page.contains("<title>JeeFS Monitoring</title>") && page.contains("/resources/zenvizo2.css"));
        // (?s) lets .* run across lines, and matches() needs the whole body, hence .* at both
        // ends; [^>]* allows attributes on the td.
        assertTrue(page, page.matches("(?s).*QUEUE1</a></td><td[^>]*><b>started</b>.*"));
        assertTrue(page, page.matches("(?s).*EMISSION</a></td><td[^>]*><b>stopped</b>.*"));
        assertTrue(page, page.contains("jeefsInspect.jsp?FROMPAGE=monitor&NAME=QUEUE1"));
        // The href is unquoted and its query uses a raw '&'; group 1 is the relative link,
        // requested below with a leading slash.
        Matcher stop = Pattern.compile("href=(jeefsCommand\\.jsp\\?FROMPAGE=monitor&TOGGLE=dest&NAME=QUEUE1&WAY=Stop)").matcher(page);
        assertTrue(page, stop.find());
        page = c.get("/" + stop.group(1)).body();
        assertTrue(page, page.matches("(?s).*QUEUE1</a></td><td[^>]*><b>stopped</b>.*"));
        // The page alone could be wrong, so the broker's own state is checked too.
        assertFalse(broker.isDestinationRunning("QUEUE1"));
    }

    @Test
    public void servesTheHelpInEnglishAndFrenchAndWhatThePagesLoad() throws Exception {
        ConsoleClient c = new ConsoleClient(25152);
        c.logon("admin", "admin");
        StringBuilder pages = new StringBuilder(c.get("/").body());
        for (String p : new String[] { "/jeefsEditDD.jsp?NAME=QUEUE1", "/jeefsEditGW.jsp?NEW=yes", "/jeefsEditRM.jsp?NAME=admin",
                "/jeefsEditAP.jsp?NAME=admin", "/monitor.jsp", "/jeefsInspect.jsp?NAME=QUEUE1" })
            pages.append(c.get(p).body());

        Set<String> help = new TreeSet<>();
        // A TreeSet sorts and drops duplicates, so the expected list below is fixed and sorted; a
        // help link added to any crawled page changes it.
        Matcher m = Pattern.compile("'(/resources/help_\\w+\\.html)'").matcher(pages);
        while (m.find())
            help.add(m.group(1));
        assertEquals("[/resources/help_ap.html, /resources/help_dd.html, /resources/help_gw.html, /resources/help_rm.html, /resources/help_sd.html]",
                help.toString());
        for (String h : help) {
            HttpResponse<String> en = c.get(h);
            assertTrue(h, en.headers().firstValue("Content-Type").get().startsWith("text/html"));
            assertTrue(h + en.body(), en.body().contains("<title>Help: "));
            // With French first in Accept-Language the same URL gives the French help; without the
            // header it gives the English one.
            HttpResponse<String> fr = c.get(h, "Accept-Language", "fr-FR,fr;q=0.9,en;q=0.8");
            assertTrue(h + fr.body(), fr.body().contains("<title>Aide : "));
        }

        // every script function the pages call, and the help window variable
        String js = c.get("/resources/form.js").body();
        Set<String> calls = new TreeSet<>();
        // The optional "javascript:" prefix and optional "name=" assignment are skipped, so for
        // onClick="javascript:w=f(" the captured name is f.
        m = Pattern.compile("on(?:Load|Click|Change)=\"(?:javascript:)?(?:\\w+=)?(\\w+)\\(").matcher(pages);
        while (m.find())
            calls.add(m.group(1));
        assertEquals("[checkAll, displayQueue_0, displayQueue_1, endPoints, mapAttr, mapMessage, openWindow]", calls.toString());
        for (String f : calls)
            assertTrue(f, js.contains("function " + f + "("));
        assertTrue(js.contains("var corporateWindow"));

        // every class the pages use, in both style sheets
        Set<String> classes = new TreeSet<>();
        // The quote is optional, and \w+ stops at a space or hyphen, so only the first class word
        // of each attribute is collected.
        m = Pattern.compile("class=\"?(\\w+)").matcher(pages);
        while (m.find())
            classes.add(m.group(1));
        for (String css : new String[] { "/resources/zenvizo.css", "/resources/zenvizo2.css" }) {
            String sheet = c.get(css).body();
            for (String cl : classes)
                assertTrue(css + " " + cl, sheet.contains("." + cl + " "));
        }
        for (String gif : new String[] { "/resources/CheckValid.gif", "/resources/CheckUnvalid.gif" })
            assertTrue(gif, new String(c.getBytes(gif).body(), StandardCharsets.ISO_8859_1).startsWith("GIF89a"));
    }
}
