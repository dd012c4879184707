/*
 * Client-side RMI proxy for a topic session: each method packs its arguments, forwards the call
 * through the stub's RemoteRef to the remote object, and returns the result or rethrows the remote
 * failure. A static initializer checks once, at class load, whether RemoteRef offers the
 * reflective invoke(Remote, Method, Object[], long). If it does and every Method lookup succeeds,
 * each call passes a cached Method, a boxed argument array and a per-method hash. Otherwise calls
 * fall back to the newCall/invoke/done protocol, which names the operation by its index in the
 * operations table and writes each argument to the call stream. All instances share the static
 * table, hash and Method fields and differ only in the RemoteRef they wrap.
 */
package zenvizo.jms.server;

import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;

import zenvizo.jms.FSExceptionListener;
import zenvizo.jms.FSMessageListener;
import zenvizo.jms.FSSession;
import zenvizo.jms.FSStreamSession;
import zenvizo.jms.FSTopicSession;

/*
 * The method signatures are retrieved through reflection API.
 */
public final class FSTopicSessionRem_Stub extends RemoteStub implements FSTopicSession, Remote, FSSession {
	/**
	 * Operation descriptors used only by the fallback protocol, where newCall receives an index
	 * into this array. The entries are in alphabetical order, and each method below hard-codes its
	 * position, from abortSend at 0 to unsubscribe at 20. Inserting or removing an entry shifts
	 * every later index, so each affected newCall opnum must be renumbered to match, or the wrong
	 * remote method is called.
	 */
	private static final Operation[] operations = { 
		new Operation("void abortSend(javax.jms.Destination, java.lang.String)"),
		new Operation("void acknowledge(java.lang.String, java.lang.String)"),
		new Operation("void addMessageListener(zenvizo.jms.FSMessageListener, javax.jms.Destination, java.lang.String, java.lang.String, boolean, java.lang.String)"),
		new Operation("void checkPermission(int, java.lang.String, java.lang.String, javax.jms.Destination, java.lang.String)"),
		new Operation("void close()"),
		new Operation("void closeReceiver(javax.jms.Destination, java.lang.String, java.lang.String)"),
		new Operation("java.lang.String commit(java.util.ArrayList)"),
		new Operation("void createSubscriber(javax.jms.Topic, java.lang.String, java.lang.String, boolean, java.lang.String)"),
		new Operation("java.lang.String createTemporary()"),
		new Operation("void deleteTemporary(java.lang.String)"), 
		new Operation("void endSend(javax.jms.Destination, java.lang.String)"),
		new Operation("java.lang.String initialize(java.lang.String, java.lang.String, zenvizo.jms.FSExceptionListener)"),
		new Operation("javax.jms.Message receive(long, java.lang.String, javax.jms.Destination, java.lang.String, boolean, java.lang.String)"),
		new Operation("byte receiveBlock(javax.jms.Destination, java.lang.String, java.lang.String)[]"),
		new Operation("void recover()"),
		new Operation("void removeMessageListener(javax.jms.Destination, java.lang.String, java.lang.String)"),
		new Operation("java.lang.String rollback(java.util.ArrayList)"),
		new Operation("java.lang.String send(javax.jms.Destination, javax.jms.Message, int, int, long)"),
		new Operation("void sendBlock(javax.jms.Destination, java.lang.String, byte[], int)"),
		new Operation("void setExceptionListener(zenvizo.jms.FSExceptionListener)"),
		new Operation("void unsubscribe(java.lang.String)")
	};
	
	/**
	 * Interface hash passed to every newCall in the fallback path; it identifies this set of
	 * operations as a whole, while the per-method hashes in the reflective path identify single
	 * methods.
	 */
	private static final long interfaceHash = 1921008615443682291L;
	/**
	 * RemoteStub is serializable, so the stub itself is sent to clients; this value fixes its
	 * stream class version.
	 */
	private static final long serialVersionUID = 2L;
	
	/**
	 * Decided once in the static block and read by every method to choose the call protocol; it is
	 * never changed afterwards.
	 */
	private static boolean useNewInvoke;
	/**
	 * Cached reflective handles, one per remote method, filled only when the reflective invoke
	 * exists; in the fallback path they stay null and are never read.
	 */
	private static Method abortSendMethod;
	private static Method acknowledgeMethod;
	private static Method addMessageListenerMethod;
	private static Method checkPermissionMethod;
	private static Method closeMethod;
	private static Method closeReceiverMethod;
	private static Method commitMethod;
	private static Method createSubscriberMethod;
	private static Method createTemporaryMethod;
	private static Method deleteTemporaryMethod;
	private static Method endSendMethod;
	private static Method initializeMethod;
	private static Method receiveMethod;
	private static Method receiveBlockMethod;
	private static Method recoverMethod;
	private static Method removeMessageListenerMethod;
	private static Method rollbackMethod;
	private static Method sendMethod;
	private static Method sendBlockMethod;
	private static Method setExceptionListenerMethod;
	private static Method unsubscribeMethod;	
	
	// this is to check if java version contain remoteRef.invoke(...);
	static {
		// Both the probe and all Method lookups share one try, so a NoSuchMethodException from any
		// of them switches the whole class to the fallback protocol, not just the method that
		// failed.
		try{
			Class[] tmpCls = new Class[4];
			tmpCls[0] = java.rmi.Remote.class;
			tmpCls[1] = java.lang.reflect.Method.class;
			tmpCls[2] = java.lang.Object[].class;
			tmpCls[3] = java.lang.Long.TYPE;
			
			// The result is discarded; the call only has to succeed, because getMethod throws
			// NoSuchMethodException when RemoteRef lacks this four-argument invoke.
			RemoteRef.class.getMethod("invoke", tmpCls);
			// Set before the lookups below; if one of them throws, the catch resets it to false,
			// so the flag is true only when the probe and all twenty-one lookups succeed.
			useNewInvoke = true;
			
			// Each Method is taken from the interface that declares it, FSSession, FSStreamSession
			// or FSTopicSession, and with primitive parameter types given as TYPE (for example
			// Boolean.TYPE), because getMethod matches exact parameter types and a boxed type
			// would not be found.
			abortSendMethod = FSStreamSession.class.getMethod("abortSend", new Class[] {javax.jms.Destination.class, java.lang.String.class});
			acknowledgeMethod = FSSession.class.getMethod("acknowledge", new Class[] {java.lang.String.class, java.lang.String.class});
			addMessageListenerMethod = FSSession.class.getMethod("addMessageListener", new Class[] {FSMessageListener.class, javax.jms.Destination.class, java.lang.String.class, java.lang.String.class, java.lang.Boolean.TYPE, java.lang.String.class});
			checkPermissionMethod = FSSession.class.getMethod("checkPermission", new Class[] {java.lang.Integer.TYPE,java.lang.String.class,java.lang.String.class,javax.jms.Destination.class,java.lang.String.class});
			closeMethod = FSSession.class.getMethod("close", new Class[] {});
			closeReceiverMethod = FSSession.class.getMethod("closeReceiver", new Class[] {javax.jms.Destination.class, java.lang.String.class, java.lang.String.class});
			commitMethod  = FSSession.class.getMethod("commit", new Class[] {java.util.ArrayList.class});
			createSubscriberMethod = FSTopicSession.class.getMethod("createSubscriber", new Class[] {Topic.class, java.lang.String.class, java.lang.String.class, Boolean.TYPE, java.lang.String.class});
			createTemporaryMethod = FSSession.class.getMethod("createTemporary", new Class[] {});
			deleteTemporaryMethod = FSSession.class.getMethod("deleteTemporary", new Class[] {java.lang.String.class});
			endSendMethod = FSStreamSession.class.getMethod("endSend", new Class[] {javax.jms.Destination.class, java.lang.String.class});
			initializeMethod = FSSession.class.getMethod("initialize", new Class[] {java.lang.String.class, java.lang.String.class, FSExceptionListener.class});
			receiveMethod = FSSession.class.getMethod("receive", new Class[] {Long.TYPE, java.lang.String.class, javax.jms.Destination.class, java.lang.String.class, Boolean.TYPE, java.lang.String.class});
			receiveBlockMethod = FSStreamSession.class.getMethod("receiveBlock", new Class[] {Destination.class, String.class, String.class});
			recoverMethod = FSSession.class.getMethod("recover", new Class[] {});
			removeMessageListenerMethod = FSSession.class.getMethod("removeMessageListener", new Class[] {javax.jms.Destination.class, java.lang.String.class, java.lang.String.class});
			rollbackMethod  = FSSession.class.getMethod("rollback", new Class[] {java.util.ArrayList.class});
			sendMethod = FSSession.class.getMethod("send", new Class[] {Destination.class,Message.class,Integer.TYPE,Integer.TYPE,Long.TYPE});
			sendBlockMethod = FSStreamSession.class.getMethod("sendBlock", new Class[] {Destination.class, String.class, byte[].class, Integer.TYPE});
			setExceptionListenerMethod = FSSession.class.getMethod("setExceptionListener", new Class[] {FSExceptionListener.class});
			unsubscribeMethod = FSTopicSession.class.getMethod("unsubscribe", new Class[] {java.lang.String.class});
		} catch(java.lang.NoSuchMethodException ex){
			// Fallback: every method then uses newCall with the operations index and interfaceHash
			// instead of a Method and method hash.
			useNewInvoke = false;
		}
	}

	/**
	 * Creates a stub with no RemoteRef; ref stays unset until one is supplied, so calls need a
	 * stub built with the other constructor.
	 */
	public FSTopicSessionRem_Stub() {
		super();
	}

	/**
	 * The given reference becomes the inherited ref field through which every remote call in this
	 * class is sent.
	 */
	public FSTopicSessionRem_Stub(RemoteRef ref) {
		super(ref);
	}
	
	/**
	 * Declares only RemoteException, so a JMSException coming back from the remote side is not
	 * rethrown as is but falls into the last catch and is wrapped in UnexpectedException.
	 */
	public void abortSend(Destination arg0, String arg1) throws java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[2];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				// The long is the RMI method hash for this Method; it must match what the remote
				// side computes for the same signature, or the call is rejected.
				ref.invoke(this, abortSendMethod, tmpObjs, -9071568628474869333L);
			} else {
				// Opnum 0 selects operations[0], the abortSend entry.
				RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
				try {
					ObjectOutput os = call.getOutputStream();
					// Arguments are written in declaration order; the remote side reads them back
					// in the same order, so reordering these writes corrupts the call.
					os.writeObject(arg0);
					os.writeObject(arg1);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				// done releases the call only after invoke returns normally; void methods read no
				// result stream.
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (Exception ex) {
			// Any other checked exception is not declared by this method, so it is wrapped rather
			// than thrown directly.
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Forwards two strings and waits for the remote call to finish; JMSException from the remote
	 * side reaches the caller unchanged.
	 */
	public void acknowledge(String arg0, String arg1) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[2];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				ref.invoke(this, acknowledgeMethod, tmpObjs, -3798942541847309287L);
			} else {
				// Opnum 1 matches the acknowledge entry in the operations table.
				RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
				try {
					ObjectOutput os = call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Six arguments, including a listener object that is sent as an ordinary argument through the
	 * call like the others.
	 */
	public void addMessageListener(FSMessageListener arg0, Destination arg1, String arg2, String arg3, boolean arg4, String arg5) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[6];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				tmpObjs[3] = arg3;
				// The reflective path needs objects, so the boolean is boxed; the fallback path
				// below writes the same value as a primitive.
				tmpObjs[4] = new Boolean(arg4);
				tmpObjs[5] = arg5;
				ref.invoke(this, addMessageListenerMethod, tmpObjs, 7299547234385720627L);
			} else {
				RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
				try {
					ObjectOutput os = call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
					os.writeObject(arg2);
					os.writeObject(arg3);
					// Primitives use the typed write so the stream holds a raw boolean rather than
					// a Boolean object; the remote side must read it with the matching typed read.
					os.writeBoolean(arg4);
					os.writeObject(arg5);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Forwards an int code with four other arguments; unlike its neighbours it has no explicit
	 * return, which changes nothing for a void method.
	 */
	public void checkPermission(int arg0, String arg1, String arg2, Destination arg3, String arg4) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[5];
				// Boxed to Integer for the reflective path; the fallback path writes the raw int
				// with writeInt.
				tmpObjs[0] = new java.lang.Integer(arg0);
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				tmpObjs[3] = arg3;
				tmpObjs[4] = arg4;
				ref.invoke(this, checkPermissionMethod, tmpObjs, -1884610518802068400L);
			} else {
				RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
				try {
					ObjectOutput os = call.getOutputStream();
					os.writeInt(arg0);
					os.writeObject(arg1);	
					os.writeObject(arg2);	
					os.writeObject(arg3);	
					os.writeObject(arg4);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Takes no arguments, so neither path builds an argument array or opens an output stream.
	 */
	public void close() throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				// A null argument array stands for a method with no parameters.
				ref.invoke(this, closeMethod, null, -4742752445160157748L);
			} else {
				// Opnum 4 selects the close entry; invoke is called directly after newCall because
				// nothing needs to be marshalled.
				RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Passes a destination and two strings and waits for the remote call to return.
	 */
	public void closeReceiver(Destination arg0, String arg1, String arg2) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[3];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				ref.invoke(this, closeReceiverMethod, tmpObjs, 449568202223042688L);
			} else {
				RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
				try {
					ObjectOutput os = call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
					os.writeObject(arg2);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Sends the list and returns the string produced remotely; in the reflective path the result
	 * of invoke is cast directly.
	 */
	public String commit(ArrayList arg0) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[1];
				tmpObjs[0] = arg0;
				return (String)ref.invoke(this, commitMethod, tmpObjs, -1513680857551367560L);
			} else {
				// Opnum 6 matches the commit entry in the operations table.
				RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				// Unlike the void methods, the result is read from the call's input stream after
				// invoke.
				ref.invoke(call);
				String tmpResult;
				try {
					java.io.ObjectInput is = call.getInputStream();
					// A returned object that is not a String fails here with ClassCastException, a
					// RuntimeException that the outer catch rethrows unchanged.
					tmpResult = (String) is.readObject();
					return tmpResult;
				} catch (java.io.IOException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} catch (java.lang.ClassNotFoundException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} finally {
					// In the finally block so the call is released whether reading the result
					// succeeds or fails.
					ref.done(call);
				}
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Forwards a topic, two strings, a boolean and another string; in the fallback path the
	 * boolean goes out through writeBoolean as in addMessageListener.
	 */
	public void createSubscriber(Topic arg0, String arg1, String arg2, boolean arg3, String arg4) throws java.rmi.RemoteException, JMSException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[5];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				tmpObjs[3] = new Boolean(arg3);
				tmpObjs[4] = arg4;
				ref.invoke(this, createSubscriberMethod, tmpObjs, 6672740746024765056L);
				return;
			} else {
				RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
					os.writeObject(arg2);
					os.writeBoolean(arg3);
					os.writeObject(arg4);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (java.rmi.RemoteException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Takes no arguments and returns the string read back from the remote call.
	 */
	public String createTemporary() throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				return (String)ref.invoke(this, createTemporaryMethod, null, -8488577993126952936L);
			} else {
				// Opnum 8 selects the createTemporary entry; the result is read after invoke and
				// done runs in finally.
				RemoteCall call = ref.newCall(this, operations, 8, interfaceHash);
				ref.invoke(call);
				String tmpResult;
				try {
					java.io.ObjectInput is = call.getInputStream();
					tmpResult = (String) is.readObject();
					return tmpResult;
				} catch (java.io.IOException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} catch (java.lang.ClassNotFoundException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} finally {
					ref.done(call);
				} 
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Sends one string and waits for completion; the early return in the reflective branch and the
	 * one after the if-else have the same effect.
	 */
	public void deleteTemporary(String arg0) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[1];
				tmpObjs[0] = arg0;
				ref.invoke(this, deleteTemporaryMethod, tmpObjs, 731182893841081043L);
				return;
			} else {
				RemoteCall call = ref.newCall(this, operations, 9, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (java.rmi.RemoteException ex) {
			throw ex;
		} catch (JMSException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Both branches return from inside the if-else, so no statement follows it.
	 */
	public void endSend(Destination arg0, String arg1) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[2];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				ref.invoke(this, endSendMethod, tmpObjs, 3337548742511294291L);
				return;
			} else {
				// Opnum 10 matches the endSend entry.
				RemoteCall call = ref.newCall(this, operations,10, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
				return;
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Sends two strings and a listener, then returns the remote string result.
	 */
	public String initialize(String arg0, String arg1, FSExceptionListener arg2) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[3];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				return (String)ref.invoke(this, initializeMethod, tmpObjs, 3150669633517527032L);
			} else {
				// Opnum 11 selects the initialize entry; arguments are written in the same order
				// as the reflective array.
				RemoteCall call = ref.newCall(this, operations, 11, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
					os.writeObject(arg2);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				String tmpResult;
				try {
					java.io.ObjectInput is = call.getInputStream();
					tmpResult = (String) is.readObject();
					return tmpResult;
				} catch (java.io.IOException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} catch (java.lang.ClassNotFoundException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} finally {
					ref.done(call);
				} 
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * The only method returning a Message; the first argument is a long, so the paths differ as in
	 * send: Long(arg0) in the array, writeLong on the stream.
	 */
	public Message receive(long arg0, String arg1, Destination arg2, String arg3, boolean arg4, String arg5) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[6];
				tmpObjs[0] = new Long(arg0);
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				tmpObjs[3] = arg3;
				tmpObjs[4] = new Boolean(arg4);
				tmpObjs[5] = arg5;
				return (Message)ref.invoke(this, receiveMethod, tmpObjs, -8205417778001766924L);
			} else {
				RemoteCall call = ref.newCall(this, operations, 12, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					// Raw long written first, matching the operation signature, which lists long
					// as the first parameter.
					os.writeLong(arg0);
					os.writeObject(arg1);
					os.writeObject(arg2);
					os.writeObject(arg3);
					os.writeBoolean(arg4);
					os.writeObject(arg5);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				Message tmpResult;
				try {
					java.io.ObjectInput is = call.getInputStream();
					// A Message is deserialized from the stream, so its implementing class must be
					// loadable here or the read fails with ClassNotFoundException, turned into
					// UnmarshalException below.
					tmpResult = (Message) is.readObject();
					return tmpResult;
				} catch (java.io.IOException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} catch (java.lang.ClassNotFoundException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} finally {
					ref.done(call);
				} 
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Returns a byte array; a null result passes the cast and is returned as null.
	 */
	public byte[] receiveBlock(Destination arg0, String arg1, String arg2) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[3];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				// The two casts are the same cast applied twice; the result is simply cast to
				// byte[].
				return (byte[])(byte[])ref.invoke(this, receiveBlockMethod, tmpObjs, -1456836792818529681L);
			} else {
				// Opnum 13 matches the receiveBlock entry, whose table string puts the array
				// brackets after the parameter list.
				RemoteCall call = ref.newCall(this, operations, 13, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
					os.writeObject(arg2);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				byte[] tmpResult;
				try {
					java.io.ObjectInput is = call.getInputStream();
					tmpResult = (byte[])(byte[]) is.readObject();
					return tmpResult;
				} catch (java.io.IOException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} catch (java.lang.ClassNotFoundException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} finally {
					ref.done(call);
				} 
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * No arguments; the fallback path calls invoke straight after newCall, as close does.
	 */
	public void recover() throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				ref.invoke(this, recoverMethod, null, 6753106934534422686L);
			} else {
				// Opnum 14 selects the recover entry.
				RemoteCall call = ref.newCall(this, operations, 14, interfaceHash);
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Sends a destination and two strings and waits for the remote call to finish.
	 */
	public void removeMessageListener(Destination arg0, String arg1, String arg2) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[3];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				ref.invoke(this, removeMessageListenerMethod, tmpObjs, -6486761069262909145L);
			} else {
				// Opnum 15 matches the removeMessageListener entry.
				RemoteCall call = ref.newCall(this, operations, 15, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
					os.writeObject(arg2);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Same flow as commit, but through opnum 16 and its own method hash.
	 */
	public String rollback(ArrayList arg0) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[1];
				tmpObjs[0] = arg0;
				return (String)ref.invoke(this, rollbackMethod, tmpObjs, -787721960508120301L);
			} else {
				RemoteCall call = ref.newCall(this, operations, 16, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				String tmpResult;
				try {
					java.io.ObjectInput is = call.getInputStream();
					tmpResult = (String) is.readObject();
					return tmpResult;
				} catch (java.io.IOException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} catch (java.lang.ClassNotFoundException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} finally {
					ref.done(call);
				} 
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Two ints and a long follow the destination and message; each is boxed for the reflective
	 * path and written with writeInt or writeLong in the fallback path, in parameter order.
	 */
	public String send(Destination arg0, Message arg1, int arg2, int arg3, long arg4) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[5];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				tmpObjs[2] = new Integer(arg2);
				tmpObjs[3] = new Integer(arg3);
				tmpObjs[4] = new Long(arg4);
				return (String)ref.invoke(this, sendMethod, tmpObjs, -6556571124662578780L);
			} else {
				// Opnum 17 selects the send entry, whose signature lists int, int, long in the
				// same order as the writes below.
				RemoteCall call = ref.newCall(this, operations, 17, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
					os.writeInt(arg2);
					os.writeInt(arg3);
					os.writeLong(arg4);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				// The returned String is read only after invoke returns, and done runs in finally
				// whether the read succeeds or fails.
				ref.invoke(call);
				String tmpResult;
				try {
					java.io.ObjectInput is  = call.getInputStream();
					tmpResult = (String) is.readObject();
					return tmpResult;
				} catch (java.io.IOException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} catch (java.lang.ClassNotFoundException ex) {
					throw new java.rmi.UnmarshalException("error unmarshalling return", ex);
				} finally {
					ref.done(call);
				} 
			}
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Passes the byte array as one object argument and the trailing int as a primitive; the array
	 * travels whole in both paths.
	 */
	public void sendBlock(Destination arg0, String arg1, byte[] arg2, int arg3) throws JMSException, java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[4];
				tmpObjs[0] = arg0;
				tmpObjs[1] = arg1;
				tmpObjs[2] = arg2;
				tmpObjs[3] = new Integer(arg3);
				ref.invoke(this, sendBlockMethod, tmpObjs, 5397116479898140162L);
			} else {
				// Opnum 18 matches the sendBlock entry.
				RemoteCall call = ref.newCall(this, operations, 18, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
					os.writeObject(arg1);
					os.writeObject(arg2);
					os.writeInt(arg3);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Like abortSend, declares no JMSException, so one arriving from the remote side is wrapped in
	 * UnexpectedException by the last catch.
	 */
	public void setExceptionListener(FSExceptionListener arg0) throws java.rmi.RemoteException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[1];
				tmpObjs[0] = arg0;
				ref.invoke(this, setExceptionListenerMethod, tmpObjs, -620973445188794881L);
			} else {
				// Opnum 19 selects the setExceptionListener entry.
				RemoteCall call = ref.newCall(this, operations, 19, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

	/**
	 * Last entry of the table; forwards one string and waits for the remote call to return.
	 */
	public void unsubscribe(String arg0) throws java.rmi.RemoteException, JMSException{
		try {
			if(useNewInvoke){
				Object[] tmpObjs = new Object[1];
				tmpObjs[0] = arg0;
				ref.invoke(this, unsubscribeMethod, tmpObjs, 8775578479443985821L);
			} else {
				// Opnum 20 is the final index; a method added after this entry would need index 21
				// and a new table element.
				RemoteCall call = ref.newCall(this, operations, 20, interfaceHash);
				try {
					java.io.ObjectOutput os= call.getOutputStream();
					os.writeObject(arg0);
				} catch (java.io.IOException ex) {
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(call);
				ref.done(call);
			}
			return;
		} catch (RuntimeException ex){
			throw ex;
		} catch (java.rmi.RemoteException ex){
			throw ex;
		} catch (JMSException ex){
			throw ex;
		} catch (Exception ex) {
			throw new java.rmi.UnexpectedException("undeclared checked exception", ex);
		}
	}

}
