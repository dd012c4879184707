/*
 * Base JMS message that keeps header fields, a table of typed properties, and access masks that
 * gate the property setters. Typed property getters succeed only for a value of the exact wrapper
 * class stored. They throw when the name is missing or the class differs, except
 * getStringProperty, which returns null for a missing name. The FileName property is linked to the
 * message id, which becomes the id, a tab and the file name. acknowledge reports to the session
 * bound by setAcknowledgeInfo. copyBase copies header fields and properties from another message,
 * as FSMapMessage.clone does.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Session;

public class FSMessage
    implements Message, Serializable
{
    static final long serialVersionUID = 2543557936107409512L;
    /**
     * Bit flags combined in msgAccess and propAccess; 3 means readable and writable.
     */
    static final int READ_PERM = 1;
    static final int WRITE_PERM = 2;
    /**
     * Both masks start at 0, so property setters on a plain FSMessage throw
     * MessageNotWriteableException. This lasts until clearProperties or setPropertiesAccess grants
     * WRITE_PERM.
     */
    int msgAccess = 0;
    int propAccess = 0;
    /**
     * Maps each property name to a wrapper or String object; the stored class decides which typed
     * getter works.
     */
    Hashtable properties = new Hashtable();
    int deliveryMode = DeliveryMode.PERSISTENT;
    long timeToLive = 0;
    int priority = DEFAULT_PRIORITY;
    long expiration = 0;
    String messageId;
    String correlationId = null;
    Destination destination;
    Destination replyTo;
    boolean redelivered;
    long timestamp = System.currentTimeMillis();
    String type;
    boolean readOnly;
    String consumerID;

    /**
     * These transient fields are not serialized. On deserialization they take default values, not
     * these initializers, so session is null and acknowledge is 0 until setAcknowledgeInfo runs
     * again.
     */
    transient FSSession session;
    transient int acknowledge = -1;
    transient String sessInstanceID;
    transient boolean didAck = false;

    public void acknowledge()
	throws JMSException
    {
	try
	{
	    // Only CLIENT_ACKNOWLEDGE messages report, and only once, because didAck is set after a
	    // successful call. A failed call leaves didAck false, so the call can be repeated.
	    if (acknowledge == Session.CLIENT_ACKNOWLEDGE
		&& !didAck)
	    {
		session.acknowledge( messageId, consumerID );
		didAck = true;
	    }
	}
	catch (RemoteException x)
	{
// The remote failure is printed, then rethrown as a JMSException that carries only its text.
System.err.println( x.toString() + " session " + session );
x.printStackTrace();
	    throw new JMSException( x.toString() );
	}
    }

    /**
     * The base message has no body, so there is nothing to clear; FSMapMessage overrides this.
     */
    public void clearBody()
	throws JMSException
    {
    }

    public synchronized void clearProperties()
	throws JMSException
    {
	// Clearing also makes the properties writable again.
	propAccess = WRITE_PERM | READ_PERM;
	properties.clear();
    }

    public synchronized boolean getBooleanProperty(String s)
	throws JMSException
    {
	try
	{
	    // A missing name falls through to the JMSException. A value of another class, such as the
	    // String "true", fails the cast and becomes a MessageFormatException. The typed getters
	    // below work the same way and do no conversion between types.
	    Boolean val = (Boolean)properties.get( s );
	    if (val != null)
		return val.booleanValue();
	}
	catch (ClassCastException x)
	{
	    throw new MessageFormatException( x.toString() );
	}

	throw new JMSException( "No such property:" + s );
    }

    public synchronized byte getByteProperty(String s)
	throws JMSException
    {
	try
	{
	    Byte val = (Byte)properties.get( s );
	    if (val != null)
		return val.byteValue();
	}
	catch (ClassCastException x)
	{
	    throw new MessageFormatException( x.toString() );
	}

	throw new JMSException( "No such property:" + s );
    }

    public synchronized double getDoubleProperty(String s)
	throws JMSException
    {
	try
	{
	    Double val = (Double)properties.get( s );
	    if (val != null)
		return val.doubleValue();
	}
	catch (ClassCastException x)
	{
	    throw new MessageFormatException( x.toString() );
	}

	throw new JMSException( "No such property:" + s );
    }

    public synchronized float getFloatProperty(String s)
	throws JMSException
    {
	try
	{
	    Float val = (Float)properties.get( s );
	    if (val != null)
		return val.floatValue();
	}
	catch (ClassCastException x)
	{
	    throw new MessageFormatException( x.toString() );
	}

	throw new JMSException( "No such property:" + s );
    }

    public synchronized int getIntProperty(String s)
	throws JMSException
    {
	try
	{
	    Integer val = (Integer)properties.get( s );
	    if (val != null)
		return val.intValue();
	}
	catch (ClassCastException x)
	{
	    throw new MessageFormatException( x.toString() );
	}

	throw new JMSException( "No such property:" + s );
    }

    public synchronized String getJMSCorrelationID()
	throws JMSException
    {
	return correlationId;
    }

    /**
     * Uses the platform default charset, matching setJMSCorrelationIDAsBytes.
     */
    public synchronized byte[] getJMSCorrelationIDAsBytes()
	throws JMSException
    {
	if (correlationId != null)
	    return correlationId.getBytes();
	else
	    return null;
    }
    
    public synchronized int getJMSDeliveryMode()
	throws JMSException
    {
	return DeliveryMode.PERSISTENT;
    }

    public synchronized Destination getJMSDestination()
	throws JMSException
    {
	return destination;
    }

    public synchronized long getJMSExpiration()
	throws JMSException
    {
	return expiration;
    }

    public synchronized String getJMSMessageID()
	throws JMSException
    {
	return messageId;
    }

    public synchronized int getJMSPriority()
	throws JMSException
    {
	return priority;
    }

    public synchronized boolean getJMSRedelivered()
	throws JMSException
    {
	return redelivered;
    }

    public synchronized Destination getJMSReplyTo()
	throws JMSException
    {
	return replyTo;
    }

    public synchronized long getJMSTimestamp()
	throws JMSException
    {
	return timestamp;
    }

    public synchronized String getJMSType()
	throws JMSException
    {
	return type;
    }

    public synchronized long getLongProperty(String s)
	throws JMSException
    {
	try
	{
	    Long val = (Long)properties.get( s );
	    if (val != null)
		return val.longValue();
	}
	catch (ClassCastException x)
	{
	    throw new MessageFormatException( x.toString() );
	}

	throw new JMSException( "No such property:" + s );
    }

    /**
     * Returns the stored object as it is, or null when absent, with no type check.
     */
    public synchronized Object getObjectProperty(String s)
	throws JMSException
    {
	return properties.get( s );
    }

    public synchronized Enumeration getPropertyNames()
    {
	return properties.keys();
    }

    public synchronized short getShortProperty(String s)
	throws JMSException
    {
	try
	{
	    Short val = (Short)properties.get( s );
	    if (val != null)
		return val.shortValue();
	}
	catch (ClassCastException x)
	{
	    throw new MessageFormatException( x.toString() );
	}

	throw new JMSException( "No such property:" + s );
    }

    public synchronized String getStringProperty(String s)
	throws JMSException
    {
	try
	{
	    // Unlike the other typed getters, a missing property gives null; the separator and
	    // FileName lookups rely on this.
	    String val = (String)properties.get( s );
	    if (val != null)
		return val;
	}
	catch (ClassCastException x)
	{
	    throw new MessageFormatException( x.toString() );
	}

	return null;
    }

    public synchronized boolean propertyExists(String s)
	throws JMSException
    {
	return properties.get( s ) != null;
    }

    public synchronized void setBooleanProperty(String s, boolean val)
	throws JMSException
    {
	// Each property setter first checks the write bit of propAccess.
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );

	properties.put( s, new Boolean( val ) );
    }

    public synchronized void setByteProperty(String s, byte val)
	throws JMSException
    {
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );

	properties.put( s, new Byte( val ) );
    }

    public synchronized void setDoubleProperty(String s, double d)
	throws JMSException
    {
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );

	properties.put( s, new Double( d ) );
    }

    public synchronized void setFloatProperty(String s, float f)
	throws JMSException
    {
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );

	properties.put( s, new Float( f ) );
    }

    public synchronized void setIntProperty(String s, int i)
	throws JMSException
    {
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );

	properties.put( s, new Integer( i ) );
    }

    public synchronized void setJMSCorrelationID(String s)
	throws JMSException
    {
	// A null argument is ignored, so the current id is kept.
	if (s != null)
	    correlationId = new String( s );
    }

    public synchronized void setJMSCorrelationIDAsBytes(byte cid[])
	throws JMSException
    {
	if (cid != null)
	    correlationId = new String( cid );
    }

    public synchronized void setJMSDeliveryMode(int i)
	throws JMSException
    {
	deliveryMode = i;
    }

    public synchronized void setJMSDestination(Destination dest)
	throws JMSException
    {
	destination = (Destination)dest;
    }

    public synchronized void setJMSExpiration(long l)
	throws JMSException
    {
	expiration = l;
    }

    public synchronized void setJMSMessageID(String s)
	throws JMSException
    {
	// Example: s "ID:7" with FileName "in.txt" set yields "ID:7\tin.txt". Without FileName the id
	// is copied unchanged, and a null s clears it.
	if (s != null)
	{
	    String name = null;
	
	    try
	    {
		name = getStringProperty( "FileName" );
	    }
	    catch (JMSException x)
	    {
	    }

	    if (name != null)
	    {
		StringBuffer sb = new StringBuffer( s );
		sb.append( '\t' ).append( name );
		messageId = sb.toString();
	    }
	    else
		messageId = new String( s );
	}
	else
	    messageId = null;
    }

    public synchronized void setJMSPriority(int i)
	throws JMSException
    {
	priority = i;
    }

    public synchronized void setJMSRedelivered(boolean flag)
	throws JMSException
    {
	redelivered = flag;
    }

    public synchronized void setJMSReplyTo(Destination dest)
	throws JMSException
    {
	replyTo = (Destination)dest;
    }

    public synchronized void setJMSTimestamp(long l)
	throws JMSException
    {
	timestamp = l;
    }

    public synchronized void setJMSType(String s)
	throws JMSException
    {
	if (s != null)
	    type = new String( s );
    }

    public synchronized void setLongProperty(String s, long l)
	throws JMSException
    {
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );
	
	properties.put( s, new Long( l ) );
    }

    public synchronized void setObjectProperty(String s, Object obj)
	throws JMSException
    {
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );

	// FileName strings go through setStringProperty so the message-id link is applied. obj must be
	// non-null, since Hashtable rejects null values.
	if (s.equals( "FileName" ) && obj != null && obj instanceof String)
	    setStringProperty( s, (String)obj );
	else
	    properties.put( s, obj );
    }

    public synchronized void setShortProperty(String s, short val)
	throws JMSException
    {
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );

	properties.put( s, new Short( val ) );
    }

    public synchronized void setStringProperty(String s, String val)
	throws JMSException
    {
	if ((propAccess & WRITE_PERM) == 0)
	    throw new MessageNotWriteableException( "read only" );

	// The name is appended only while messageId is one whitespace-delimited token, e.g. "ID:7"
	// becomes "ID:7\tin.txt". An id that already carries a tab-joined name, or contains spaces, is
	// left as it is.
	if (s.equals( "FileName" ) && val != null && messageId != null)
	{
	    StringTokenizer st = new StringTokenizer( messageId );
	    if (st.countTokens() == 1)
	    {
		StringBuffer sb = new StringBuffer( messageId );
		sb.append( '\t' ).append( val );
		messageId = sb.toString();
	    }
	}

	// val must be non-null for every name, since new String(val) is called.
	properties.put( s, new String( val ) );
    }

    /**
     * Binds the session, acknowledge mode and instance id that acknowledge() uses. Before this the
     * mode is -1, so acknowledge does nothing.
     */
    void setAcknowledgeInfo(FSSession ses, int ack, String instId)
    {
	session = ses;
	acknowledge = ack;
	sessInstanceID = instId;
    }

    void setPropertiesAccess(int a)
    {
	propAccess = a;
    }

    void setMessageAccess(int a)
    {
	msgAccess = a;
    }

    int getPropertiesAccess()
    {
	return propAccess;
    }

    int getMessageAccess()
    {
	return msgAccess;
    }

    void setConsumerID(String id)
    {
	// Keeps a copy of the id that acknowledge passes to the session.
	if (id != null)
	    consumerID = new String( id );
	else
	    consumerID = null;
    }

    String getConsumerID()
    {
	return consumerID;
    }

    public void copyBase(FSMessage m)
    {
	// A fresh table keeps later property changes on either message apart, though the value objects
	// themselves are shared. messageId, correlationId, destination, replyTo, redelivered,
	// consumerID, the access masks and the session binding are not copied.
	properties = new Hashtable();

	for (Iterator it = m.properties.keySet().iterator(); it.hasNext(); )
	{
	    Object k = it.next();
	    properties.put( k, m.properties.get( k ) );
	}

	deliveryMode = m.deliveryMode;
	timeToLive = m.timeToLive;
	priority = m.priority;
	expiration = m.expiration;
	timestamp = m.timestamp;
	type = m.type;
	readOnly = m.readOnly;
    }
}
