/*
 * Receives from a fixed queue through a factory found over RMI and prints each message via
 * Jms.printMessage. With no arguments it does one timed synchronous receive; with any argument it
 * registers itself as listener and waits before committing. A second argument names the file for
 * bytes bodies.
 */
package zenvizo.jms.client;

import java.rmi.Naming;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

public class JmsQRcv implements MessageListener {
    Message jmsMessage;
    /**
     * Set in receive before the connection starts and read by onMessage on the delivery thread.
     */
    String fileName;

    void receive(String[] args) throws Exception { 
        // Find Connection Factory
        String url = "rmi://localhost:11099/jeefs/FSQueueConnectionFactory";
        QueueConnectionFactory fact=(QueueConnectionFactory)Naming.lookup(url);
        // Create a connection
        QueueConnection con = fact.createQueueConnection();
        System.err.println("ClientId:"+con.getClientID());
        QueueSession ses = con.createQueueSession(true, QueueSession.CLIENT_ACKNOWLEDGE);
        // Create a receiver
        Queue myQueue = ses.createQueue("QUEUE1");
        QueueReceiver rcv = ses.createReceiver(myQueue);
	boolean sync=true;
	if(args.length>0) {
	    if(!"sync".equals(args[0])) {
                sync=false;
            }
            if(args.length>1) {
            	fileName=args[1];
            }
        }

        if(args.length==0) {
            con.start();
	    // Synchronous receiving (with a 10 sec delay) :
	    jmsMessage = rcv.receive(10000);
	    // Print the received message :
	    System.out.println(Jms.printMessage(jmsMessage, fileName));
            // If the 10-second receive times out, jmsMessage is null, "null" is printed and
            // acknowledge is skipped.
            if(jmsMessage!=null) {
	        Thread.sleep(5000);
                jmsMessage.acknowledge();
	    }
        } else {
	    // In listener mode, messages are printed on the provider's delivery thread while this
	    // thread sleeps about 30 seconds (20 one-second sleeps plus 10 more), then the session
	    // commits what was received.
	    rcv.setMessageListener(this);
	    // Asynchronous receiving :
	    con.start();
	    // wait and try to commit at the end
	    for(int i=0; i<20; i++) {
	        Thread.sleep(1000);
	    }
	    Thread.sleep(10000);
	    ses.commit();
        }
	// Close everything
	rcv.close();
	ses.close();
    }

    /**
     * Exceptions are caught and printed so none leave the listener.
     */
    @Override
    public void onMessage(Message msg) {
        try {
	    // Print the received message :
            System.out.println(Jms.printMessage(msg, fileName));
        } catch(Exception x) {
            x.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
	JmsQRcv rcv = new JmsQRcv();
	rcv.receive(args);
    }
}
