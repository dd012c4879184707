/*
 * Stand-in for the hosting application server's RMI registry settings (a bean of its server.xml).
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;

/**
 * Settings of the host's RMI registry, as config properties (e.g. portNumber or url).
 */
public class RmiObjectRegistry
{
	ConfigProperty[] configProperty = new ConfigProperty[0];

	public RmiObjectRegistry()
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
