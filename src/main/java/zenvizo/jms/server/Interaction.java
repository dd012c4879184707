/*
 * Declares the server-side operations on one destination: setup, sending a message and getting
 * back its stored file, receiving with a timeout and selector, registering listeners,
 * acknowledging or recovering by consumer and message ID, and committing or rolling back sends
 * grouped by a transaction ID.
 */
package zenvizo.jms.server;

import java.io.File;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import zenvizo.jms.server.conf.DestinationDefinition;

public interface Interaction
{
    public void initialize()
        throws Exception;

    public Destination getDestination();

    public String getDestinationName();

    public String getPath();

    public void start();

    /**
     * Receive the next message
     * @return the received message
     */
    public Message receive(
                long timeout,
                String selector,
                ReceiveListener receiveListener)
            throws JMSException;

    /**
     * Send a message
     * @return the file
     */
    public File send(
                Message msg,
                int priority,
                int deliveryMode,
                long ttl,
                boolean tx,
                String txId) throws JMSException;

    public void addMessageListener(
                ServerMessageListener messageListener,
                String selector,
                String id)
            throws JMSException;

    public boolean hasMessageListener();

    /**
     * Closes this interaction
     */
    public void close();

    public void acknowledge(
                String consumerId,
                String messageId)
            throws JMSException;

    public void commitSend(String txId)
            throws JMSException;

    public void rollbackSend(String txId)
            throws JMSException;

    public void recover(
                String consumerId,
                String messageId)
            throws JMSException;

    public void setErrorListener(ErrorListener errorListener);

    public DestinationDefinition getDefinition();
    
    /**
     * Both callbacks name the message by its data file, the kind of value send returns.
     */
    public void messageCompleted(File file) throws JMSException;
    
    public void messageAborted(File file);
}
