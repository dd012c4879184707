/*
 * Implements a JMS map message whose entries are kept as text in values, with a parallel types
 * table holding each entry's Java class name, or "[]" for byte arrays. Setters turn their argument
 * into text and record its type. Getters parse the stored text back, and getObject uses the
 * recorded type to rebuild a wrapper object. writeContent and readContent turn the two tables into
 * name-separator-value lines. The separator comes from the NameValueSeparator property, and
 * SaveDataTypes decides whether a type section is written. A blank line divides the value section
 * from the type section, and readContent relies on it to switch tables.
 */
package zenvizo.jms;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

public class FSMapMessage
    extends FSMessage
    implements MapMessage
{
    static final long serialVersionUID = 8733299875291741471L;
    /**
     * Maps each entry name to its text form. Hashtable rejects null keys and values, so every
     * stored value is a non-null string.
     */
    Hashtable values = new Hashtable();
    /**
     * Maps each entry name to the class name its setter recorded, or "[]" for bytes. Entries read
     * from text without a type section have no entry here.
     */
    Hashtable types = new Hashtable();
    /**
     * The classes setObject accepts besides byte[]; each one matches a branch of getObject.
     */
    static final String typeNames[] =
    {
	"java.lang.String", "java.lang.Boolean", "java.lang.Byte",
	"java.lang.Character", "java.lang.Short", "java.lang.Integer",
	"java.lang.Long", "java.lang.Float", "java.lang.Double"
    };

    /**
     * A new map message starts with body and properties both readable and writable (mask 3).
     */
    FSMapMessage()
    {
	msgAccess = WRITE_PERM | READ_PERM;
	propAccess = WRITE_PERM | READ_PERM;
    }

    public synchronized void clearBody()
	throws JMSException
    {
	msgAccess = WRITE_PERM | READ_PERM;
	propAccess = WRITE_PERM | READ_PERM;
	values.clear();
	types.clear();
    }

    public synchronized boolean getBoolean(String name)
	throws JMSException
    {
	// Boolean(String) is true only for "true" in any case, so a missing entry or any other text
	// yields false rather than an exception.
	String val = (String)values.get( name );
	return (new Boolean( val )).booleanValue();
    }

    public synchronized byte getByte(String name)
	throws JMSException
    {
	// A missing entry or text outside -128..127, such as "200", makes the Byte constructor throw
	// NumberFormatException.
	String val = (String)values.get( name );
	return (new Byte( val )).byteValue();
    }

    public synchronized short getShort(String name)
	throws JMSException
    {
	String val = (String)values.get( name );
	return (new Short( val )).shortValue();
    }
    
    public synchronized char getChar(String name)
	throws JMSException
    {
	String val = (String)values.get( name );
	// Only the first character is returned. A missing entry throws NullPointerException and an
	// empty string throws StringIndexOutOfBoundsException.
	return val.charAt( 0 );
    }

    public synchronized int getInt(String name)
	throws JMSException
    {
	String val = (String)values.get( name );
	return (new Integer( val )).intValue();
    }

    public synchronized long getLong(String name)
	throws JMSException
    {
	String val = (String)values.get( name );
	return (new Long( val )).longValue();
    }

    public synchronized float getFloat(String name)
	throws JMSException
    {
	String val = (String)values.get( name );
	return (new Float( val )).floatValue();
    }

    public synchronized double getDouble(String name)
	throws JMSException
    {
	String val = (String)values.get( name );
	return (new Double( val )).doubleValue();
    }

    public synchronized String getString(String name)
	throws JMSException
    {
	// Returns the stored text for any entry type, e.g. "5" after setInt, or null when the name is
	// absent.
	return (String)values.get( name );
    }

    public synchronized byte[] getBytes(String name)
	throws JMSException
    {
	String val = (String)values.get( name );

	try
	{
	    if (val == null)
		return null;
	    // ISO-8859-1 maps chars 0..255 one-to-one onto bytes, undoing the decoding done in
	    // setBytes; a stored char U+00E9 gives byte 0xE9.
	    return val.getBytes( "ISO-8859-1" );
	}
	catch (UnsupportedEncodingException x)
	{
	    throw new JMSException( x.toString() );
	}
    }

    public synchronized Object getObject(String name)
	throws JMSException
    {
	String val = (String)values.get( name );

	if (val != null)
	{
	    // Dispatches on the recorded type. An entry loaded by readContent without a type section
	    // has no type and comes back as its raw string. An unrecognised type name, for example one
	    // read from a file, raises MessageFormatException carrying that name.
	    String type = (String)types.get( name );
	
	    if (type == null)
		return val;
	    else if (type.equals( "[]" ))
		return getBytes( name );
	    else if (type.equals( "java.lang.String" ))
		return val;
	    else if (type.equals( "java.lang.Boolean" ))
		return new Boolean( val );
	    else if (type.equals( "java.lang.Byte" ))
		return new Byte( val );
	    else if (type.equals( "java.lang.Character" ))
	    {
		// Empty text for a Character entry is rejected here, before charAt could fail.
		if (val.length() == 0)
		    throw new NullPointerException();
		return new Character( val.charAt( 0 ) );
	    }
	    else if (type.equals( "java.lang.Short" ))
		return new Short( val );
	    else if (type.equals( "java.lang.Integer" ))
		return new Integer( val );
	    else if (type.equals( "java.lang.Long" ))
		return new Long( val );
	    else if (type.equals( "java.lang.Float" ))
		return new Float( val );
	    else if (type.equals( "java.lang.Double" ))
		return new Double( val );
	    else
		throw new MessageFormatException( type );
	}
	else
	    return null;
    }

    public synchronized Enumeration getMapNames()
	throws JMSException
    {
	// Names come from values in Hashtable order, not in insertion order.
	return values.keys();
    }

    public synchronized void setBoolean(String name, boolean value)
	throws JMSException
    {
	// Each primitive setter stores the wrapper's toString text and the wrapper's class name. A
	// later set under the same name replaces both.
	Boolean v = new Boolean( value );
	values.put( name, v.toString() );
	types.put( name, v.getClass().getName() );
    }

    public synchronized void setByte(String name, byte value)
	throws JMSException
    {
	Byte v = new Byte( value );
	values.put( name, v.toString() );
	types.put( name, v.getClass().getName() );
    }

    public synchronized void setShort(String name, short value)
	throws JMSException
    {
	Short v = new Short( value );
	values.put( name, v.toString() );
	types.put( name, v.getClass().getName() );
    }

    public synchronized void setChar(String name, char value)
	throws JMSException
    {
	Character v = new Character( value );
	values.put( name, v.toString() );
	types.put( name, v.getClass().getName() );
    }

    public synchronized void setInt(String name, int value)
	throws JMSException
    {
	// Example: setInt("n", 5) stores "5" in values and "java.lang.Integer" in types.
	Integer v = new Integer( value );
	values.put( name, v.toString() );
	types.put( name, v.getClass().getName() );
    }

    public synchronized void setLong(String name, long value)
	throws JMSException
    {
	Long v = new Long( value );
	values.put( name, v.toString() );
	types.put( name, v.getClass().getName() );
    }

    public synchronized void setFloat(String name, float value)
	throws JMSException
    {
	// Float.toString gives enough digits, e.g. "1.5", for new Float in getFloat to restore the
	// same value.
	Float v = new Float( value );
	values.put( name, v.toString() );
	types.put( name, v.getClass().getName() );
    }

    public synchronized void setDouble(String name, double value)
	throws JMSException
    {
	Double v = new Double( value );
	values.put( name, v.toString() );
	types.put( name, v.getClass().getName() );
    }

    public synchronized void setString(String name, String value)
	throws JMSException
    {
	// A null value is ignored, and any earlier entry under that name stays in place.
	if (value != null)
	{
	    values.put( name, new String( value ) );
	    types.put( name, value.getClass().getName() );
	}
    }

    public synchronized void setBytes(String name, byte[] value)
	throws JMSException
    {
	// value must be non-null, because its length is read here.
	setBytes( name, value, 0, value.length );
    }

    public synchronized void setBytes(String name, byte[] val, int off, int l)
	throws JMSException
    {
	try
	{
	    // Each byte becomes one char in ISO-8859-1, so any byte sequence survives as text and
	    // getBytes restores it exactly. off and l must lie inside val.
	    String sv = new String( val, off, l, "ISO-8859-1" );
	    values.put( name, sv );
	    // "[]" marks the entry as bytes for getObject.
	    types.put( name, "[]" );
	}
	catch (UnsupportedEncodingException x)
	{
	    throw new JMSException( x.toString() );
	}
    }

    public synchronized void setObject(String name, Object value)
	throws JMSException
    {
	// Byte arrays go through setBytes. Other values are accepted only when their exact class name
	// is listed in typeNames; anything else raises MessageFormatException with that class name. A
	// null value is ignored.
	if (value != null && value instanceof byte[])
	{
	    byte bv[] = (byte[])value;
	    setBytes( name, bv, 0, bv.length );
	}
	else if (value != null)
	{
	    String cn = value.getClass().getName();
	    
	    for (int i = 0; i < typeNames.length; i++)
		if (cn.equals( typeNames[ i ] ))
		{
		    values.put( name, value.toString() );
		    types.put( name, typeNames[ i ] );
		    return;
		}

	    throw new MessageFormatException( cn );
	}
    }

    public synchronized boolean itemExists(String name)
	throws JMSException
    {
	// True only when a value is stored; an entry in types alone does not count.
	return values.get( name ) != null;
    }

    synchronized void writeContent(File file)
	throws IOException
    {
	// When NameValueSeparator is absent, getStringProperty returns null and "=" stays. A missing
	// SaveDataTypes makes getBooleanProperty throw, and the empty catch below then means no type
	// section is written.
	String sep = "=";
	
	try
	{
	    String own = getStringProperty( "NameValueSeparator" );
	    if (own != null)
		sep = own;
	}
	catch (JMSException x)
	{
	}

	boolean type = false;
	
	try
	{
	    type = getBooleanProperty( "SaveDataTypes" );
	}
	catch (JMSException x)
	{
	}

	String nl = System.getProperty( "line.separator" );
	BufferedWriter out = null;

	try
	{
	    // FileWriter replaces any existing content of the file.
	    out = new BufferedWriter( new FileWriter( file ) );

	    // Writes one line per entry as name, separator, value, e.g. "n=5".
	    for (Enumeration en = values.keys(); en.hasMoreElements(); )
	    {
		String name = (String)en.nextElement();
		out.write( name, 0, name.length() );
		out.write( sep, 0, sep.length()  );
		String val = (String)values.get( name );
		out.write( val, 0, val.length() );
		out.write( nl, 0, nl.length() );
	    }

	    if (type)
	    {
		// This empty line is the marker readContent uses to switch to the types table. For
		// example, setInt("n", 5) with SaveDataTypes true writes "n=5", an empty line, then
		// "n=java.lang.Integer".
		out.write( nl, 0, nl.length() );
	    
		for (Enumeration en = types.keys(); en.hasMoreElements(); )
		{
		    String name = (String)en.nextElement();
		    String jt = (String)types.get( name );
		    out.write( name, 0, name.length() );
		    out.write( sep, 0, sep.length()  );
		    out.write( jt, 0, jt.length() );
		    out.write( nl, 0, nl.length() );
		}
	    }
	}
	catch (IOException x)
	{
	    throw x;
	}
	finally
	{
	    // Closing flushes the buffered text into the file.
	    if (out != null)
		out.close();
	}
    }

    /**
     * Uses the same layout as writeContent(File), but returns the text as a string.
     */
    synchronized String writeContent()
	throws IOException
    {
	String sep = "=";
	boolean saveType = false;
	
	try
	{
	    String own = getStringProperty( "NameValueSeparator" );
	    if (own != null)
		sep = own;
	}
	catch (JMSException x)
	{
	}

	try
	{
	    saveType = getBooleanProperty( "SaveDataTypes" );
	}
	catch (JMSException x)
	{
	}

	String nl = System.getProperty( "line.separator" );
	BufferedWriter out = null;

	try
	{
	    StringWriter sw = new StringWriter();
	    out = new BufferedWriter( sw );
	    
	    for (Enumeration en = values.keys(); en.hasMoreElements(); )
	    {
		String name = (String)en.nextElement();
		out.write( name, 0, name.length() );
		out.write( sep, 0, sep.length()  );
		String val = (String)values.get( name );
		out.write( val, 0, val.length() );
		out.write( nl, 0, nl.length() );
	    }
		
	    if (saveType)
	    {
		out.write( nl, 0, nl.length() );
	    
		for (Enumeration en = types.keys(); en.hasMoreElements(); )
		{
		    String name = (String)en.nextElement();
		    String jt = (String)types.get( name );
		    out.write( name, 0, name.length() );
		    out.write( sep, 0, sep.length()  );
		    out.write( jt, 0, jt.length() );
		    out.write( nl, 0, nl.length() );
		}
	    }

	    // BufferedWriter holds text back until it is flushed; without this step the StringWriter
	    // would be missing the last part.
	    out.flush();
	    return sw.toString();
	}
	catch (IOException x)
	{
	    throw x;
	}
    }

    synchronized void readContent(File file)
	throws IOException    
    {
	// Only the separator is configured here. Whether a type section follows is decided by a blank
	// line in the input.
	String sep = "=";
	
	try
	{
	    String own = getStringProperty( "NameValueSeparator" );
	    if (own != null)
		sep = own;
	}
	catch (JMSException x)
	{
	}

	LineNumberReader in = null;
	
	try
	{
	    in = new LineNumberReader( new BufferedReader( new FileReader( file )) );

	    String line = null;
	    // Lines go to values until the first blank or whitespace-only line, then to types for the
	    // rest of the input.
	    Hashtable cur = values;

	    while ((line = in.readLine()) != null)
	    {
		// Trimming also removes leading and trailing whitespace from names and values.
		line = line.trim();

		if (line.length() == 0)
		{
		    cur = types;
		    continue;
		}

		// Every character of sep is a delimiter, and a run of them counts as one. With "=", the
		// line "a=b=c" stores "b" under "a", and a line with no separator stores an empty value.
		StringTokenizer st = new StringTokenizer( line, sep );
		String name = st.nextToken();
		String val = st.hasMoreTokens() ? st.nextToken() : "";
		cur.put( name, val );
	    }
	}
	catch (NoSuchElementException x)
	{
	    // A line made only of separator characters has no name, so the whole read fails
	    // with the separator as the message.
	    throw new InvalidObjectException( sep );
	}
	catch (IOException x)
	{
	    throw x;
	}
	finally
	{
	    if (in != null)
		in.close();
	}
    }

    /**
     * Parses the string the same way readContent(File) parses a file, e.g. the output of
     * writeContent(). Entries are added to the current tables; nothing is cleared first.
     */
    synchronized void readContent(String content)
	throws IOException
    {
	String sep = "=";
	
	try
	{
	    String own = getStringProperty( "NameValueSeparator" );
	    if (own != null)
		sep = own;
	}
	catch (JMSException x)
	{
	}

	LineNumberReader in = null;
	
	try
	{
	    in = new LineNumberReader( new BufferedReader( new StringReader( content )) );

	    String line = null;
	    Hashtable cur = values;

	    while ((line = in.readLine()) != null)
	    {
		line = line.trim();

		if (line.length() == 0)
		{
		    cur = types;
		    continue;
		}

		StringTokenizer st = new StringTokenizer( line, sep );
		String name = st.nextToken();
		String val = st.hasMoreTokens() ? st.nextToken() : "";
		cur.put( name, val );
	    }
	}
	catch (NoSuchElementException x)
	{
	    throw new InvalidObjectException( sep );
	}
	catch (IOException x)
	{
	    throw x;
	}
	finally
	{
	    if (in != null)
		in.close();
	}
    }
    
    /**
     * Builds a fresh, readable and writable message and copies header fields and properties via
     * copyBase. It then copies both tables entry by entry; the strings are immutable, so sharing
     * them keeps the two maps independent.
     */
    public Object clone()
    {
	FSMapMessage m = new FSMapMessage();

	m.copyBase( this );

	for (Iterator it = values.keySet().iterator(); it.hasNext(); )
	{
	    Object k = it.next();
	    m.values.put( k, values.get( k ) );
	}

	for (Iterator it = types.keySet().iterator(); it.hasNext(); )
	{
	    Object k = it.next();
	    m.types.put( k, types.get( k ) );
	}
	
	return m;
    }
}
