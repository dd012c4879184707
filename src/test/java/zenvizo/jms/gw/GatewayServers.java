package zenvizo.jms.gw;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: the servers the gateways talk to, all on 127.0.0.1, and the shipped gateway
 * definitions pointed at them.
 */
public class GatewayServers {

    /** Apache FtpServer: user guest/guest with write access to home, passive ports pasv ("from-to"). */
    public static FtpServer ftp(int port, String pasv, File home) throws Exception {
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassivePorts(pasv);
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        server.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // Clear text, so the saved password "guest" is compared as given.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager um = users.createUserManager();
        BaseUser guest = new BaseUser();
        guest.setName("guest");
        guest.setPassword("guest");
        guest.setHomeDirectory(home.getAbsolutePath());
        // WritePermission allows uploads, deletes and renames; 0, 0 set no cap on logins in total
        // or per address, so several sessions can be open at once.
        guest.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
        um.save(guest);
        server.setUserManager(um);
        FtpServer ftp = server.createServer();
        ftp.start();
        return ftp;
    }

    /** The SMB user of the smbd started by smbd(): the user running the tests. */
    public static String smbUser() {
        return System.getProperty("user.name");
    }

    /**
     * Debian's smbd as a child process of this JVM, run by the user running the tests: SMB1 (NT1, which
     * jcifs 1.3.17 needs) on 127.0.0.1:port, share gwshare on dir/share, user smbUser() with password
     * gwpass, all of Samba's state in dir.
     */
    public static Process smbd(File dir, int port) throws Exception {
        // Fails rather than skips, so a missing samba cannot pass unnoticed.
        if (!new File("/usr/sbin/smbd").canExecute())
            fail("/usr/sbin/smbd not found: the SMB tests need Debian's samba (apt-get install -y samba)");
        String base = dir.getAbsolutePath();
        // Every directory smb.conf names must exist before pdbedit or smbd runs.
        for (String d : new String[] { "lock", "state", "cache", "private", "pid", "ncalrpc", "share" })
            new File(dir, d).mkdirs();
        String conf = "[global]\n"
                + "  server role = standalone server\n"
                + "  server min protocol = NT1\n"
                + "  ntlm auth = yes\n"
                + "  smb ports = " + port + "\n"
                + "  interfaces = 127.0.0.1\n"
                + "  bind interfaces only = yes\n"
                + "  disable netbios = yes\n"
                + "  map to guest = Never\n"
                + "  load printers = no\n"
                + "  printing = bsd\n"
                + "  printcap name = /dev/null\n"
                + "  disable spoolss = yes\n"
                + "  lock directory = " + base + "/lock\n"
                + "  state directory = " + base + "/state\n"
                + "  cache directory = " + base + "/cache\n"
                + "  private dir = " + base + "/private\n"
                + "  pid directory = " + base + "/pid\n"
                + "  ncalrpc dir = " + base + "/ncalrpc\n"
                + "  passdb backend = tdbsam:" + base + "/private/passdb.tdb\n"
                + "  log file = " + base + "/smbd.log\n"
                + "[gwshare]\n"
                + "  path = " + base + "/share\n"
                + "  read only = no\n";
        File smbConf = new File(dir, "smb.conf");
        Files.write(smbConf.toPath(), conf.getBytes(StandardCharsets.ISO_8859_1));
        // -t reads the password twice from standard input.
        Process pdbedit = new ProcessBuilder("pdbedit", "-s", smbConf.getPath(), "-a", "-u", smbUser(), "-t")
                .redirectErrorStream(true).redirectOutput(new File(dir, "pdbedit.out")).start();
        // Closing standard input after the two lines lets pdbedit see the end of input.
        try (OutputStream in = pdbedit.getOutputStream()) {
            in.write("gwpass\ngwpass\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        if (pdbedit.waitFor() != 0)
            fail("pdbedit: " + new String(Files.readAllBytes(new File(dir, "pdbedit.out").toPath())));
        // smbd leads its own process group: it ends by signalling its whole group, which must not be this JVM's
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-s", smbConf.getPath(), "--foreground", "--debug-stdout").redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // Up to 100 attempts, each a 200 ms connect and a 100 ms sleep; it stops early if smbd has
        // exited.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return smbd;
            } catch (Exception notYet) {
                if (!smbd.isAlive())
                    break;
                Thread.sleep(100);
            }
        }
        smbd.destroy();
        fail("smbd did not start: " + new String(Files.readAllBytes(new File(dir, "smbd.out").toPath())));
        // fail always throws; the return only satisfies Java's rule that the method returns a
        // value.
        return null;
    }

    /**
     * The JDK's HTTP server: each request is kept in got under "METHOD file-name" (the header) for PUT
     * and POST, under "GET query" for GET, with its body, and answered 200 "ok".
     */
    public static HttpServer http(int port, Map<String, byte[]> got) throws Exception {
        // Backlog 0 means the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", x -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = x.getRequestBody()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0;)
                    body.write(b, 0, n);
            }
            // Raw query so the encoding is kept as sent, e.g. "GET name=GET&text=a+b%26c";
            // otherwise e.g. "PUT PUT.xml". A repeated key replaces the earlier body.
            String key = x.getRequestMethod() + " " + ("GET".equals(x.getRequestMethod())
                    ? x.getRequestURI().getRawQuery() : x.getRequestHeaders().getFirst("file-name"));
            got.put(key, body.toByteArray());
            byte[] ok = "ok".getBytes(StandardCharsets.ISO_8859_1);
            x.sendResponseHeaders(200, ok.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(ok);
            }
        });
        http.start();
        return http;
    }

    /** The shipped conf/NAME with each pair of strings of replace replaced (where found), written into a new folder of dir. */
    public static File conf(File dir, String name, String... replace) throws Exception {
        // ISO-8859-1 both ways maps each byte to one char, so every byte not replaced is written
        // back unchanged.
        String xml = new String(Files.readAllBytes(new File("conf", name).toPath()), StandardCharsets.ISO_8859_1);
        // Pairs are applied in order to every occurrence, so later pairs see the results of
        // earlier ones; an odd count throws.
        for (int i = 0; i < replace.length; i += 2)
            xml = xml.replace(replace[i], replace[i + 1]);
        // A new folder for each call, so definitions of the same name made in one test never
        // overwrite one another.
        File file = new File(Files.createTempDirectory(dir.toPath(), "conf").toFile(), name);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /**
     * Closes a gateway and waits for its thread to end: a receive under way when it closes may still
     * take a message, and the next test's message must not be that one.
     */
    public static void stopAndWait(JmsGateway gw) throws InterruptedException {
        gw.close();
        // Waits at most 30 s and returns silently if the thread is still running.
        gw.join(30000);
    }

    /** Waits up to 20 s for done to be true. */
    public static void await(String what, Callable<Boolean> done) throws Exception {
        // done is checked before the first sleep, then every 100 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
            if (done.call())
                return;
        fail("timed out waiting for " + what);
    }

    /** A file's content as ISO-8859-1 text, or null when it is missing. */
    public static String text(File f) throws Exception {
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : null;
    }

    /** count bytes of a repeated pattern (a large file: over MinSizeBeforeLaunchThread, 4096). */
    public static byte[] bytes(int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++)
            b[i] = (byte) ('a' + i % 26);
        return b;
    }
}
