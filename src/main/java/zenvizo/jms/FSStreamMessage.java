/*
 * JMS StreamMessage whose body is a Java object-serialization stream layered over the byte streams
 * supplied by StreamMessageBase. The object input and output streams are built lazily on the first
 * read or write. Each typed read or write then goes straight to them: an end of stream becomes
 * MessageEOFException and other I/O failures become JMSException. Reading back is limited to the
 * boxed primitive, String and byte-array classes in STREAM_TYPES, and writeObject enforces the
 * same list on the way in.
 */
package zenvizo.jms;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

public class FSStreamMessage extends StreamMessageBase
       implements StreamMessage {

   static final long serialVersionUID = 536658326858077103L;
   /**
    * Exact class names accepted. java.lang.Number is needed because deserializing a boxed number
    * such as Integer also resolves its superclass descriptor, Number. "[B" is the JVM name for
    * byte[]. Any other Number subclass, such as BigDecimal, is rejected.
    */
   private static final String[] STREAM_TYPES = {
      "java.lang.Boolean", "java.lang.Byte", "java.lang.Short",
      "java.lang.Character", "java.lang.Integer", "java.lang.Long",
      "java.lang.Float", "java.lang.Double", "java.lang.Number",
      "java.lang.String", "[B"
   };
   /**
    * Transient, so a serialized copy of the message rebuilds them on first use. They are the same
    * objects as the base class's in and out fields, viewed with their object-stream types.
    */
   transient ObjectInputStream oin;
   transient ObjectOutputStream oout;

   FSStreamMessage() {
   }

   FSStreamMessage(File f) {
      super(f);
   }

   /**
    * The ObjectInputStream constructor reads the serialization header at once, so an empty body
    * fails here with EOFException, which is reported as MessageEOFException. The in == null check
    * makes sure the header is read only once.
    */
   synchronized InputStream prepareRead() throws JMSException {
      if (in == null) {
         try {
            oin = new ObjectInputStream(super.prepareRead()) {
               // Called for every class descriptor in the stream. For example, a serialized
               // java.util.Date in the body fails with InvalidClassException, which readObject
               // surfaces as a JMSException.
               protected Class resolveClass(ObjectStreamClass desc)
               throws IOException, ClassNotFoundException {
                  if (!isStreamType(desc.getName()))
                     throw new InvalidClassException(desc.getName(),
                        "unsupported stream message type");
                  return super.resolveClass(desc);
               }

               // Dynamic proxy classes are always refused, whatever interfaces they list.
               protected Class resolveProxyClass(String[] interfaces)
               throws IOException, ClassNotFoundException {
                  throw new InvalidClassException(
                     "unsupported stream message type");
               }
            };
            in = oin;
         }
         catch(EOFException x) {
            throw new MessageEOFException("");
         }
         catch(IOException x) {
            throw new JMSException(x.toString());
         }
      }
      return in;
   }
    
   private static boolean isStreamType(String name) {
      for(int i = 0; i < STREAM_TYPES.length; i++) {
         if (STREAM_TYPES[i].equals(name)) return true;
      }
      return false;
   }

   /**
    * The ObjectOutputStream constructor writes the stream header, so the first write call emits
    * the header and later calls reuse the same stream.
    */
   synchronized OutputStream prepareWrite() throws JMSException {
      if (out == null) {
         try {
            oout = new ObjectOutputStream(super.prepareWrite());
            out = oout;
         }
         catch(EOFException x) {
            throw new MessageEOFException("");
         }
         catch(IOException x) {
            throw new JMSException(x.toString());
         }
      }
      return out;
   }

   /**
    * Primitive values are raw block data with no type tags. They must be read in the same order
    * and type as written, and no JMS-style conversion between types happens here.
    */
   public synchronized boolean readBoolean() throws JMSException {
      prepareRead();
      try {
         return oin.readBoolean();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }

   public synchronized byte readByte() throws JMSException {
      prepareRead();
      try {
         return oin.readByte();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized short readShort() throws JMSException {
      prepareRead();
      try {
         return oin.readShort();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized char readChar() throws JMSException {
      prepareRead();
      try {
         return oin.readChar();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized int readInt() throws JMSException {
      prepareRead();
      try {
         return oin.readInt();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized long readLong() throws JMSException {
      prepareRead();
      try {
         return oin.readLong();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized float readFloat() throws JMSException {
      prepareRead();
      try {
         return oin.readFloat();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized double readDouble() throws JMSException {
      prepareRead();
      try {
         return oin.readDouble();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   /**
    * Reads up to value.length bytes and returns how many were read. The underlying read returns -1
    * at the end of the data instead of throwing, so -1 passes through.
    */
   public synchronized int readBytes(byte[] value) throws JMSException {
      prepareRead();
      try {
         return oin.read(value, 0, value.length);
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   /**
    * Catching Exception here also covers ClassNotFoundException and the InvalidClassException
    * raised by resolveClass for a class not on the list.
    */
   public synchronized Object readObject() throws JMSException {
      prepareRead();
      try {
         return oin.readObject();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(Exception x) {
         throw new JMSException(x.toString());
      }
   }

   /**
    * Pairs only with writeString. A String stored with writeObject is an object record and must be
    * read with readObject.
    */
   public synchronized String readString() throws JMSException {
      prepareRead();
      try {
         return oin.readUTF();
      }
      catch(EOFException x) {
         throw new MessageEOFException(x.toString());
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized void writeBoolean(boolean value) throws JMSException {
      prepareWrite();
      try {
         oout.writeBoolean(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   /**
    * write(int) stores the low 8 bits of the byte, which is what readByte reads back.
    */
   public synchronized void writeByte(byte value) throws JMSException {
      prepareWrite();
      try {
         oout.write(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized void writeShort(short value) throws JMSException {
      prepareWrite();
      try {
         oout.writeShort(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized void writeChar(char value) throws JMSException {
      prepareWrite();
      try {
         oout.writeChar(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized void writeInt(int value) throws JMSException {
      prepareWrite();
      try {
         oout.writeInt(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized void writeLong(long value) throws JMSException {
      prepareWrite();
      try {
         oout.writeLong(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized void writeFloat(float value) throws JMSException {
      prepareWrite();
      try {
         oout.writeFloat(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized void writeDouble(double value) throws JMSException {
      prepareWrite();
      try {
         oout.writeDouble(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   public synchronized void writeBytes(byte[] value) throws JMSException {
      prepareWrite();
      try {
         oout.write(value, 0, value.length);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   /**
    * No bounds check is made here. A bad offset or length fails inside ObjectOutputStream with an
    * unchecked IndexOutOfBoundsException, not a JMSException.
    */
   public synchronized void writeBytes(byte[] value,
                                       int offset, int length)
   throws JMSException {
      prepareWrite();
      try {
         oout.write(value, offset, length);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   /**
    * Only the STREAM_TYPES that readObject accepts can be written; any other class throws
    * MessageFormatException.
    */
   public synchronized void writeObject(Object value) throws JMSException {
      // Null passes the check and is written as a null reference, which readObject returns as
      // null.
      if (value != null && !isStreamType(value.getClass().getName()))
         throw new MessageFormatException(value.getClass().getName());
      prepareWrite();
      try {
         oout.writeObject(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   /**
    * writeUTF accepts at most 65535 encoded bytes. A longer string raises UTFDataFormatException,
    * an IOException, which is reported as a JMSException.
    */
   public synchronized void writeString(String value) throws JMSException {
      prepareWrite();
      try {
         oout.writeUTF(value);
      }
      catch(IOException x) {
         throw new JMSException(x.toString());
      }
   }
                                                                               
   /**
    * The copy starts with no open streams, so its reads and writes begin afresh over whatever
    * content getContent provides.
    */
   public Object clone() {
      FSStreamMessage m = new FSStreamMessage();
      m.copyBase(this);
      m.setContent(getContent());
      return m;
   }
}
