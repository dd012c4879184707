package zenvizo.jms.filter;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Pattern;

import zenvizo.convert.XMLJava;

/**
 * This class helps to define what is a stable message. By defaults a file 
 * that is not modified is considered as stable, and that a flag 
 * therefore has not to be considered.
 */ 
public class StableMessage {
	/**
	 * Stability criteria for a file; the constructor argument picks one by its prefix.
	 */
	public static final int TYPE_NOP = 0;
	public static final int TYPE_DELAY = 1;
	public static final int TYPE_SIZE = 2;
	public static final int TYPE_END = 3;
	public static final int TYPE_XML = 4;
	public static final int TYPE_CLASS = 5;
	public static final int TYPE_REGEX = 6;
	public static final int TYPE_EMPTY_FILE = 7;
	
	StableMessageVerifier smv;
	String stringValue;
	Pattern regex;
	
	int type;
	long longValue;
	String xmlRoot;
	
	String emptyFileSuffix;
	
	public StableMessage(){
		type = TYPE_NOP;
	}
	
	public StableMessage(String condition){			
		// "delay=n" stores n, which is checked with verify(long).
		if(condition.startsWith("delay="))
		{
			try{
				longValue = Long.parseLong(condition.substring(6));
			}
			catch(NumberFormatException e){
				throw new IllegalArgumentException(e.toString());
			}
			type = TYPE_DELAY;
		}
		else if(condition.startsWith("size="))
		{
			try{
				longValue = Long.parseLong(condition.substring(5));
			}
			catch(NumberFormatException e){
				throw new IllegalArgumentException(e.toString());
			}
			type = TYPE_SIZE;
		}				
		else if(condition.startsWith("end="))
		{
			try
			{
				stringValue = condition.substring(4);
				if(stringValue.length() == 0)
					throw new IllegalArgumentException(condition + ": bad parameter");	
			}
			catch(Exception e){
				throw new IllegalArgumentException(e.getMessage());
			}
			type = TYPE_END;
		}
		else if(condition.equals("type=xml"))
		{
			type = TYPE_XML;
		}
		else if(condition.startsWith("class="))
		{
			stringValue = condition.substring(6);
			try{
				smv = (StableMessageVerifier)Class.forName(stringValue).newInstance();
			}
			catch(Exception e){
			 	throw new IllegalArgumentException(e.toString());
			}
			type = TYPE_CLASS;
		}
		else if(condition.startsWith("regex="))
		{
			try
			{
				stringValue = condition.substring(6);
				if(stringValue.length() == 0)
					throw new IllegalArgumentException(condition + ": bad parameter");	
				regex = Pattern.compile(stringValue);
			}
			catch(Exception e){
				throw new IllegalArgumentException(e.toString());
			}
			type = TYPE_REGEX;
		}		
		else if(condition.startsWith("empty=")){
			type = TYPE_EMPTY_FILE;
			emptyFileSuffix = condition.substring(6);
		}
		else
			throw new UnsupportedOperationException(condition + ": bad parameter");
	}

	public int getType(){
		return type;
	}
	
	public long getLongValue(){
		return longValue;
	}
	
	public String getStringValue(){
		return stringValue;
	}

	/**
	 * Determines if the buffer has to be verified to check that it is stable.
	 * @return true if the buffer content has to be verified
	 */
	public boolean needsVerify(){
		// SIZE, DELAY, NOP and EMPTY_FILE need no content check.
		if(type == TYPE_END 
			|| type == TYPE_XML 
			|| type == TYPE_CLASS 
			|| type == TYPE_REGEX)
			return true;
		else	
			return false;
	}

	/**
	 * Check there is no instable condition rested true for only a buffer. This method
	 * should only be called for the TYPE_DELAY. 
	 */
	public boolean verify(long value) {
		// Equality only: the stored value must equal the value given.
		return longValue == value;
	}

	/**
	 * Check there is no instable condition rested true for only a buffer. This method
	 * should only be called for the TYPE_END, TYPE_XML and TYPE_CLASS. 
	 */
	public boolean verify(byte[] buff) {
		// Types with no case here (NOP, DELAY, EMPTY_FILE) are always stable.
		switch(type)
		{		
		case TYPE_SIZE:
			if(buff.length == longValue)
				return true;
			else
				return false;					
					
		case TYPE_END:
			// Bytes are decoded with the platform default charset.
			return (new String(buff)).endsWith(stringValue);
		
		case TYPE_XML:
			try
			{
				XMLJava xj = new XMLJava();	
				// Parsing also records the root tag as a side effect, for getXmlRoot().
				xmlRoot  = xj.parse(buff).getDocumentElement().getTagName();				
				return true;
			}
			catch(Exception e){			
				return false;
			}
		
		case TYPE_CLASS:
			try{			
				return smv.verify(buff);	
			}	
			catch(Exception e){
				return false;
			}
			
		case TYPE_REGEX:
			// matches() requires the regex to cover the whole buffer, whereas the file form below
			// accepts a find() on any single line.
			return regex.matcher(new String(buff)).matches();
		} 
		return true;
	}

	/**
	 * Check there is no instable condition rested true for only a file. This method
	 * should only be called for the TYPE_END, TYPE_XML and TYPE_CLASS. 
	 */	
	public boolean verify(File file){
		switch(type)
		{		
		case TYPE_SIZE:
			if(file.length() == longValue)
				return true;
			else
				return false;			
	
		case TYPE_END:
			try
			{
				// Only the tail is read: for "end=EOF" on a 10-byte file, it skips 7 bytes and
				// compares the last 3.
				long size = file.length();
				if(stringValue.length() > size)
					return false;
				byte[] buff = new byte[stringValue.length()];
				FileInputStream fis = new FileInputStream(file);	
				fis.skip(size - buff.length);
				fis.read(buff);
				fis.close();
				String end = new String(buff);
				return stringValue.equals(end);				
			}			
			catch(Exception e){			
				return false;
			}
			
		case TYPE_XML:
			try
			{
				XMLJava xj = new XMLJava();	
				xmlRoot  = xj.parse(file).getDocumentElement().getTagName();				
				return true;
			}
			catch(Exception e){			
				return false;
			}

		case TYPE_CLASS:
			try{			
				return smv.verify(file);	
			}	
			catch(Exception e){
				return false;
			}
			
		case TYPE_REGEX:
			try{
				// Reuses MessageFilter with a "line:*" condition, so the regex only has to be
				// found within some line in ISO-8859-1.
				return (MessageFilter.match("line:*=" + stringValue, file) != null) ;
			}
			catch(Exception x){
				return false;
			}
		}
		return true;
	} 

	/**
	 * Returns the xml document root element. It has to be called after verify(byte[])
	 * or verify(File), and only if the instability condition is the xml parsing. 
	 * If there is no XML, null is returned.
	 * @return The XML document root, or null if there is no XML or no xml read done
	 */	
	public String getXmlRoot(){
		// Stays null until a TYPE_XML verify has parsed successfully, and keeps the root from the
		// last successful parse.
		return xmlRoot;
	}

	/**
	 * Returns the empty-marker-file suffix to be parsed.
	 * @return The suffix
	 */	
	public String getEmptyFileSuffix(){
		return emptyFileSuffix;
	}
}
