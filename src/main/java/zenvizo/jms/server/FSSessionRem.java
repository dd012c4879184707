/*
 * Server-side RMI session that carries one remote JMS client's calls to the broker's destinations.
 * Each call resolves an Interaction for its Destination through the DestinationManager and hands
 * it the send, receive, acknowledge, recover or listener-registration work. Sent messages wait in
 * fromSender until commit or rollback, and delivered ones wait in toReceiver until they are
 * acknowledged, recovered or expire. Stream messages move in blocks through streamMessages, keyed
 * by destination, message id and client id. initialize sets clientId and connectionContext, which
 * later calls rely on. close, unreferenced and finalize all end in the same teardown, which also
 * unregisters from the shared FSBroker.connections map.
 */
package zenvizo.jms.server;

import fr.dyade.aaa.mom.selectors.Selector;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSExceptionListener;
import zenvizo.jms.FSMessageListener;
import zenvizo.jms.FSQueueSession;
import zenvizo.jms.FSSession;
import zenvizo.jms.StreamMessageBase;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.util.SimpleLogRecord;

/**
 * Implements Unreferenced so the RMI runtime can notify the session once no client holds a stub
 * for it; see unreferenced for how that is handled.
 */
public class FSSessionRem implements FSSession, SessionListener, SessionMaintainance, Unreferenced, Remote {
    /**
     * Remote message buffer : from sender to broker
     */
    ArrayList fromSender;

    /**
     * Local message buffer : from broker to receiver
     */
    ArrayList toReceiver;

    /**
     * Local message listeners
     */
    ArrayList listeners;

    /**
     * Remote message listeners
     */
    HashMap remoteListeners, enumerations;

    /**
     * Container for temporary destination definitions
     */
    HashMap temporary;

    /**
     * Broker reference
     */
    transient FSBroker broker;

    /**
     * Taken from the broker in the constructor; every operation goes through it to turn a
     * Destination or definition into its Interaction.
     */
    transient DestinationManager destinationManager;

    /**
     * transacted attribute
     */
    boolean transacted;

    /**
     * Last transaction ID
     */
    String txId;

    /**
     * Container for StreamMessage instances
     */
    Map streamMessages;

    /**
     * Calling client ID
     */
    String clientId;

    /**
     * Client connection exception listener
     */
    FSExceptionListener exceptionListener;

    /**
     * Connection context
     */
    ConnectionContext connectionContext;

    /**
     * Set once inside close under the instance lock, so a second close returns at once and
     * unreferenced does nothing after a close.
     */
    boolean closed = false;

    /**
     * Written by touch on most remote calls and read by getLastExec without a lock; volatile makes
     * each write visible to the reading thread.
     */
    volatile long lastExec = System.currentTimeMillis();

    static final String[] permissionTypes = { "pad", "receive", "send", "browse", "temporary" };

    /**
     * Constructor
     */
    public FSSessionRem(FSBroker brk, boolean tx) throws RemoteException {
	broker = brk;
	// Cached once so later calls do not go back to the broker.
	destinationManager = broker.getDestinationManager();
	fromSender = new ArrayList();
	toReceiver = new ArrayList();
	listeners = new ArrayList();
	remoteListeners = new java.util.HashMap();
	enumerations = new java.util.HashMap();
	temporary = new java.util.HashMap();
	// A synchronized map because toReceiver adds entries while holding only the toReceiver lock,
	// not the session lock that the other methods use.
	streamMessages = Collections.synchronizedMap(new HashMap());
	transacted = tx;
	// Port 0 lets the RMI runtime pick the port; from here on remote calls can arrive on RMI
	// threads.
	UnicastRemoteObject.exportObject(this, 0);
    }

    public String initialize(String cliId, String instId, FSExceptionListener lst) 
	throws JMSException, RemoteException {
	lastExec = System.currentTimeMillis();
	clientId = cliId;
	exceptionListener = lst;
	// Locking the shared map makes the lookup and the insert atomic across sessions that share a
	// client id.
	synchronized (FSBroker.connections) {
	    ConnectionContext cc = (ConnectionContext) FSBroker.connections.get(clientId);
	    if (cc == null) {
		cc = new ConnectionContext(clientId, instId);
		FSBroker.connections.put(clientId, cc);
	    } else {
		// A later session may join an existing context only with the same instance id; a second
		// connection reusing client id "A" with another instance id is rejected.
		if (!instId.equals(cc.getInstanceID())) {
		    throw new InvalidClientIDException(cliId);
		}
	    }
            // A null listener leaves in place any listener the context already has.
            if (lst != null) cc.setListener(lst);
	    cc.addSession(this);
	    connectionContext = cc;
	}
	// Only transacted sessions get an initial transaction id; otherwise txId stays unset and the
	// return value is null.
	if (transacted) {
	    txId = createTxId();
	}
	return txId;
    }

    /**
     * Prefixes "TX" to a fresh name from FSBroker.getTemporaryName; commit and rollback call it
     * again so each transaction gets its own id.
     */
    String createTxId() {
	StringBuffer sb = new StringBuffer("TX");
	sb.append(FSBroker.getTemporaryName());
	return sb.toString();
    }

    public InetAddress getClientHost() {
	// RemoteServer.getClientHost throws when called outside an RMI call thread; that failure and
	// any name-resolution failure both give null.
	try {
	    String client = RemoteServer.getClientHost();
	    return InetAddress.getByName(client);
	} catch (Exception x) {
	    return null;
	}
    }

    public void setExceptionListener(FSExceptionListener lst) throws RemoteException {
	touch();
	// Kept locally as well because unreferenced reports through this field, not through the
	// context.
	exceptionListener = lst;
	connectionContext.setListener(lst);
    }

    /**
     * Creates a new temporary destination
     * @return		name of this temporary 
     * @exception	JMSException
     * @exception	RemoteException
     */
    public synchronized String createTemporary() throws JMSException, RemoteException {
	touch();
	DestinationDefinition def = null;
	// The kind of definition depends on whether the runtime object is also an FSQueueSession, so
	// queue sessions get queues and others get topics.
	if (this instanceof FSQueueSession) {
	    def=new QueueDefinition();
	} else {
	    def=new TopicDefinition();
	}
	String tempName = FSBroker.getTemporaryName();
	def.setName(tempName);
	def.setTemporary(true);
	String wp = FSBroker.getServerConfig().getInstanceWorkPath();
	// Builds workPath/tmp/name with the platform separator; for work path "work/inst" on Windows
	// this gives "work\inst\tmp\" followed by the name.
	StringBuffer sb = new StringBuffer(wp.replace('/', File.separatorChar));
	if (!wp.endsWith(File.separator)) {
	    sb.append(File.separatorChar);
	}
	sb.append("tmp").append(File.separatorChar);
	sb.append(tempName);
	def.setPath(sb.toString());
	File dir = new File(sb.toString());
	// The result of mkdirs is not checked, so a directory that already exists does not stop the
	// creation.
	dir.mkdirs();
	destinationManager.add(def);
	// Recorded so that close can close this destination's interaction when the session ends.
	temporary.put(tempName, def);
	return tempName;
    }

    public synchronized void deleteTemporary(String name) throws JMSException, RemoteException {
	touch();
	Destination dest=null;
	// Rebuilds a Destination object from the bare name, using the same queue-or-topic rule as
	// createTemporary, because the manager removes by Destination.
	if (this instanceof FSQueueSession) {
	    dest=Delegate.createQueue(name);
	} else {
	    dest=Delegate.createTopic(name);
	}
	temporary.remove(name);
	destinationManager.remove(dest);
    }

    public void close() throws JMSException, RemoteException {
	// Done before taking the session lock, so the broker stops listing the session even if another
	// thread holds that lock.
	FSBroker.remoteSessions.remove(this);
	synchronized (this) {
	    if (closed) return;
	    else closed = true;
	    try {
		// Passing true unexports even while calls are in progress, so no new remote call can reach
		// a session that is being torn down.
		UnicastRemoteObject.unexportObject(this, true);
	    }catch(RemoteException x) {
		x.printStackTrace();
	    }
	    int sz = listeners.size();
	    // Each blocked local receive is detached by registering a null listener for its selector
	    // and consumer id; failures are ignored so the rest of the cleanup still runs.
	    for (int i=0; i<sz; i++) {
		// stops local consumers
		ReceiveListener li = (ReceiveListener) listeners.get(i);
		Destination dest = li.getDestination();
		String sel = li.getSelector();
		String id = li.getConsumerID();
		try {
		    Interaction inter = destinationManager.getInteraction(dest);
		    inter.addMessageListener(null, sel, id);
		}catch(Exception x) {
		}
	    }
	    listeners.clear();
	    // Remote listeners are detached with the same null-listener call.
	    Iterator it = remoteListeners.values().iterator();
	    while (it.hasNext()) {
		MessageListenerWrapper li = (MessageListenerWrapper) it.next();
		Destination dest = li.getDestination();
		String sel = li.getSelector();
		String id = li.getConsumerID();
		try {
		    Interaction inter = destinationManager.getInteraction(dest);
		    inter.addMessageListener(null, sel, id);
		}catch(Exception x) {
		}
	    }
	    remoteListeners.clear();
	    // Clears the content of every stream message that is still in transfer.
	    it = streamMessages.values().iterator();
	    while (it.hasNext()) {
		Message msg = ((MessageContainer) it.next()).getMessage();
		Delegate.setContent(msg, null);
	    }
	    try {
		// A transacted session rolls back, which also recovers received messages; a non-transacted
		// one only recovers unacknowledged deliveries.
		if (transacted) {
		    rollback(null);
		}
	    }catch(Exception x) {
	    }
	    if (!transacted) {
		try {
		    recover(null);
		}catch(Exception x) {
		}
	    }
	    it = temporary.values().iterator();
	    while (it.hasNext()) {
		DestinationDefinition qd = (DestinationDefinition) it.next();
		try {
		    Interaction inter = destinationManager.getInteraction(qd);
		    // The entry is removed before inter.close, so it is dropped even if close fails; it
		    // stays only when getInteraction itself throws.
		    it.remove();
		    inter.close();
		}catch(Exception x) {
		}
	    }
	}
	// Runs after the session lock is released; the client's entry leaves the shared map only when
	// its last session has gone.
	synchronized (FSBroker.connections) {
	    connectionContext.removeSession(this);
	    if (connectionContext.isEmpty()) {
		FSBroker.connections.remove(clientId);
	    }
	}
    }

    /**
     * Sends all messages from this transaction to their destinations
     * @return		new transaction ID
     */
    public synchronized String commit(ArrayList ids) throws JMSException, RemoteException {
	touch();
	if (ids == null) {
	    // A null id makes the scan collect every pending container and empty toReceiver; errors
	    // from this bulk acknowledge are not thrown.
	    acknowledge((String)null, (String)null);
	    JMSException error = null;
	    int sz = fromSender.size();
	    for (int i=0; i<sz; i++) {
		MessageContainer mc = (MessageContainer) fromSender.get(i);
		Destination q = mc.getDestination();
		String id = mc.getJMSMessageID();
		try {
		    Interaction inter = destinationManager.getInteraction(q);
		    // After the first failure the remaining sends are rolled back, not committed. With
		    // three sends where the second fails, the first is committed, the second records the
		    // error and the third is rolled back.
		    if (error == null) inter.commitSend(id);
		    else inter.rollbackSend(id);
		}catch(Exception x) {
		    x.printStackTrace();
		    if (error == null) {
			error = (x instanceof JMSException) ? (JMSException) x : new JMSException(x.toString());
		    }
		}
	    }
	    fromSender.clear();
	    if (transacted) {
		txId = createTxId();
	    }
	    // The error is thrown only after the buffer is cleared and a new transaction id is made,
	    // so the session is already ready for the next transaction.
	    if (error != null) throw error;
	    return txId;
	} else {
	    synchronized (toReceiver) {
		txId = createTxId();
		// With nothing pending, the new id is returned without any acknowledge calls.
		if (toReceiver.size() == 0) return txId;
		Iterator it = ids.iterator();
		while (it.hasNext()) {
		    String id = (String) it.next();
		    Iterator toit = toReceiver.iterator();
		    while (toit.hasNext()) {
			MessageContainer mc = (MessageContainer) toit.next();
			// Matches on message id only; the consumer id for the acknowledge is read from the
			// message itself.
			if (!mc.getJMSMessageID().equals(id)) continue;
			String consId = Delegate.getConsumerID(mc.getMessage());
			Destination dest= mc.getDestination();
			try {
			    Interaction inter = destinationManager.getInteraction(dest);
			    inter.acknowledge(id, consId);
			    // On success the id is taken out of ids and the container out of toReceiver; ids
			    // that are not found, or that fail, stay in the list.
			    it.remove();
			    toit.remove();
			}catch(javax.jms.JMSException x) {
			    x.printStackTrace();
			}
		    }
		}
	    }
	    return txId;
	}
    }

    /**
     * Recovers messages set for delivery but not yet acknowledged
     */
    public synchronized void recover() throws JMSException, RemoteException {
	recover(null);
    }

    /**
     * Locks this first and then toReceiver; other paths take toReceiver without this, so this
     * order is the only nesting used here.
     */
    synchronized void recover(ArrayList ids) throws JMSException, RemoteException {
	touch();
	// recuperando mensagens recebidas (transacionadas ou nao)
	synchronized (toReceiver) {
	    Iterator it = toReceiver.iterator();
	    while (it.hasNext()) {
		MessageContainer mc = (MessageContainer)it.next();
		String id=mc.getJMSMessageID();
		// With a list, only the listed messages are handed back; any others stay pending.
		if (ids != null && !ids.contains(id)) continue;
		Destination q = mc.getDestination();
		String consId = Delegate.getConsumerID(mc.getMessage());
		try {
		    Interaction inter = destinationManager.getInteraction(q);
		    inter.recover(id, consId);
		}catch(Exception x) {
		    x.printStackTrace();
		}
		// The container is dropped even when recover on the interaction fails, so a failure is
		// only printed and is not retried.
		it.remove();
	    }
	}
    }

    /**
     * Puts all messages from this transaction into the pending set
     */
    public synchronized String rollback(ArrayList ids) throws JMSException, RemoteException {
	touch();
	// Received messages are always recovered first, filtered by ids when a list is given.
	recover(ids);
	// A partial rollback touches only received messages and always makes a new id; buffered sends
	// stay for a later commit or rollback.
	if (ids != null) {
	    txId = createTxId();
	    return txId;
	} else {
	    // pilha de mensagens a enviar desta transacao
	    int sz = fromSender.size();
	    for (int i=0; i<sz; i++) {
		MessageContainer mc = (MessageContainer) fromSender.get(i);
		Destination q = mc.getDestination();
		String id = mc.getJMSMessageID();
		try {
		    Interaction inter = destinationManager.getInteraction(q);
		    inter.rollbackSend(id);
		}catch(Exception x) {
		    x.printStackTrace();
		}
	    }
	    fromSender.clear();
	    // A non-transacted session keeps its current txId, which is null unless initialize set
	    // one.
	    if (transacted) {
		txId = createTxId();
	    }
	    return txId;
	}
    }

    /**
     * Sends a message to a destination
     * 
     * @exception	JMSException
     */
    public synchronized String send(Destination dest, Message msg, int delivery, int prio, long ttl) 
	throws JMSException, RemoteException {
	// A null message is ignored and returns null.
	if (msg == null) return null;
	Interaction inter = destinationManager.getInteraction(dest);
	File msgFile=null;
	try {
	    // The interaction stores the message and returns its file; transacted and clientId go
	    // along so it can hold the message until commit.
	    msgFile = inter.send(msg, delivery, prio, ttl, transacted, clientId);
	} catch (JMSException x) {
	    throw x;
	}
	// The consumer id is set to the sender's client id, which is the third part of the stream key
	// that sendBlock and endSend rebuild.
	Delegate.setConsumerID(msg, clientId);
	MessageContainer mc = new MessageContainer(dest, msg);
	mc.setFile(msgFile);
	// Stream messages are parked under their key until endSend completes them; all other messages
	// go straight to fromSender to wait for commit or rollback.
	if (msg instanceof StreamMessageBase) {
	    streamMessages.put(mc.toString(), mc);
	} else {
	    fromSender.add(mc);
	}
	return msg.getJMSMessageID();
    }

    /**
     * Receives new block to transfer
     */
    public synchronized void sendBlock(Destination dest, String id, byte[] blk, int len) 
	throws JMSException, RemoteException {
	    touch();
	    // The key must match the one used in send, built from the same destination, message id and
	    // this session's client id.
	    String key=MessageContainer.toString(dest, id, clientId);
	    MessageContainer mc = (MessageContainer) streamMessages.get(key);
	    Message m = mc.getMessage();
	    try {
		// Only the first len bytes of blk are written, so the client can reuse a larger buffer.
		Delegate.writeRawBytes(m, blk, 0, len);
	    } catch (IOException x) {
		logError("write-raw-bytes", dest, x);
		// On a write failure the interaction is told to drop the partial file and the stream entry
		// is forgotten, so later blocks for this key find nothing.
		Interaction inter = destinationManager.getInteraction(dest);
		inter.messageAborted(mc.getFile());
		streamMessages.remove(key);
		throw new JMSException(x.toString());
	    }
    }

    /**
     * Sends a StreamMessage after reading all bytes
     * 
     * The delegate will write it's content to disk using method writeRawBytes
     * When content is completely received, a final call is made with zero-length block
     */
    public synchronized void endSend(Destination dest, String id) throws JMSException, RemoteException {
	touch();
	String key=MessageContainer.toString(dest, id, clientId);
	// The entry is removed before the final write, so after an IO failure here the stream can no
	// longer be completed or aborted.
	MessageContainer mc = (MessageContainer) streamMessages.remove(key);
	StreamMessageBase msg = (StreamMessageBase) mc.getMessage();
	try {
	    // The zero-length write marks the end of the content.
	    Delegate.writeRawBytes(msg, null, 0, 0);
	} catch (IOException x) {
	    logError("write-raw-bytes", dest, x);
	    throw new JMSException(x.toString());
	}
	Destination q = mc.getDestination();
	Interaction inter = destinationManager.getInteraction(q);
	File content=(File) Delegate.getContent(msg);
	// The content file is detached from the message before it goes to messageCompleted, so the
	// message no longer refers to it once it is queued for commit.
	Delegate.setContent(msg, (File) null);
	inter.messageCompleted(content);
	fromSender.add(mc);
    }

    /**
     * Aborts sending a StreamMessage
     */
    public synchronized void abortSend(Destination dest, String id) throws RemoteException {
	touch();
	String key=MessageContainer.toString(dest, id, clientId);
	MessageContainer mc = (MessageContainer) streamMessages.remove(key);
	// An unknown or already finished key is ignored.
	if (mc==null) return;
	StreamMessageBase msg = (StreamMessageBase) mc.getMessage();
	try {
	    Delegate.writeRawBytes(msg, null, 0, 0);
	    Destination q = mc.getDestination();
	    Interaction inter = destinationManager.getInteraction(q);
	    File content=(File) Delegate.getContent(msg);
	    inter.messageAborted(content);
	}catch(Exception x) {
	    x.printStackTrace();
	    logError("write-raw-bytes", dest, x);
	}finally {
	    try {
		// The body is cleared in every case, including a failed abort.
		msg.clearBody();
	    }catch(javax.jms.JMSException x) {
	    }
	}
    }

    /**
     * Receives a message from the head of a queue or any topic subscriber key
     * 
     * add a selectable ReceiveListener in this session's context
     *
     * @exception	JMSException
     */
    public Message receive(long to, String selector, Destination dest, String sub, boolean noLocal, String consId) 
	throws JMSException, RemoteException {
	    touch();
	    Interaction inter = destinationManager.getInteraction(dest);
	    // A null selector becomes "", the form the interaction gets for no selection.
	    if (selector==null) selector="";
	    ReceiveListener listener = new ReceiveListener(this, dest, selector, consId, transacted);
	    // Listed so that close can detach this listener while the receive is still blocked.
	    listeners.add(listener);
	    Message msg=null;
	    try {
		msg = inter.receive(to, selector, listener);
		touch();
	    }catch(JMSException x) {
		x.printStackTrace();
		throw x;
	    }finally {
		// message listeners should be discarded after this call
		synchronized (this) {
		    int sz = listeners.size();
		    for (int i=0; i<sz; i++) {
			if (listeners.get(i)==listener) {
			    listeners.remove(i);
			    break;
			}
		    }
		}
	    }
        return msg;
    }

    /**
     * Receives a block of bytes from composite messages
     * After reading all content bytes, null is returned and the
     * message is acknowledged
     */
    public byte[] receiveBlock(Destination dest, String id, String cliId) 
	throws JMSException, RemoteException {
	    // Content is read in blocks of at most 8192 bytes.
	    byte blk[] = new byte[8192], fragm[]=null;
	    touch();
	    // A null client id means the message belongs to this session's client.
	    if (cliId==null) cliId=clientId;
        String key=MessageContainer.toString(dest, id, cliId);
        MessageContainer mc = null;
        synchronized(this) {
            mc = (MessageContainer) streamMessages.get(key);
        }
	    if (mc==null) throw new javax.jms.IllegalStateException("StreamMessage not found "+key);
	    Object m=mc.getMessage();
	    int len = 0;
	    StreamMessageBase msg = (StreamMessageBase) m;
	    try {
		len=Delegate.readRawBytes(msg, blk);
	    }catch(IOException x) {
		mc.end();
		Delegate.setContent(msg, (File) null);
        synchronized(this) {
            streamMessages.remove(key);
        }
		logError("receiveBlock", dest, x);
		throw new MessageEOFException(x.toString());
	    }
	    mc.reset();
	    // A read of zero or fewer bytes means the content is finished; the message is acknowledged
	    // only if mc.end() reports it.
	    if (len <= 0) {
            Delegate.setContent(msg, (File) null);
		    if (mc.end()) {
			acknowledge(mc);
		    }
            synchronized(this) {
                streamMessages.remove(key);
            }
            long ml = 0;
            try {
                // A missing or non-Long FileSize leaves ml at 0, which skips the truncation check.
                Long fl = (Long) msg.getObjectProperty("FileSize");
                ml = fl.longValue();
            } catch (Exception x) {}
            // With FileSize 20000 and blocks of 8192, 8192 and 2000, only 18384 bytes were
            // counted, so "truncated" is thrown.
            if (ml > 0 && ml > mc.getProcessed()) {
                throw new MessageEOFException("truncated");
            }
		    return null;
	    }
	    mc.increaseProcessed(len);
	    // A short block is copied into an exact-length array; a 3000-byte read returns 3000 bytes,
	    // while a full 8192-byte read returns the buffer itself.
	    if (len<blk.length) {
		fragm = new byte[len];
		System.arraycopy(blk, 0, fragm, 0, len);
		return fragm;
	    }
	    return blk;
    }

    /**
     * JMS async messaging
     * 
     * @exception	JMSException
     */
    public synchronized void addMessageListener(FSMessageListener lst, Destination dest, String sel, String sub
	, boolean noLocal, String id) 
	throws JMSException, RemoteException {
	    touch();
	    Interaction inter = destinationManager.getInteraction(dest);
	    // The wrapper is built before sel is normalized, so it keeps a null selector while the
	    // interaction gets "".
	    MessageListenerWrapper mlw = new MessageListenerWrapper(lst, this, dest, sel, id, transacted);
        if (sel == null) sel = "";
        inter.addMessageListener(mlw, sel, id);
	    // Queue sessions key remote listeners by selector and topic sessions by consumer id, so a
	    // second queue listener with the same selector replaces the first entry.
	    if (this instanceof FSQueueSession) {
		remoteListeners.put(sel, mlw);
	    } else {
		remoteListeners.put(id, mlw);
	    }
    }

    /**
     * JMS async messaging
     * 
     * @exception	JMSException
     */
    public synchronized void removeMessageListener(Destination dest, String sel, String id)
    throws JMSException, RemoteException {
	    touch();
	    Interaction inter = destinationManager.getInteraction(dest);
	    if (sel==null) sel="";
	    // Registering a null listener is how a consumer is detached from the interaction; close
	    // uses the same call.
	    inter.addMessageListener(null, sel, id);
	    if (this instanceof FSQueueSession) {
		remoteListeners.remove(sel);
	    } else {
		remoteListeners.remove(id);
	    }
    }

    /**
     * Removes a message listener
     * 
     * @exception	JMSException
     */
    public synchronized void closeReceiver(Destination dest, String selector, String id) 
    throws JMSException, RemoteException {
        touch();
        removeMessageListener(dest, selector, id);
    }

    /**
     * Verifies the selector and the user permission on a destination
     * @param	type
     * @param	user
     * @param	pass
     * @param	dest
     * @param	sel
     * @exception	JMSException
     */
    public void checkPermission(int type, String user, String pass, Destination dest, String sel) 
	throws JMSException, RemoteException {
	    touch();
	    // The selector is checked first, so a bad selector gives InvalidSelectorException even
	    // when the user has no permission.
	    if (sel!=null) {
		checkSelector(sel);
	    }
	    if (broker.checkPermission(type, user, pass, dest)) return;
	    throw new JMSSecurityException(user+" ("+dest+")");
    }

    public void acknowledge(String id, String consId) throws JMSException, RemoteException {
	    touch();
	    ArrayList toClean = new ArrayList();
	    // usando toReceiver para transacao e non-transacao
	    synchronized (toReceiver) {
		int sz = toReceiver.size();
		// An empty pending list returns silently, with no error even for a specific id.
		if (sz==0) return;
		int i=0;
		boolean found=false;
		for (; i<sz; i++) {
		    MessageContainer msg = (MessageContainer) toReceiver.get(i);
		    if (id==null) toClean.add(msg);
		    try {
			// With a non-null id the scan stops at the first container whose message id matches,
			// and whose consumer id matches too when consId is given; an exception while checking
			// an element skips that element.
			if (!msg.getJMSMessageID().equals(id)) continue;
			if (consId != null) {
			    if (!Delegate.getConsumerID(msg.getMessage()).equals(consId)) continue;
			}
			found=true;
			toClean.add(msg);
			break;
		    }catch(Exception x) {
		    }
		}
		// With a null id the scan runs to the end, so all i elements are removed from the front of
		// the list.
		if (id==null) {
		    // limpa toda espera de ack
		    for (int j=0; j<i; j++) {
			toReceiver.remove(0);
		    }
		} else {
		    if (found) toReceiver.remove(i);
		}
	    }
	    boolean signalError=false;
	    // Interaction failures are thrown only for a single-id acknowledge; a bulk acknowledge
	    // just prints them.
	    if (id!=null) signalError=true;
	    if (toClean.size()==0) {
		System.err.println("JeeFS.E > "+new Date()+" "+"Message not found for ack"
		    +" id:"+id+" consId:"+consId);
	    }
	    else {
		// The interaction calls run while toReceiver is locked, so no delivery is added or
		// recovered at the same time.
		synchronized (toReceiver) {
		    acknowledge(toClean, signalError);
		}
	    }
    }

    void acknowledge(List list, boolean signalError) throws JMSException {
	JMSException error = null;
	Iterator it = list.iterator();
	while (it.hasNext()) {
	    MessageContainer mc = (MessageContainer) it.next();
	    // A container whose own acknowledge returns false is skipped and stays in the list.
	    if (!mc.acknowledge()) continue;
	    Destination dest = mc.getDestination();
	    String id = mc.getJMSMessageID();
	    String consId = Delegate.getConsumerID(mc.getMessage());
	    try {
		Interaction inter = destinationManager.getInteraction(dest);
		inter.acknowledge(id, consId);
            } catch (JMSException x) {
		error = x;
		x.printStackTrace();
            } 
	    // Acknowledged containers leave the list even when the interaction fails; only the last
	    // error is kept and then thrown.
	    it.remove();
	}
	if (signalError && error != null) throw error;
    }

    /**
     * Acknowledges a message consumption
     * 
     * @param	mc
     */
    void acknowledge(MessageContainer mc) {
	boolean found = false;
	// The container is removed under the lock, while the interaction is called after the lock is
	// released.
	synchronized (toReceiver) {
	    Iterator it = toReceiver.iterator();
	    while (it.hasNext()) {
		if (mc.equals(it.next())) {
		    it.remove();
		    found=true;
		    break;
		}
	    }
	}
	if (found) {
	    Destination dest = mc.getDestination();
	    String id = mc.getJMSMessageID();
	    String consId = Delegate.getConsumerID(mc.getMessage());
	    try {
		Interaction inter = destinationManager.getInteraction(dest);
		inter.acknowledge(id, consId);
	    }catch(JMSException x) {
		x.printStackTrace();
	    }
	}
    }

    /**
     * Restore last execution time
     */
    public void touch() {
	lastExec = System.currentTimeMillis();
    }

    /**
     * Adds a message to confirmation list
     * 
     * returns false if a duplicate msg received
     */
    public boolean toReceiver(Destination q, Message msg) {
	// Containers are compared with MessageContainer.equals through indexOf, so a redelivery of a
	// message that is already pending finds the existing entry.
	try {
	    synchronized (toReceiver) {
		MessageContainer mc = new MessageContainer(q, msg);
		int idx = toReceiver.indexOf(mc);
		if (idx == -1) {
		    toReceiver.add(mc);
		    // A new stream message is registered so receiveBlock can find it; any other message is
		    // ended at once because it has no blocks to read.
		    if (msg instanceof StreamMessageBase) {
			streamMessages.put(mc.toString(), mc);
		    } else {
			mc.end();
		    }
		}else {
		    mc = (MessageContainer) toReceiver.get(idx);
		    // A redelivery reuses the existing container and resets it, not adding a second one.
		    mc.reset();
		    if (msg instanceof StreamMessageBase) {
                // guard against threads receiving blk sequences
                if (streamMessages.get(mc.toString())!=null) return false;
			mc.resetMessage(msg);
			streamMessages.put(mc.toString(), mc);
		    }
		}
	    }
	}catch(Exception x) {
	    // Any failure is printed and true is still returned.
	    x.printStackTrace();
	}
	return true;
    }

    /**
     * Recovers messages whose acknowledge period has expired
     * @return		always false
     */
    public boolean checkUnused() {
	FSBroker.getServerConfig().getMaxInactivity();
	ArrayList toRecover = new ArrayList();
	// Expired containers are collected under the lock and recovered after it is released, so
	// interaction calls do not hold toReceiver.
	synchronized(toReceiver) {
	    Iterator it = toReceiver.iterator();
	    while (it.hasNext()) {
		MessageContainer mc = (MessageContainer) it.next();
		if (mc.isAcknowledgeExpired(transacted)) {
		    it.remove();
		    toRecover.add(mc);
		}
	    }
	}
	if (toRecover.size()>0) {
	    Iterator it = toRecover.iterator();
	    while (it.hasNext()) {
		MessageContainer mc = (MessageContainer)it.next();
		Destination dest = mc.getDestination();
		try {
		    Interaction inter = destinationManager.getInteraction(dest);
		    inter.recover(mc.getJMSMessageID(), mc.getConsumerID());
		}catch(JMSException x) {
		}
	    }
	}
    return false;
    }

    boolean hasActiveListeners() {
	boolean alive=false;
	synchronized(this) {
	    if (remoteListeners.size()>0) {
		Iterator it = remoteListeners.values().iterator();
		while (it.hasNext()) {
		    Object obj = it.next();
		    FSMessageListener ml = (FSMessageListener) obj;
		    try {
			// A wrapper that is processing, or whose maxMessages is zero or less, counts as alive
			// without a remote call.
			if (ml instanceof MessageListenerWrapper) {
			    // usa metodo para saber se aceita mensagens
			    MessageListenerWrapper mlw=(MessageListenerWrapper) ml;
			    if (mlw.getProcessing()>0 || mlw.maxMessages <= 0) {
				alive=true;
				break;
			    }
			}
			// Otherwise a null message is sent as a probe; if the call returns, the client is
			// reachable, and a RemoteException moves on to the next listener.
			ml.onMessage(null);
			alive=true;
			break;
		    }catch(java.rmi.RemoteException x) {
		    }
		}
	    }
	}
	return alive;
    }

    public void abort() {
	try {
	    // Failures during close are swallowed, so abort never throws.
	    close();
	}catch(Exception x) {
	}
    }

    public void finalize() {
	try {
	    // Safe to run after an explicit close because close returns early once closed is set.
	    close();
	}catch(Exception x) {
	}
    }

    public long getLastExec() {
	return lastExec;
    }

    /**
     * Diagnostic dump to stderr of the properties, id, class and body; bytes are read in 512-byte
     * chunks and stream values until null or an exception.
     */
    private void printMessage(String comment, Message msg) {
	System.err.println(comment+" {");
	if (msg==null) {
	    System.err.println("\tnull");
	    System.err.println("}");
	    return;
	}
	try {
	    Enumeration en=msg.getPropertyNames();
	    while (en.hasMoreElements()) {
		String label = (String)en.nextElement();
		System.err.println("\t"+label+"="+msg.getObjectProperty(label));
	    }
	    System.err.println("\tid="+msg.getJMSMessageID());
	    System.err.println(msg.getClass().getName());
	    if (msg instanceof TextMessage) {
		System.err.println(((TextMessage)msg).getText());
	    }else if (msg instanceof BytesMessage) {
		BytesMessage mess=(BytesMessage) msg;
		byte buff[] = new byte[512];
		int l=0;
		while ((l=mess.readBytes(buff)) > 0) {
		    System.err.print(new String(buff, 0, l));
		}
		System.err.println();
		Delegate.close(mess);
	    }else if (msg instanceof StreamMessage) {
		StreamMessage mess = (StreamMessage) msg;
		Object o=null;
		try {
		    while ((o=mess.readObject())!=null) {
			System.err.println(o);
		    }
		}catch(Exception x) {
		    x.printStackTrace();
		}
	    }else if (msg instanceof MapMessage) {
		MapMessage mess = (MapMessage) msg;
		Enumeration e = mess.getMapNames();
		while (e.hasMoreElements()) {
		    String name = (String)e.nextElement();
		    Object o = mess.getObject(name);
		    System.err.println(name+" "+o+" "+o.getClass().getName());
		}
	    }else if (msg instanceof ObjectMessage) {
		ObjectMessage mess = (ObjectMessage) msg;
		Object o = mess.getObject();
		System.err.println(o+" "+o.getClass().getName());
	    }
	}catch(Exception x) {
	    x.printStackTrace();
	}
	System.err.println("}");
	Delegate.close(msg);
    }

    void checkSelector(String sel) 
	throws InvalidSelectorException {
	    // A null or empty selector means no selection and is accepted.
	    if (sel==null || sel.length()==0) return;
	    try {
        Selector.checks(sel);
	    }catch(Exception x) {
		String msg = x.getMessage();
		// When the parser gives no message, the selector text itself becomes the exception
		// message.
		if (msg==null) msg=sel;
		throw new InvalidSelectorException(msg);
	    }
    }

    void logError(String op, Destination dest, Exception x) {
	PrintWriter log = FSBroker.getLogWriter();
	// Nothing is logged when the broker has no log writer.
	if (log!=null) {
	    SimpleLogRecord logRecord = new SimpleLogRecord();
	    logRecord.fill("error", "jeefs.server.inter-error");
	    String type=null, name="-";
	    try {
		// Any destination that is not a Queue is treated as a Topic; if the name lookup throws,
		// the type is kept and the name stays "-".
		if (dest instanceof Queue) {
		    type="queue";
		    name=((Queue)dest).getQueueName();
		}else {
		    type="topic";
		    name=((Topic)dest).getTopicName();
		}
	    }catch(JMSException x0) {}
	    logRecord.addField(type, name);
	    logRecord.addField("operation", op);
	    logRecord.setError(x);
	    log.print(logRecord);
	    log.flush();
	}
    }

    public void unreferenced() {
	// The RMI runtime calls this when no client holds a stub; a closed session needs no further
	// work.
	if (closed) return;
	// A session with live listeners is kept: it tries to export again, and either outcome returns
	// without closing.
	if (hasActiveListeners()) {
	    try {
		UnicastRemoteObject.exportObject(this, 0);
		return;
	    }catch(java.rmi.RemoteException x) {
		return;
	    }
	}
	FSBroker.remoteSessions.remove(this);
	if (exceptionListener != null) {
	    try {
		// The client is told through its exception listener before the session is closed; failures
		// in that call are ignored.
		javax.jms.JMSException jx = new javax.jms.JMSException("garbage collected");
		exceptionListener.onException(jx);
	    }catch(Exception x) {}
	}
	try {
	    close();
	}catch(Exception x) {
	}
    }
}
