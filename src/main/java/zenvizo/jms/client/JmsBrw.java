/*
 * Command-line queue browser: reads connection options, looks up a queue connection factory over
 * RMI, and lists the messages currently in the queue without removing them. Each message is
 * rendered through Jms.printMessage to standard output, and the total count goes to standard
 * error.
 */
package zenvizo.jms.client;

import java.rmi.Naming;
import java.util.Enumeration;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;

public class JmsBrw {
    /**
     * Defaults used when -h or -p is not given.
     */
    String host = "localhost";
    String port = "1099";
    String queue;
    String topic;
    String fileName;

    public void browse(String[] args) throws Exception { 
        // Parse Args for initial settings :
	for(int i=0; i<args.length; i++) {
	    // A flag is taken only when a value follows it; a flag given as the last argument is
	    // ignored.
	    if("-f".equals(args[i]) && i<args.length-1) {
	        i++;
		fileName=args[i];
            } else
	    if("-p".equals(args[i]) && i<args.length-1) {
	        i++;
		port=args[i];
            } else
	    if("-h".equals(args[i]) && i<args.length-1) {
	        i++;
		host=args[i];
            } else
	    if("-q".equals(args[i]) && i<args.length-1) {
	        i++;
		queue=args[i];
            } else
	    if("-q".equals(args[i]) && i<args.length-1) {
	        i++;
		topic=args[i];
            }
	}
        // Find Connection Factory
        String url = "rmi://"+host+":"+port+"/jeefs/";
        if(queue!=null) {
            url+="FSQueueConnectionFactory";
        } else if(topic!=null) {
            url+="FSTopicConnectionFactory";
        }
        System.err.println("Connecting to "+url);
        QueueConnectionFactory fact=(QueueConnectionFactory)Naming.lookup(url);
        // Create a connection
        QueueConnection con = fact.createQueueConnection();
        System.err.println("ClientId:"+con.getClientID());
        QueueSession ses = con.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
        // Create the queue
        Queue myQueue = ses.createQueue(queue);
        // Create a browser
        QueueBrowser brw = ses.createBrowser(myQueue);
	con.start();
        Enumeration en=brw.getEnumeration();
	int i=0;
	// An exception while reading or printing ends the listing early, but the count is still
	// reported and the browser and session are still closed.
	try {
	while(en.hasMoreElements()) {
	    Message msg=(Message)en.nextElement();
            String descr = Jms.printMessage(msg, fileName);
            System.out.println(descr);
	    i++;
        }
        } catch(Exception x) {
	    x.printStackTrace();
        }
	System.err.println("FOUND : "+i);
	// Close everything
	brw.close();
	ses.close();
    }

    public static void main(String[] args) throws Exception {
	JmsBrw rcv = new JmsBrw();
	rcv.browse(args);
    }
}
