/*
 * Delivers one queue entry to a listener. The entry is flagged as processing under code 2003 and
 * queued for acknowledgement before the message is built. A ReceiveListener gets the message on
 * the calling thread and true is returned; any other listener is handed to start, run delivers it,
 * and false is returned.
 */
package zenvizo.jms.server;

import zenvizo.jms.FSMessageListener;

public class QueueMessageProcessor extends MessageProcessor {
	
	QueueMessageProcessor(NamedEntry ent, FSQueueInteraction inter) {
		super(ent,inter);
	}

	boolean process(FSMessageListener lst) {
	  entry.setProcessing(2003,NamedEntry.PROCESSING);
	  interact.addToWaitAck(entry);
		this.listener=lst;
		try {msg = createMessage();}
		catch (Exception x) {x.printStackTrace(); logError("jeefs.message.error",x);
		  // If the message cannot be built, a wrapper listener is still told its processing ended,
		  // with an empty string.
		  if (this.listener instanceof MessageListenerWrapper) ((MessageListenerWrapper)this.listener).endProcess("");
		  return false;
		}
		// Appel de venant de receive de facon synchrone
		try {
			if ( this.listener instanceof ReceiveListener) {
				this.listener.onMessage(msg);
				return true;
			}
			else {
				start();
				return false;
			}
		}
		catch (Exception x) { x.printStackTrace(); logError("jeefs.message.error",x);
		return false;
		}
	}
	
	public void run() {
		// Appel de onMessage
		try {
			listener.onMessage(msg);
		}
		catch (Exception x) { logError("jeefs.listener.error",x);
		x.printStackTrace();
		}
	}

}
