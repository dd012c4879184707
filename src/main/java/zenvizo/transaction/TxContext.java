package zenvizo.transaction;

/**
 * The identity (user and password) under which a client works with the server.
 */
public class TxContext
{
	/**
	 * Either value stays null until its setter is called.
	 */
	String user;
	String password;

	public TxContext()
	{
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
}
