/*
 * Stand-in for the hosting application server's JRMP server settings (a bean of its server.xml).
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * Settings of the host's JRMP server, as config properties (e.g. portNumber).
 */
public class JrmpServerConfig
{
	ConfigProperty[] configProperty = new ConfigProperty[0];

	public JrmpServerConfig()
	{
	}

	/**
	 * @return the settings, an empty array when there are none
	 */
	public ConfigProperty[] getConfigProperty()
	{
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty)
	{
		this.configProperty = configProperty;
	}
}
