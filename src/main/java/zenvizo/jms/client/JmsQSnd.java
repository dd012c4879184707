/*
 * Sends a batch of test messages to a fixed queue found over RMI, inside one transacted session.
 * The first argument sets how many messages; the second picks the body kind by letter, or names a
 * file whose content is sent as bytes. Each message is echoed to standard error, given two string
 * properties and sent, and nothing is committed until the end.
 */
package zenvizo.jms.client;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.rmi.Naming;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;

public class JmsQSnd {
    public static void main(String[] args) throws Exception {
        int loops = 1;

        if(args.length>0) {
            loops = Integer.parseInt(args[0]);
        }

        String fileName = null;
        String type = "T";

        // A one-letter argument is upper-cased, so "m" selects a map message; any longer argument
        // is a file name and forces B, so "2 data.bin" sends two bytes messages, each holding the
        // whole file.
        if(args.length>1) {
            type = args[1].toUpperCase();
            if(args[1].length()>1) {
                type = "B";
                fileName = args[1];
            }
        }

        // Find Connection Factory

        String url = "rmi://localhost:1099/jeefs/FSQueueConnectionFactory";

        QueueConnectionFactory fact=(QueueConnectionFactory)Naming.lookup(url);

        // Create a connection

        QueueConnection con = fact.createQueueConnection("guest", "guest");
        System.err.println("ClientId:"+con.getClientID());
        // The session is transacted, so every send waits for the single commit after the loop; if
        // the run fails first, none of them is committed.
        QueueSession ses = con.createQueueSession(true, QueueSession.AUTO_ACKNOWLEDGE);

        // Create a Sender
        Queue myQueue = ses.createQueue("EMISSION");
        QueueSender snd = ses.createSender(myQueue);

        // Let's send as many message as requested from command-line argument (default 1)

        for(int i=0; i<loops; i++) {
            // Create the message Object
            Object o=null;
            if("T".equals(type)) {
                o = ses.createTextMessage("Hello World! "+Integer.toString(i+1));
            } else if("B".equals(type)) {
                BytesMessage bm = ses.createBytesMessage();
                if(fileName!=null) {
                    // The file is opened and read again for every message, in 1024-byte chunks
                    // until read returns -1.
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName));
                    int len = 0;
                    byte buf[] = new byte[1024];
                    while((len=in.read(buf, 0, 1024))>0) {
                        bm.writeBytes(buf, 0, len);
                    }
		    in.close();
                } else {
                    // getBytes uses the platform's default charset.
                    bm.writeBytes(new String("Bytes Hello World! "+Integer.toString(i+1)).getBytes());
                }
                o=bm;
             } else if("M".equals(type)) {
                MapMessage bm = ses.createMapMessage();
                // The separator is a message property, not a map entry, so printMessage lists it
                // among the properties.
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

        // Commit & close

        ses.commit();
        // Closing the connection also closes its session and sender.
        con.close();
    }
}
