/*
 * Runs the project's small command-line tools through their main methods, with standard input
 * replaced and stdout and stderr captured, and asserts on what they print. run swaps all three
 * System streams and puts them back in finally, so a throwing tool leaves the JVM's streams
 * intact. MessageFilter conditions and MessageProcessedImpl are also called directly to pin the
 * filter rules the tester relies on. Tests needing a broker start one on their own port and shut
 * it down before reading the files it leaves.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.security.CodeSource;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.InvalidSelectorException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.filter.MessageFilter;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/** The tools, each run from its main with its input, and the filter rules the tester rests on. */
public class ToolsTest {

    /**
     * A fresh folder per test keeps the files of one tool run out of the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lets a lambda that throws checked exceptions be passed to run.
     */
    interface Main {
        void run() throws Exception;
    }

    /** Runs a main with the given standard input; returns { stdout, stderr }. */
    static String[] run(String stdin, Main main) throws Exception {
        // Saved before swapping so finally can restore them even when main throws.
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // An empty string gives the tool immediate end of input.
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.ISO_8859_1)));
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            main.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        // ISO-8859-1 maps each byte to one char, so the captured bytes always decode without loss.
        return new String[] { o.toString("ISO-8859-1"), e.toString("ISO-8859-1") };
    }

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    @Test
    public void messageFilterTesterAnswersEachCondition() throws Exception {
        // a.txt mixes line ends: 13 bytes for "hello world\r\n", 12 for "second line\n", 8 for
        // "the end\n", 33 in all, which is why size=33 matches and size=34 does not.
        String a = write("a.txt", "hello world\r\nsecond line\nthe end\n").getPath();
        String b = write("b.xml", "<?xml version=\"1.0\"?>\n<root><a>1</a></root>\n").getPath();
        // Each "cond" line sets the condition; each following "file" or "text" line tests a path
        // with it and prints one "match :" line, 17 in all.
        String script = "cond name=a\\.txt\nfile " + a + "\nfile " + b
                + "\ncond unix-name=?.t[xy]t\nfile " + a + "\nfile " + b
                + "\ncond starts=hello\nfile " + a + "\ntext " + a
                + "\ncond starts=second\nfile " + a
                + "\ncond ends=end\nfile " + a + "\ntext " + a
                + "\ncond content=cond li\nfile " + a + "\ntext " + a
                + "\ncond line:2=sec\nfile " + a + "\ncond line:3=sec\nfile " + a
                + "\ncond size=33\nfile " + a + "\ncond size=34\nfile " + a
                + "\ncond xml=\nfile " + b + "\nfile " + a + "\n";
        String out = run(script, () -> MessageFilter.main(new String[0]))[0];
        List<String> got = new ArrayList<>();
        Matcher m = Pattern.compile("match : (.*)").matcher(out);
        while (m.find())
            got.add(m.group(1));
        // Traced: name and unix-name give the file name or null (b.xml fails both); starts=second
        // fails since only the first line counts; content=cond li hits inside "second line";
        // line:3 is "the end"; xml= gives the root element of b.xml and null for plain text.
        assertEquals(java.util.Arrays.asList("a.txt", "null", "a.txt", "null", "hello", "hello", "null", "end", "end",
                "cond li", "cond li", "sec", "null", "33", "null", "root", "null"), got);
        assertTrue(out, out.contains(a + ":2:second line"));
    }

    @Test
    public void filterConditionsRejectBadSyntaxAndKeepLineRules() throws Exception {
        // No trailing newline: the last line "three" still counts for ends=.
        File f = write("c.txt", "one\ntwo\nthree");
        assertEquals("three", MessageFilter.match("ends=three", f));
        assertNull(MessageFilter.match("ends=two", f));
        // The string form matches text directly; ^ and $ match, so the line is given without its
        // terminator.
        assertEquals("two", MessageFilter.match("line:2=^two$", "one\ntwo\nthree"));
        // A line past the end gives null, not an error.
        assertNull(MessageFilter.match("line:4=.", f));
        assertEquals("c.txt", MessageFilter.match("unix-name=c.*", f));
        // The dot in a unix-name pattern is literal, so "cxtxt" fails c.*.
        assertNull(MessageFilter.match("unix-name=c.*", new File("cxtxt")));
        // Parentheses are literal in unix-name, not regex groups.
        assertEquals("r(1).txt", MessageFilter.match("unix-name=r(1).txt", new File("r(1).txt")));
        // over 64 KiB: line numbers past the first window, a character cut at a window end, a line longer than a window
        StringBuilder big = new StringBuilder("head\n");
        for (int i = 1; i <= 8000; i++)
            big.append(String.format("\u20ac%05d\r\n", i)); // 10 bytes a line in UTF-8; line 6555's euro sign straddles 64 KiB
        // 40000 emoji of 4 UTF-8 bytes each make one 160000-byte line with no break, longer than a
        // window, each char a surrogate pair.
        for (int i = 0; i < 40000; i++)
            big.append("\ud83d\ude00");
        File u = new File(tmp.getRoot(), "big.txt");
        Files.write(u.toPath(), (big + "END").getBytes(StandardCharsets.UTF_8));
        assertEquals("06554", MessageFilter.match("line:6555=\\d+", u, StandardCharsets.UTF_8));
        assertEquals("08000", MessageFilter.match("line:8001=\\d+", u, StandardCharsets.UTF_8));
        assertEquals("\ud83d\ude00END", MessageFilter.match("content=\ud83d\ude00END", u, StandardCharsets.UTF_8));
        // Relative to the working directory, so the zip is removed in finally rather than by the
        // temporary folder.
        File zip = new File("mp-test.zip"); // a bare name: no parent directory
        MessageProcessedImpl mp = new MessageProcessedImpl();
        mp.setZipFile(zip.getPath());
        File acked = write("acked.txt", "zip me");
        try {
            // The processed file is expected to end up inside the zip and be removed from its
            // folder.
            mp.messageProcessed(acked);
            assertTrue(zip.isFile());
            assertFalse(acked.exists());
        } finally {
            zip.delete();
        }
        for (String bad : new String[] { "name", "line:0=x", "line:x=y", "size=abc", "name=[", "class=java.lang.String" }) {
            try {
                MessageFilter.match(bad, f);
                fail(bad);
            } catch (InvalidSelectorException expected) {
            }
        }
        try {
            MessageFilter.match("label=x", f);
            fail("unknown label");
        } catch (InvalidSelectorException expected) {
        }
    }

    @Test
    public void messageControlPrintsHexAndBack() throws Exception {
        // Three values are read from stdin in turn; each Val line gives back its input,
        // Integer.MIN_VALUE included.
        String err = run("255\n-1\n-2147483648\n", () -> zenvizo.jms.server.MessageControl.main(new String[0]))[1];
        assertTrue(err, err.contains("Hex:0000000ff\nVal:255\nHex:080000001\nVal:-1\nHex:100000000\nVal:-2147483648\n"));
    }

    @Test
    public void subscribersListPrintsTheBrokersSubscribersByHash() throws Exception {
        File dir = tmp.newFolder("broker");
        FSBroker broker = TestBroker.start(dir, 28199, 0);
        try {
            TestBroker.startDestination(broker, "TOPIC1");
            TopicConnectionFactory f = (TopicConnectionFactory) Naming.lookup("rmi://localhost:28199/jeefs/FSTopicConnectionFactory");
            TopicConnection c = f.createTopicConnection("guest", "guest");
            // The client ID is part of each durable subscription's key, as in TOPIC1:sub2:cli1
            // below.
            c.setClientID("cli1");
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic t = s.createTopic("TOPIC1");
            s.createDurableSubscriber(t, "sub1");
            s.createDurableSubscriber(t, "sub2", "Color = 'red'", true);
            // Closed without unsubscribing, so both subscriptions stay listed in subscribers.xml.
            c.close();
        } finally {
            // Shut down before the file is read.
            broker.shutdown();
        }
        File list = new File(dir, "work/jeefs/TOPIC1/subscribers.xml");
        assertTrue(list.exists());
        // The code for sub2 is the hex hashCode of topic, name and client ID joined by colons.
        String hash2 = Integer.toHexString("TOPIC1:sub2:cli1".hashCode());
        // Two codes are asked for: hash2 prints sub2's block with its selector and no-local flag;
        // 1234 matches nothing and prints no header, and sub1 is never shown.
        String err = run("", () -> zenvizo.jms.server.SubscribersList.main(new String[] { list.getPath(), hash2, "1234" }))[1];
        assertTrue(err, err.startsWith("CODE " + hash2 + " ---"));
        assertTrue(err, err.contains("<subscriber class=\"zenvizo.jms.server.Subscriber\">"));
        assertTrue(err, err.contains("<name>sub2</name>"));
        assertTrue(err, err.contains("<selector>Color = 'red'</selector>"));
        assertTrue(err, err.contains("<no-local>true</no-local>"));
        assertFalse(err, err.contains("sub1"));
        assertFalse(err, err.contains("CODE 1234"));
    }

    @Test
    public void orderedTestOrdersByDateThenName() throws Exception {
        File dir = tmp.newFolder("files");
        long t = 1500000000000L;
        String[] names = { "c", "a", "b" };
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.write(f.toPath(), names[i].getBytes(StandardCharsets.ISO_8859_1));
            // c and a share time t and b is one minute later, so two files have the same date.
            f.setLastModified(i < 2 ? t : t + 60000);
        }
        String err = run("", () -> zenvizo.jms.server.OrderedTest.main(new String[] { dir.getPath() }))[1];
        // The number between each label and "size" is removed so only the sizes are compared.
        String sizes = err.replaceAll("(User|Tree|Array) \\d+ size", "$1 size");
        // the TreeMap keeps one of the two files of the same date
        assertTrue(err, sizes.contains(dir.getPath() + "\nUser size 3\nTree size 2\nArray size 3\nUser size 3\nTree size 3\nArray size 3\n"));
    }

    @Test
    public void networkDriveLoadsTheShippedPolicy() throws Exception {
        // The working directory as base lets the tool find conf/security.policy there and print
        // its absolute path.
        System.setProperty("zenvizo.base", new File("").getAbsolutePath());
        String err = run("", () -> zenvizo.jms.server.NetworkDrive.main(new String[] { "policy" }))[1];
        String policy = new File("conf/security.policy").getAbsolutePath();
        assertTrue(err, err.contains("CheckDrives Standalone\n" + policy + "\n"));
        assertTrue(err, err.contains("Root [" + File.listRoots()[0] + "] can read true"));
        // The assertion expects no Z: drive on the machine running the test.
        assertTrue(err, err.contains("Net drive Z: exists false can read false"));
        // Checked after main on Policy.getPolicy(), so it sees the policy the tool left installed
        // for the whole JVM; a null code source stands for code from any location.
        ProtectionDomain pd = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), null);
        assertTrue(Policy.getPolicy().implies(pd, new FilePermission(tmp.getRoot().getPath(), "read")));
    }

    @Test
    public void gatewayTestWritesAndReadsBackTheSampleDefinition() throws Exception {
        // With no argument the tool prints a sample definition on stdout; fed that file back, it
        // prints a one-line summary on stderr.
        String xml = run("", () -> zenvizo.jms.gw.Test.main(new String[0]))[0];
        assertTrue(xml, xml.contains("<read-from class=\"zenvizo.jms.gw.FtpEndpointDefinition\">"));
        assertTrue(xml, xml.contains("<queue-name>QUEUE1</queue-name>"));
        String gw = write("gw.xml", xml).getPath();
        assertEquals("from ftp to jms\n", run("", () -> zenvizo.jms.gw.Test.main(new String[] { gw }))[1]);
    }

    @Test
    public void smbClientPrintsItsStatusConstant() throws Exception {
        assertEquals("NT_STATUS_NO_SUCH_FILE=-1073741809\n", run("", () -> zenvizo.jms.gw.SmbClient.main(new String[0]))[1]);
    }
}
