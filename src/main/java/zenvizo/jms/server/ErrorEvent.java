/*
 * Event carrying the JMSException raised by its source, which listeners read back through
 * getContent.
 */
package zenvizo.jms.server;

import java.util.EventObject;

import javax.jms.JMSException;

public class ErrorEvent extends EventObject {

    static final long serialVersionUID = -895088538789776628L;

    JMSException error;

    public ErrorEvent(Object source, JMSException x) {
        super(source);
        this.error = x;
    }

    public JMSException getContent() {
        return error;
    }
}
