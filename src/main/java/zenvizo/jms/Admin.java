package zenvizo.jms;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.license.LicenseException;
import zenvizo.server.deploy.runtime.RoleMap;

/**
 * Provides methods for administration.
 */
public interface Admin extends Remote
{
     /**
     * Asks the Admin server to check the passed in principal.
     * @param principal
     * @param password
     * @throws javax.jms.JMSSecurityException
     * @throws java.rmi.RemoteException
     */
    public void authenticate( String principal,String password) throws JMSSecurityException,RemoteException;
       
    /** 
     * Asks the Admin server to return a ServerDefinition datatype with all
     * attributes set before it returns.
     *@throws RemoteException
     *@throws JMSException
     * @return zenvizo.jms.server.conf.ServerDefinition
     */
    public ServerDefinition getServerDefinition()
	throws JMSException, RemoteException;
    
     /** 
     *  Asks the Admin server to set the ServerConfiguration object's 
     * attributes.
     *@param serverConfiguration 
     *@throws RemoteException
     *@throws JMSException
     */
    public void setServerDefinition(ServerDefinition serverConfiguration)
	throws JMSException, RemoteException;
    
     /** 
     * Asks the Admin server to return a DestinationDefinition datatype 
     * with all attributes set before it returns.
     * @param name java.lang.String
     * @throws RemoteException
     * @throws JMSException
     */
    public DestinationDefinition getDestinationDefinition( String name )
	throws JMSException, RemoteException;
    
    /** 
     * Asks the Admin server to add a destination to the destination list
     * of an JMS server based on the DestinationConfiguration object passed 
     * in.
     * @throws RemoteException
     * @throws JMSException 
     * @throws LicenseException 
     * @param destinationConfiguration
     */
    public void addDestinationDefinition( DestinationDefinition destinationConfiguration )
	throws JMSException, LicenseException, RemoteException;
    
     /** 
     * this method should remove the destination from the list in the admin
     * server.  
     * @param name
     * @throws RemoteException
     * @throws JMSException 
     */
    public void removeDestinationDefinition( String name )
	throws JMSException, RemoteException;
    
     /** 
     * Sets a destination definition.
     * @param destinationConfiguration 
     * @throws RemoteException
     * @throws JMSException 
     */
    public void setDestinationDefinition( DestinationDefinition destinationConfiguration )
	throws JMSException, LicenseException, RemoteException;
    
     /** 
     * this method returns a collection of DestinationConfigurations from the admin server.
     * @throws RemoteException
     * @throws JMSException 
     * @return zenvizo.jms.server.conf.DestinationDefinition[]
     */
    public DestinationDefinition[] listDestinationDefinition()
	throws JMSException, RemoteException;
    
     /** 
     * this stops a JMS destination.
     * @param name
     * @throws RemoteException
     * @throws JMSException 
     */
    public void stopDestination( String name )
	throws JMSException, RemoteException;
    
     /** 
     * Starts a JMS destination.
     * @param name
     * @throws RemoteException
     * @throws JMSException 
     */
    public void startDestination( String name )
	throws JMSException, LicenseException, RemoteException;
    
    /**
     * Reports whether the named destination is currently running on the Admin server. It is a
     * remote call, so the answer can change as soon as it is returned, and a later start or stop
     * call must not rely on it.
     */
    public boolean isDestinationRunning( String name ) throws JMSException,RemoteException;
    
     /** 
     * This method returns the current status of a JMS destination.
     * @param name
     * @throws RemoteException
     * @throws JMSException 
     * @return String status
     */
    public String getDestinationStatus( String name )
      	throws JMSException, RemoteException;
    
     /** 
     * This method returns an array that contains all the Principal 
     * instances.
     * @throws RemoteException
     * @throws JMSException 
     * @return java.security.Principal[]
     */
    public Principal [] getPrincipals()
	throws JMSException, RemoteException;

     /**
      * This method returns a Principal for a given the name of the Principal.
      *@param principalName
      *@return java.security.Principal
      *@throws JMSException
      *@throws RemoteException
      */
    public Principal getPrincipal (String principalName) 
    	throws JMSException, RemoteException;
     /** 
     * This adds a Principal to the list of Principals.
     * @param principal
     * @throws RemoteException
     * @throws JMSException 
     */
    public void addPrincipal( Principal principal )
	throws JMSException, RemoteException;
    
     /** 
     * Deletes the Principal associated with the name.
     * @param name
     * @throws RemoteException
     * @throws JMSException 
     */
    public void removePrincipal( String name )
	throws JMSException, RemoteException;
    
     /** 
     * This method returns an array of all of the RoleMap objects.
     * @throws RemoteException
     * @throws JMSException 
     * @return zenvizo.server.deploy.runtime.RoleMap[]
     */
    public RoleMap[] getRoleMaps()
	throws JMSException, RemoteException;
    
     /** 
     * this method adds a RoleMap to the list of roleMaps.
     * @param roleMap
     * @throws RemoteException
     * @throws JMSException 
     */
    public void addRoleMap( RoleMap roleMap)
       throws JMSException, RemoteException;
    
    /** 
     * Removes the RoleMap associated with the roleName.
     * @param roleName
     * @throws RemoteException
     * @throws JMSException 
     */
    public void removeRoleMap( String roleName )
	throws JMSException, RemoteException;
    
     /** 
     * Sets the users associated with a RoleMap with the roleName.
     * @param roleMap
     * @throws RemoteException
     * @throws JMSException 
     */
    public void setRoleMap(	RoleMap roleMap)
	throws JMSException, RemoteException;
    
     /** 
     * Gets a list of all the ActionPermissions that have been set.
     * @throws RemoteException
     * @throws JMSException 
     * @return zenvizo.jms.server.conf.ActionPermission[]
     */
    public ActionPermission[] getActionPermissions()
	throws JMSException, RemoteException;
    
     /** 
     * Adds a single ActionPermission to the list of ActionPermissions.
     * @param actionPermission
     * @throws RemoteException
     * @throws JMSException 
     */
    public void addActionPermissions( ActionPermission actionPermission )
	throws JMSException, RemoteException;
    
     /** 
     * Removes an ActionPermission associated with the passed resourceName.
     * @param resourceName
     * @throws RemoteException
     * @throws JMSException 
     */
    public void removeActionPermissions( String resourceName )
	throws JMSException, RemoteException;
    
     /** 
     * Sets an ActionPermission.
     * @param actionPermission
     * @throws RemoteException
     * @throws JMSException 
     */
    public void setActionPermissions( ActionPermission actionPermission)
	throws JMSException, RemoteException;
    
     /** 
     * returns the gateway associated with the passed gatewayName.
     * @param gatewayName
     * @throws RemoteException 
     * @throws JMSException
     * @return zenvizo.jms.gw.GatewayDefinition
     */
    public GatewayDefinition getGatewayDefinition( String gatewayName)
	throws JMSException, RemoteException;
    
     /** 
     * Adds a gateway definition to the list of currently defined gateways.
     * @param gatewayDefinition
     * @throws RemoteException
     * @throws JMSException 
     */
    public void addGatewayDefinition( GatewayDefinition gatewayDefinition )
	throws JMSException, RemoteException;
	
     /** 
     * Removes a gateway definition from the list of currently defined 
     * gateways.  
     * @param gatewayName
     * @throws RemoteException
     * @throws JMSException 
     */
    public void removeGatewayDefinition( String gatewayName )
	throws JMSException, RemoteException;
    
     /** 
     * Sets a gateway definition.
     * @param gatewayDefinition
     * @throws RemoteException
     * @throws JMSException 
     */
    public void setGatewayDefinition( GatewayDefinition gatewayDefinition )
	throws JMSException, RemoteException;
    
     /** 
     * Lists all gateway definitions configured.
     * @throws RemoteException
     * @throws JMSException 
     * @return zenvizo.jms.gw.GatewayDefinition[]
     */
    public GatewayDefinition[] listGatewayDefinition()
	throws JMSException, RemoteException;
    
     /** 
     * Stops a gateway process.
     * @param gatewayName
     * @throws RemoteException
     * @throws JMSException 
     */
    public void stopGateway( String gatewayName )
	throws JMSException, RemoteException;
    
     /** 
     * Starts a gateway process.
     * @param gatewayName
     * @throws RemoteException
     * @throws JMSException 
     */
    public void startGateway( String gatewayName )
	throws JMSException, RemoteException;

    /**
     * Reports whether the named gateway is currently running. Like every method of this Remote
     * interface it must declare RemoteException, and the answer is only a snapshot taken at the
     * time of the call.
     */
    public boolean isGatewayRunning( String name )
	throws JMSException, RemoteException;
	
     /** 
     * Returns the current status of the gateway.
     * @param gatewayName
     * @throws RemoteException
     * @throws JMSException 
     * @return String status
     */
    public String getGatewayStatus( String gatewayName )
	throws JMSException, RemoteException;
      
      /**
       * returns the entries in the destination represented by name.
       * @param destinationName
       * @return java.util.ArrayList
       * @throws JMSException
       * @throws RemoteException
       */
    public ArrayList getEntryList(String destinationName) throws JMSException,RemoteException;
    
    /**
     * Reconfigure JMS Server.
     * @throws RemoteException
     */
    public void reconfigure() throws RemoteException;

}
