/*
 * Stand-in for the hosting application server's settings of the hosted file broker (a bean of
 * its server.xml).
 */
package zenvizo.server.deploy.runtime;

/**
 * Where the hosted broker's configuration is.
 */
public class FileBrokerConfig
{
	String path;

	public FileBrokerConfig()
	{
	}

	/**
	 * @return the path of the broker's configuration file, relative to zenvizo.base
	 */
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
}
