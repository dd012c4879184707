/*
 * Stand-in for the old selector API's fr.dyade.aaa.mom.messages.Message (the message header and
 * properties a JMS selector is evaluated against). It fills a joram-shared
 * org.objectweb.joram.shared.messages.Message, which fr.dyade.aaa.mom.selectors.Selector hands to
 * joram-shared's selector.
 */
package fr.dyade.aaa.mom.messages;

import org.objectweb.joram.shared.DestinationConstants;

/**
 * Message header and properties seen by a selector, kept in a joram-shared message.
 */
public class Message
{
  private final org.objectweb.joram.shared.messages.Message shared =
    new org.objectweb.joram.shared.messages.Message();

  /** JMSTimestamp */
  public void setTimestamp(long timestamp)
  {
    shared.timestamp = timestamp;
  }

  /** JMSPriority */
  public void setPriority(int priority)
  {
    shared.priority = priority;
  }

  /** JMSExpiration */
  public void setExpiration(long expiration)
  {
    shared.expiration = expiration;
  }

  /** JMSMessageID */
  public void setIdentifier(String id)
  {
    shared.id = id;
  }

  /** JMSCorrelationID */
  public void setCorrelationId(String correlationId)
  {
    shared.correlationId = correlationId;
  }

  /** JMSReplyTo: a queue or a topic name */
  public void setReplyTo(String name, boolean queue)
  {
    shared.setReplyTo(name, queue ? DestinationConstants.QUEUE_TYPE : DestinationConstants.TOPIC_TYPE);
  }

  /** A message property (Boolean, Number or String; other values are kept as their string) */
  public void setObjectProperty(String name, Object value)
  {
    shared.setProperty(name, value);
  }

  /** The joram-shared message the selector is evaluated against. */
  public org.objectweb.joram.shared.messages.Message getSharedMessage()
  {
    return shared;
  }
}
