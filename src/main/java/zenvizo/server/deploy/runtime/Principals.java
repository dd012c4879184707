package zenvizo.server.deploy.runtime;

import java.security.Principal;
import java.util.Arrays;

import zenvizo.util.LoadedObject;

/**
 * The repository of users and groups, loaded from a principals file.
 */
public class Principals implements LoadedObject
{
	User[] user;
	Group[] group;
	/**
	 * transient: on load the time is set from the file's modification time, not from the stored
	 * data.
	 */
	public transient long loadTime;

	public Principals()
	{
	}

	public synchronized User[] getUser()
	{
		return user;
	}

	public synchronized void setUser(User[] user)
	{
		this.user = user;
	}

	public synchronized Group[] getGroup()
	{
		return group;
	}

	public synchronized void setGroup(Group[] group)
	{
		this.group = group;
	}

	/**
	 * @param name user name
	 * @return the user, or null
	 */
	public synchronized User getUser(String name)
	{
		if (user != null)
		{
			for (int i = 0; i < user.length; i++)
			{
				// Every entry and its name must be non-null. When a name repeats, the first entry
				// is returned.
				if (user[i].getName().equals(name))
					return user[i];
			}
		}
		return null;
	}

	/**
	 * @param name group name
	 * @return the group, or null
	 */
	public synchronized Group getGroup(String name)
	{
		if (group != null)
		{
			for (int i = 0; i < group.length; i++)
			{
				if (group[i].getName().equals(name))
					return group[i];
			}
		}
		return null;
	}

	/**
	 * Adds a user, replacing the user of the same name if there is one.
	 */
	public synchronized void add(User u)
	{
		// put may replace a slot of the current array in place rather than copy it, so the change
		// also shows in arrays returned earlier by getUser.
		user = (User[]) put(user, u, new User[0]);
	}

	/**
	 * Adds a group, replacing the group of the same name if there is one.
	 */
	public synchronized void add(Group g)
	{
		group = (Group[]) put(group, g, new Group[0]);
	}

	/**
	 * @param name user name
	 * @return whether a user was removed
	 */
	public synchronized boolean removeUser(String name)
	{
		if (getUser(name) == null)
			return false;
		// The lookup above guarantees one match, so an array one shorter holds exactly the users
		// that are kept.
		user = (User[]) remove(user, name, new User[user.length - 1]);
		return true;
	}

	/**
	 * @param name group name
	 * @return whether a group was removed
	 */
	public synchronized boolean removeGroup(String name)
	{
		if (getGroup(name) == null)
			return false;
		group = (Group[]) remove(group, name, new Group[group.length - 1]);
		return true;
	}

	/**
	 * @return the users followed by the groups
	 */
	public synchronized Principal[] getPrincipals()
	{
		int nu = user == null ? 0 : user.length;
		int ng = group == null ? 0 : group.length;
		// Users come first: with 2 users and 3 groups, p has length 5, users at 0..1 and groups at
		// 2..4.
		Principal[] p = new Principal[nu + ng];
		if (nu > 0)
			System.arraycopy(user, 0, p, 0, nu);
		if (ng > 0)
			System.arraycopy(group, 0, p, nu, ng);
		return p;
	}

	public long getLoadTime()
	{
		return loadTime;
	}

	public void setLoadTime(long loadTime)
	{
		this.loadTime = loadTime;
	}

	// the array with p in place of the element of the same name, or p appended
	static Principal[] put(Principal[] a, Principal p, Principal[] empty)
	{
		// empty only seeds the element type, so a first add returns a User[] or Group[] of length
		// 1.
		if (a == null)
			a = empty;
		for (int i = 0; i < a.length; i++)
		{
			if (a[i].getName().equals(p.getName()))
			{
				a[i] = p;
				return a;
			}
		}
		// Arrays.copyOf keeps the runtime type of a, which lets add cast the result back to User[]
		// or Group[].
		Principal[] b = Arrays.copyOf(a, a.length + 1);
		b[a.length] = p;
		return b;
	}

	// the elements of a without the one of that name, copied into b
	static Principal[] remove(Principal[] a, String name, Principal[] b)
	{
		int j = 0;
		// b must be sized to exactly the number of elements kept.
		for (int i = 0; i < a.length; i++)
		{
			if (!a[i].getName().equals(name))
				b[j++] = a[i];
		}
		return b;
	}
}
