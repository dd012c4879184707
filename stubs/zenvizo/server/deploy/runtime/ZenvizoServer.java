/*
 * Stand-in for the hosting application server's configuration (the root bean of its
 * conf/server.xml), with the parts this code reads: Tomcat, JRMP server, RMI registry and the
 * hosted file broker.
 */
package zenvizo.server.deploy.runtime;

import java.io.IOException;

import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;

/**
 * The host's server configuration. Parts absent from the file keep their defaults.
 */
public class ZenvizoServer
{
	TomcatConfig tomcatConfig = new TomcatConfig();
	JrmpServerConfig jrmpServerConfig = new JrmpServerConfig();
	RmiObjectRegistry rmiObjectRegistry = new RmiObjectRegistry();
	FileBrokerConfig fileBrokerConfig = new FileBrokerConfig();

	public ZenvizoServer()
	{
	}

	/**
	 * Reads the configuration from a server.xml file.
	 * @param path path of the file
	 * @throws IOException when the file cannot be read or is not a valid configuration
	 */
	public ZenvizoServer(String path) throws IOException
	{
		new XMLJava().convert(FileContent.getContent(path), this);
	}

	public TomcatConfig getTomcatConfig()
	{
		return tomcatConfig;
	}

	public void setTomcatConfig(TomcatConfig tomcatConfig)
	{
		this.tomcatConfig = tomcatConfig;
	}

	public JrmpServerConfig getJrmpServerConfig()
	{
		return jrmpServerConfig;
	}

	public void setJrmpServerConfig(JrmpServerConfig jrmpServerConfig)
	{
		this.jrmpServerConfig = jrmpServerConfig;
	}

	public RmiObjectRegistry getRmiObjectRegistry()
	{
		return rmiObjectRegistry;
	}

	public void setRmiObjectRegistry(RmiObjectRegistry rmiObjectRegistry)
	{
		this.rmiObjectRegistry = rmiObjectRegistry;
	}

	public FileBrokerConfig getFileBrokerConfig()
	{
		return fileBrokerConfig;
	}

	public void setFileBrokerConfig(FileBrokerConfig fileBrokerConfig)
	{
		this.fileBrokerConfig = fileBrokerConfig;
	}
}
