/*
 * Client-side proxy for FSMessageListener that sends getMaxMessages and onMessage over RMI through
 * its RemoteRef. When the class loads, it checks whether RemoteRef has the four-argument invoke.
 * If it does, each call passes a reflective Method and that method's hash. Otherwise each call
 * opens a RemoteCall, marshals the arguments itself, invokes, and reads the result. In both paths
 * the operation numbers and hashes match the skeleton's dispatch.
 */
package zenvizo.jms;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import javax.jms.Message;

public final class FSMessageListenerImpl_Stub extends RemoteStub implements FSMessageListener {

    private static final Operation[] operations = {
        new Operation( "int getMaxMessages()" ),
        new Operation( "void onMessage(javax.jms.Message)" )
    };
    
    private static final long interfaceHash = -5684769595851494837L;
    private static final long serialVersionUID = 2;

    /**
     * Set once in the static block. It is true only if the four-argument invoke exists and both
     * Method lookups succeed.
     */
    private static boolean useNewInvoke;
    private static java.lang.reflect.Method $method_getMaxMessages_0;
    private static java.lang.reflect.Method $method_onMessage_1;

    static {
        try {
            // If this probe throws NoSuchMethodException, useNewInvoke stays false and the Method
            // fields stay null. The older path never uses those fields.
            java.rmi.server.RemoteRef.class.getMethod("invoke",
                                                      new Class[] {
                                                          java.rmi.Remote.class,
                                                          java.lang.reflect.Method.class,
                                                          java.lang.Object[].class,
                                                          long.class
                                                      });
            // The flag is set before the Method lookups, so if either lookup throws, the catch
            // block turns it back to false.
            useNewInvoke = true;
            $method_getMaxMessages_0 = FSMessageListener.class.getMethod("getMaxMessages", new Class[] {});
            $method_onMessage_1 = FSMessageListener.class.getMethod("onMessage", new Class[] {javax.jms.Message.class});
        } catch (java.lang.NoSuchMethodException e) {
            useNewInvoke = false;
        }
    }


    public FSMessageListenerImpl_Stub() {
        super();
    }

    
    public FSMessageListenerImpl_Stub(RemoteRef ref) {
        super(ref);
    }
     
    public int getMaxMessages() throws RemoteException {
        try {
            if (useNewInvoke) {
                // The remote int comes back boxed as an Integer and is unboxed here.
                Object $result = ref.invoke(this, $method_getMaxMessages_0, null, -2842361273236100703L);
                return ((Integer) $result).intValue();
            } else {
                // Operation 0 with the interface hash selects getMaxMessages in the skeleton.
                RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
                ref.invoke(call);
                int $result;
                try {
                    ObjectInput in = call.getInputStream();
                    $result = in.readInt();
                } catch (IOException e) {
                    throw new UnmarshalException("error unmarshalling return", e);
                } finally {
                    // done runs in finally so the call is released even when readInt fails.
                    ref.done(call);
                }
                return $result;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    
    public void onMessage(Message $param_Message_1) throws RemoteException {
        try {
            if (useNewInvoke) {
                // The message goes in an Object array for the ref to serialize. The hash tells the
                // skeleton to run onMessage.
                ref.invoke(this, $method_onMessage_1, new java.lang.Object[] {$param_Message_1}, -198476525151004173L);
            } else {
                RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    // A message that cannot be serialized fails here with MarshalException, before
                    // the call is sent.
                    out.writeObject($param_Message_1);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                // done is reached only when invoke returns normally.
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

}
