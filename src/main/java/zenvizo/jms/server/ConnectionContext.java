/*
 * Holds the server-side state of one connection: its id, its instance id, a list of sessions and
 * at most one exception listener. Every method that reads or changes the sessions or the listener
 * is synchronized on the context, so the two stay consistent with each other. cleanup prunes
 * sessions that report themselves unused and drops the listener after inactivity, and isEmpty then
 * tells whether anything is left.
 */
package zenvizo.jms.server;

import java.util.ArrayList;
import java.util.Iterator;

import zenvizo.jms.FSExceptionListener;

public class ConnectionContext {
	String id;
    String instanceID;
    ArrayList sessions;
    FSExceptionListener exceptionListener;

	ConnectionContext(String cid, String instId) {
        id = new String(cid);
        instanceID = new String(instId);
        sessions = new ArrayList();
    }

    String getInstanceID() {
        return instanceID;
    }

    synchronized void addSession(Object sess) {
        sessions.add(sess);
    }

    synchronized boolean removeSession(Object sess) {
        return sessions.remove(sess);
    }

    synchronized int getSessionsSize() {
        return sessions.size();
    }

    synchronized Object getSession(int i) {
        return sessions.get(i);
    }

    /**
     * A non-null listener is taken only while none is set, so the first registration wins, and
     * passing null clears it.
     */
    synchronized void setListener(FSExceptionListener lst) {
        if (lst == null)
            exceptionListener = null;
        else if (exceptionListener == null)
            exceptionListener = lst;
    }
    
    synchronized FSExceptionListener getListener() {
        return exceptionListener;
    }
    
    synchronized boolean isEmpty() {
        return exceptionListener == null && sessions.size() == 0;
    }

    synchronized boolean cleanup() {
        boolean cleaned = false;
        // This stays 0 when every session was removed, so the inactivity check below then clears
        // the listener at once.
        long lastExec = 0;
        Iterator it = sessions.iterator();
        SessionMaintainance sm;
        while (it.hasNext()) {
            // Every element stored through addSession must be a SessionMaintainance, or this cast
            // throws.
            sm = (SessionMaintainance) it.next();
            if (sm.checkUnused()) {
                cleaned = true;
                it.remove();
            } else {
                long l = sm.getLastExec();
                if (l > lastExec)
                    lastExec = l;
            }
        }
        if (exceptionListener != null) {
            int inact = FSBroker.getServerConfig().getMaxInactivity();
            // Inactivity counts from the newest getLastExec of the remaining sessions; with a
            // limit of 60000 and that session last run 90000 ms ago, the listener is dropped.
            if (System.currentTimeMillis() - lastExec > inact) {
                exceptionListener = null;
                cleaned = true;
            }
        }
        return cleaned;
    }

    synchronized void abortSessions() {
        Iterator it = sessions.iterator();
        SessionMaintainance sm;
        while (it.hasNext()) {
            sm = (SessionMaintainance) it.next();
            sm.abort();
        }
        sessions.clear();
    }

}
