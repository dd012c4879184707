/*
 * Tests temporary queues and topics on a broker run in this JVM by TestBroker, reached through
 * connection factories looked up in its RMI registry. Each test starts the broker on its own port
 * and temporary folder, starts the temporary destinations, creates, uses and deletes one, and
 * shuts the broker down in finally. The broker keeps one directory per temporary destination under
 * work/jeefs/tmp, so the tests check that folder to see a destination exist and then vanish once
 * deleted.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.rmi.Naming;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.client.JmsQTmp;
import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/** Temporary queues and topics, started behind the licence check (TestBroker.startTemporaries). */
public class TemporaryDestinationTest {

    /**
     * A non-static rule gives each test a fresh folder, so broker files from one test never show
     * up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jmsQTmpSendsReadsBackAndDeletes() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 11099, 0); // JmsQTmp looks up localhost:11099
        // Temporary destinations are started as a step of their own after the broker, before any
        // client asks for one.
        TestBroker.startTemporaries(broker);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Autoflush makes every line JmsQTmp prints reach buf before the assertions read it.
            System.setOut(new PrintStream(buf, true));
            // With argument 2 the run ends by throwing: "Hello World! 1" is printed but never
            // "Hello World! 2", because the final receive goes to a queue already deleted.
            JmsQTmp.main(new String[] { "2" });
            fail("the last receive is on the deleted queue");
        } catch (InvalidDestinationException x) {
            // Only the tail is checked, since the message starts with the generated queue name.
            assertTrue(x.getMessage(), x.getMessage().endsWith(":queue:false : not found"));
        } finally {
            // Restored in finally so the failing path gives stdout back too, and before shutdown
            // so broker output is not captured.
            System.setOut(out);
            broker.shutdown();
        }
        String printed = buf.toString();
        assertTrue(printed, printed.contains("FileName=hello"));
        assertTrue(printed, printed.contains("Hello World! 1"));
        assertFalse(printed, printed.contains("Hello World! 2"));
        // list() gives null when the tmp folder was never created, which counts the same as an
        // empty folder.
        String[] left = new File(dir, "work/jeefs/tmp").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void requestAndReplyThroughATemporaryQueue() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 23121, 0);
        try {
            TestBroker.startDestination(broker, "QUEUE1");
            TestBroker.startTemporaries(broker);
            // The factory is bound under jeefs/FSQueueConnectionFactory in the registry on the
            // broker's port.
            QueueConnectionFactory f = (QueueConnectionFactory) Naming.lookup("rmi://localhost:23121/jeefs/FSQueueConnectionFactory");

            QueueConnection requester = f.createQueueConnection("guest", "guest");
            QueueSession rs = requester.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            TemporaryQueue replyTo = rs.createTemporaryQueue();
            assertTrue(new File(dir, "work/jeefs/tmp/" + replyTo.getQueueName()).isDirectory());
            QueueReceiver replies = rs.createReceiver(replyTo);
            TextMessage request = rs.createTextMessage("question");
            request.setJMSReplyTo(replyTo);
            rs.createSender(rs.createQueue("QUEUE1")).send(request);
            // Sending works on a stopped connection; only delivery to replies waits for start().
            requester.start();

            QueueConnection responder = f.createQueueConnection("guest", "guest");
            QueueSession ss = responder.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Started before receive(10000), or delivery would not begin and the receive would
            // time out with null.
            responder.start();
            TextMessage got = (TextMessage) ss.createReceiver(ss.createQueue("QUEUE1")).receive(10000);
            assertEquals("question", got.getText());
            // The reply-to travels inside the message and comes back as a TemporaryQueue with the
            // same name, so the responder can send to it without knowing it.
            Destination back = got.getJMSReplyTo();
            assertTrue(back instanceof TemporaryQueue);
            assertEquals(replyTo.getQueueName(), ((Queue) back).getQueueName());
            // the owner session comes back with it: the text is name:queue:true:session
            assertTrue(back.toString(), back.toString().startsWith(replyTo.getQueueName() + ":queue:true:Proxy"));
            TextMessage answer = ss.createTextMessage("answer");
            // The request's message ID as correlation ID ties the reply to its request; checked on
            // the requester side below.
            answer.setJMSCorrelationID(got.getJMSMessageID());
            ss.createSender((Queue) back).send(answer);

            TextMessage reply = (TextMessage) replies.receive(10000);
            assertEquals("answer", reply.getText());
            assertEquals(got.getJMSMessageID(), reply.getJMSCorrelationID());
            // The receiver is closed first because JMS refuses to delete a temporary destination
            // that still has consumers.
            replies.close();
            replyTo.delete();
            assertFalse(new File(dir, "work/jeefs/tmp/" + replyTo.getQueueName()).exists());
            requester.close();
            responder.close();
        } finally {
            broker.shutdown();
        }
    }

    @Test
    public void temporaryTopicIsDeleted() throws Exception {
        File dir = tmp.getRoot();
        FSBroker broker = TestBroker.start(dir, 23122, 0);
        try {
            TestBroker.startTemporaries(broker);
            TopicConnectionFactory f = (TopicConnectionFactory) Naming.lookup("rmi://localhost:23122/jeefs/FSTopicConnectionFactory");
            TopicConnection c = f.createTopicConnection("guest", "guest");
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TemporaryTopic t = s.createTemporaryTopic();
            // The subscriber must exist before publishing: a non-durable topic subscriber only
            // gets messages published while it is subscribed.
            TopicSubscriber sub = s.createSubscriber(t);
            c.start();
            s.createPublisher(t).publish(s.createTextMessage("to the temporary topic"));
            assertEquals("to the temporary topic", ((TextMessage) sub.receive(10000)).getText());
            // Closed before delete() for the same reason as with queues: no consumer may be left.
            sub.close();
            assertTrue(new File(dir, "work/jeefs/tmp/" + t.getTopicName()).isDirectory());
            t.delete();
            assertFalse(new File(dir, "work/jeefs/tmp/" + t.getTopicName()).exists());
            // Either creating the publisher or publishing may raise the JMSException, so both sit
            // inside the try.
            try {
                s.createPublisher(t).publish(s.createTextMessage("too late"));
                fail("publishing to a deleted temporary topic");
            } catch (JMSException expected) {
            }
            c.close();
        } finally {
            broker.shutdown();
        }
    }
}
