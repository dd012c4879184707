/*
 * Implements a JMS bytes message on top of the stream support in StreamMessageBase. prepareRead
 * and prepareWrite wrap the base streams once in DataInputStream and DataOutputStream, keeping
 * them both in in/out and in din/dout. Every typed read or write first calls the matching prepare
 * method, so the first access creates the stream and later ones continue at the same position.
 * Values use the big-endian encoding of java.io's Data streams. Reads turn EOFException into
 * MessageEOFException and other I/O errors into JMSException; writes wrap every IOException as
 * JMSException. All typed reads and writes synchronize on the message, so calls from different
 * threads do not interleave within one value.
 */
package zenvizo.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;

public class FSBytesMessage extends StreamMessageBase implements BytesMessage {
    static final long serialVersionUID = 5038952027324401592L;

    /**
     * Typed views of in and out, set together with them in the prepare methods. Being transient,
     * they are not serialized.
     */
    transient DataInputStream din;
    transient DataOutputStream dout;

    FSBytesMessage(File f) {
        super(f);
    }

    FSBytesMessage() {
        super();
    }

    /**
     * The stream is wrapped only when in is null. Repeated calls return the same stream, so
     * successive reads advance through the body instead of restarting.
     */
    synchronized InputStream prepareRead() throws JMSException {
        if (in == null) {
            din = new DataInputStream(super.prepareRead());
            in = din;
        }
        return in;
    }

    /**
     * The same once-only wrapping for the output side keeps all writes appending to one stream.
     */
    synchronized OutputStream prepareWrite() throws JMSException {
        if (out == null) {
            dout = new DataOutputStream(super.prepareWrite());
            out = dout;
        }
        return out;
    }

    // Methods for reading message data

    public synchronized boolean readBoolean() throws JMSException {
        // DataInputStream reads one byte and returns true for any non-zero value.
        prepareRead();
        try {
            return din.readBoolean();
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read byte
     */
    public synchronized byte readByte() throws JMSException {
        prepareRead();
        try {
            // Signed read: a body byte 0xFF gives -1 here but 255 from readUnsignedByte.
            return (din.readByte());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read ubyte
     */
    public synchronized int readUnsignedByte() throws JMSException {
        prepareRead();
        try {
            return (din.readUnsignedByte());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read short
     */
    public synchronized short readShort() throws JMSException {
        prepareRead();
        try {
            // Reads two bytes high-first, so bytes 0x01 0x02 give 258. With only one byte left,
            // the EOFException becomes MessageEOFException.
            return (din.readShort());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read ushort
     */
    public synchronized int readUnsignedShort() throws JMSException {
        prepareRead();
        try {
            // Result range is 0 to 65535, so 0xFF 0xFF gives 65535 rather than the -1 that
            // readShort returns.
            return (din.readUnsignedShort());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read char
     */
    public synchronized char readChar() throws JMSException {
        prepareRead();
        try {
            // Consumes two bytes as one UTF-16 code unit.
            return (din.readChar());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read int
     */
    public synchronized int readInt() throws JMSException {
        prepareRead();
        try {
            // Needs four bytes. For example, with two bytes left DataInputStream throws
            // EOFException, which is reported as MessageEOFException.
            return (din.readInt());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read long
     */
    public synchronized long readLong() throws JMSException {
        prepareRead();
        try {
            return (din.readLong());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read float
     */
    public synchronized float readFloat() throws JMSException {
        prepareRead();
        try {
            return (din.readFloat());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read double
     */
    public synchronized double readDouble() throws JMSException {
        prepareRead();
        try {
            return (din.readDouble());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read UTF
     */
    public synchronized String readUTF() throws JMSException {
        prepareRead();
        try {
            // Reads a two-byte length prefix and then that many bytes of modified UTF-8, so it
            // only matches data written by writeUTF.
            return (din.readUTF());
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * read bytes
     */
    public synchronized int readBytes(byte[] value) throws JMSException {
        prepareRead();
        try {
            // InputStream.read signals the end of the body by returning -1 rather than throwing,
            // and it may fill fewer than value.length bytes. An empty array returns 0. Other I/O
            // errors are printed to standard error before being wrapped.
            return din.read(value);
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            x.printStackTrace();
            throw new JMSException(x.toString());
        }
    }

    /**
     * read bytes
     */
    public synchronized int readBytes(byte[] value, int length) throws JMSException {
        prepareRead();
        try {
            // Reads into value from index 0. A length above value.length throws
            // IndexOutOfBoundsException, which is not caught and so is not converted to
            // JMSException.
            return din.read(value, 0, length);
        } catch (EOFException x) {
            throw new MessageEOFException(x.toString());
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    // METHODS FOR WRITING BYTE STREAM

    /**
     * write boolean
     */
    public synchronized void writeBoolean(boolean value) throws JMSException {
        prepareWrite();
        try {
            // Writes a single byte, 1 for true and 0 for false.
            dout.writeBoolean(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write byte
     */
    public synchronized void writeByte(byte value) throws JMSException {
        prepareWrite();
        try {
            // write(int) keeps only the low 8 bits, so the byte -1 is stored as 0xFF.
            dout.write(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write short
     */
    public synchronized void writeShort(short value) throws JMSException {
        prepareWrite();
        try {
            // Two bytes, high first: 258 is stored as 0x01 0x02.
            dout.writeShort(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write char
     */
    public synchronized void writeChar(char value) throws JMSException {
        prepareWrite();
        try {
            dout.writeChar(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write int
     */
    public synchronized void writeInt(int value) throws JMSException {
        prepareWrite();
        try {
            // Four bytes high first, matching readInt.
            dout.writeInt(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write long
     */
    public synchronized void writeLong(long value) throws JMSException {
        prepareWrite();
        try {
            dout.writeLong(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write float
     */
    public synchronized void writeFloat(float value) throws JMSException {
        prepareWrite();
        try {
            dout.writeFloat(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write double
     */
    public synchronized void writeDouble(double value) throws JMSException {
        prepareWrite();
        try {
            dout.writeDouble(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write UTF
     */
    public synchronized void writeUTF(String value) throws JMSException {
        prepareWrite();
        try {
            // Writes a two-byte length and then modified UTF-8. A string whose encoding exceeds
            // 65535 bytes fails with UTFDataFormatException, which is wrapped as JMSException.
            dout.writeUTF(value);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write bytes
     */
    public synchronized void writeBytes(byte[] value) throws JMSException {
        prepareWrite();
        try {
            // A null array throws NullPointerException from value.length before any write.
            dout.write(value, 0, value.length);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * write bytes
     */
    public synchronized void writeBytes(byte[] value, int offset, int length) throws JMSException {
        prepareWrite();
        try {
            // Bounds are checked by the stream. An invalid offset or length throws
            // IndexOutOfBoundsException unwrapped.
            dout.write(value, offset, length);
        } catch (IOException x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * Handles only the boxed types listed below; any other type gets
     * MessageFormatException. A byte[] is written without a length, so the reader must know its
     * size.
     */
    public synchronized void writeObject(Object o) throws JMSException {
        prepareWrite();

        // prepareWrite has already run, so a null argument still leaves the output stream created.
        // Each branch below re-enters a synchronized writer, which is allowed because Java
        // monitors are reentrant. For example, Integer 7 goes to writeInt and adds the four bytes
        // 00 00 00 07.
        if (o == null)
            throw new NullPointerException();
        else
            if (o instanceof Integer) writeInt(((Integer) o).intValue());
            else
                if (o instanceof Short) writeShort(((Short) o).shortValue());
                else
                    if (o instanceof Byte) writeByte(((Byte) o).byteValue());
                    else
                        if (o instanceof Float) writeFloat(((Float) o).floatValue());
                        else
                            if (o instanceof Double) writeDouble(((Double) o).doubleValue());
                            else
                                if (o instanceof String) writeUTF((String) o);
                                else
                                    if (o instanceof byte[]) writeBytes((byte[]) o);
                                    else
                                        if (o instanceof Boolean) writeBoolean(((Boolean) o).booleanValue());
                                        else
                                            if (o instanceof Long) writeLong(((Long) o).longValue());
                                            else
                                                if (o instanceof Character) writeChar(((Character) o).charValue());
                                                else
                                                    throw new MessageFormatException(o.getClass().getName());
    }

    public long getBodyLength() throws JMSException {
        // WRITE_PERM in propAccess marks write-only mode; the length is available only while the body
        // is readable and content exists.
        if ((propAccess & WRITE_PERM) != WRITE_PERM && content != null)
            return content.length();
        else
            throw new MessageNotReadableException("");
    }

    /**
     * The copy is built with the no-arg constructor, so its din and dout start null. Reading or
     * writing the clone opens its own streams instead of sharing the original's position.
     */
    public Object clone() {
        FSBytesMessage m = new FSBytesMessage();
        m.copyBase(this);
        m.setContent(getContent());
        return m;
    }
}
