/*
 * Serves the Admin interface remotely over RMI: the object exports itself when built and hands
 * most calls straight to its FSBroker, or to FSBroker's static configuration and principals. The
 * methods that inspect destinations walk the broker's destination map by queue or topic name. Its
 * keys are FSQueue or FSTopic objects, and its values are FSInteraction objects. Changes to
 * principals are allowed only when the server config names a principals file.
 */
package zenvizo.jms.server;

import java.io.File;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import zenvizo.jms.Admin;
import zenvizo.jms.FSQueue;
import zenvizo.jms.FSSession;
import zenvizo.jms.FSTopic;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.JmsGateway;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.license.LicenseException;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.FastObjectLoader;
import zenvizo.util.SimpleLogRecord;

public class AdminRem implements Admin
{
  FSBroker broker;

  AdminRem( FSBroker broker ) 
    throws RemoteException
  {
    this.broker = broker;
    // Port 0 lets the RMI runtime pick the port; from here on the object can receive remote calls,
    // so broker must already be set above.
    UnicastRemoteObject.exportObject( this, 0 );
  }

  public void authenticate( String user, String pass )
    throws JMSSecurityException, RemoteException
  {
    // A null destination asks for the ADMIN right in general. On refusal, a denial record naming
    // the user is written to the broker log when one exists, and the exception carries the user
    // name as its message.
    if( !broker.checkPermission( FSSession.ADMIN, user, pass, (Destination)null ) )
    {
      PrintWriter pw = FSBroker.getLogWriter();
      if( pw != null )
      {
	SimpleLogRecord r = new SimpleLogRecord();
	r.fill( "error", "jeefs.adm.denied" );
	r.addField( "user", user );
	pw.print( r );
	pw.flush();
      }
      throw new JMSSecurityException( user ); 
    }
  }

  /**
   * Both this method and setServerDefinition lock this AdminRem, so a read and a write through
   * this object never overlap. The caller gets what clone() returns rather than the live config,
   * with the standalone flag taken from the broker.
   */
  public 	
   synchronized ServerDefinition getServerDefinition()
    throws JMSException, RemoteException
  {
    ServerDefinition sc = (ServerDefinition)FSBroker.getServerConfig().clone();
    sc.setStandalone( broker.isStandalone() );
    return sc; 
  }

  public 	
   synchronized void setServerDefinition( ServerDefinition cfg )
    throws JMSException, RemoteException
  {
    broker.updateConfig( cfg );
  }
  
  public DestinationDefinition getDestinationDefinition( String name )
    throws JMSException, RemoteException
  {
    return FSBroker.getDestinationDefinition( name ); 
  }

  public void addDestinationDefinition( DestinationDefinition dd )
    throws JMSException, LicenseException, RemoteException
  {
    broker.addDestinationDefinition( dd ); 
  }

  public void removeDestinationDefinition( String name )
    throws JMSException, RemoteException
  {
    broker.removeDestinationDefinition( name ); 
  }
  
  public void setDestinationDefinition( DestinationDefinition dd )
    throws JMSException, LicenseException, RemoteException
  {
    broker.setDestinationDefinition( dd ); 
  }
  
  public DestinationDefinition[] listDestinationDefinition()
    throws JMSException, RemoteException
  {
    return broker.listDestinationDefinition(); 
  }

  public void stopDestination( String name )
    throws JMSException, RemoteException
  {
    broker.stopDestination( name );
  }

  public void startDestination( String name )
    throws JMSException, LicenseException, RemoteException
  {
    broker.startDestination( name );
  }

  public boolean isDestinationRunning( String name )
    throws JMSException, RemoteException
  {
    return broker.isDestinationRunning( name ); 
  }
  
  public String getDestinationStatus( String name )
    throws JMSException, RemoteException
  {
    FSInteraction dests = null;
    Map m = broker.getDestinationManager().getDestinations();
    
    Iterator iter = m.keySet().iterator();
    // The loop does not stop on a match, so if several keys carry the name, the last one met in
    // iteration order wins; null is returned when none matches.
    while( iter.hasNext() )
    {
      Object key = iter.next();

      if( key instanceof FSQueue )
      {
	if( ((FSQueue)key).getQueueName().equals( name ) )
	{
	  dests = (FSInteraction)m.get( key );
	}
      }
      else if( key instanceof FSTopic )
      {
	if( ((FSTopic)key).getTopicName().equals( name ) )
	{
	  dests = (FSInteraction)m.get( key );
	}
      }
    }
    if( dests == null )
      return null;
    return dests.getStatus();
  }
      
  public java.security.Principal[] getPrincipals()
    throws JMSException, RemoteException
  {
    // The cast through Object lets the array from the principals store be treated as Principal[].
    // It throws ClassCastException at runtime if that array's type is not a Principal array.
    return (Principal[])(Object)FSBroker.getPrincipals().getPrincipals();
  }

  public java.security.Principal getPrincipal( String id )
    throws JMSException
  {
    // Users are looked up first, so an id naming both a user and a group returns the user; the
    // result is null when neither exists.
    Object p = FSBroker.getPrincipals().getUser( id );
    if( p == null )
      p = FSBroker.getPrincipals().getGroup( id );
    return (Principal)p;
  }
  
  public void addPrincipal( java.security.Principal p )
    throws JMSException
  {
    if( FSBroker.getServerConfig().getPrincipalsFile() == null )
      throw new javax.jms.IllegalStateException( "FSBroker not owner of the principals repository." );

    // Only User and Group instances are stored; any other Principal type is rejected with a
    // JMSException naming its class.
    if( p instanceof User )
      FSBroker.getPrincipals().add( (User)p );
    else if( p instanceof Group )
      FSBroker.getPrincipals().add( (Group)p );
    else
      throw new JMSException( "unsupported Principal type:" + p.getClass().getName() );
  }
  
  public void removePrincipal( String id )
    throws JMSException, RemoteException
  {
    if( FSBroker.getServerConfig().getPrincipalsFile() == null )
      throw new javax.jms.IllegalStateException( "FSBroker not owner of the principals repository." );

    // The group is tried only when no user with this id was removed, so one call removes at most
    // one of the two.
    if( !FSBroker.getPrincipals().removeUser( id ) )
      FSBroker.getPrincipals().removeGroup( id );
  }

  public RoleMap[] getRoleMaps()
    throws JMSException, RemoteException
  {
    return broker.getRoleMaps();
  }

  public void addRoleMap( RoleMap rm )
    throws JMSException, RemoteException
  {
    broker.addRoleMap( rm );
  }

  public void removeRoleMap( String role )
    throws JMSException, RemoteException
  {
    broker.removeRoleMap( role );
  }
  
  public void setRoleMap( RoleMap rm )
    throws JMSException, RemoteException
  {
    broker.setRoleMap( rm );
  }

  public ActionPermission[] getActionPermissions()
    throws JMSException, RemoteException
  {
    return broker.getActionPermissions();
  }

  public void addActionPermissions( ActionPermission rm )
    throws JMSException, RemoteException
  {
    broker.addActionPermissions( rm );
  }

  public void removeActionPermissions( String type )
    throws JMSException, RemoteException
  {
    broker.removeActionPermissions( type );
  }
  
  public void setActionPermissions( ActionPermission rm )
    throws JMSException, RemoteException
  {
    broker.setActionPermissions( rm );
  }

  public GatewayDefinition getGatewayDefinition( String name )
    throws JMSException, RemoteException
  {
    return broker.getGatewayDefinition( name ); 
  }

  public void addGatewayDefinition( GatewayDefinition dd )
    throws JMSException, RemoteException
  {
    broker.addGatewayDefinition( dd ); 
  }

  public void removeGatewayDefinition( String name )
    throws JMSException, RemoteException
  {
    broker.removeGatewayDefinition( name ); 
  }
  
  public void setGatewayDefinition( GatewayDefinition dd )
    throws JMSException, RemoteException
  {
    broker.setGatewayDefinition( dd ); 
  }
  
  public GatewayDefinition[] listGatewayDefinition()
    throws JMSException, RemoteException
  {
    return broker.listGatewayDefinition(); 
  }

  public void stopGateway( String name )
    throws JMSException, RemoteException
  {
    broker.stopGateway( name );
  }

  public void startGateway( String name )
    throws JMSException, RemoteException
  {
    broker.startGateway( name );
  }

  public boolean isGatewayRunning( String name )
    throws JMSException, RemoteException
  {
    return broker.isGatewayRunning( name ); 
  }
  
  public String getGatewayStatus( String name )
    throws JMSException, RemoteException
  {
    JmsGateway jg = broker.getGateway( name );
    // null means the broker knows no gateway by that name.
    if( jg== null )
      return null;
    return jg.getStatus();
  }
      
  public void shutdown()
  {
    broker.shutdown();
  }

  public void reconfigure()
  {
    // The configuration is reread from the broker's config file and passed to reconfigure; any
    // failure is only printed, so the remote caller sees no error.
    try
    {
      JmsServer js = (JmsServer)FastObjectLoader.load( broker.getConfigFile() );
      broker.reconfigure( js );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }
  
  public ArrayList getEntryList( String name )
    throws JMSException
  {
    ArrayList list = null;
    Map m = broker.getDestinationManager().getDestinations();
    
    Iterator iter = m.keySet().iterator();
    while( iter.hasNext() )
    {
      Object key = iter.next();

      if( key instanceof FSQueue )
      {
	// Unlike getDestinationStatus, the first match returns at once.
	if( ((FSQueue)key).getQueueName().equals( name ) )
	{
	  // A destination whose poll interval is exactly 120000 is told to list new entries first, so
	  // the list returned is refreshed; for any other interval the current list is returned as it
	  // stands.
	  if( ((FSInteraction)m.get( key )).getPollInterval() == 120000 )
	    ((FSInteraction)m.get( key )).listNew();
	  
	  // ArrayList.clone gives a new list holding the same entries, so the caller can change the
	  // list without touching the destination's own list, while the entry objects stay shared.
	  list = (ArrayList)((FSInteraction)m.get( key )).files.clone();
	  return list;
	}
      }
      else if( key instanceof FSTopic )
      {
	if( ((FSTopic)key).getTopicName().equals( name ) )
	{
	  if( ((FSInteraction)m.get( key )).getPollInterval() == 120000 )
	    ((FSInteraction)m.get( key )).listNew();
	  list = (ArrayList)((FSInteraction)m.get( key )).files.clone();
	  return list;
	}
      }
    }
    
    // null when no queue or topic has this name.
    return null;
  }

  public Map<String, Integer> getEntriesNumber()
    throws JMSException
  {
    // TreeMap keeps the result sorted by destination name; a queue and a topic with the same name
    // share one key, and the one met later overwrites the earlier count.
    TreeMap<String, Integer> map = new TreeMap<String, Integer>();
    Map m = broker.getDestinationManager().getDestinations();
    Iterator iter = m.keySet().iterator();

    while( iter.hasNext() )
    {
      // Reset for each destination; it stays false unless the output-only count below succeeds,
      // and false selects the in-memory count.
      boolean ok = false;
      Object key = iter.next();

      if( key instanceof FSQueue )
      {
	try
	{
	  DestinationDefinition dd = getDestinationDefinition( ((FSQueue)key).getQueueName() );
	  // For an output-only destination the count is the number of regular files directly in its
	  // directory, so a directory with three files and one subdirectory gives 3.
	  if( dd.getOutputOnly() )
	  {
	    File f = new File( ((FSInteraction)m.get( key )).getPath() );
	    File[] cont = f.listFiles();
	    int num = 0;

	    for( int i=0; i<cont.length; i++ )
	    {
	      if( cont[i].isFile() )
		num ++;
	    }
	    map.put( ((FSQueue)key).getQueueName(), new Integer( num ) );
	    ok = true;
	  }
	}
	catch( Exception ignore )
	{}
	
	// Reached with ok false when the destination is not output-only or the count above threw. That
	// happens, for example, when the definition lookup returns null or listFiles returns null for
	// an unreadable path; the size of the in-memory files list is used instead.
	if( !ok )
	  map.put( ((FSQueue)key).getQueueName(), 
		   new Integer( ((FSInteraction)m.get( key )).files.size() ) );
      }
      else if( key instanceof FSTopic )
      {
	try
	{
	  DestinationDefinition dd = getDestinationDefinition( ((FSTopic)key).getTopicName() );
	  // Topics are counted by the same rules as queues above.
	  if( dd.getOutputOnly() )
	  {
	    File f = new File( ((FSInteraction)m.get( key )).getPath() );
	    File[] cont = f.listFiles();
	    int num = 0;

	    for( int i=0; i<cont.length; i++ )
	    {
	      if( cont[i].isFile() )
		num ++;
	    }
	    map.put( ((FSTopic)key).getTopicName(), new Integer( num ) );
	    ok = true;
	  }
	}
	catch( Exception ignore )
	{}
	
	if( !ok )
	  map.put( ((FSTopic)key).getTopicName(), 
		   new Integer( ((FSInteraction)m.get( key )).files.size() ) );
      }
    }

    return map;
  }
}
