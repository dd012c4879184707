package zenvizo.server.deploy.runtime;

/**
 * An SMTP server resource: host, port and the optional login.
 */
public class Smtp
{
	String host;
	/**
	 * The int default is 0, so an unset port means the default one, as getPort says.
	 */
	int port;
	String user;
	/**
	 * The password goes with user and is only needed when getUser is non-empty.
	 */
	String password;

	public Smtp()
	{
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * @return the port, 0 or less for the default one
	 */
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * @return the login user, null or empty when the server needs no login
	 */
	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
