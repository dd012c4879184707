/*
 * Publishes and subscribes through the topic connection factory bound in the RMI registry of a
 * TestBroker run in this JVM. One test stops the broker and starts a new one on the same folder
 * but another port, proving a durable subscription's pending message is kept in the broker's
 * files; the other checks selectors on plain and durable subscribers. connect opens a guest
 * connection with an optional client ID, and publish sends one text message carrying the
 * MyProperty value that selectors test. Each test unsubscribes its durable subscription before
 * closing, leaving no subscription behind.
 */
package zenvizo.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.rmi.Naming;

import javax.jms.InvalidSelectorException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.TestBroker;

/** Topics through the bound factory: durable subscriptions across a broker restart, and selectors on subscribers. */
public class TopicMessagingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JMS requires the client ID to be set right after the connection is created, before any other
     * use, and a durable subscriber needs one.
     */
    static TopicConnection connect(int port, String clientId) throws Exception {
        TopicConnectionFactory f = (TopicConnectionFactory) Naming.lookup("rmi://localhost:" + port + "/jeefs/FSTopicConnectionFactory");
        TopicConnection c = f.createTopicConnection("guest", "guest");
        if (clientId != null)
            c.setClientID(clientId);
        return c;
    }

    /**
     * A publisher per message, closed after sending, so no producer outlives the call.
     */
    static void publish(TopicSession s, Topic t, String text, String prop) throws Exception {
        TopicPublisher p = s.createPublisher(t);
        TextMessage m = s.createTextMessage(text);
        m.setStringProperty("MyProperty", prop);
        p.publish(m);
        p.close();
    }

    @Test
    public void durableSubscriptionKeepsPendingMessagesAcrossRestart() throws Exception {
        File dir = tmp.getRoot();
        FSBroker first = TestBroker.start(dir, 23101, 0);
        try {
            TestBroker.startDestination(first, "TOPIC1");
            TopicConnection c = connect(23101, "durable-client");
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic t = s.createTopic("TOPIC1");
            // Created and closed at once, so the durable subscription is inactive when the message
            // is published.
            s.createDurableSubscriber(t, "keep").close();
            TopicSubscriber live = s.createSubscriber(t);
            c.start();
            publish(s, t, "pending", "p");
            // once a subscriber has it, the message is listed for every subscription, the closed durable one too
            assertEquals("pending", ((TextMessage) live.receive(10000)).getText());
            c.close();
        } finally {
            first.shutdown();
        }
        // A new port with the same folder: only the files carry the subscription and its message
        // over.
        FSBroker second = TestBroker.start(dir, 23102, 0);
        try {
            TestBroker.startDestination(second, "TOPIC1");
            // The same client ID and name "keep" identify the old durable subscription.
            TopicConnection c = connect(23102, "durable-client");
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber sub = s.createDurableSubscriber(s.createTopic("TOPIC1"), "keep");
            c.start();
            TextMessage got = (TextMessage) sub.receive(10000);
            // receive returns null on timeout, which is what losing the message would look like.
            assertNotNull("pending message lost over the restart", got);
            assertEquals("pending", got.getText());
            // The subscriber is closed first because JMS refuses to unsubscribe a durable
            // subscription still in use.
            sub.close();
            s.unsubscribe("keep");
            c.close();
        } finally {
            second.shutdown();
        }
    }

    @Test
    public void selectorsOnSubscribers() throws Exception {
        FSBroker broker = TestBroker.start(tmp.getRoot(), 23103, 0);
        try {
            TestBroker.startDestination(broker, "TOPIC1");
            TopicConnection c = connect(23103, "selector-client");
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic t = s.createTopic("TOPIC1");
            try {
                // A malformed selector is refused when the subscriber is created, before any
                // message.
                s.createSubscriber(t, "MyProperty = ", false);
                fail("a malformed selector must be refused");
            } catch (InvalidSelectorException expected) {
            }
            // All three exist before publishing, so each sees both messages and filters them
            // itself.
            TopicSubscriber all = s.createSubscriber(t);
            TopicSubscriber chosen = s.createSubscriber(t, "MyProperty = 'yes'", false);
            TopicSubscriber durable = s.createDurableSubscriber(t, "chosen", "MyProperty = 'yes'", false);
            c.start();
            publish(s, t, "skipped", "no");
            publish(s, t, "wanted", "yes");
            // The subscriber without a selector gets both messages in publish order.
            assertEquals("skipped", ((TextMessage) all.receive(10000)).getText());
            assertEquals("wanted", ((TextMessage) all.receive(10000)).getText());
            assertEquals("wanted", ((TextMessage) chosen.receive(10000)).getText());
            assertEquals("wanted", ((TextMessage) durable.receive(10000)).getText());
            // A 1 s receive returning null proves "skipped" was filtered out rather than queued
            // behind.
            assertNull(chosen.receive(1000));
            assertNull(durable.receive(1000));
            durable.close();
            s.unsubscribe("chosen");
            c.close();
        } finally {
            broker.shutdown();
        }
    }
}
