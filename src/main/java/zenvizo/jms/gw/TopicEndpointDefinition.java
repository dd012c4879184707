/*
 * Holds the settings of a topic endpoint (selector, topic name, client id, durable subscription
 * name, a message limit and four alternate arrays of URLs, users, passwords and topic names) on
 * top of what EndpointDefinition carries. Setters and getters store and hand back references as
 * given, with no checks. equals compares the base part through super.equals and then every field
 * here. clone builds a new instance through the setters and copies every array, so the copy shares
 * no array with the source.
 */
package zenvizo.jms.gw;

import java.io.Serializable;
import java.util.Arrays;

import zenvizo.jms.server.conf.WriteComplete;

public class TopicEndpointDefinition extends EndpointDefinition
  implements Serializable
{
  static final long serialVersionUID = 646335918366300282L;
  String selector;
  String topicName;
  String clientId;
  String durableSubscribeName;
  /**
   * Defaults to 16 until setMaxMessages is called; equals and clone both carry it.
   */
  int maxMessages = 16;

  String[] alternateUrl;
  String[] alternateUser;
  String[] alternatePassword;
  String[] alternateTopicName;

  /**
   * Keeps the caller's array itself, so later changes the caller makes to its elements are seen
   * here; the same holds for the other three alternate setters and getters.
   */
  public void setAlternateUrl( String[] x )
  {
    alternateUrl = x;
  }
  
  public String[] getAlternateUrl()
  {
    return alternateUrl;
  }

  public void setAlternateUser( String[] x )
  {
    alternateUser = x;
  }
  
  public String[] getAlternateUser()
  {
    return alternateUser;
  }

  public void setAlternatePassword( String[] x )
  {
    alternatePassword = x;
  }
  
  public String[] getAlternatePassword()
  {
    return alternatePassword;
  }

  public void setAlternateTopicName( String[] x )
  {
    alternateTopicName = x;
  }
  
  public String[] getAlternateTopicName()
  {
    return alternateTopicName;
  }

  public void setTopicName( String x )
  {
    topicName = x;
  }

  public String getTopicName()
  {
    return topicName;
  }

  public void setClientId( String x )
  {
    clientId = x;
  }

  public String getClientId()
  {
    return clientId;
  }

  public void setDurableSubscribeName( String x )
  {
    durableSubscribeName = x;
  }

  public String getDurableSubscribeName()
  {
    return durableSubscribeName;
  }

  public void setSelector( String x )
  {
    selector = x;
  }

  public String getSelector()
  {
    return selector;
  }

  public void setMaxMessages( int x )
  {
    maxMessages = x;
  }

  public int getMaxMessages()
  {
    return maxMessages;
  }

  public boolean equals( Object x )
  {
    if( x == null || !(x instanceof TopicEndpointDefinition) )
      return false;

    TopicEndpointDefinition d = (TopicEndpointDefinition)x;

    if( !super.equals( d ) )
      return false;

    // Each string field counts as equal when both sides are null or both hold equal strings; a
    // null on one side only makes the definitions differ.
    if( selector == null ? d.getSelector() != null : 
	!selector.equals( d.getSelector() ) )
      return false;

    if( topicName == null ? d.getTopicName() != null : 
	!topicName.equals( d.getTopicName() ) )
      return false;

    if( clientId == null ? d.getClientId() != null : 
	!clientId.equals( d.getClientId() ) )
      return false;

    if( durableSubscribeName == null ? d.getDurableSubscribeName() != null : 
	!durableSubscribeName.equals( d.getDurableSubscribeName() ) )
      return false;

    if( maxMessages != d.getMaxMessages() )
      return false;

    // Arrays.equals treats two null arrays as equal and otherwise needs the same length and equal
    // elements in order, so {"a","b"} and {"b","a"} differ.
    if( !Arrays.equals( alternateUrl, d.getAlternateUrl() ) ||
	!Arrays.equals( alternateUser, d.getAlternateUser() ) ||
	!Arrays.equals( alternatePassword, d.getAlternatePassword() ) ||
	!Arrays.equals( alternateTopicName, d.getAlternateTopicName() ) )
      return false;
    
    return true;
  }

  /**
   * Builds the copy field by field through setters rather than super.clone(), so any field not set
   * below keeps its default in the copy; maxMessages, for instance, would fall back to 16 without
   * the setMaxMessages call.
   */
  public Object clone()
  {
    TopicEndpointDefinition ed = new TopicEndpointDefinition();
    ed.setUrl( getUrl() );
    ed.setUser( getUser() );
    ed.setPassword( getPassword() );
    ed.setAutoEnable( getAutoEnable() );
    // WriteComplete is copied through its own clone(), and only when present, so a null stays null
    // in the copy.
    if( getWriteComplete() != null )
      ed.setWriteComplete( (WriteComplete)getWriteComplete().clone() );
    // The sufficient and filter arrays are copied element by element, so changing an element of
    // the copy's array leaves the source's array alone.
    if( getSufficient() != null )
    {
      boolean b[] = new boolean[ getSufficient().length ];
      for( int i=0; i<b.length; i++ )
	b[i] = getSufficient()[i];
      ed.setSufficient( b );
    }
    if( getFilter() != null )
    {
      String s[] = new String[ getFilter().length ];
      for( int i=0; i<s.length; i++ )
	s[i] = getFilter()[i];
      ed.setFilter( s );
    }
    ed.setSelector( getSelector() );
    ed.setTopicName( getTopicName() );
    ed.setClientId( getClientId() );
    ed.setDurableSubscribeName( getDurableSubscribeName() );
    ed.setMaxMessages( getMaxMessages() );
    
    // The alternate arrays are copied the same way: the strings themselves are shared, and a null
    // array leaves the copy's field null.
    if( alternateUrl != null )
    {
      String[] x = new String[ alternateUrl.length ];
      
      for( int i=0; i < x.length; i++ )
	x[i] = alternateUrl[i];
      ed.setAlternateUrl( x );
    }
    
    if( alternateUser != null )
    {
      String[] x = new String[ alternateUser.length ];
      
      for( int i=0; i < x.length; i++ )
	x[i] = alternateUser[i];
      ed.setAlternateUser( x );
    }
    
    if( alternatePassword != null )
    {
      String[] x = new String[ alternatePassword.length ];
      
      for( int i=0; i < x.length; i++ )
	x[i] = alternatePassword[i];
      ed.setAlternatePassword( x );
    }
    
    if( alternateTopicName != null )
    {
      String[] x = new String[ alternateTopicName.length ];
      
      for( int i=0; i < x.length; i++ )
	x[i] = alternateTopicName[i];
      ed.setAlternateTopicName( x );
    }
    
    return ed;
  }
}
