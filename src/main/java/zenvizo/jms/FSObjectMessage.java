/*
 * Object message that keeps its payload as serialized bytes, with a cached deserialized copy.
 * setObject serializes at once, so later changes to the object do not change what is stored.
 * getObject deserializes on first read after bytes arrive through setBodyBytes or readContent. The
 * access bits control reading and writing: loading bytes or a file makes the body read-only, and
 * clearBody makes it read/write again. The body can also be written to a file.
 */
package zenvizo.jms;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

import zenvizo.util.FileContent;

// Access flags: 1 = readable, 2 = writeable, 3 = read/write.

public class FSObjectMessage extends FSMessage implements ObjectMessage {

    static final long serialVersionUID = -7875102444631403529L;
    /**
     * Marked transient so only bodyBytes travels when the message is serialized; the object is
     * rebuilt from them when first needed.
     */
    transient Serializable object;
    byte[] bodyBytes;

    FSObjectMessage() {

        msgAccess = WRITE_PERM | READ_PERM;
        propAccess = WRITE_PERM | READ_PERM;
    }

    public synchronized Serializable getObject() throws JMSException {

        if(( msgAccess & READ_PERM ) != READ_PERM ) throw new MessageNotReadableException( "write-only" );
        // Deserializes only when nothing is cached yet. If both fields are null, the result is
        // null.
        if( object == null && bodyBytes != null ) {
            try {
                ByteArrayInputStream bin = new ByteArrayInputStream( bodyBytes );
                ObjectInputStream in = new ObjectInputStream( bin );
                object = ( Serializable )in.readObject();
                in.close();
            } catch( Exception x ) {
                // Any failure, including a missing class or a result that is not Serializable,
                // becomes a JMSException carrying only the text of the original exception.
                throw new JMSException( x.toString() );
            }
        }
        return object;
    }

    public synchronized void setObject( Serializable obj ) throws JMSException {

        if(( msgAccess & WRITE_PERM ) != WRITE_PERM ) throw new MessageNotWriteableException( "read only" );
        if( obj != null ) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream( bout );
                out.writeObject( obj );
                out.close();
                // The bytes are captured now, so mutating the object after setObject does not
                // change the message body.
                bodyBytes = bout.toByteArray();
            } catch( IOException x ) {
                throw new JMSException( x.toString() );
            }
        }
        object = obj;
    }

    public synchronized void clearBody() throws JMSException {

        msgAccess = WRITE_PERM | READ_PERM;
        object = null;
        bodyBytes = null;
    }

    synchronized byte[] getBodyBytes() {

        return bodyBytes;
    }

    synchronized void setBodyBytes( byte[] b ) {

        if( b != null ) {
            // The array is copied so later changes to the caller's array do not change the body.
            bodyBytes = new byte[ b.length ];
            System.arraycopy( b, 0, bodyBytes, 0, b.length );
        }

        // Clearing the cache makes the next getObject deserialize the new bytes. As with a
        // received message, the body becomes read-only.
        object = null;
        msgAccess = READ_PERM;
    }

    synchronized void readContent( File f ) throws IOException {

        bodyBytes = FileContent.getContent( f );

        //
        // fail if fewer bytes were read than the announced file size
        //
        
        Long fl = ( Long )properties.get( "FileSize" );
        // The FileSize property is compared after unboxing. For example, an announced 1000 bytes
        // with only 900 read throws EOFException. If FileSize is absent, no check is made.
        if( fl != null && bodyBytes.length < fl ) throw new EOFException( "truncated" );

        object = null;
        msgAccess = READ_PERM;
    }

    synchronized void writeContent( File f ) throws IOException {

        BufferedOutputStream out = null;
        
        try {
            out = new BufferedOutputStream( new FileOutputStream( f ));
            // bodyBytes must already be set; if it is null, this line throws NullPointerException.
            out.write( bodyBytes, 0, bodyBytes.length );
        } finally {
            
            //
            // errors on close are ignored
            //
            
            if( out != null ) try{ out.close(); } catch( IOException x ) {}
        }
    }

    /**
     * copyBase copies the shared message fields, and the bytes get their own array. The cached
     * object is not copied, so the clone deserializes its own instance.
     */
    public Object clone() {
        FSObjectMessage m = new FSObjectMessage();
        m.copyBase( this );
        if( bodyBytes != null ) {
            m.bodyBytes = new byte[bodyBytes.length];
            System.arraycopy( bodyBytes, 0, m.bodyBytes, 0, bodyBytes.length );
        }
        return m;
    }
}
