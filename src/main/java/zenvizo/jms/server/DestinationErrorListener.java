/*
 * Reacts to an error from a destination's Interaction by removing that destination from its
 * manager.
 */
package zenvizo.jms.server;

class DestinationErrorListener implements ErrorListener {
    DestinationManager manager;

    DestinationErrorListener(DestinationManager mgr) {
        this.manager = mgr;
    }

    public void errorOccured(ErrorEvent evt) {
        Interaction source = (Interaction) evt.getSource();
        manager.remove(source.getDestination());
    }
}
