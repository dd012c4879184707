/*
 * Receives remote calls aimed at an FSMessageListenerImpl and runs them on that listener. dispatch
 * works out which operation is meant, reads its argument, calls the listener and writes any result
 * back to the caller. There are two operations, getMaxMessages and onMessage. Their numbers are
 * their positions in the operations array, the same order the stub uses.
 */
package zenvizo.jms;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

import javax.jms.Message;

public final class FSMessageListenerImpl_Skel implements Skeleton {

    /**
     * The order sets the operation numbers: index 0 is getMaxMessages and index 1 is onMessage,
     * matching the cases in dispatch and the numbers the stub passes to newCall.
     */
    private static final Operation[] operations = {
        new Operation( "int getMaxMessages()" ),
        new Operation( "void onMessage(javax.jms.Message)" )
    };
    
    private static final long interfaceHash = -5684769595851494837L;
    
    public Operation[] getOperations() {
        // A copy is returned so a caller cannot replace entries in the shared static array.
        return (Operation[]) operations.clone();
    }
    
    @SuppressWarnings("deprecation")
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
        throws Exception
    {
        // A negative opnum means the caller named the method by its per-method hash, which is
        // mapped to 0 or 1 here. A non-negative opnum is accepted only when the caller's interface
        // hash equals this skeleton's own.
        if (opnum < 0) {
            if (hash == -2842361273236100703L) {
                opnum = 0;
            } else if (hash == -198476525151004173L) {
                opnum = 1;
            } else {
                throw new UnmarshalException("invalid method hash");
            }
        } else {
            if (hash != interfaceHash)
                throw new SkeletonMismatchException("interface hash mismatch");
        }
        
        FSMessageListenerImpl server = (FSMessageListenerImpl) obj;
        switch (opnum) {
        case 0: // getMaxMessages()
        {
            // getMaxMessages takes no arguments, so the input stream is released before the
            // listener is called.
            call.releaseInputStream();
            int $result = server.getMaxMessages();
            try {
                ObjectOutput out = call.getResultStream(true);
                out.writeInt($result);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        
        case 1: // onMessage(javax.jms.Message)
        {
            Message $param_Message_1;
            try {
                ObjectInput in = call.getInputStream();
                // If the message class or its stream cannot be read here, an IOException or
                // ClassNotFoundException is wrapped as UnmarshalException. The finally block
                // releases the stream on both success and failure.
                $param_Message_1 = (Message) in.readObject();
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
                call.releaseInputStream();
            }
            // An exception thrown by onMessage leaves dispatch before a result stream is opened.
            server.onMessage($param_Message_1);
            try {
                // The method returns void, so opening the success result stream and writing
                // nothing is the whole reply.
                call.getResultStream(true);
            } catch (IOException e) {
                throw new MarshalException("error marshalling return", e);
            }
            break;
        }
        
        default:
            throw new UnmarshalException("invalid method number");
        }
    }
}
