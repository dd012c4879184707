/*
 * Delivers one topic entry to one subscriber: process marks the entry as in processing and
 * awaiting acknowledgement, builds the message, then either delivers it on the calling thread or
 * calls start, after which run delivers it.
 */
package zenvizo.jms.server;

public class TopicMessageProcessor extends MessageProcessor
{

    TopicMessageProcessor(NamedEntry e, FSTopicInteraction inte)
    {
        super(e, inte);
    }

    boolean process(Subscriber subs)
    {
        // The processing state is keyed by the subscriber's hashCode, and the entry joins the ack
        // wait list before the message is built.
        entry.setProcessing(subs.hashCode(), NamedEntry.PROCESSING);
        interact.addToWaitAck(entry);

        listener = subs.getMessageListener();
        try
        {
            msg = createMessage();
        }
        catch (Exception x)
        {
            logError("jeefs.message.error", x);
            x.printStackTrace();
            if(listener instanceof MessageListenerWrapper)
                ((MessageListenerWrapper)listener).endProcess("");
            return false;
        }

        try
        {
            // Delivery to a ReceiveListener is synchronous and is the only path that returns true.
            if(listener instanceof ReceiveListener)
            {
                listener.onMessage(msg);
                return true;
            }
            start();
        }
        catch (Exception x)
        {
            logError("jeefs.message.error", x);
            x.printStackTrace();
        }

        return false;
    }

    public void run()
    {
        try
        {
            listener.onMessage(msg);
        }
        catch (Exception x)
        {
            logError("jeefs.listener.error", x);
            x.printStackTrace();
        }
    }

}
