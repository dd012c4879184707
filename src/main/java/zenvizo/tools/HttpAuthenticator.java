package zenvizo.tools;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers HTTP authentication requests with one fixed user and password.
 */
public class HttpAuthenticator extends Authenticator
{
	String user;
	String password;

	public HttpAuthenticator(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		// A null password is answered as an empty one, because PasswordAuthentication needs a char
		// array.
		return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}
}
