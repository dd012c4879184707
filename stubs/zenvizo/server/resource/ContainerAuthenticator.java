/*
 * Stand-in for the hosting application server's mail authenticator.
 */
package zenvizo.server.resource;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the mail server's login with one fixed user and password.
 */
public class ContainerAuthenticator extends Authenticator
{
	String user;
	String password;

	public ContainerAuthenticator(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(user, password);
	}
}
