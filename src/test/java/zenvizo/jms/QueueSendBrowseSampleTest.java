/*
 * Starts a broker on registry port 1099 with EMISSION, whose messages appear as files in
 * dest/EMISSION, each with a control file at work/jeefs/EMISSION/received/NAME.ctrl. The first
 * test runs JmsQSnd once per message type and checks each control file for the properties the
 * sample sets and for the absence of the not-commited and not-ready markers. The second sends
 * three messages, runs JmsBrw on EMISSION and compares its report with the directory, which
 * browsing must leave unchanged. Both tests share the broker, so counts are taken from what is
 * already there.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.client.JmsBrw;
import zenvizo.jms.client.JmsQSnd;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/** JmsQSnd and JmsBrw, which fix their registry on port 1099, against conf/jeefs.xml with EMISSION started. */
public class QueueSendBrowseSampleTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static FSBroker broker;
    static File emission;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = TestBroker.start(tmp.getRoot(), 1099, 0);
        TestBroker.startDestination(broker, "EMISSION");
        emission = new File(tmp.getRoot(), "dest/EMISSION");
    }

    @AfterClass
    public static void stopBroker() {
        broker.shutdown();
    }

    /**
     * ISO-8859-1 keeps each byte as one char, so file contents compare exactly.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    static String control(String name) throws Exception {
        return read(new File(tmp.getRoot(), "work/jeefs/EMISSION/received/" + name + ".ctrl"));
    }

    @Test(timeout = 60000)
    public void jmsQSndSendsEachTypeAsOneFileWithItsProperties() throws Exception {
        File body = tmp.newFile("body.txt");
        Files.write(body.toPath(), "file body".getBytes(StandardCharsets.ISO_8859_1));
        int before = emission.list().length;
        // Two T messages plus one of each of the five other type arguments make the 7 new files
        // counted below; the last type argument is the path of a file.
        ScriptTest.run(() -> JmsQSnd.main(new String[] { "2", "T" }));
        for (final String type : new String[] { "B", "M", "O", "S", body.getPath() })
            ScriptTest.run(() -> JmsQSnd.main(new String[] { "1", type }));
        String[] names = emission.list();
        assertEquals(before + 7, names.length);
        boolean map = false;
        for (String name : names) {
            String ctrl = control(name);
            assertTrue(ctrl, ctrl.contains("string-property.FileName=hello"));
            assertTrue(ctrl, ctrl.contains("string-property.MyProperty=dummy"));
            assertTrue(ctrl, ctrl.contains("string-property.JMSXProducerTXID=TX"));
            assertFalse(ctrl, ctrl.contains("not-commited") || ctrl.contains("not-ready"));
            if (ctrl.contains("FSMapMessage")) {
                // A map message's body file holds one name, tab, value line per entry.
                assertEquals("message\tMap Hello World!\nloop\t1\n", read(new File(emission, name)));
                map = true;
            }
        }
        assertTrue(map);
    }

    @Test(timeout = 60000)
    public void jmsBrwListsTextBytesAndStreamMessagesAndClosesCleanly() throws Exception {
        for (final String type : new String[] { "T", "B", "S" })
            ScriptTest.run(() -> JmsQSnd.main(new String[] { "1", type }));
        int files = emission.list().length;
        String[] printed = ScriptTest.run(() -> JmsBrw.main(new String[] { "-q", "EMISSION" }));
        // The browser's count must equal the number of files, and every listed message shows
        // MyProperty=dummy once.
        assertTrue(printed[1], printed[1].contains("FOUND : " + files));
        assertFalse(printed[1], printed[1].contains("Exception"));
        assertEquals(files, ScriptTest.count(printed[0], "MyProperty=dummy"));
        assertTrue(printed[0], printed[0].contains("Hello World! 1"));
        assertTrue(printed[0], printed[0].contains("Bytes Hello World! 1"));
        // the stream message's body: one String, the date written by JmsQSnd S
        assertTrue(printed[0], Pattern.compile("(?m)^\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d \\S+ \\d{4}$").matcher(printed[0]).find());
        // Browsing left every file in place.
        assertEquals(files, emission.list().length);
    }
}
