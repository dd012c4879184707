/*
 * Starts a broker whose QUEUE1 keeps acknowledged messages in a backup directory, then fills
 * QUEUE1 with three text messages and a MIME mail wrapped in an ObjectMessage. The single test
 * drives the web console over HTTP with ConsoleClient to list, view, download and delete those
 * messages, and to browse the backup directory. Links are pulled out of the returned HTML with
 * regular expressions, so the assertions depend on the console's exact markup. The steps depend on
 * their order: each deletion changes what the later lists and file checks find.
 */
package zenvizo.jms.server.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.MailMessage;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/**
 * Job 4: browse the messages of a destination and its backup directory, view one (properties
 * and body; a mail with its parts), download it, delete one or several.
 */
public class ConsoleBrowseTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static FSBroker broker;
    static File acked;

    @BeforeClass
    public static void start() throws Exception {
        // The base is set before the broker starts; the test later expects the destination's files
        // under <root>/dest/QUEUE1.
        System.setProperty("zenvizo.base", tmp.getRoot().getPath());
        acked = new File(tmp.getRoot(), "acked");
        // The first port is the RMI registry used for sending; the second is the console's HTTP
        // port that ConsoleClient uses.
        File conf = TestBroker.config(tmp.getRoot(), 25121, 25122);
        String xml = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1);
        // acknowledged messages of QUEUE1 are kept in a backup directory
        xml = xml.replace("<name>QUEUE1</name>", "<name>QUEUE1</name><on-acknowledge>" + acked.getPath() + "</on-acknowledge>");
        Files.write(conf.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
        broker = TestBroker.start(conf);
        TestBroker.startDestination(broker, "QUEUE1");

        QueueConnectionFactory f = (QueueConnectionFactory) Naming.lookup("rmi://localhost:25121/jeefs/FSQueueConnectionFactory");
        QueueConnection c = f.createQueueConnection("guest", "guest");
        QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("QUEUE1");
        QueueSender sender = s.createSender(q);
        // Sending works before start(); only the receive needs the started connection. In an
        // AUTO_ACKNOWLEDGE session, receiving "done" acknowledges it, so it should end up in the
        // backup directory rather than the live queue.
        sender.send(text(s, "done", "consumed"));
        c.start();
        assertEquals("consumed", ((TextMessage) s.createReceiver(q).receive(10000)).getText());
        // A second connection sends the messages that stay unconsumed; the console lists and
        // deletes these four.
        c.close();
        c = f.createQueueConnection("guest", "guest");
        s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        sender = s.createSender(q);
        for (String n : new String[] { "m1", "m2", "m3" })
            sender.send(text(s, n, "body of " + n));
        String mime = "From: alice@example.org\r\nTo: bob@example.org\r\nSubject: the report\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nplease find it attached\r\n"
                + "--b1\r\nContent-Type: text/plain; name=\"report.txt\"\r\nContent-Disposition: attachment; filename=\"report.txt\"\r\n\r\n"
                + "the numbers\r\n--b1--\r\n";
        File attachments = new File(tmp.getRoot(), "attachments");
        attachments.mkdirs();
        MailMessage mail = new MailMessage(attachments, "mail1", new ByteArrayInputStream(mime.getBytes(StandardCharsets.ISO_8859_1)));
        javax.jms.ObjectMessage om = s.createObjectMessage(mail);
        // The console lists each message under its FileName property, and the links that link()
        // picks end with that name.
        om.setStringProperty("FileName", "mail1");
        sender.send(om);
        c.close();
    }

    /**
     * Every text message gets a FileName, used as its console name, and a Customer property that
     * the view page must show.
     */
    static TextMessage text(QueueSession s, String name, String body) throws Exception {
        TextMessage m = s.createTextMessage(body);
        m.setStringProperty("FileName", name);
        m.setStringProperty("Customer", "ACME");
        return m;
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.shutdown();
    }

    /** The links of a page with this action, by file name. */
    static List<String> links(String page, String action) {
        List<String> l = new ArrayList<>();
        // Captures the href of each jeefsView.jsp link with the given ACTION, up to the first
        // space or '>'. The action is inserted into the pattern unescaped, so callers pass plain
        // words such as view, get or delete.
        Matcher m = Pattern.compile("<a href=(jeefsView\\.jsp\\?[^ >]*&ACTION=" + action + "&NAME=[^ >]*)>").matcher(page);
        while (m.find())
            l.add(m.group(1));
        return l;
    }

    /**
     * Matching on "/" plus the name keeps m1 from matching a name that merely ends in m1. The
     * leading "/" added to the result makes it a path ConsoleClient.get accepts. The thrown error
     * carries the whole page to show which links were there.
     */
    static String link(String page, String action, String file) {
        for (String l : links(page, action))
            if (l.endsWith("/" + file))
                return "/" + l;
        throw new AssertionError(action + " " + file + " in " + page);
    }

    @Test
    public void browsesViewsDownloadsAndDeletesMessages() throws Exception {
        ConsoleClient c = new ConsoleClient(25122);
        String index = c.logon("admin", "admin").body();
        assertTrue(index.contains("<a href=jeefsInspect.jsp?NAME=QUEUE1 class=darkColor>View</a>"));
        String list = c.get("/jeefsInspect.jsp?NAME=QUEUE1").body();
        for (String n : new String[] { "m1", "m2", "m3", "mail1" })
            assertTrue(n, list.contains("<td><b>" + n + "</b></td>"));
        // Four view links, one each for m1, m2, m3 and mail1; "done" was consumed and is not in
        // the live list.
        assertEquals(4, links(list, "view").size());

        // a text message: its properties and its body
        String view = c.get(link(list, "view", "m1")).body();
        // (?s) lets ".*" span the page's line breaks, so the row can sit anywhere in the page.
        assertTrue(view, view.matches("(?s).*<tr><td><b>Customer</b></td><td>ACME</td><td>String</td></tr>.*"));
        assertTrue(view, view.contains("<pre>\r\nbody of m1"));

        // a mail with its text and its attachment
        view = c.get(link(list, "view", "mail1")).body();
        assertTrue(view, view.contains("Mail message 'mail1'"));
        assertTrue(view, view.contains("<th align=right>Subject</th><td>&nbsp;the report</td>"));
        assertTrue(view, view.contains("alice@example.org") && view.contains("bob@example.org"));
        assertTrue(view, view.contains("please find it attached"));
        // The attachment link names the first attachment by ATT=0 and is shown with the
        // attachment's file name.
        Matcher a = Pattern.compile("<a href=\"(jeefsView\\.jsp\\?ACTION=view&JMS=QUEUE1&NAME=[^\"]*&ATT=0)\">report.txt</a>").matcher(view);
        assertTrue(view, a.find());
        assertTrue(c.get("/" + a.group(1)).body().contains("the numbers"));

        // download
        HttpResponse<byte[]> got = c.getBytes(link(list, "get", "m2"));
        assertEquals("body of m2", new String(got.body(), StandardCharsets.ISO_8859_1));
        assertEquals("attachment; filename=\"m2\"", got.headers().firstValue("Content-Disposition").get());

        // delete one, then the two others checked in the list
        File dest = new File(tmp.getRoot(), "dest/QUEUE1");
        // Deleting through the console removes the message file from the destination directory.
        assertTrue(c.get(link(list, "delete", "m1")).body().contains("JMS Message m1 deleted"));
        assertFalse(new File(dest, "m1").exists());
        list = c.get("/jeefsInspect.jsp?NAME=QUEUE1").body();
        assertFalse(list.contains("<td><b>m1</b></td>"));
        // The DELGRP form selects messages by the absolute paths of their files. Only m2 and m3
        // are checked, so mail1 must survive.
        ConsoleClient.Form f = c.form("DELGRP");
        f.setAll("DEL", new File(dest, "m2").getAbsolutePath(), new File(dest, "m3").getAbsolutePath());
        assertTrue(f.submit("DELGRP").body().contains("2 JMS Messages deleted"));
        assertFalse(new File(dest, "m2").exists());
        assertFalse(new File(dest, "m3").exists());
        assertTrue(new File(dest, "mail1").exists());

        // the backup directory of the acknowledged messages, from the index
        Matcher onack = Pattern.compile("href=(jeefsInspect\\.jsp\\?TYPE=ONACK&NAME=QUEUE1&DIR=[^ >]*)>acked</a>").matcher(index);
        assertTrue(index, onack.find());
        list = c.get("/" + onack.group(1)).body();
        assertTrue(list, list.contains("<td><b>done</b></td>"));
        // replaceAll keeps only the text between "<pre>" + CRLF and CRLF + "</pre>". If the page
        // does not match, the whole page is returned and the comparison fails.
        assertEquals("consumed", c.get(link(list, "view", "done")).body().replaceAll("(?s).*<pre>\r\n(.*?)\r\n</pre>.*", "$1"));

        // a file outside the destination is not shown, downloaded or deleted; a message of its backup directory can be deleted
        File other = tmp.newFile("other.txt");
        Files.write(other.toPath(), "outside".getBytes(StandardCharsets.ISO_8859_1));
        // The path points outside both the destination and its backup directory, so all three
        // actions must refuse it and the file must still exist.
        for (String action : new String[] { "view", "get", "delete" })
            assertTrue(action, c.get("/jeefsView.jsp?JMS=QUEUE1&ACTION=" + action + "&NAME=" + other.getAbsolutePath()).body()
                    .contains("<h1>other.txt is not a file of QUEUE1</h1>"));
        assertTrue(other.exists());
        // list now holds the backup listing, so this delete link removes "done" from the acked
        // directory.
        assertTrue(c.get(link(list, "delete", "done")).body().contains("JMS Message done deleted"));
        assertFalse(new File(acked, "done").exists());
    }
}
