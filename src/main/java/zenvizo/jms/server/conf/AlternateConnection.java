/*
 * Holds the URL, user and password of an alternative connection as a serializable bean, with a
 * readable string form and field-by-field equality.
 */
package zenvizo.jms.server.conf;

import java.io.Serializable;

public class AlternateConnection implements Serializable
{
    static final long		serialVersionUID = 2387536226780258248L;

	String				url;
	String				user;
	String				password;

	public void setUrl( String s ) { url=s; }
	public String getUrl() { return url; }

	public void setUser( String s ) { user=s; }
	public String getUser() { return user; }

	public void setPassword( String s ) { password=s; }
	public String getPassword() { return password; }

    //--------------------------------------------

	public String toString()
	{
		return "url=" +url + " user="+user+ " password="+password;
	}

	public boolean equals( Object o )
	{
		if (!(o instanceof AlternateConnection))
			return false;
		AlternateConnection ac = (AlternateConnection )o;
		// Each field is compared null-safely: two nulls match, a null and a non-null differ, and
		// otherwise String.equals decides.
		if (url==null ? ac.getUrl()!=null : !url.equals( ac.getUrl() ) )
			return false;
		if (user==null ? ac.getUser()!=null : !user.equals( ac.getUser() ) )
			return false;
		if (password==null ? ac.getPassword()!=null : !password.equals( ac.getPassword() ) )
			return false;
		return true;
	}
}
