/*
 * Callback for listeners notified when a write has completed.
 */
package zenvizo.jms.server;

import java.util.EventListener;
import java.util.EventObject;

public interface WriteCompleteListener extends EventListener
{
    void writeCompleted(EventObject evt);
}
