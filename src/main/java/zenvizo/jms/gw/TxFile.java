/*
 * Records one file's name, local and remote timestamps, size, a temporary size, and processed and
 * mismatch flags, plus a Properties bag and an attached JMS Message. toString joins the seven
 * scalar fields with the separator character fs. load reads a line back in that same order, so a
 * toString line restores those fields; the properties and the message are not part of that line.
 */
package zenvizo.jms.gw;

import java.io.Serializable;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.jms.Message;

import zenvizo.util.StringParser;

public class TxFile implements Serializable
{
  static final long serialVersionUID = 7007319740763361513L;
  String name;
  long date;
  long remoteDate;
  long size;
  long tmpSize = -1;
  boolean isProcessed = false;
  boolean doesNotMatch;
  static char fs = 12;
  /**
   * Keeps milliseconds, so a date written by getDate and parsed back in load gives the same
   * millisecond value within the same default time zone.
   */
  static SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm:ss:SSS dd/MM/yyyy" );
  Properties properties = new Properties();
  Message msg;

  public TxFile()
  {
    date = System.currentTimeMillis();
  }
  
  public TxFile( String n )
  {
    date = System.currentTimeMillis();
    name = n;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public void setName( String n )
  {
    name = n;
  }

  public String getName()
  {
    return name;
  }

  public void setDate( long t )
  {
    date = t;
  }

  public long getDate()
  {
    return date;
  }

  public void setRemoteDate( long t )
  {
    remoteDate = t;
  }

  public long getRemoteDate()
  {
    return remoteDate;
  }

  public void setSize( long s )
  {
    size = s;
  }

  public long getSize()
  {
    return size;
  }

  void setTmpSize( long s )
  {
    tmpSize = s;
  }

  long getTmpSize()
  {
    return tmpSize;
  }

  public void load( String line ) throws Exception
  {
    StringParser sp = new StringParser( line, fs );
    int j = 0;
    // Token position picks the field: 0 name, 1 date, 2 remote date, 3 size, 4 tmp size, 5
    // processed, 6 mismatch. Tokens past 6 are ignored, and missing ones leave their fields
    // unchanged.
    while( sp.hasMoreTokens() )
    {
      String t = sp.nextToken();
      switch( j )
      {
      case 0:
	name = t;
	break;
      case 1:
	// parse with a ParsePosition returns null on text it cannot read, so getTime then throws
	// NullPointerException; a bad number in the size tokens throws NumberFormatException.
	date = sdf.parse( t, new ParsePosition( 0 ) ).getTime();
	break;
      case 2:
	remoteDate = sdf.parse( t, new ParsePosition( 0 ) ).getTime();
	break;
      case 3:
	size = Long.parseLong( t );
	break;
      case 4:
	tmpSize = Long.parseLong( t );
	break;
      case 5:
	// Boolean.valueOf gives true only for "true" in any letter case; any other text yields false.
	isProcessed = Boolean.valueOf( t ).booleanValue();
	break;
      case 6:
	doesNotMatch = Boolean.valueOf( t ).booleanValue();
	break;
      }
      j ++;
    }
  }

  public String toString()
  {
    return name + fs + 
      getDate( date )+ fs + 
      getDate( remoteDate )+ fs + 
      size + fs + 
      tmpSize + fs + 
      isProcessed + fs + 
      doesNotMatch;
  }

  private String getDate( long x )
  {
    StringBuffer sb = new StringBuffer();
    sb = sdf.format( new Date( x ), sb, new FieldPosition( 0 ) );
    return sb.toString();
  }

  public Message getMsg()
  {
    return msg;
  }

  public void setMsg( Message x )
  {
    msg = x;
  }
}
