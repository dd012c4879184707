package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.Base64;

/**
 * A user of the principals repository. The password is kept either in clear (password) or in
 * reversible encrypted form (encryptedPassword, the Base64 form of the UTF-8 bytes); a new User
 * is the "anonymous" user.
 */
public class User implements Principal, Serializable
{
	static final long serialVersionUID = -3507824218735409132L;

	/**
	 * Principals compares users by this name with equals, so it must not be set to null.
	 */
	String name = "anonymous";
	String password;
	String encryptedPassword;

	public User()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the clear password, or null
	 */
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @return the encrypted password, or null; decrypt gives its clear text
	 */
	public String getEncryptedPassword()
	{
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword)
	{
		this.encryptedPassword = encryptedPassword;
	}

	/**
	 * @param encrypted an encrypted password, as getEncryptedPassword returns it
	 * @return the clear text
	 */
	public String decrypt(String encrypted)
	{
		// Plain Base64 decoding of UTF-8 text; for example "YWJj" gives "abc". Text that is not
		// Base64 throws IllegalArgumentException. No field is used.
		return new String(Base64.getDecoder().decode(encrypted), Charset.forName("UTF-8"));
	}

	public String toString()
	{
		return name;
	}
}
