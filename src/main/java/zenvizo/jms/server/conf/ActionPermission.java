/*
 * Describes one access rule for a destination: an action type from a fixed list, the roles allowed
 * to perform it, and whether the check is skipped. DestinationDefinition keeps these in an ordered
 * array, and the first rule that matches an action decides.
 */
package zenvizo.jms.server.conf;

import java.io.Serializable;

public class ActionPermission implements Serializable
{
	static final long		serialVersionUID = 4472589043157085503L;

	/**
	 * These are the accepted values for type; when DestinationDefinition looks rules up, "all"
	 * matches every action.
	 */
	static final String[] permissionTypes =
	{
		"pad",
		"receive",
		"send",
		"browse",
		"temporary",
		"admin",
		"all"
	};

	String					type;
	String[]				role;
	boolean					unchecked;

	//------------------------------

	public void setType( String t )
	{
		// Only a name from permissionTypes is stored; any other value, null included, throws
		// IllegalArgumentException carrying it and leaves type unchanged.
		for (int i=0; i<permissionTypes.length; i++)
			if (permissionTypes[i].equals(t))
			{
				type = new String(t);
				return;
			}

		throw new IllegalArgumentException( t );
	}

	public String getType() { return type; }
	public void setRole( String[] r ) { role=r; }
	public String[] getRole() { return role; }
	public void setUnchecked( boolean how ) { unchecked=how; }
	public boolean getUnchecked() { return unchecked; }

    //------------------------------

	public Object clone()
	{
		ActionPermission a = new ActionPermission();
		if (type != null)
			a.setType( type );

		if (role != null)
		{
			// The role array is copied, so changing the clone's roles does not affect this
			// instance.
			String[] s = new String[ role.length ];
			for (int i=0; i<s.length; i++)
				s[i] = role[i];
			a.setRole( s );
		}

		a.setUnchecked( unchecked );
		return a;
	}
}
