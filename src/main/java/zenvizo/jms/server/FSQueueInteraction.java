/*
 * Hands the message files of a file-system queue destination to registered consumers and lets
 * clients receive, browse, acknowledge and recover them. Listeners are kept in messageListeners as
 * entries keyed by consumer id and selector; fireMessagePresent walks the inherited files list and
 * offers each usable file to those listeners, rotating the starting listener when round robin
 * applies. receive() adds a temporary ReceiveListener, waits on this object's monitor until a
 * delivery pass flags it, then removes it again. acknowledge, recover and checkRedeliver update
 * each file's MessageControl, the files entries and waitAckMap under the same monitor, while
 * nextEntry and nextMessage browse by rescanning the directory.
 */
package zenvizo.jms.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import zenvizo.jms.FSMessage;
import zenvizo.jms.server.conf.QueueDefinition;

/**
 * Queue interaction on a file system destination: message files found in the destination
 * directory are delivered to the registered listeners, one listener per message.
 */
public class FSQueueInteraction extends FSInteraction implements QueueInteraction {
    /**
     * Entries whose key is built by getMLKey and whose value is a ServerMessageListener; the list
     * is null until initialize runs.
     */
    LinkedList messageListeners;
    /**
     * Consumer id of the listener that got the last round-robin offer; it is cleared when that
     * listener is removed.
     */
    String lastServedListener;
    /**
     * Formats the timestamps of debug lines as hours, minutes, seconds and milliseconds.
     */
    SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss:SSS");

    /**
     * messageListeners stays null until initialize is called.
     */
    FSQueueInteraction (FSBroker brk, QueueDefinition qd) {
        super(brk, qd);
    }

    @Override
    public void initialize () throws Exception {
        // The listener list must exist before the redelivery check below or any delivery pass uses
        // it.
        messageListeners = new LinkedList();
        // First pass: no acknowledge timeout applies, and expired files are handled as well.
        checkRedeliver(true, true);
    }// initialize

    @Override
    boolean addSubscribers (File candidate, MessageControl ctrl) {
        // A queue keeps no subscriber list, so every candidate file is accepted here.
        return true;
    }// addSubscribers

    @Override
    int listenersSize () {
        return messageListeners.size();
    }// listenersSize

    /** 
     * Check for deliverable messages and hand them to the listeners.
     * Returns true when messages are left that could not be delivered yet.
     */
    @Override
    synchronized boolean fireMessagePresent () {
        // Runs under this object's monitor, so listener changes and receive() waits are serialized
        // with it; stillHave becomes true when a listener is busy or full, or a strict-order file
        // is still processing, and that result is returned.
        boolean stillHave = false;
        boolean roundRobin = false;
        List orderedListeners = messageListeners;
        // Round robin is used only with two or more listeners and none with a non-empty selector;
        // for example three listeners all with selector "" rotate, but one with "prio > 3" turns
        // rotation off.
        if (messageListeners.size() > 1) {
            // if the first listener has no selector but others do, we can't say that
            // round robin is "fair". Consider round robin only when all are similar.
            roundRobin = true;
            int sz = messageListeners.size();
            for (int i = 0; i < sz; i++) {
                NamedEntry lent = (NamedEntry) messageListeners.get(i);
                ServerMessageListener listener = (ServerMessageListener) lent.value;
                if (listener.getSelector() != null && listener.getSelector().length() != 0) {
                    roundRobin = false;
                    break;
                }
            }//for
        }//if
        try {
            if (debugFire()) {
                debugWriter.println("JeeFS.F> " + sdf.format(new Date()) + " Fire for " + (roundRobin ? "roundRobin " : "") + "destination '" + destName + "' files : ");
                for (int i = 0; files != null && i < files.size(); i++) {
                    debugWriter.println("\t" + files.get(i));
                }
            }
            // Walks the inherited files list; the iterator is also used to drop entries whose file
            // has disappeared.
            ListIterator lit = files.listIterator();
            while (lit.hasNext()) {
                // Rebuilds the listener order for each file so it starts after the last served
                // one: with listeners A, B, C and B served last, start becomes 2, C is added in
                // the loop and A, B after it, giving C, A, B.
                if (roundRobin && lastServedListener != null && messageListeners.size() > 1) {
                    int sizeListener = messageListeners.size();
                    orderedListeners = new ArrayList();
                    int start = 0;
                    for (int i = 0; i < sizeListener; i++) {
                        NamedEntry lent = (NamedEntry) messageListeners.get(i);
                        ServerMessageListener listener = (ServerMessageListener) lent.value;
                        if (lastServedListener.equals(listener.getConsumerID())) {
                            start = i + 1;
                        } else {
                            if (start > 0) {
                                orderedListeners.add (lent);
                            }
                        }
                    }// for
                    for (int i = 0; i < start; i++) {
                        orderedListeners.add (messageListeners.get(i));
                    }// for
                }//if
                else {
                    // Without rotation the live list is walked, so removing an accepting listener
                    // below removes it from messageListeners itself.
                    orderedListeners = messageListeners;
                }
                if (debugFire()) {
                    debugWriter.println("JeeFS.F> " + sdf.format(new Date()) + " Check fire for : " + destName + " roundRobin : " + roundRobin);
                }
                NamedEntry fent = (NamedEntry)lit.next();
                File candidate = fent.getFile();
                MessageControl ctrl = fent.getControl();
                // A file deleted from disk is dropped from the list and from the usable count
                // instead of being offered.
                if (! candidate.exists()) {
                    // file is gone
                    usableCount--;
                    lit.remove();
                    continue;
                }
                // Only entries in the USABLE state are offered; the other states go to the else
                // branch below.
                if (fent.getState(2003) == NamedEntry.USABLE) {
                    if (debugFire()) {
                        debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Check fire for : " + destName + " candidate : " + candidate + " exists:" + candidate.exists() );
                    }
                    // Loads the control from disk so the selector check below sees current
                    // properties.
                    ctrl.load (fileOper);
                    int sizeListener = orderedListeners.size();
                    ListIterator it = orderedListeners.listIterator();
                    while (it.hasNext()) {
                        Thread.yield();
                        NamedEntry lent = (NamedEntry) it.next();
                        ServerMessageListener listener = (ServerMessageListener) lent.value;
                        // Under strict order a wrapped listener that still has messages in
                        // processing is skipped and the pass reports messages left over.
                        if (destDefinition.getStrictOrder() && listener instanceof MessageListenerWrapper && 
                        ((MessageListenerWrapper)listener).getProcessing() > 0) {
                            if (debugFire()) {
                                debugWriter.println("JeeFS.F> " + (new Date()) + " Check fire failed for : " + destName + " candidate : " + candidate + 
                                    " full listener for strict-order " + listener);
                            }
                            stillHave = true;
                            continue;
                        }
                        String selector = listener.getSelector();
                        // Tests the listener's selector against the candidate file and its control
                        // properties.
                        if (filterAccepted(selector, candidate, ctrl)) {
                            // a wrapped listener may decline the message when it is full
                            if (listener instanceof MessageListenerWrapper) {
                                MessageListenerWrapper mlw = (MessageListenerWrapper) listener;
                                // The interaction is set on the wrapper before testAccept is asked
                                // whether it can take one more message.
                                mlw.setInteraction (this);
                                if (! mlw.testAccept()) {
                                    if (debugFire()) {
                                        debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Check fire failed for : " + destName + " candidate : " + candidate + 
                                            " full listener:" + mlw.getMaxMessages());
                                    }
                                    stillHave = true;
                                    continue;
                                }
                            }
                            else if (debugFire()) {
                                if (listener instanceof MessageListenerWrapper) {
                                    debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " listener has:" + ((MessageListenerWrapper)listener).getProcessing());
                                }
                            }
                            // Records the consumer and its transacted flag (1 when transacted, 0
                            // otherwise) in the control and saves it before processing starts.
                            ctrl.addConsumer(2003, 'T');
                            int tx = 0;
                            if (listener.getTransacted()) {
                                tx = 1;
                            }
                            ctrl.toConsumer (2003, 'T', tx);
                            fileOper.saveControl(ctrl);
                            // A new processor is made for each delivery, bound to this file entry
                            // and this interaction.
                            QueueMessageProcessor mp = new QueueMessageProcessor(fent, this);
                            if (debugFire()) {
                                debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Check fire ok for : " + destName + " candidate : " + candidate + 
                                " processor :" + mp + " at " + new Date(System.currentTimeMillis()) + " redelivered " + ctrl.getRedelivered());
                            }
                            // When processing succeeds the listener is removed from the list being
                            // walked and waiting threads such as receive() are woken.
                            if (mp.process (listener)) {
                                it.remove();
                                if (debugFire()) {
                                    debugWriter.println ("Remove after fire for : " + destName + " candidate : " + candidate + " processor :" + mp);
                                }
                                notifyAll();
                                // With no listener left the poll is made long and the walk over
                                // listeners stops.
                                if (messageListeners.size() == 0) {
                                    setLongPoll();
                                    break; // last listener
                                }
                            }//if
                        }//if
                        else if (debugFire()) {
                            debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Check fire failed for : " + destName + " candidate : " + candidate + 
                                " doesn't match sel : " + listener.getSelector());
                            Iterator itt = ctrl.properties.keySet().iterator();
                            while (itt.hasNext()) {
                                String label = (String) itt.next();
                                debugWriter.println ("\t" + label + "=" + ctrl.properties.get(label) + " sel:" + listener.getSelector());
                            }
                        }
                        // Marks a receive() listener as checked, whether or not the selector
                        // matched.
                        if (listener instanceof ReceiveListener) {
                            ((ReceiveListener)listener).setChecked(true);
                        }
                        // In round robin only one listener is tried per file; remembering it makes
                        // the next file start with the listener after it.
                        if (roundRobin) {
                            lastServedListener = listener.getConsumerID();
                            break;
                        }
                    }// while
                    // A busy or full listener ends the pass early, leaving later files for the
                    // next call.
                    if (stillHave) {
                        return stillHave;
                    }
                }//if
                else {
                    if (debugFire()) {
                        debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Check fire failed for : " + destName + " candidate : " + candidate + 
                            " state:" + NamedEntry.stateNames[fent.getState(2003)]);
                    }
                    // Under strict order a file still being processed blocks all later files, so
                    // the pass ends and reports messages left over.
                    if (destDefinition.getStrictOrder() && fent.getState(2003) == NamedEntry.PROCESSING) {
                        stillHave = true;                    
                        return stillHave;
                    }
                }
            }//while
            // Marks every receive() listener as checked after a full pass: receive() waits for
            // this flag before it looks at its message, also when no file was there to offer.
            Iterator lit2 = messageListeners.iterator();
            while (lit2.hasNext()) {
                Object listener = ((NamedEntry) lit2.next()).value;
                if (listener instanceof ReceiveListener) {
                    ((ReceiveListener)listener).setChecked(true);
                }
            }
        }
        catch (Exception x) {
            // Any exception is printed to the debug writer and the flag gathered so far is
            // returned.
            x.printStackTrace (debugWriter);
        }
        return stillHave;
    }//fireMessagePresent

    /**
     * Builds the listener key as id, colon, selector: id "c1" with selector "" gives "c1:". Adding
     * and removing must pass the same pair to find the same entry.
     */
    private String getMLKey (String sel, String id) {
        StringBuffer sb = new StringBuffer(id);
        sb.append(':').append(sel);
        return sb.toString();
    }// getMLKey

    @Override
    public boolean hasMessageListener () {
        // False before initialize as well, because the list is still null then.
        return messageListeners != null && messageListeners.size() > 0;
    }// hasMessageListener

    @Override
    public void addMessageListener (ServerMessageListener lst, String sel, String id) throws JMSException {
        // A null selector becomes "" so keys built on add and on removal agree.
        if (sel == null) {
            sel = "";
        }
        synchronized (this) {
            // A null listener means removal: a pending receive() is ended and woken, the
            // round-robin pointer is reset if it names this id, and the entry is removed. A key
            // not found changes nothing.
            if (lst == null) {
                int idx = indexOfNamedEntry (messageListeners, getMLKey (sel, id));
                if (idx != -1) {
                    Object listen = ((NamedEntry)messageListeners.get(idx)).value;
                    if (listen instanceof ReceiveListener) {
                        ReceiveListener rl = (ReceiveListener) listen;
                        if (! rl.getEnd()) {
                            rl.setEnd(true);
                            notifyAll();
                        }
                    }
                    if (lastServedListener != null && lastServedListener.equals (id)) {
                        lastServedListener = null;
                    }
                    Object removed = messageListeners.remove(idx);
                    if (debugFire()) {
                        debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Remove listener for : " + destName + " selector : " + sel + " returns : " + removed + " " + listen);
                    }
                    // With no listener left the destination goes back to long polling.
                    if (messageListeners.size() == 0) {
                        setLongPoll();
                    }
                }//if
            }// removal
            else {
                if (debugFire()) {
                    debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Add listener for : " + destName + " selector : " + sel + " listener : " + lst);
                }
                // No duplicate check is made here, so registering the same id and selector twice
                // adds two entries.
                NamedEntry ent = new NamedEntry (getMLKey (sel, id), lst);
                ent.setDebug (destDefinition.getDebug());
                ent.setDebugWriter (debugWriter);
                messageListeners.add (ent);
                // The poll interval is reset and waiting threads are woken so the new listener can
                // be served.
                resetPoll();
                notifyAll();
            }
        }//sync
    }//addMessageListener

    @Override
    public Message receive (long to, String sel, ReceiveListener lst) throws JMSException {
        // A timeout of 0 is turned into 100 ms here, not an endless wait; a negative timeout waits
        // until a message is given.
        if (to == 0) {
            to = 100;
        }
        // The start time is taken before registration, so the timeout also covers the wait for the
        // listener to be checked.
        long start = System.currentTimeMillis();
        addMessageListener (lst, sel, lst.getConsumerID());
        synchronized (this) {
            // Waits in 100 ms slices until a delivery pass, close or removal marks the listener
            // checked; notifyAll each turn wakes other threads waiting on this monitor.
            long period = 100;// wait period in milliseconds
            while (true) {
                try {
                    wait (period);
                }
                catch (InterruptedException x) {
                }
                if (lst.getChecked()) {
                    // either something to give or no more messages
                    while (lst.getMessage() == null && ! lst.getEnd()) {
                        if (to > 0) {
                            period = to - (System.currentTimeMillis() - start);
                        }
                        if (period <= 0 || to == 0) {
                            break;
                        }
                        try {
                            wait (period);
                        }
                        catch (InterruptedException x) {
                        }
                        if (lst.getMessage() != null || to >= 0 && (System.currentTimeMillis() - start) >= to) {
                            break;
                        }
                    }//while
                    break;
                }//if
                notifyAll();
            }//while
        }//sync
        // The listener is ended and unregistered before returning, so it gets no more messages.
        lst.setEnd(true);
        addMessageListener (null, sel, lst.getConsumerID());
        // Null when the timeout passed without a message.
        Message msg = lst.getMessage();
        return msg;
    }// receive

    @Override
    public void acknowledge (String id, String consId) throws JMSException {
        NamedEntry ent = null;
        synchronized (this) {
            // The normal path takes the entry registered for this message id out of waitAckMap.
            ent = (NamedEntry)waitAckMap.remove(id);
            if (ent == null) {
                debugWriter.println ("JeeFS.E> " + (new Date()) + " Not found for acknowledge : " + id + " " + waitAckMap);
                // Fallback when the id is not waiting: an already acknowledged message returns
                // quietly, one that still has a consumer raises "recovered", and one never
                // redelivered raises "message not found"; only a redelivered message with no
                // consumer goes on to be acknowledged.
                ent = getEntryById(id);
                if (ent != null) {
                    MessageControl ctrl = ent.getControl();
                    if (ctrl.isConsumerAknowledged (2003)) {
                        return;
                    }
                    if (ctrl.hasConsumer(2003)) {
                        throw new javax.jms.IllegalStateException("recovered");
                    }
                    else if (ctrl.getRedelivered() == 0) {
                        ent = null;
                    }
                }// if
                logError ("acknowledge", new FileNotFoundException (id));
                if (ent == null) {
                    throw new javax.jms.IllegalStateException("message not found");
                }
            }//if
            else {
                if (debugFire()) {
                    debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Acknowledge for : " + destName + " id : " + id + " file : " + ent.file);
                }
            }
            // Moves the entry to processing state 2, records the acknowledgement in its control
            // and hands the file on for acknowledged processing, all under the monitor.
            ent.setProcessing (2003, 2);
            MessageControl ctrl = ent.getControl();
            ctrl.consumerAck (2003);
            processAcnowledgedFile (ent);
        }// sync
    }// acknowledge

    @Override
    public void recover (String id, String consId) throws JMSException {
        if (debugFire()) {
            debugWriter.println ("JeeFS.F> " + sdf.format(new Date()) + " Recover for : " + destName + " id : " + id + " consumer id : " + consId);
        }
        NamedEntry ent = null;
        synchronized (this) {
            // Only the map removal needs the monitor here; an unknown id is logged and ignored
            // without an exception.
            ent = (NamedEntry)waitAckMap.remove(id);
        }
        if (ent == null) {
            logError ("recover", new FileNotFoundException (id));
            debugWriter.println ("Not found for recover : " + id);
            return;
        }
        MessageControl ctrl = ent.getControl();
        synchronized (this) {
            // Marks the message for redelivery and drops its consumer, then copies that control
            // into the matching files entry so the next delivery pass sees the change.
            ctrl.redeliverConsumer (2003);
            ctrl.removeConsumer (2003);
            int idx = indexOfValue(files, ent.getFile().getAbsolutePath());
            if (idx != -1) {
                NamedEntry fent = (NamedEntry) files.get(idx);
                fent.setControl (ctrl);
                fent.setProcessing (2003, 2);
            }
            try {
                // An IOException while saving is printed and turned into a JMSException.
                ctrl.save(fileOper);
            }
            catch (IOException x) {
                x.printStackTrace (debugWriter);
                throw new JMSException (x.toString());
            }
        }// sync
    }// recover

    @Override
    public boolean hasMoreMessages (String sel, List en) throws JMSException {
        // Does the same full directory scan as nextMessage but delivers nothing and records
        // nothing.
        return nextEntry (sel, en) != null;
    }//hasMoreMessages

    @Override
    public Message nextMessage (String sel, List en) throws JMSException {
        // Returns null, not an exception, when nothing is left or the message cannot be built; the
        // list must not be null here because the chosen path is added to it.
        NamedEntry ent = nextEntry (sel, en);
        if (ent == null) {
            return null; // no exception needed
        }
        QueueMessageProcessor mp = new QueueMessageProcessor (ent, this);
        FSMessage msg = null;
        try {
            msg = mp.createMessage();
        }
        catch (Exception x) {
            return null;// no exception needed
        }
        // Recording the absolute path makes the next call with the same list skip this file.
        en.add (ent.getFile().getAbsolutePath());
        return msg;
    }// nextMessage

    public NamedEntry nextEntry (String sel, List en) throws JMSException {
        // The directory is checked first, and each failure is reported as an
        // InvalidDestinationException.
        File dir = new File (destPath);
        if (! dir.exists()) {
            throw new InvalidDestinationException (destPath + ":" + "File not found");
        }
        if (! dir.canRead()) {
            throw new InvalidDestinationException (destPath + ":" + "read - Permission denied");
        }
        if (! dir.isDirectory()) {
            throw new InvalidDestinationException (destPath + ":" + "Not a directory");
        }
        // Scans every file name that match() accepts and loads its received control; files already
        // consumed or expired are skipped.
        String[] list = fileOper.listFileNames(dir);
        int enumSz = 0;
        if (en != null) {
            enumSz = en.size();
        }
        ArrayList avail = new ArrayList();
        for (int i = 0; i < list.length; i++) {
            String matchValue = null;
            File file = new File (dir, list[i]);
            if ((matchValue = match (file)) != null) {
                MessageControl ctrl = fileOper.loadControl(ctrlReceived, list[i]);
                if (ctrl.getConsumed() == null) {
                    // A control not yet configured gets file name, size, parent path, the file's
                    // modification time as timestamp and the destination's time to live.
                    if (! ctrl.isConfigured()) {
                        ctrl.setProperty ("FileName", list[i]);
                        ctrl.setProperty ("FileSize", new Long (file.length()));
                        ctrl.setProperty ("ParentName", destPath);
                        ctrl.setTimestamp(file.lastModified());
                        ctrl.setTTL (getDefinition().getTimeToLive());
                    }
                    if (ctrl.isExpired()) {
                        continue;
                    }
                    // A match value of the form name=value is stored once: "xml=doc" sets
                    // XmlDocument to "doc", and any other name such as "k=v" sets MatchValue to
                    // "v". An empty match value sets nothing.
                    if (matchValue.length() > 0 && ctrl.getProperty ("MatchValue") == null) {
                        int eq = matchValue.indexOf ("=");// match value has the form "name=value"
                        String mn = matchValue.substring (0, eq);
                        String mv = matchValue.substring (eq + 1);
                        if (mn.equals("xml")) {
                            ctrl.setProperty ("XmlDocument", mv);
                        }
                        else {
                            ctrl.setProperty ("MatchValue", mv);
                        }
                    }
                    boolean found = false;
                    String name = file.getAbsolutePath();
                    // Linear search of the paths this enumeration already returned.
                    for (int j = 0; j < enumSz; j++) {
                        if (name.equals (en.get(j))) {
                            found = true;
                            break;
                        }
                    }// for
                    if (! found) {
                        NamedEntry ent = new NamedEntry (file, ctrl, destName);
                        ent.setDebug (destDefinition.getDebug());
                        ent.setDebugWriter (debugWriter);
                        // Inserts in sorted order with the configured comparator; if it throws,
                        // the error is logged only once per interaction and the default comparator
                        // is used.
                        try {
                            fileOper.addOrderedFile (avail, ent, comparator);
                        }
                        catch (Exception x) {
                            if (! loggedComparatorError) {
                                // misconfiguration or runtime problems
                                logError ("sort-comparator", x);
                                loggedComparatorError = true;
                            }
                            fileOper.addOrderedFile (avail, ent, defaultComparator);
                        }
                    }//if
                }//if
            }//if
        }//for
        // The first entry of the sorted list is the next message; null when nothing is available.
        if (avail.size() > 0) {
            return (NamedEntry) avail.get(0);
        }
        return null;
    }//nextEntry

    @Override
    public synchronized void close () {
        // Closing twice does nothing the second time.
        if (closed) {
            return;
        }
        // Ends and marks checked every pending receive() so it leaves its wait loops once woken
        // below.
        Iterator cit = messageListeners.iterator();
        while (cit.hasNext()) {
            Object listener = ((NamedEntry) cit.next()).value;
            if (listener instanceof ReceiveListener) {
                ((ReceiveListener)listener).setEnd(true);
                ((ReceiveListener)listener).setChecked(true);
            }
        }
        notifyAll();
        // Listeners are cleared before the base class closes the rest.
        messageListeners.clear();
        super.close();
    }//close

    /** check for redelivery : on the first check no acknowledge timeout is applied */
    @Override
    void checkRedeliver (boolean first, boolean expire) {
        // A missing or unreadable directory skips the check quietly, while a path that is not a
        // directory throws.
        File dir = new File (destPath);
        if (! dir.exists()) {
            return;
        }
        if (! dir.canRead()) {
            return;
        }
        if (! dir.isDirectory()) {
            throw new RuntimeException (destPath + " Not a directory");
        }//if
        // Read once for the whole pass rather than per file.
        int ackTimeout = getAckTimeout();
        String[] list = fileOper.listFileNames(dir);
        for (int i = 0; i < list.length; i++) {
            // Control files are skipped; only message files are checked.
            if (list[i].endsWith(".ctrl")) {
                continue;
            }//if
            File oneFile = new File (dir, list[i]);
            try {
                MessageControl ctrl = fileOper.loadControl(ctrlReceived, list[i]);
                // When expiry is checked, files checkExpired reports on are skipped.
                if (expire && checkExpired (ctrlReceived, oneFile, ctrl)) {
                    continue;
                }
                // On the first pass the timeout is 0, otherwise the acknowledge timeout applies.
                int to = 0;
                if (! first) {
                    to = ackTimeout;
                }
                // When a consumer is due for redelivery it is dropped and the message is flagged
                // redelivered; the files entry gets the new control and state 2, and the
                // waitAckMap entry is removed, so a late acknowledge takes the fallback path.
                if (ctrl.redeliverConsumers(to) != null) {
                    ctrl.removeConsumer (2003);
                    ctrl.setRedelivered();
                    if (debugFire()) {
                        debugWriter.println ("JeeFS.F> Redeliver for : " + destName + " file : " + oneFile.getAbsolutePath() + " to " + to + " at " + new Date(System.currentTimeMillis()) + " redelivered " + ctrl.getRedelivered());
                    }
                    synchronized (this) {
                        int idx = indexOfValue(files, oneFile.getAbsolutePath());
                        if (idx != -1) {
                            NamedEntry ent = (NamedEntry) files.get(idx);
                            ent.setControl (ctrl);
                            ent.setProcessing (2003, 2);
                        }
                        waitAckMap.remove (ctrl.getMessageId());
                    }//sync
                    ctrl.save (fileOper);
                }//if
                // The matching files entry is given the freshly loaded control in every case.
                int idx = indexOfValue(files, oneFile.getAbsolutePath());
                if (idx != -1) {
                    NamedEntry ent = (NamedEntry) files.get(idx);
                    ent.setControl (ctrl);
                }
            }
            catch (Exception x) {
                // A failure on one file is printed and the loop goes on with the next file.
                x.printStackTrace (debugWriter);
            }
        }//for
    }// checkRedeliver

}// FSQueueInteraction
