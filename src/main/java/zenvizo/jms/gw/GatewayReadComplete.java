package zenvizo.jms.gw;

/**
 * Implemented by the party that wants notice when a message is read.
 */
public interface GatewayReadComplete {
    /**
     * Callback interface for the read notification in the read from endpoint.
     *
     * @param msg           data to be copied to the write to endpoint
     * @param readstring    read file and directory or JMSMessageID
     */
	void readCompleted( Object msg, String readstring );
}
