/*
 * Stand-in for the hosting application server, which hands its services to the hosted broker
 * and gateways. Where the standalone broker has the thing asked for (its log writer, its
 * principals), this hands out the running broker's; otherwise it is a plain host with no mail
 * resource and no sign-in service, whose JDBC resources are given by system properties.
 */
package zenvizo.server;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import zenvizo.jms.server.FSBroker;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Smtp;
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
	 * The host's sign-in service. The standalone broker checks its own principals and never
	 * asks it; this plain stand-in knows no user.
	 */
	public static class SecurityAccess
	{
		public boolean login(String user, String password)
		{
			return false;
		}

		public String[] getRoles(String user)
		{
			return new String[0];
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
