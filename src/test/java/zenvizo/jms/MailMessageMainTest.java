/*
 * Writes a two-part mail and a one-part variant to temporary files, then drives MailMessage.main
 * through the read, env, check and ser commands and a BBCode argument. Each call goes through the
 * helper main, which swaps System.err for a buffer and returns what was printed as a string. The
 * test then checks that output and the files each command leaves behind: the saved attachment, the
 * .bak copy and the serialised message.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MailMessage command line (-c read, env, ser, check -f FILE; one argument: BBCode) on a mail
 * file made here.
 */
public class MailMessageMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The boundary b1 splits the body into one text/plain part and one base64 attachment part
     * named figures.csv; lines end in CRLF as in mail.
     */
    static final String MAIL = "From: Alice <alice@example.com>\r\n"
            + "To: gw@localhost\r\n"
            + "Subject: quarterly report\r\n"
            + "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n"
            + "Message-ID: <r1@example.com>\r\n"
            + "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n"
            + "\r\n"
            + "--b1\r\n"
            + "Content-Type: text/plain; charset=us-ascii\r\n"
            + "\r\n"
            + "see the figures\r\n"
            + "--b1\r\n"
            + "Content-Type: application/octet-stream; name=figures.csv\r\n"
            + "Content-Disposition: attachment; filename=figures.csv\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "cTEsMTAKcTIsMjAK\r\n"
            + "--b1--\r\n";

    /** MailMessage.main with args; what it wrote to standard error. */
    static String main(String... args) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // ISO-8859-1 maps each byte to one char, so the returned string matches the bytes printed
        // whatever the platform's default charset.
        System.setErr(new PrintStream(buf, true, "ISO-8859-1"));
        try {
            MailMessage.main(args);
        } finally {
            System.setErr(err);
        }
        return buf.toString("ISO-8859-1");
    }

    @Test
    public void readsEnvelopesChecksAndConvertsBBCode() throws Exception {
        File eml = tmp.newFile("report.eml");
        Files.write(eml.toPath(), MAIL.getBytes("ISO-8859-1"));
        File att = tmp.newFolder("att");
        String tmpdir = System.getProperty("java.io.tmpdir");
        // The attachment is expected under java.io.tmpdir; pointing that at the empty att folder
        // lets the test find exactly one saved file, and finally puts the old value back for other
        // tests.
        System.setProperty("java.io.tmpdir", att.getPath());
        String out;
        try {
            out = main("-c", "read", "-f", eml.getPath());
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        assertTrue(out, out.contains("<subject>quarterly report</subject>") && out.contains("<from>Alice <alice@example.com></from>")
                && out.contains("<name>figures.csv</name>"));
        File[] saved = att.listFiles();
        assertEquals(1, saved.length);
        assertEquals("q1,10\nq2,20\n", new String(Files.readAllBytes(saved[0].toPath()), "ISO-8859-1"));

        // the envelope holds no part contents: a one-part mail is written back
        File note = tmp.newFile("note.eml");
        // Keeps every header above the first Content-Type line and replaces the multipart body
        // with one text/plain part.
        Files.write(note.toPath(), (MAIL.substring(0, MAIL.indexOf("Content-Type")) + "Content-Type: text/plain\r\n\r\nshort note\r\n")
                .getBytes("ISO-8859-1"));
        out = main("-c", "env", "-f", note.getPath());
        assertTrue(out, out.contains("<subject>quarterly report</subject>") && out.contains("<header>Message-ID=<r1@example.com></header>"));
        String bak = new String(Files.readAllBytes(new File(tmp.getRoot(), "note.eml.bak").toPath()), "ISO-8859-1");
        assertTrue(bak, bak.contains("Subject: quarterly report") && bak.contains("To: gw@localhost") && bak.contains("From: Alice <alice@example.com>"));

        out = main("-c", "check", "-f", eml.getPath());
        // Only the shape of the MD5 value is fixed, 32 lower-case hex digits; (?s) lets .* cross
        // the lines printed before it.
        assertTrue(out, out.matches("(?s).*MD5=[0-9a-f]{32}\\s+REG=null\\s+XSM=null\\s*"));

        // a MailMessage as a queue keeps an object message: serialised
        File ser = tmp.newFile("report.ser");
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(ser))) {
            o.writeObject(new MailMessage(eml));
        }
        out = main("-c", "ser", "-f", ser.getPath());
        assertTrue(out, out.contains("<subject>quarterly report</subject>") && out.contains("<text>see the figures</text>"));

        // A single argument that is not an option is taken as BBCode, and its HTML appears inside
        // HTML=[...].
        out = main("[b]bold[/b] and [url=http://x.example]a link[/url]");
        assertTrue(out, out.contains("HTML=[<b>bold</b> and <a href=\"http://x.example\">a link</a>]"));
    }
}
