/*
 * Stand-in for the hosting application server, which hands its services to the hosted broker
 * and gateways. Where the standalone broker has the thing asked for (its log writer, its
 * principals, its role maps), this hands out the running broker's; otherwise it is a plain host
 * with no mail resource, whose JDBC resources are given by system properties.
 */
package zenvizo.server;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import zenvizo.jms.server.FSBroker;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.Smtp;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.LogRecord;

/**
 * The host's services, reached through getInstance().
 */
public class Manager
{
	static final Manager instance = new Manager();

	ZenvizoServer zenvizoServer;
	SecurityAccess securityAccess = new SecurityAccess();
	Resources resources = new Resources();
	PrintWriter errWriter = new PrintWriter(System.err, true);

	Manager()
	{
	}

	public static Manager getInstance()
	{
		return instance;
	}

	/**
	 * @return the host configuration: ${zenvizo.base}/conf/server.xml when that file exists,
	 *         else the default one
	 */
	public synchronized ZenvizoServer getZenvizoServer()
	{
		if (zenvizoServer == null)
		{
			String base = System.getProperty("zenvizo.base");
			File f = null;
			if (base != null)
				f = new File(base + File.separator + "conf" + File.separator + "server.xml");
			if (f != null && f.exists())
			{
				try
				{
					zenvizoServer = new ZenvizoServer(f.getPath());
				}
				catch (Exception x)
				{
					throw new IllegalStateException(f.getPath() + ": " + x.toString());
				}
			}
			else
				zenvizoServer = new ZenvizoServer();
		}
		return zenvizoServer;
	}

	public SecurityAccess getZenvizoSecurityAccess()
	{
		return securityAccess;
	}

	/**
	 * @return the running broker's principals (null when it has none)
	 */
	public Principals getPrincipals()
	{
		return FSBroker.getPrincipals();
	}

	/**
	 * @return the running broker's log writer, or a writer to standard error when it has none
	 */
	public PrintWriter getLogWriter()
	{
		PrintWriter w = FSBroker.getLogWriter();
		return w != null ? w : errWriter;
	}

	/**
	 * @return a new log record for the writer getLogWriter gives
	 */
	public LogRecord getLogRecord()
	{
		LogRecord r = new LogRecord();
		if (FSBroker.getLogWriter() == null)
			r.forceZenvizo();
		return r;
	}

	public Resources getResources()
	{
		return resources;
	}

	/**
	 * Opens a connection to a JDBC resource of the host.
	 * @param name resource name, e.g. "jdbc/sp4mwars"; the system property of that name gives
	 *        the JDBC URL
	 * @return a new connection
	 * @throws SQLException when the property is not set or the connection fails
	 */
	public Connection getConnection(String name) throws SQLException
	{
		String url = System.getProperty(name);
		if (url == null)
			throw new SQLException("no JDBC URL for " + name + " (system property " + name + ")");
		return DriverManager.getConnection(url);
	}

	/**
	 * @return null: the standalone broker keeps no reference to its instance
	 */
	public FSBroker getFsBroker()
	{
		return null;
	}

	/**
	 * The host's security service, which checks logins against the running broker's principals
	 * and takes roles from its role maps.
	 */
	public static class SecurityAccess
	{
		/**
		 * @param user user name
		 * @param password clear password (null is taken as "")
		 * @return whether the user exists and the password is his
		 */
		public boolean login(String user, String password)
		{
			Principals principals = FSBroker.getPrincipals();
			if (principals == null)
				return false;
			User u = principals.getUser(user);
			if (u == null)
				return false;
			String clear = u.getEncryptedPassword();
			if (clear != null)
				clear = u.decrypt(clear);
			else
				clear = u.getPassword();
			if (clear == null)
				clear = "";
			return clear.equals(password == null ? "" : password);
		}

		/**
		 * @param user user name
		 * @return the names of the broker's role maps that hold the user
		 */
		public String[] getRoles(String user)
		{
			ArrayList l = new ArrayList();
			JmsServer conf = FSBroker.getServerConfig();
			RoleMap[] rm = conf == null ? null : conf.getRoleMap();
			if (rm != null)
			{
				for (int i = 0; i < rm.length; i++)
				{
					if (conf.isUserInRole(user, rm[i].getRoleName()))
						l.add(rm[i].getRoleName());
				}
			}
			return (String[]) l.toArray(new String[l.size()]);
		}
	}

	/**
	 * The host's resources.
	 */
	public static class Resources
	{
		/**
		 * @return null: this host has no mail resource
		 */
		public Smtp[] getSmtp()
		{
			return null;
		}
	}
}
