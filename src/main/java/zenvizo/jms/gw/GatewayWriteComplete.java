package zenvizo.jms.gw;

/**
 * Implemented by the party that wants notice after a message is written.
 */
public interface GatewayWriteComplete {
    /**
     * Callback interface for the write notification in the write to endpoint.
     *
     * @param msg             data from the read from endpoint, after successful copy
     * @param writtenstring   written file and directory or JMSMessageID
     */
	void writeCompleted( Object msg, String writtenstring );
}
