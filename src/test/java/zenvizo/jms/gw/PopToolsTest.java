/*
 * Loads a GreenMail POP3 account with 15 mails once. It then runs PopClient, Pop3Checker,
 * Pop3Client and MailClient each as a separate java process in a scratch folder, with their output
 * read back from a file. One test walks the tools through checking, listing, tracking UIDLs,
 * retrieving and a dry read, and shows that all 15 mails are still on the server afterwards. The
 * other points MailClient at a port with no server and expects a logged read error rather than an
 * uncaught exception.
 */
package zenvizo.jms.gw;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The POP3 command line tools and the MailClient dry read, each run as its own java command in a
 * scratch folder against a GreenMail account holding 15 mails (POP3 127.0.0.1:27401).
 */
public class PopToolsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static GreenMail mail;
    static File dir;

    @BeforeClass
    public static void server() throws Exception {
        dir = tmp.newFolder("run");
        // The SMTP server is used only to load the mailbox.
        ServerSetup smtp = new ServerSetup(27402, "127.0.0.1", "smtp");
        mail = new GreenMail(new ServerSetup[] { smtp, new ServerSetup(27401, "127.0.0.1", "pop3") });
        mail.setUser("gw@localhost", "gw", "secret");
        mail.start();
        for (int i = 1; i <= 15; i++)
            GreenMailUtil.sendTextEmail("gw@localhost", "sender" + i + "@example.com", "mail " + i, (i == 15 ? "." : "") + "text " + i, smtp);
    }

    @AfterClass
    public static void stop() {
        mail.stop();
    }

    /** java [options] main args, run in dir; its standard output and error. */
    static String run(String[] options, String main, String... args) throws Exception {
        // Uses the same java binary and class path as this JVM, so the tools load the classes
        // under test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(options));
        cmd.add(main);
        cmd.addAll(Arrays.asList(args));
        File out = new File(dir, "out.txt");
        // Standard error is merged into out.txt, which is overwritten on each run. The working
        // directory is dir, so relative outputs such as popol.eml land there.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        // If a tool runs past 60 seconds, waitFor returns false and the test fails.
        assertTrue(main + " ended", p.waitFor(60, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(out.toPath()), "ISO-8859-1");
    }

    /**
     * Host, port, user and password options for the GreenMail account.
     */
    static final String[] ACCOUNT = { "-h", "127.0.0.1", "-port", "27401", "-u", "gw", "-p", "secret" };

    /**
     * Appends more after the account options. For example, account("-f", "-") gives the 8 options
     * followed by -f and -.
     */
    static String[] account(String... more) {
        String[] a = Arrays.copyOf(ACCOUNT, ACCOUNT.length + more.length);
        System.arraycopy(more, 0, a, ACCOUNT.length, more.length);
        return a;
    }


    @Test
    public void toolsListCheckAndReadTheAccount() throws Exception {
        String[] none = {};
        // PopClient: check, then list
        String out = run(none, "zenvizo.jms.gw.PopClient", account("-c", "-f", "-"));
        assertTrue(out, out.contains("connected") && out.contains("15 message on server"));
        out = run(none, "zenvizo.jms.gw.PopClient", account("-f", "-"));
        assertTrue(out, out.contains("Message 1 (") && out.contains("Message 15 ("));

        // Pop3Checker: every UIDL, then only those missing from the status file
        File status = new File(dir, "gw.lst");
        out = run(none, "zenvizo.jms.gw.Pop3Checker", account("-f", status.getPath()));
        // Each match captures the message number and its UIDL.
        Matcher m = Pattern.compile("Read message (\\d+) \\(uid (\\S+)\\)").matcher(out);
        StringBuilder seen = new StringBuilder();
        String last = null;
        int n = 0;
        while (m.find()) {
            n++;
            // Message 15's UIDL is held back and the other 14 are written to the status file, one
            // per line, so the second run should report message 15 alone.
            if ("15".equals(m.group(1)))
                last = m.group(2);
            else
                seen.append(m.group(2)).append('\n');
        }
        assertEquals(out, 15, n);
        Files.write(status.toPath(), seen.toString().getBytes("ISO-8859-1"));
        out = run(none, "zenvizo.jms.gw.Pop3Checker", account("-f", status.getPath()));
        assertTrue(out, out.contains("Read message 15 (uid " + last + ")") && out.contains("Make messages list (1)"));

        // Pop3Client: STAT, LIST, UIDL, TOP 15 and RETR 15 into ./popol.eml
        out = run(none, "zenvizo.jms.gw.Pop3Client", ACCOUNT);
        assertTrue(out, out.contains("stat: 15 - ") && out.contains("uidl: 15 : " + last));
        String eml = new String(Files.readAllBytes(new File(dir, "popol.eml").toPath()), "ISO-8859-1");
        // the body line ".text 15" comes as "..text 15" (RFC 1939 byte-stuffing) and is saved unstuffed
        assertTrue(eml, eml.contains("Subject: mail 15") && eml.contains(".text 15") && !eml.contains("..text 15"));

        // MailClient GATEWAY.xml: one read of the mail gateway's account, with no peer: shown, not deleted
        File gw = GatewayServers.conf(tmp.getRoot(), "gw-pop3-queue.xml", "<port>3110<", "<port>27401<");
        // Each MailClient run gets its own zenvizo.base folder.
        out = run(new String[] { "-Dzenvizo.base=" + tmp.newFolder("base") }, "zenvizo.jms.gw.MailClient", gw.getPath());
        assertTrue(out, out.contains("--> 15 messages on server") && out.contains("<subject>mail 1</subject>")
                && out.contains("text 15"));
        // Counting through the POP3 helper shows that none of the tools deleted a mail.
        assertEquals(15, MailGatewayTest.onServer(27401));
    }

    @Test
    public void mailClientDryReadLogsAnAccountItCannotReach() throws Exception {
        // Nothing listens on 27499, so MailClient cannot reach the account.
        File gw = GatewayServers.conf(tmp.getRoot(), "gw-pop3-queue.xml", "<port>3110<", "<port>27499<");
        String out = run(new String[] { "-Dzenvizo.base=" + tmp.newFolder("base2") }, "zenvizo.jms.gw.MailClient", gw.getPath());
        // The read error must be logged under the definition's name, and the process must not end
        // with an uncaught exception.
        assertTrue(out, out.contains("error jeefs-gw.read-error name=\"pop3-queue\"") && !out.contains("Exception in thread"));
    }
}
