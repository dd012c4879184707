package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * Maps a role name to the users and groups that hold it.
 */
public class RoleMap implements Serializable
{
	static final long serialVersionUID = -1846311780459262236L;

	String roleName;
	/**
	 * These are names, not User or Group objects; either array may be null when the role has no
	 * users or no groups.
	 */
	String[] user;
	String[] group;

	public RoleMap()
	{
	}

	public String getRoleName()
	{
		return roleName;
	}

	public void setRoleName(String roleName)
	{
		this.roleName = roleName;
	}

	/**
	 * @return the user names in this role, or null
	 */
	public String[] getUser()
	{
		return user;
	}

	public void setUser(String[] user)
	{
		this.user = user;
	}

	/**
	 * @return the group names in this role, or null
	 */
	public String[] getGroup()
	{
		return group;
	}

	public void setGroup(String[] group)
	{
		this.group = group;
	}
}
