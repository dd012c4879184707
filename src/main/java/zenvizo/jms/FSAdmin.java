/*
 * Gives a client a remote admin handle on a JMS server reached over RMI. The constructors build
 * the server URL from host, port and service name, and the connection factories receive that URL.
 * Every configuration and lifecycle method follows the same path: if no Admin stub is cached,
 * getAdmin looks up "FSBrokerAdmin" under the URL, logs in with the stored user and password, and
 * caches the stub, and then the call is forwarded to it. A JMSException from either step reaches
 * the caller unchanged, and any other exception is rethrown as a JMSException built from its
 * toString(). isAlive and authenticate do their own lookups and leave the cache alone.
 */
package zenvizo.jms;

import java.net.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.security.Principal;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.ResourceAllocationException;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.util.URLParser;

/**
 * FSAdmin -- administrative client for the JMS Server.
 * It can be used to alter the configuration of the JMS Server when it is
 * running
 *
 */

public class FSAdmin {
    /**
     * Default RMI URL. The full constructor replaces its host and port, and its path when a
     * service name is given.
     */
    String url = "rmi://localhost:1099/jeefs";
    /**
     * Credentials sent by authenticate and getAdmin. They stay "anonymous" with an empty password
     * unless the full constructor receives a non-null user.
     */
    String user = "anonymous";
    String password = "";

    /**
     * Cached remote stub, null until getAdmin's login succeeds. Nothing in this class clears it,
     * so later calls reuse the first stub that worked.
     */
    Admin admin;


    /**
     * Keeps the default URL and anonymous credentials.
     */
    public FSAdmin() {
    }

    /**
     * Passes null credentials, so user and password keep their defaults.
     */
    public FSAdmin(String server, int port, String srvName) {
        this(server, port, srvName, null, null);
    }

    /**
     * Constructor
     */
    public FSAdmin(String server, int port, String srvName, String usr, String pwd) {
        // The password is only taken together with a user; a non-null pwd with a null usr is
        // ignored.
        if (usr != null) {
            user = new String(usr);
            if (pwd != null)
                password = new String(pwd);
        }
        // If parsing or any setter throws, the exception is swallowed and url keeps its previous
        // value, so later lookups go to the default location without any error here.
        try{
            URLParser parsed = new URLParser(url);
            parsed.setHost(server);
            parsed.setPort(port);
            // A null srvName leaves the path parsed from the default URL in place.
            if(srvName!=null) parsed.setFile(srvName);
            url = parsed.toString();
        }catch(Exception x){
                /*Ignore it*/
        }
    }

    /**
     * Get a QueueConnectionFactory
     */
    public QueueConnectionFactory getQueueConnectionFactory() {
        // Each call returns a new factory that holds the current url string; nothing is looked up
        // here.
        return new FSQueueConnectionFactory(url);
    }

    /**
     * Get a TopicConnectionFactory
     */
    public TopicConnectionFactory getTopicConnectionFactory() {
        return new FSTopicConnectionFactory(url);
    }

    /**
     * Get a queue
     */
    public Queue getQueue(String qName) {
        // Only the name goes to Delegate; url is not used, so this does not depend on which server
        // the instance targets.
        return Delegate.createQueue(qName);
    }

    /**
     * Get a topic
     */
    public Topic getTopic(String topicname) {
        return Delegate.createTopic(topicname);
    }

    /**
     * Checks whether the server's queue session object can be looked up.
     */
    public boolean isAlive() {
        try {
            StringBuffer sb = new StringBuffer(url);
            if (!url.endsWith("/")) sb.append('/');
            sb.append("FSQueueSession");
            Naming.lookup(sb.toString());
            return true;
        } catch (Exception x) {
            return false;
        }
    }

    /**
     * Logs in against a freshly looked-up stub without caching it, so a later admin call still
     * performs its own lookup and login in getAdmin.
     */
    public void authenticate() throws Exception {
        StringBuffer sb = new StringBuffer(url);
        if (!url.endsWith("/")) sb.append('/');
        sb.append("FSBrokerAdmin");
        try {
            Admin adm = (Admin) Naming.lookup(sb.toString());
            adm.authenticate(user, password);
        } catch (UnknownHostException e) {
            // The three lookup failures below become java.net.ConnectException. Other exceptions,
            // such as a RemoteException or a rejection from adm.authenticate, propagate as thrown.
            throw new ConnectException(e.getMessage());
        } catch (NotBoundException e) {
            throw new ConnectException(e.getMessage() + " Not bound");
        } catch (ConnectIOException e) {
            throw new ConnectException(e.getMessage());
        }
    }

    // methods related to ServerConfig
    public ServerDefinition getServerDefinition() throws JMSException, RemoteException {
        // RemoteException appears in the signature, but the Exception catch wraps any
        // RemoteException into a JMSException, so callers only see JMSException here.
        try {
            if (admin == null) getAdmin();
            return admin.getServerDefinition();
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void setServerDefinition(ServerDefinition sd) throws JMSException, RemoteException {
        try {
            if (admin == null) getAdmin();
            // The definition is passed as an RMI argument, so the server works on what it
            // receives. Its acceptance and any validation happen remotely.
            admin.setServerDefinition(sd);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }


	/*--- Methods ralted to DestinationConfig  ---*/


    public DestinationDefinition getDestinationDefinition(String name) throws JMSException {
        try {
            if (admin == null) getAdmin();
            // The name goes to the server unchanged; what an unknown name returns or throws is
            // decided remotely.
            return admin.getDestinationDefinition(name);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void addDestinationDefinition(DestinationDefinition dd) throws JMSException {
        try {
            if (admin == null) getAdmin();
            // getAdmin failures arrive as ResourceAllocationException, a JMSException subclass, so
            // they pass through the first catch unchanged rather than being rewrapped.
            admin.addDestinationDefinition(dd);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void removeDestinationDefinition(String name) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.removeDestinationDefinition(name);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void setDestinationDefinition(DestinationDefinition qd) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.setDestinationDefinition(qd);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public DestinationDefinition[] listDestinationDefinition() throws JMSException {
        try {
            if (admin == null) getAdmin();
            return admin.listDestinationDefinition();
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * Lifecycle changes are applied by the server; this side only forwards the name.
     */
    public void stopDestination(String name) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.stopDestination(name);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void startDestination(String name) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.startDestination(name);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * Unlike isAlive, a connection or login failure surfaces as an exception rather than false, so
     * false only comes from the server's answer.
     */
    public boolean isDestinationRunning(String name) throws JMSException {
        try {
            if (admin == null) getAdmin();
            return admin.isDestinationRunning(name);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }


	/*--- Methods ralted to UserConfig  ---*/

    public Principal[] getPrincipals() throws JMSException {
        try {
            if (admin == null) getAdmin();
            // The array is whatever the server returns over RMI.
            return admin.getPrincipals();
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public Principal getPrincipal(String name) throws JMSException {
        try {
            if (admin == null) getAdmin();
            return admin.getPrincipal(name);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void addPrincipal(Principal p) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.addPrincipal(p);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * Principals are removed by name string, while addPrincipal takes the full Principal object.
     */
    public void removePrincipal(String name) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.removePrincipal(name);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

	/*--- Methods ralted to SecurityConfig  ---*/

    public RoleMap[] getRoleMaps() throws JMSException {
        try {
            if (admin == null) getAdmin();
            // Role maps follow the same add, remove-by-name and set pattern as the destination
            // methods.
            return admin.getRoleMaps();
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void addRoleMap(RoleMap rm) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.addRoleMap(rm);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void removeRoleMap(String name) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.removeRoleMap(name);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void setRoleMap(RoleMap rm) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.setRoleMap(rm);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * Action permissions are removed by a type string, while add and set take the whole
     * ActionPermission.
     */
    public ActionPermission[] getActionPermissions() throws JMSException {
        try {
            if (admin == null) getAdmin();
            return admin.getActionPermissions();
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void addActionPermissions(ActionPermission ap) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.addActionPermissions(ap);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void removeActionPermissions(String type) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.removeActionPermissions(type);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void setActionPermissions(ActionPermission ap) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.setActionPermissions(ap);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public GatewayDefinition getGatewayDefinition(String gwName) throws JMSException {
        try {
            if (admin == null) getAdmin();
            // The gateway methods forward gwName or the definition exactly like the destination
            // methods. Each call goes through the same lazy getAdmin step.
            return admin.getGatewayDefinition(gwName);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void addGatewayDefinition(GatewayDefinition gd) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.addGatewayDefinition(gd);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void removeGatewayDefinition(String gwName) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.removeGatewayDefinition(gwName);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }

    }

    public void setGatewayDefinition(GatewayDefinition gd) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.setGatewayDefinition(gd);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * The listing comes straight from the remote stub with no local filtering or caching.
     */
    public GatewayDefinition[] listGatewayDefinition() throws JMSException {
        try {
            if (admin == null) getAdmin();
            return admin.listGatewayDefinition();
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void stopGateway(String gwName) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.stopGateway(gwName);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    public void startGateway(String gwName) throws JMSException {
        try {
            if (admin == null) getAdmin();
            admin.startGateway(gwName);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * As with isDestinationRunning, a failure to reach the server raises JMSException instead of
     * returning false.
     */
    public boolean isGatewayRunning(String gwName) throws JMSException {
        try {
            if (admin == null) getAdmin();
            return admin.isGatewayRunning(gwName);
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            throw new JMSException(x.toString());
        }
    }

    /**
     * Looks up FSBrokerAdmin under url and logs in. The stub is stored only once the login
     * succeeded, so a failed login is tried again on the next call.
     */
    private Admin getAdmin() throws JMSException {
        // The method is not synchronized, so concurrent first calls may each perform a lookup and
        // login, and the last assignment to admin wins.
        StringBuffer sb = new StringBuffer(url);
        if (!url.endsWith("/")) sb.append('/');
        sb.append("FSBrokerAdmin");
        try {
            Admin adm = (Admin) Naming.lookup(sb.toString());
            adm.authenticate(user, password);
            admin = adm;
            return admin;
        } catch (JMSException x) {
            throw x;
        } catch (Exception x) {
            // Lookup, binding, URL and remote failures all become ResourceAllocationException
            // carrying x.toString(). That subclass of JMSException is what the public methods
            // rethrow.
            throw new ResourceAllocationException(x.toString());
        }
    }
}
