/*
 * Static pass-throughs let classes in other packages read the compiled filter and stability
 * conditions, toggle the running flag and run permission checks on a DestinationDefinition.
 */
package zenvizo.jms.server.conf;

import zenvizo.jms.filter.FilterCondition;
import zenvizo.jms.filter.StableMessage;

/*
 Gives access to the package-private members of DestinationDefinition
 from outside this package.
*/

public class DelegateConf
{
	public static StableMessage[] getStableMessage( DestinationDefinition dd )
	{
		return dd.getStableMessage();
	}

	public static FilterCondition[] getFilterCondition( DestinationDefinition dd )
	{
		return dd.getFilterCondition();
	}

	public static void setRunning( DestinationDefinition dd, boolean how )
	{
		dd.setRunning( how );
	}

	public static boolean getRunning( DestinationDefinition dd )
	{
		return dd.getRunning();
	}

	public static boolean checkPermission( DestinationDefinition dd, String type, String user )
	{
		return dd.checkPermission( type, user );
	}

	public static String getPermissionType( int i )
	{
		// The upper bound stops one short of the array, so indices 0 to 5 return pad through
		// admin, while 6 ("all") and any out-of-range index return null.
		if (i<0 || i>=ActionPermission.permissionTypes.length-1)
			return null;
		else
	    	return ActionPermission.permissionTypes[ i ];
	}
}
