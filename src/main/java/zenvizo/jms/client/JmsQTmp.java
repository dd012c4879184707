/*
 * Sends test messages to a temporary queue and reads them back through the same session. Arguments
 * work as in the queue sender: a count, then a type letter or a file name. After sending and
 * committing, the connection is started and one message is received with a 10-second wait; the
 * temporary queue is then deleted and a second receive shows what the receiver returns afterwards.
 * Connection errors reach onException, which is registered as the exception listener.
 */
package zenvizo.jms.client;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.rmi.Naming;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;

public class JmsQTmp implements ExceptionListener {
    /**
     * Set from the second argument and passed to every printMessage call, including the one in
     * onMessage.
     */
    String fileName = null;

    public static void main(String[] args) throws Exception {
        JmsQTmp jms = new JmsQTmp();
        jms.execute(args);
    }

    public void execute(String[] args) throws Exception {
        int loops = 1;

        if(args.length>0) {
            loops = Integer.parseInt(args[0]);
        }

        String type = "T";

        if(args.length>1) {
            type = args[1].toUpperCase();
            if(args[1].length()>1) {
                type = "B";
                fileName = args[1];
            }
        }

        // Find Connection Factory

        String url = "rmi://localhost:11099/jeefs/FSQueueConnectionFactory";

        QueueConnectionFactory fact=(QueueConnectionFactory)Naming.lookup(url);

        // Create a connection

        QueueConnection con = fact.createQueueConnection("guest", "guest");
        // Registered before the session is created so that asynchronous errors on this connection
        // are printed.
        con.setExceptionListener(this);
        System.err.println("ClientId:"+con.getClientID());
        QueueSession ses = con.createQueueSession(true, QueueSession.AUTO_ACKNOWLEDGE);

        // Create a Sender
        TemporaryQueue myQueue = ses.createTemporaryQueue();
        // The temporary queue belongs to this connection, and sender and receiver share the one
        // transacted session.
        QueueSender snd = ses.createSender(myQueue);
        // Create a receiver
        QueueReceiver rcv = ses.createReceiver(myQueue);

        // Let's send as many message as requested from command-line argument (default 1)

        for(int i=0; i<loops; i++) {
            // Create the message Object
            Object o=null;
            if("T".equals(type)) {
                o = ses.createTextMessage("Hello World! "+Integer.toString(i+1));
            } else if("B".equals(type)) {
                BytesMessage bm = ses.createBytesMessage();
                if(fileName!=null) {
                    // The file is reopened and read in 1024-byte chunks for each message.
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName));
                    int len = 0;
                    byte buf[] = new byte[1024];
                    while((len=in.read(buf, 0, 1024))>0) {
                        bm.writeBytes(buf, 0, len);
                    }
		    in.close();
                } else {
                    bm.writeBytes(new String("Bytes Hello World! "+Integer.toString(i+1)).getBytes());
                }
                o=bm;
             } else if("M".equals(type)) {
                MapMessage bm = ses.createMapMessage();
                bm.setStringProperty("NameValueSeparator", "\t");
                bm.setString("message", "Map Hello World!");
                bm.setInt("loop", i+1);
                o=bm;
            } else if("O".equals(type)) {
                ObjectMessage bm = ses.createObjectMessage(new Date());
                o=bm;
            } else if("S".equals(type)) {
                StreamMessage bm = ses.createStreamMessage();
                bm.writeObject(new Date().toString());
                o=bm;
            }

            // Print the message
            System.err.println(o);
            // Add properties
            ((Message)o).setStringProperty("FileName", "hello");
            ((Message)o).setStringProperty("MyProperty", "dummy");
            // Send it
            snd.send((Message)o);
        }

        // Commit & close the sender

        ses.commit();
        // Only the sender closes here; the receiver stays open for the reads below.
        snd.close();

	//--- START RECEIVE ---

        con.start();
        // Synchronous receiving (with a 10 sec delay) :
        Message jmsMessage = rcv.receive(10000);
        // Reached when receive returns a message or its 10-second wait ends with null; the two
        // receives read at most two of the sent messages.
        System.err.println("APRES RECEIVE");
        // Print the received message :
        System.out.println(Jms.printMessage(jmsMessage, fileName));
        // Ack
        if(jmsMessage!=null) {
            // The session is transacted, and JMS ignores acknowledge in a transacted session.
            jmsMessage.acknowledge();
        }

	// delete the queue
	myQueue.delete();

	// continue to receive synchronously from the deleted queue

        jmsMessage = rcv.receive(10000);
        // The second receive uses the same receiver after the queue was deleted; whatever it
        // returns, or null after its wait, is printed the same way.
        System.err.println("APRES 2 RECEIVE");
        // Print the received message :
        System.out.println(Jms.printMessage(jmsMessage, fileName));
        // Ack
        if(jmsMessage!=null) {
            jmsMessage.acknowledge();
        }

	//--- END RECEIVE ---

        // close the connection & end
        con.close();
    }

    /**
     * Prints a delivered message with the shared fileName and catches failures so none leave the
     * method.
     */
    public void onMessage(Message msg) {
        try {
	    // Print the received message :
            System.out.println(Jms.printMessage(msg, fileName));
        } catch(Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Called by the provider for problems on the connection that occur outside a direct call;
     * prints a marker line and the stack trace.
     */
    @Override
    public void onException(JMSException x) {
        System.err.println("ON-EXCEPTION");
        x.printStackTrace();
    }
}
