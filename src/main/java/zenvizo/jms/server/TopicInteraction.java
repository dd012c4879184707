/*
 * Declares the topic-side operations of an interaction: subscribers are created from a topic name,
 * a selector and a noLocal flag, and are looked up or removed by client ID plus id.
 */
package zenvizo.jms.server;

import javax.jms.JMSException;

public interface TopicInteraction extends Interaction
{
    Subscriber createSubscriber(String clientID,
                                String topicName,
                                String messageSelector,
                                boolean noLocal,
                                String id) throws JMSException;

    Subscriber getSubscriber(String clientID, String id);

    Subscriber removeSubscriber(String clientID, String id);

    Subscriber freeSubscriber(String id);
}
