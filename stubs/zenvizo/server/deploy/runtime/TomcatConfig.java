/*
 * Stand-in for the hosting application server's embedded Tomcat settings (a bean of its
 * server.xml).
 */
package zenvizo.server.deploy.runtime;

/**
 * Settings of the host's embedded Tomcat.
 */
public class TomcatConfig
{
	int httpPort = 8080;

	public TomcatConfig()
	{
	}

	/**
	 * @return the HTTP port of Tomcat, 8080 unless set
	 */
	public int getHttpPort()
	{
		return httpPort;
	}

	public void setHttpPort(int httpPort)
	{
		this.httpPort = httpPort;
	}
}
