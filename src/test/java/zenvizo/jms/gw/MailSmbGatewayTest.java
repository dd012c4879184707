package zenvizo.jms.gw;

import static org.junit.Assert.*;
import static zenvizo.jms.gw.GatewayServers.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * SMB to mail, run from the shipped conf/gw-smb-smtp.xml the way JmsGateway -f runs it, against
 * Debian's smbd (SMB1, 127.0.0.1:27201, started here) and GreenMail's SMTP (127.0.0.1:27202).
 */
public class MailSmbGatewayTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Process smbd;
    static GreenMail mail;
    static File share;

    @BeforeClass
    public static void servers() throws Exception {
        File samba = tmp.newFolder("samba");
        // Files written under share/ on the local disk are what the gateway reads over SMB.
        smbd = GatewayServers.smbd(samba, 27201);
        share = new File(samba, "share");
        mail = new GreenMail(new ServerSetup(27202, "127.0.0.1", "smtp"));
        mail.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        mail.stop();
        // waitFor makes sure the smbd process has ended before the class finishes, not merely been
        // asked to stop.
        smbd.destroy();
        smbd.waitFor();
    }

    /** Two files: the gateway goes on after the first mail. */
    @Test
    public void smbToSmtpMailsEachFileAsAnAttachmentAndDeletesIt() throws Exception {
        File in = new File(share, "in");
        in.mkdirs();
        Files.write(new File(in, "a.txt").toPath(), "first smb file".getBytes("ISO-8859-1"));
        Files.write(new File(in, "b.txt").toPath(), "second smb file".getBytes("ISO-8859-1"));
        // The replacement pairs swap in the SMB port 27201, the user reported by smbUser(), the
        // SMTP port 27202 and an absolute work path under the scratch root.
        JmsGateway gw = new JmsGateway(conf(tmp.getRoot(), "gw-smb-smtp.xml",
                "<work-path>work/gw", "<work-path>" + tmp.getRoot() + "/work",
                "127.0.0.1:1445/", "127.0.0.1:27201/", "<user>gwuser<", "<user>" + smbUser() + "<",
                "<port>3025<", "<port>27202<").getPath());
        gw.start();
        try {
            // Waits up to 20000 ms for both mails. The gateway must carry on after the first file
            // for the second mail to arrive.
            assertTrue("two mails", mail.waitForIncomingEmail(20000, 2));
            await("both files deleted", () -> in.list().length == 0);
            // Sorting by file name makes the expected string independent of the order in which the
            // mails arrived.
            Map<String, String> got = new TreeMap<String, String>();
            for (MimeMessage m : mail.getReceivedMessagesForDomain("gw@localhost")) {
                assertEquals("file from SMB", m.getSubject());
                BodyPart p = ((Multipart) m.getContent()).getBodyPart(0);
                got.put(p.getFileName(), new String(p.getInputStream().readAllBytes(), "ISO-8859-1"));
            }
            assertEquals("{a.txt=first smb file, b.txt=second smb file}", got.toString());
        } finally {
            stopAndWait(gw);
        }
    }
}
