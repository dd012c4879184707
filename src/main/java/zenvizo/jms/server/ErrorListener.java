/*
 * Callback that receives ErrorEvent notifications.
 */
package zenvizo.jms.server;

public interface ErrorListener {
    public void errorOccured(ErrorEvent evt);
}
