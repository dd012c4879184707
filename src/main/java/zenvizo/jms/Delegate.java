package zenvizo.jms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.rmi.server.UID;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueSession;
import javax.jms.TopicSession;

import zenvizo.jms.server.conf.JmsServer;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.StringUtility;

/**
 * This class serves as the factory to create all of the publicly available
 * Messages and QueueSession/TopicSession.
 *
 */
public class Delegate {
    
    /** Jndi name  */
    public static final String topicSessionJndiName = "FSTopicSession";	
    /** Jndi name  */
    public static final String queueSessionJndiName = "FSQueueSession";
    /** Jndi name  */
    public static final String adminJndiName = "FSBrokerAdmin";

    
    /**
     * Private monitor used only to guard count in createUniqueId. A new String object is used so
     * that no interned literal shared with other code can be locked by accident.
     */
    static String lock = new String();
   	/**
   	 * Eight bytes shared by every id from this VM: four local address bytes (zeros when the local
   	 * host lookup fails) followed by four bytes
   	 * taken from the first field of a java.rmi.server.UID. They are computed once, when the class
   	 * loads.
   	 */
   	static byte[] commonId = createCommonId();
   	/**
   	 * Per-VM sequence used in createUniqueId. It is read and advanced only while holding lock.
   	 */
   	static short count = 0;



	/** Flag that controls if we must supply read access to the user */
  	public static final int READ_PERM  = 0x01;
	/** Flag that controls if we must supply write access to the user */
  	public static final int WRITE_PERM = 0x02;

    /** 
	 * Creates a queue.
	 * @param queueName
	 * @return zenvizo.jms.FSQueue
	 */
	public static FSQueue createQueue(String queueName)
	{
	    FSQueue q = new FSQueue();
	    q.setQueueName(queueName);
	    return q;
	}

	/** 
	 * Creates a temporay queue.
	 * @param queueName
	 * @param sess
	 * @return zenvizo.jms.FSTemporaryQueue
	 */
	public static FSTemporaryQueue createTemporaryQueue(String queueName, FSSession sess)
	{
	    FSTemporaryQueue q = new FSTemporaryQueue();
	    // The owner session is set before the name, so the queue already has its owner when the
	    // name is applied.
	    q.setSession(sess); // note that the owner session must be set immediately
	    q.setQueueName(queueName);
	    return q;
	}

	/** 
	 * Creates a topic.
	 * @param topicName
	 * @return zenvizo.jms.FSTopic
	 */
	public static FSTopic createTopic(String topicName)
	{
	    FSTopic t = new FSTopic();
	    t.setTopicName(topicName);
	    return t;
	}

	/** 
	 * Creates a temporay topic.
	 * @param topicName
	 * @param sess
	 * @return zenvizo.jms.FSTemporaryTopic
	 */
	public static FSTemporaryTopic createTemporaryTopic(String topicName, FSSession sess)
	{
	    FSTemporaryTopic t = new FSTemporaryTopic();
	    // The owner session is set before the name, so the topic already has its owner when the
	    // name is applied.
	    t.setSession(sess);// note that the owner session must be set immediately
	    t.setTopicName(topicName);
	    return t;
	}

	/**
	 * Returns the owning session for temporary queues and topics, and null for every other
	 * destination, including null.
	 */
	public static FSSession getTempDestinationSession(Destination dest) 
	{
	    if (dest instanceof FSTemporaryQueue)
	        return ( (FSTemporaryQueue) dest ).getSession();
	    else if (dest instanceof FSTemporaryTopic)
	        return ( (FSTemporaryTopic) dest ).getSession();
	    // else we have a non-temporary destination
	    return null;
	}

	/** 
	 * Creates a TextMessage.
	 * @throws javax.jms.JMSException
	 * @return javax.jms.TextMessage
	 */
	public static FSTextMessage createTextMessage()
	throws JMSException
	{
	    FSTextMessage tm = new FSTextMessage();
	    // Fresh messages are fully readable and writable, for both the body and the properties.
	    // The flags are distinct bits, so adding them gives 0x03.
	    tm.setMessageAccess(READ_PERM+WRITE_PERM);
	    tm.setPropertiesAccess(READ_PERM+WRITE_PERM);
	    return tm;
	}

	/** 
	 * Creates a TextMessage with the initial text set.
	 * @param s initial text
	 * @throws javax.jms.JMSException
	 * @return javax.jms.TextMessage
	 */
	public static FSTextMessage createTextMessage(String s)
	throws JMSException
	{
	    FSTextMessage tm = new FSTextMessage();
	    tm.setMessageAccess(READ_PERM+WRITE_PERM);
	    tm.setPropertiesAccess(READ_PERM+WRITE_PERM);
	    tm.setText(s);
	    return tm;
	}
	/** 
	 * Creates a MapMessage.
	 * @throws javax.jms.JMSException
	 * @return javax.jms.mapMessage
	 */
	public static FSMapMessage createMapMessage()
	throws JMSException
	{
	    FSMapMessage tm = new FSMapMessage();
	    tm.setMessageAccess(READ_PERM+WRITE_PERM);
	    tm.setPropertiesAccess(READ_PERM+WRITE_PERM);
	    return tm;
	}

	/** 
	 * Creates a BytesMessage.
	 * @throws javax.jms.JMSException
	 * @return javax.jms.BytesMessage
	 */
	public static FSBytesMessage createBytesMessage()
	throws JMSException
	{
	    return createBytesMessage(false);
	}

	/** 
	 * Creates a BytesMessage with specified keep contents flag.
	 * @param keep keep content
	 * @throws javax.jms.JMSException
	 * @return javax.jms.BytesMessage
	 */
	public static FSBytesMessage createBytesMessage(boolean keep)
	throws JMSException
	{
	    FSBytesMessage tm = new FSBytesMessage();
	    tm.setMessageAccess(READ_PERM+WRITE_PERM);
	    tm.setPropertiesAccess(READ_PERM+WRITE_PERM);
	    // Content is kept only when keep is true. Otherwise the default of the message decides.
	    if(keep)
	        tm.deleteContent = false;
	    return tm;
	}

	/** 
	 * Creates an ObjectMessage.
	 * @throws javax.jms.JMSException
	 * @return javax.jms.ObjectMessage
	 */
	public static FSObjectMessage createObjectMessage()
	throws JMSException
	{
	    FSObjectMessage tm = new FSObjectMessage();
	    tm.setMessageAccess(READ_PERM+WRITE_PERM);
	    tm.setPropertiesAccess(READ_PERM+WRITE_PERM);
	    return tm;
	}

	/** 
	 * Creates a StreamMessage.
	 * @throws javax.jms.JMSException
	 * @return javax.jms.StreamMessage
	 */
	public static FSStreamMessage createStreamMessage()
	throws JMSException
	{
	    FSStreamMessage tm = new FSStreamMessage();
	    tm.setMessageAccess(READ_PERM+WRITE_PERM);
	    tm.setPropertiesAccess(READ_PERM+WRITE_PERM);
	    return tm;
	}

	/** 
	 * Creates a basic Message.
	 * @throws javax.jms.JMSException
	 * @return javax.jms.Message
	 */
	public static FSMessage createMessage()
	throws JMSException
	{
	    FSMessage tm = new FSMessage();
	    tm.setMessageAccess(READ_PERM+WRITE_PERM);
	    tm.setPropertiesAccess(READ_PERM+WRITE_PERM);
	    return tm;
	}


	/**
	 * Reads the content of the passed message from the file.
	 * @param msg
	 * @param content
	 * @throws java.io.IOException
	 */
	public static void readContent(Message msg, File content) throws IOException
	{
	    if (msg==null)
	        throw new NullPointerException();
	    else if (msg instanceof FSTextMessage) 
	    {
	        ((FSTextMessage)msg).readContent(content);
	    }
	    else if (msg instanceof FSMapMessage)      
	    {
	        ((FSMapMessage)msg).readContent(content);
	    }
	    else if (msg instanceof FSObjectMessage) 
	    {
	        ((FSObjectMessage)msg).readContent(content);
	    }
	    else
	        throw new IllegalArgumentException(msg.getClass().getName());
	}

	/**
	 * Reads the content of the passed message from the file.
	 * @param msg
	 * @param content
	 * @param charSet
	 * @throws java.io.IOException
	 */
	public static void readContent(Message msg, File content, String charSet) throws IOException
	{
	    if (msg==null)
	        throw new NullPointerException();
	    else if (msg instanceof FSTextMessage) 
	    {
	        ((FSTextMessage)msg).readContent(content,charSet);
	    }
	    else
	        throw new IllegalArgumentException(msg.getClass().getName());
	}

	/**
	 * Writes the content of the passed message into the file.
	 * @param msg
	 * @param content
	 * @throws java.io.IOException
	 */
	public static void writeContent(Message msg, File content) throws IOException
	{
	    if (msg==null)
	        throw new NullPointerException();
	    else if (msg instanceof FSTextMessage) 
	    {
	        ((FSTextMessage)msg).writeContent(content);
	    }
	    else if (msg instanceof FSMapMessage)      
	    {
	        ((FSMapMessage)msg).writeContent(content);
	    }
	    else if (msg instanceof FSObjectMessage) 
	    {
	        ((FSObjectMessage)msg).writeContent(content);
	    }
	    else
	        throw new IllegalArgumentException(msg.getClass().getName());
	}

	/**
	 * Writes the content of the passed message into the file.
	 * @param msg
	 * @param content
	 * @param charSet
	 * @throws java.io.IOException
	 */
	public static void writeContent(Message msg, File content, String charSet) throws IOException
	{
	    if (msg==null)
	        throw new NullPointerException();
	    else if (msg instanceof FSTextMessage) 
	    {
	        ((FSTextMessage)msg).writeContent(content,charSet);
	    }
	    else
	        throw new IllegalArgumentException(msg.getClass().getName());
	}

    /**
     * The address is copied as four bytes, which assumes an IPv4 local address.
     */
    private static byte[] createCommonId() 
    {
        final byte[] id = new byte[8];
        InetAddress addr = null;
		try{
			addr = (InetAddress)
	        AccessController.doPrivileged(new PrivilegedExceptionAction(){
			    public Object run() throws Exception {
			        // getLocalHost() is privileged
			        return InetAddress.getLocalHost();
			    }
		    });
		}catch(Exception e){}
		  
		
		  if(addr != null)
		      System.arraycopy(addr.getAddress(),0,id,0,4); // 4 address bytes
		  int off = 4; 	
		  
		  StringTokenizer tok = new 
		      StringTokenizer(new UID().toString(),":");
		  
		  // The first colon-separated field of the UID string is parsed as hexadecimal and spread
		  // over the four remaining bytes.
		  int intval = Integer.parseInt(tok.nextToken(), 16);
		  id[off++] = (byte)(intval >>> 24);
		  id[off++] = (byte)(intval >>> 16);
		  id[off++] = (byte)(intval >>> 8);
		  id[off++] = (byte)(intval & 0x0F);      // 4 uniq-id-bytes
    
        return id;
    }

    /**
     * creates a unique id used to identify a message in the system.
     *@return java.lang.String
     */
    public static String createUniqueId(File f)
    {
        return createUniqueId(f.getAbsolutePath());
    }

    /**
     * creates a unique id used to identify a message in the system.
     *@return java.lang.String
     */
    public static String createUniqueId(String path)
    {
        // Result format: 36 hex characters, then a tab, then the path.
        StringBuffer buf = new StringBuffer(createUniqueId()); 
			buf.append('\t'); // tab separates the id from the path
        	buf.append(path);
        return buf.toString();
    }	
    
					
	/**
	 * Creates a unique id for the message.  This id is never the same on 
	 * two consecutive calls within the same VM.
	 *@return java.lang.String
	 */
	public static String createUniqueId() 
	{
	    // Layout: 2 counter bytes, 8 time bytes and 8 common bytes make 18 bytes, rendered as 36
	    // hex characters.
	    byte[] b = new byte[18];
	    int off = 0;
	    short num;
	    
	    synchronized(lock)
	    {
	        // The counter wraps to 0 before it could overflow into negatives, so the values run 0
	        // to 32766. Together with the millisecond time, this makes consecutive calls differ.
	        if(count == Short.MAX_VALUE) count = 0;
	        num = count++;
	    }
	    b[off++] = (byte)(num >>> 8);
	    b[off++] = (byte)(num & 0xFF);
	    
	    long tim = System.currentTimeMillis();
	    for (int i=7; i>=0;) 
	    {
	        b[off++] = (byte)(tim >>> (i--)*8);            // 8 time bytes
	    }                              
	    System.arraycopy(commonId,0,b,off,commonId.length);
	    
	    StringBuffer buf = new StringBuffer(); 
	    for (int i=0;i<b.length;i++) 
	    {
            String byteStr =Integer.toHexString(  b[i] & 0xFF );
            // Pads single-digit bytes, so 0x0a becomes "0a" and every byte takes exactly two
            // characters.
            if ( byteStr.length()==1 ) 
            {
                buf.append('0');
            }
            buf.append( byteStr );
	    }
	    return buf.toString();
	}
	
  public static FSQueueSessionProxy createFSQueueSessionProxy
	      (FSSessionFactory fact) 
	{
		return new FSQueueSessionProxy(fact);
  }

  public static FSTopicSessionProxy createFSTopicSessionProxy
	      (FSSessionFactory fact) 
	{
		return new FSTopicSessionProxy(fact);
  }

	public static FSQueueConnectionFactory 
		createFSQueueConnectionFactory(String adminUrl) 
	{
		return new FSQueueConnectionFactory(adminUrl);
	}

	public static 
		    FSTopicConnectionFactory createFSTopicConnectionFactory(String adminUrl) 
	{
		return new FSTopicConnectionFactory(adminUrl);
	}

	public static Message duplicate(Message msg) 
	{
		FSMessage dup = null;
		try {
			dup = Delegate.createMessage();
			// Only the headers, the consumer id and the properties are copied, not the body. The
			// cast to FSMessage requires msg to be an FSMessage. A JMSException is printed, and
			// the partly filled copy is still returned.
			dup.setPropertiesAccess(READ_PERM+WRITE_PERM);

			dup.setJMSCorrelationID(msg.getJMSCorrelationID());
			dup.setJMSDeliveryMode(msg.getJMSDeliveryMode());
			dup.setJMSDestination(msg.getJMSDestination());
			dup.setJMSExpiration(msg.getJMSExpiration());
			dup.setJMSMessageID(msg.getJMSMessageID());
			dup.setJMSPriority(msg.getJMSPriority());
			dup.setJMSRedelivered(msg.getJMSRedelivered());
			dup.setJMSReplyTo(msg.getJMSReplyTo());
			dup.setJMSTimestamp(msg.getJMSTimestamp());
			dup.setConsumerID(((FSMessage)msg).getConsumerID());

			Enumeration props = msg.getPropertyNames();
			while( props.hasMoreElements()) {
				String pn = (String) props.nextElement();
				dup.setObjectProperty(pn, msg.getObjectProperty(pn));
			}

		} catch(JMSException x) { x.printStackTrace(); }
		return dup;
	}

	public static void close(Message msg) 
	{
		// Only stream-based messages hold a resource to close. Any other message is ignored.
		if(msg instanceof StreamMessageBase)
			((StreamMessageBase)msg).close();
	}

	public static Object getContent(Message msg) 
	{
		if(msg==null) throw new NullPointerException();
		else if(msg instanceof StreamMessageBase) 
		{
			return ((StreamMessageBase)msg).getContent();
		}
		return null;
	}

	public static void setContent(Message msg, Object content) 
	{
		if(msg==null) throw new NullPointerException();
		else if(msg instanceof StreamMessageBase) 
		{
			((StreamMessageBase)msg).setContent((File)content);
		}
		return;
	}

	public static int readRawBytes(Message msg, byte[] value) throws IOException 
	{
		if(msg instanceof StreamMessageBase) 
		{
			return ((StreamMessageBase)msg).readRawBytes(value);
		}
		// Returns -1 when msg is not stream-based.
		return -1;
	}

	public static void writeRawBytes(Message msg, byte[] buf, int off, int len)
		 throws  IOException
 	{
		if(msg instanceof StreamMessageBase) 
		{
			((StreamMessageBase)msg).writeRawBytes(buf, off, len);
		}
	}

	public static byte[] getBodyBytes(Message msg) throws IOException 
	{
		if(msg instanceof FSObjectMessage) 
		{
			return ((FSObjectMessage)msg).getBodyBytes();
		}
		return null;
	}

	public static void setBodyBytes(Message msg, byte[] buf) throws IOException 
	{
		if(msg instanceof FSObjectMessage) 
		{
			((FSObjectMessage)msg).setBodyBytes(buf);
		}
	}

	public static InputStream prepareRead(Message msg) throws JMSException 
	{
		if(msg instanceof StreamMessageBase) 
		{
			return ((StreamMessageBase)msg).prepareRead();
		}
		return null;
	}

	public static void setConsumerID(Message msg, String val) 
	{
		((FSMessage)msg).setConsumerID(val);
	}

	public static String getConsumerID(Message msg) 
	{
		return ((FSMessage)msg).getConsumerID();
	}
	
	public static void setBodyString(Message msg, String content) throws IOException 
	{
		if(msg instanceof FSMapMessage) 
		{
			((FSMapMessage)msg).readContent(content);
	    }
	}

	public static String getBodyString(Message msg) throws IOException 
	{
		if(msg instanceof FSMapMessage) 
		{
			return ((FSMapMessage)msg).writeContent();
	    }
		return null;
	}
	
	/**
	 * Reads server.xml under zenvizo.base to find the JMS config, then looks up the name among
	 * queues first and then topics. It returns the resolved path, or null if the name is not
	 * found. Any failure is printed and also yields null.
	 */
	public static String getDestinationDirectory( String name) {
	    try {
	        StringBuffer str = new StringBuffer(System.getProperty("zenvizo.base"));
	        str.append(File.separator).append("conf").append(File.separator);
	        str.append("server.xml");
	        ZenvizoServer server = (ZenvizoServer)FastObjectLoader.load(str.toString());
	        String path = server.getFileBrokerConfig().getPath();
	        
	        str = new StringBuffer(System.getProperty("zenvizo.base"));
	        str.append(File.separator).append(path);
	        JmsServer jmsServer = (JmsServer)FastObjectLoader.load(str.toString());
	        
	        if(jmsServer.getQueueDefinition() != null) {
		        for(int i=0;i<jmsServer.getQueueDefinition().length;i++) {
		          if(name.equals(jmsServer.getQueueDefinition()[i].getName())) {
		            return StringUtility.parseSystemProperty(jmsServer.getQueueDefinition()[i].getPath());
		          }
		        }
	        }
	        if(jmsServer.getTopicDefinition() != null) {
		        for(int i=0;i<jmsServer.getTopicDefinition().length;i++) {
		          if(name.equals(jmsServer.getTopicDefinition()[i].getName())) {
		            return StringUtility.parseSystemProperty(jmsServer.getTopicDefinition()[i].getPath());
		          }
		        }
		        return null;
	        }else {
	          return null;
	        }
	        
	    }catch(Exception e) {
	      e.printStackTrace();
	      return null;
	    }
  }
	/** 
     * Creates a QueueSession for MDB.
     * @param transacted 
     * @param acknowledgeMode
     * @return a MdbQueueSession
     */
	public static QueueSession createMDBQueueSession(boolean transacted,
		    int acknowledgeMode) 
	{
			// MDB sessions have no factory. A JMSException from initialize is swallowed, so the
			// caller always gets a session.
			FSQueueSessionProxy sess = new FSQueueSessionProxy(null);
			try
			{
				sess.initialize(transacted,acknowledgeMode,null,null,null);
			}
			catch(JMSException x){}
			return sess;
	}
	
	/** 
     * Creates a TopicSession for MDB.
     * @param transacted 
     * @param acknowledgeMode
     * @return a MdbTopicSession
     */
	public static TopicSession createMDBTopicSession(boolean transacted,
		    int acknowledgeMode) 
	{
			FSTopicSessionProxy sess = new FSTopicSessionProxy(null);
			try
			{
				sess.initialize(transacted,acknowledgeMode,null,null,null);
			}
			catch(JMSException x){}
			return sess;
	}
}
