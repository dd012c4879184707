/*
 * Turns a JMS message into readable text: each property as name=value, then the body in a form
 * chosen by the message's concrete type. Output goes through a PrintWriter into an in-memory
 * buffer and comes back as one string; a bytes body can be sent to a file instead.
 */
package zenvizo.jms.client;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class Jms {

    /**
     * Returns null for a null message, so callers that print the result show "null" when a timed
     * receive got nothing.
     */
    public static String printMessage(Message msg, String fileName) throws Exception {
        if (msg == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(baos, true);

        // Properties first, then the body depending on the type of message :
        Enumeration en = msg.getPropertyNames();
        while (en.hasMoreElements()) {
            String label = (String) en.nextElement();
            out.println(label + "=" + msg.getObjectProperty(label));
        }
        if (msg instanceof TextMessage) {
            out.println(((TextMessage) msg).getText());
        } else if (msg instanceof BytesMessage) {
            BytesMessage mess = (BytesMessage) msg;
            byte buff[] = new byte[512];
            BufferedOutputStream bout = null;
            if (fileName != null) {
                // The file is opened without append, so each bytes message printed with a file
                // name replaces what the file held before.
                bout = new BufferedOutputStream(new FileOutputStream(fileName));
            }
            int l = 0;
            // readBytes returns -1 at the end of the body, which ends the loop; a 1200-byte body
            // is read as 512, 512 and 176.
            while ((l = mess.readBytes(buff)) > 0) {
                if (bout != null) {
                    bout.write(buff, 0, l);
                } else {
                    // Bytes are decoded with the platform's default charset.
                    out.print(new String(buff, 0, l));
                }
            }
            if (bout != null) {
                bout.close();
            }
            // println also flushes the writer, whose auto-flush fires only on println; without it,
            // text written with print could be missing from baos.
            out.println();
        } else if (msg instanceof MapMessage) {
            MapMessage mess = (MapMessage) msg;
            Enumeration en1 = mess.getMapNames();
            while (en1.hasMoreElements()) {
                String name = (String) en1.nextElement();
                Object o = mess.getObject(name);
                out.println(name + " " + o + " " + o.getClass().getName());
            }
        } else if (msg instanceof ObjectMessage) {
            ObjectMessage mess = (ObjectMessage) msg;
            Object o = mess.getObject();
            out.println(o + " " + o.getClass().getName());
        } else if (msg instanceof StreamMessage) {
            StreamMessage mess = (StreamMessage) msg;
            Object o = null;
            // Reads stop at the end of the stream or at the first null value, so a stream holding a
            // null stops printing early.
            try {
                while ((o = mess.readObject()) != null) {
                    out.println(o);
                }
            } catch (MessageEOFException x) {
            }
            out.println();
        }
        return baos.toString();
    }
}
