/*
 * Starts an smbd process, a broker with EMISSION and QUEUE1, an FTP server and an HTTP server that
 * records PUT bodies in a shared map, once for the class. Each test writes files into the SMB
 * share or the FTP home, or sends JMS messages. It then builds a gateway from a shipped definition
 * with its ports, user, work path and directories rewritten, and waits for the files or messages
 * to appear on the far side. The input files are checked afterwards where the definition deletes
 * or moves them.
 */
package zenvizo.jms.gw;

import static org.junit.Assert.*;
import static zenvizo.jms.gw.GatewayServers.*;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * Gateways that read from or write to SMB (Debian's smbd, SMB1, on 127.0.0.1:26201, started here),
 * run from the shipped definitions in conf/ the way JmsGateway -f runs them, with a broker in this JVM
 * (registry 26200), Apache FtpServer (26202) and the JDK's HTTP server (26210).
 */
public class SmbGatewayTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Process smbd;
    static FSBroker broker;
    static FtpServer ftp;
    static HttpServer http;
    /**
     * Filled by the HTTP server and read by the test thread, hence a concurrent map. The tests
     * look up keys of the form "PUT name".
     */
    static Map<String, byte[]> put = new ConcurrentHashMap<String, byte[]>();
    static File share, ftpHome;

    @BeforeClass
    public static void servers() throws Exception {
        File samba = tmp.newFolder("samba");
        smbd = GatewayServers.smbd(samba, 26201);
        share = new File(samba, "share");
        broker = TestBroker.start(tmp.newFolder("broker"), 26200, 0);
        for (String d : new String[] { "EMISSION", "QUEUE1" })
            TestBroker.startDestination(broker, d);
        ftpHome = tmp.newFolder("ftp");
        ftp = GatewayServers.ftp(26202, "26203-26209", ftpHome);
        http = GatewayServers.http(26210, put);
    }

    @AfterClass
    public static void stop() throws Exception {
        http.stop(0);
        ftp.stop();
        broker.shutdown();
        smbd.destroy();
        smbd.waitFor();
    }

    /**
     * The shipped definition name pointed at this test's servers: smbDir replaces the SMB directory,
     * ftpDir the FTP one, more holds further pairs of strings to replace.
     */
    static JmsGateway gateway(String name, String smbDir, String ftpDir, String... more) throws Exception {
        // The in and out SMB paths both map to smbDir, and the in and out FTP paths both map to
        // ftpDir, so the same two arguments serve reader and writer definitions alike. A null
        // directory is concatenated as the text "null".
        String[] r = new String[] { "<work-path>work/gw", "<work-path>" + tmp.getRoot() + "/work",
                "localhost:1099", "localhost:26200", "127.0.0.1:8089", "127.0.0.1:26210",
                "<user>gwuser<", "<user>" + smbUser() + "<",
                "127.0.0.1:1445/gwshare/in/", "127.0.0.1:26201/gwshare/" + smbDir + "/",
                "127.0.0.1:1445/gwshare/out/", "127.0.0.1:26201/gwshare/" + smbDir + "/",
                "127.0.0.1:2121/in", "127.0.0.1:26202/" + ftpDir, "127.0.0.1:2121/out", "127.0.0.1:26202/" + ftpDir };
        // The caller's extra pairs are appended after the fixed ones.
        String[] all = new String[r.length + more.length];
        System.arraycopy(r, 0, all, 0, r.length);
        System.arraycopy(more, 0, all, r.length, more.length);
        JmsGateway gw = new JmsGateway(conf(tmp.getRoot(), name, all).getPath());
        gw.start();
        return gw;
    }

    /** A directory of root with the given files (pairs of name and content). */
    static File dir(File root, String name, String... files) throws Exception {
        File d = new File(root, name);
        d.mkdirs();
        // Names and contents alternate. An odd count would make files[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2)
            Files.write(new File(d, files[i]).toPath(), files[i + 1].getBytes("ISO-8859-1"));
        return d;
    }

    static String big() throws Exception {
        // ISO-8859-1 maps each of the 10000 bytes to one character and back, so text written with
        // this string has exactly 10000 bytes.
        return new String(bytes(10000), "ISO-8859-1");
    }

    static QueueConnection queueConnection() throws Exception {
        return ((QueueConnectionFactory) Naming.lookup("rmi://localhost:26200/jeefs/FSQueueConnectionFactory"))
                .createQueueConnection("guest", "guest");
    }

    @Test
    public void smbToQueueTurnsEachFileIntoATextMessageAndDeletesIt() throws Exception {
        File in = dir(share, "q-in", "a.txt", "hello from smb");
        JmsGateway gw = gateway("gw-smb-queue.xml", "q-in", null);
        QueueConnection c = queueConnection();
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            c.start();
            Message m = s.createReceiver(s.createQueue("QUEUE1")).receive(20000);
            assertTrue(String.valueOf(m), m instanceof TextMessage);
            assertEquals("hello from smb", ((TextMessage) m).getText());
            assertEquals("a.txt", m.getStringProperty("FileName"));
            // Deletion comes after sending, so it is awaited rather than checked at once.
            await("a.txt deleted from the share", () -> !new File(in, "a.txt").exists());
            // size=N with the file kept on the share: one message, not one per poll
            dir(share, "k-in", "k.txt", "kept");
            // The second gateway runs alongside the first, so its name is changed. It keeps files
            // on the share, and its stable-message size=4 matches "kept", which is 4 bytes in
            // ISO-8859-1.
            JmsGateway keep = gateway("gw-smb-queue.xml", "k-in", null, "<name>smb-queue<", "<name>smb-keep<",
                    "<delete-on-read>true</delete-on-read>", "<delete-on-read>false</delete-on-read><stable-message>size=4</stable-message>");
            try {
                javax.jms.QueueReceiver r = s.createReceiver(s.createQueue("QUEUE1"));
                assertEquals("kept", ((TextMessage) r.receive(20000)).getText());
                // Four seconds without a second message shows that the kept file is not sent again
                // on later polls.
                assertNull("k.txt read again on a later poll", r.receive(4000));
            } finally {
                stopAndWait(keep);
            }
        } finally {
            c.close();
            stopAndWait(gw);
        }
    }

    @Test
    public void queueToSmbWritesEachMessageAsItsFileName() throws Exception {
        // The output directory is created before the gateway starts writing into it.
        File out = dir(share, "q-out");
        QueueConnection c = queueConnection();
        JmsGateway gw = gateway("gw-queue-smb.xml", "q-out", null);
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = s.createSender(s.createQueue("EMISSION"));
            TextMessage t = s.createTextMessage("text to smb");
            t.setStringProperty("FileName", "t.txt");
            sender.send(t);
            BytesMessage b = s.createBytesMessage();
            // 10000 bytes, the larger of the two bodies.
            b.writeBytes(bytes(10000));
            b.setStringProperty("FileName", "big.bin");
            sender.send(b);
            // Both the content and the full length are awaited, so the comparisons below don't
            // read a file that is still being written.
            await("t.txt and big.bin on the share",
                    () -> "text to smb".equals(text(new File(out, "t.txt"))) && new File(out, "big.bin").length() == 10000);
            assertEquals("text to smb", text(new File(out, "t.txt")));
            assertArrayEquals(bytes(10000), Files.readAllBytes(new File(out, "big.bin").toPath()));
        } finally {
            c.close();
            stopAndWait(gw);
        }
    }

    @Test
    public void smbToDirectoryCopiesEachFile() throws Exception {
        File in = dir(share, "d-in", "c.txt", "to a directory");
        File out = new File(tmp.getRoot(), "out-smb");
        // The definition's gw-out/smb target is replaced by a directory under the scratch root.
        JmsGateway gw = gateway("gw-smb-dir.xml", "d-in", null, ">gw-out/smb<", ">" + out + "<");
        try {
            await("c.txt in the directory", () -> "to a directory".equals(text(new File(out, "c.txt"))));
            await("c.txt deleted from the share", () -> !new File(in, "c.txt").exists());
        } finally {
            stopAndWait(gw);
        }
    }

    /** The large file goes through a transfer thread with a clone of the HTTP writer. */
    @Test
    public void smbToHttpPutsSmallAndLargeFilesToItsOwnUrl() throws Exception {
        // A small file and a 10000-byte file go to the same HTTP server. The test expects each at
        // its own URL, recorded under its own file name.
        dir(share, "h-in", "small.txt", "small one", "big.txt", big());
        JmsGateway gw = gateway("gw-smb-http.xml", "h-in", null);
        try {
            await("both files put", () -> put.containsKey("PUT small.txt") && put.containsKey("PUT big.txt"));
            assertEquals("small one", new String(put.get("PUT small.txt"), "ISO-8859-1"));
            assertArrayEquals(bytes(10000), put.get("PUT big.txt"));
        } finally {
            stopAndWait(gw);
        }
    }

    /** The FTP reader's own Url, User and Password must not redirect the SMB writer. */
    @Test
    public void ftpToSmbCopiesSmallAndLargeFilesIntoTheShare() throws Exception {
        // FTP directory fs-in is the source and share directory fs-out the target, passed as
        // ftpDir and smbDir.
        File in = dir(ftpHome, "fs-in", "small.txt", "small one", "big.txt", big());
        File out = dir(share, "fs-out");
        JmsGateway gw = gateway("gw-ftp-smb.xml", "fs-out", "fs-in");
        try {
            await("both files on the share", () -> "small one".equals(text(new File(out, "small.txt")))
                    && new File(out, "big.txt").length() == 10000);
            // The whole 10000-byte content is compared, not just its length.
            assertEquals(big(), text(new File(out, "big.txt")));
            await("both files deleted from the FTP directory", () -> in.list().length == 0);
        } finally {
            stopAndWait(gw);
        }
    }

    /** The SMB reader's own Url, User and Password must not redirect the FTP writer. */
    @Test
    public void smbToFtpCopiesSmallAndLargeFilesIntoTheFtpDirectory() throws Exception {
        // Share directory sf-in is the source and FTP directory sf-out the target.
        File in = dir(share, "sf-in", "small.txt", "small one", "big.txt", big());
        File out = dir(ftpHome, "sf-out");
        JmsGateway gw = gateway("gw-smb-ftp.xml", "sf-in", "sf-out");
        try {
            await("both files on the FTP server", () -> "small one".equals(text(new File(out, "small.txt")))
                    && new File(out, "big.txt").length() == 10000);
            assertEquals(big(), text(new File(out, "big.txt")));
            await("both files deleted from the share", () -> in.list().length == 0);
        } finally {
            stopAndWait(gw);
        }
    }

    /**
     * A content filter (first line starting with OK) keeps the other file back, and the post command
     * renames with %f at its start.
     */
    @Test
    public void smbReaderHonoursContentFiltersAndALeadingPercentFInPostCommands() throws Exception {
        // Only ok.txt has a first line starting with OK. The done subdirectory is created as the
        // target of the rename.
        File in = dir(share, "f-in", "ok.txt", "OK take me\n", "ko.txt", "KO leave me\n");
        new File(in, "done").mkdir();
        File out = new File(tmp.getRoot(), "out-filter");
        // The delete-on-read element is kept as it is, and the filter and the post command are
        // added right after it.
        JmsGateway gw = gateway("gw-smb-dir.xml", "f-in", null, ">gw-out/smb<", ">" + out + "<",
                "<delete-on-read>true</delete-on-read>",
                "<filter>line:1=^OK</filter><post-command>rename %f done/%f</post-command>");
        try {
            // ok.txt must be copied, present in done/ and gone from the input directory.
            await("ok.txt copied and moved into done/", () -> "OK take me\n".equals(text(new File(out, "ok.txt")))
                    && new File(in, "done/ok.txt").exists() && !new File(in, "ok.txt").exists());
            Thread.sleep(3000); // three more polls
            // ko.txt was neither copied nor moved, so the filter kept it out of every poll.
            assertFalse(new File(out, "ko.txt").exists());
            assertTrue(new File(in, "ko.txt").exists());
        } finally {
            stopAndWait(gw);
        }
    }
}
