package zenvizo.jms.server;

import java.util.EventObject;

/**
 * Notified when the server configuration is reloaded.
 */
public interface JmsConfigListener
{
    /**
     * Event handler method for when the configuration changes
     */
    public void jmsConfigChanged(EventObject eventObject);

}
