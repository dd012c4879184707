/*
 * Stand-in for the licence-server client library. It always refuses: it is built without error,
 * but connect() and request(int) throw LicenseException and free(String) does nothing. Nothing
 * (key, setting or property) makes it grant a licence.
 */
package zenvizo.license.client;

import zenvizo.license.LicenseException;

/**
 * Client of the licence server for one product and licence category, which finds the server by
 * multicast or by its JNDI name.
 */
public class LicenseClientImpl
{
	String category;
	String product;
	String jndiName;

	/**
	 * A client that finds the licence server by multicast.
	 * @param category licence category
	 * @param product product name
	 * @param timeout time to wait for a server, in milliseconds (unused)
	 * @param debug unused
	 */
	public LicenseClientImpl(String category, String product, int timeout, boolean debug)
	{
		this.category = category;
		this.product = product;
	}

	/**
	 * A client of the licence server bound under a JNDI name.
	 * @param category licence category
	 * @param product product name
	 * @param jndiName name of the licence server
	 * @param debug unused
	 */
	public LicenseClientImpl(String category, String product, String jndiName, boolean debug)
	{
		this.category = category;
		this.product = product;
		this.jndiName = jndiName;
	}

	/**
	 * @return the name of the licence server this client asks, null when it looks by multicast
	 */
	public String getJndiName()
	{
		return jndiName;
	}

	/**
	 * Always fails: there is no licence server.
	 * @throws LicenseException always
	 */
	public void connect() throws LicenseException
	{
		throw new LicenseException("no licence server for " + product + " (category '" + category + "')");
	}

	/**
	 * Always refuses.
	 * @param amount the amount of licence asked for
	 * @return never
	 * @throws LicenseException always
	 */
	public String request(int amount) throws LicenseException
	{
		throw new LicenseException("licence refused for " + product + " (category '" + category + "')");
	}

	/**
	 * Gives back a licence; there is none to give back, so this does nothing.
	 * @param license the licence
	 */
	public void free(String license)
	{
	}
}
