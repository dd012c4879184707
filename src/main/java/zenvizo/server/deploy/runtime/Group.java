package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.security.Principal;

/**
 * A named group of users of the principals repository.
 */
public class Group implements Principal, Serializable
{
	static final long serialVersionUID = 2298456337716548291L;

	String name;
	String[] member;

	public Group()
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
	 * @return the user names of the members, or null
	 */
	public String[] getMember()
	{
		return member;
	}

	public void setMember(String[] member)
	{
		this.member = member;
	}

	/**
	 * @param user user name
	 * @return whether the user is a member of this group
	 */
	public boolean hasMember(String user)
	{
		// A group with no member list has no members. Null entries are skipped, and a null user
		// never matches, since equals(null) is false.
		if (member == null)
			return false;
		for (int i = 0; i < member.length; i++)
		{
			if (member[i] != null && member[i].equals(user))
				return true;
		}
		return false;
	}

	public String toString()
	{
		return name;
	}
}
