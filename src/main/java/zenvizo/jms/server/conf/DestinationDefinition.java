/*
 * Holds the configuration of one file-backed message destination: name and path, message class,
 * polling, filters, expiry and acknowledgement handling, alert thresholds and access rules.
 * Setters validate or normalise input as it arrives. The filter and stability strings are compiled
 * into FilterCondition and StableMessage objects held in transient fields, so crossReference must
 * run after deserialization to rebuild them. Access rules live in an ordered ActionPermission
 * array in which the first entry matching an action, or an "all" entry, decides. With no array,
 * every action is allowed unchecked. clone copies everything through the same setters, so
 * validation runs again.
 */
package zenvizo.jms.server.conf;

import java.io.Serializable;
import java.nio.charset.Charset;

import javax.jms.InvalidSelectorException;

import zenvizo.jms.filter.FilterCondition;
import zenvizo.jms.filter.StableMessage;
import zenvizo.jms.server.FSBroker;
import zenvizo.util.ClassVersion;
import zenvizo.util.URLParser;

@ClassVersion( date="18/01/2008", reason="Feature : multiple inactivityTimeouts / jamWarningPoints by cron expression" )
public class DestinationDefinition implements Serializable
{
	static final long	serialVersionUID = 4793331171849193132L;

	// debug values

	public static final int	DEBUG_RECEPTION = 1;
	/**
	 * The debug values are powers of two so they can be OR-ed into the debug field; for example,
	 * RECEPTION plus STATE gives 5.
	 */
	public static final int	DEBUG_FIRE		= 2;
	public static final int	DEBUG_STATE		= 4;

	/**
	 * setMessageClass accepts only these class names.
	 */
	static final String[] mtypes =		{
										"zenvizo.jms.FSBytesMessage",
										"zenvizo.jms.FSMapMessage",
										"zenvizo.jms.FSObjectMessage",
										"zenvizo.jms.FSStreamMessage",
										"zenvizo.jms.FSTextMessage"
										};

	String						name;
	String						path;
	String						charset;
	String						messageClass = "zenvizo.jms.FSTextMessage";
	String						onExpiration = "discard";				// discard/keep or relocate to file:<destination>
	/**
	 * getOnExpiration sets this to record that the value was read; onAcknowledgeUsed does the same
	 * for getOnAcknowledge.
	 */
	boolean						onExpirationUsed;
	String						onAcknowledge = "discard";				// discard/keep or relocate to file:<destination>
	boolean						onAcknowledgeUsed;
	boolean						outputOnly;
	int							pollInterval;
	String[]					fileFilter;
	boolean[]					sufficient;
	/**
	 * This is the compiled form of fileFilter, index for index, and crossReference rebuilds it
	 * after deserialization.
	 */
	public transient			FilterCondition[] filterCondition;

	int							ackTimeout = -1;
	String[]					stableCondition;
	/**
	 * This is the compiled form of stableCondition, index for index, and it is transient, so it is
	 * rebuilt the same way.
	 */
	public transient			StableMessage[] stableMessage;
	boolean						autoEnable = true;
	boolean						strictOrder;
	String						separator;
	boolean						saveDataTypes = true;
	String						sortComparator = "date";
	boolean						create = false;
	boolean						stopOnError = true;
	int							debug;

	long						timeToLive = 0;
	public transient			boolean temporary;
	ActionPermission[]			actionPermission;
	WriteComplete				writeComplete;
	/**
	 * The value is in milliseconds: 1000*60*60 = 3,600,000.
	 */
	long						alertInterval = 1000*60*60;		// 1 hour
	int							jamWarningPoint=500;
	String						alertCalendar;

	long						inactivityTimeout;
	int[]						jamWarningPoints;
	String[]					jamCalendar;
	long[]						inactivityTimeouts;
	String[]					inactivityCalendar;

	//------------------------------

	boolean						running;

	public	int		getAckTimeout() { return ackTimeout; }
	public	String	getName() { return name; }
	public	String	getPath() { return path; }
	public	int		getPollInterval() { return pollInterval; }
	public	String[] getStableCondition() { return stableCondition; }
	public long		getTimeToLive() { return timeToLive; }

	public void		setAckTimeout( int i ) { ackTimeout=i; }

	public void	setName( String s )
	{
		// A name can be assigned once; a second call throws, and forceName is the way to rename
		// deliberately.
		if (name!=null)
			throw new IllegalStateException( "Can't override" );
		name=s;
	}

	public void		forceName( String s ) { name=s; }
	public void		setPath( String s ) { path=s; }

	public void		setPollInterval( int i )
	{
		pollInterval = i;
		// Intervals below 500 are raised to 500; for example, 200 becomes 500, and so does 0.
		if (pollInterval<500)
			pollInterval = 500;
	}

	public void		setStableCondition( String[] sc )
	{
		if (sc != null)
		{
    		stableCondition = sc;

    		// One StableMessage is built per condition, at the same index.
    		stableMessage = new StableMessage[ sc.length ];
    		for (int i=0; i<sc.length; i++)
    		   	stableMessage[i] = new StableMessage( sc[i] );
		}
		else
			stableCondition = null;
	}

	StableMessage[] getStableMessage() { return stableMessage; }

	public void		setTimeToLive( long i ) { timeToLive=i; }

	public void		setOnExpiration( String s )
	{
		if ("keep".equals( s ))
			onExpiration = s;
		else
		if ("discard".equals( s ))
			onExpiration = s;
		else
		if (s.startsWith( "file:" ))
		{
			// URLParser errors become IllegalArgumentException carrying the input. On success only
			// the file part is stored, without the file: prefix, and a protocol other than file
			// leaves the previous value in place.
			try
			{
				URLParser url = new URLParser( s );
				if (url.getProtocol().equals( "file" ))
					onExpiration = url.getFile();
			}
			catch( Exception x )
			{
				throw new IllegalArgumentException( s );
			}
		}
		else
			onExpiration = s;
	}

	public String		getOnExpiration()
	{
		onExpirationUsed = true;
		return onExpiration;
	}

	public void		setOnAcknowledge( String s )
	{
		// Null is rejected up front with IllegalArgumentException; the branches below otherwise
		// mirror setOnExpiration.
		if (s==null)
			throw new IllegalArgumentException( s );

		else
		if ("keep".equals( s ))
			onAcknowledge = s;
		else
		if ("discard".equals( s ))
			onAcknowledge = s;
		else
		if (s.startsWith( "file:" ))
		{
			try
			{
				URLParser url = new URLParser( s );
				if (url.getProtocol().equals( "file" ))
					onAcknowledge = url.getFile();
			}
			catch( Exception x )
			{
				throw new IllegalArgumentException( s );
			}
		}
		else
			onAcknowledge = s;
	}

	public String		getOnAcknowledge()
	{
		onAcknowledgeUsed = true;
		return onAcknowledge;
	}

	public void		setMessageClass( String mc )
	{
		// Any name outside mtypes throws IllegalArgumentException and keeps the default
		// FSTextMessage or the earlier choice.
		for (int i=0; i<mtypes.length; i++)
		{
			if (mtypes[i].equals( mc ))
			{
				messageClass = new String( mc );
				return;
			}
		}

		throw new IllegalArgumentException( mc );
	}

	public	String		getMessageClass() { return messageClass; }
	public	void		setTemporary( boolean how ) { temporary=how; }
	public	boolean		getTemporary() { return temporary; }
	public	void		setAutoEnable( boolean how ) { autoEnable=how; }
	public	boolean		getAutoEnable() { return autoEnable; }
	public	void		setStrictOrder( boolean how ) { strictOrder=how; }
	public	boolean		getStrictOrder() { return strictOrder; }
	public	void		setOutputOnly( boolean how ) { outputOnly=how; }
	public	boolean		getOutputOnly() { return outputOnly; }
	public	void		setCreate( boolean how ) { create=how; }
	public	boolean		getCreate() { return create; }

	//-------------------------------------------

	public void setActionPermission( ActionPermission[] ap )
	{
		actionPermission = ap;
	}

	public synchronized ActionPermission[] getActionPermission()
	{
		// With no rules configured, each call returns a fresh single all/unchecked rule that is
		// not stored, so every action is open and the stored array stays null.
		if (actionPermission==null)
		{
			ActionPermission[] ap = new ActionPermission[1];
			ap[0] = new ActionPermission();
			ap[0].setType( "all" );
			ap[0].setUnchecked( true );
			return ap;
		}
		else
			return actionPermission;
	}

	public synchronized ActionPermission getActionPermission( String type )
	{
		if (actionPermission!=null)
		{
			// Order matters: the first entry whose type equals the request, or is all, wins. With
			// [send, all], asking for receive returns the all entry, and a null type can only
			// match all.
			for (int i=0; i<actionPermission.length; i++)
			{
				if (type!=null && type.equals( actionPermission[i].getType() ))
					return actionPermission[i];
				if ("all".equals( actionPermission[i].getType() ))
					return actionPermission[i];
			}
			return null;
		}
		// With no array, the lookup falls back to the default all/unchecked rule.
		return getActionPermission()[ 0 ];
	}

	public synchronized void addActionPermission( ActionPermission ap )
	{
		if (actionPermission!=null)
		{
			// A lookup hit counts as a duplicate; because an all entry matches every type, once
			// one exists every further add is refused.
			if (getActionPermission(ap.getType())!=null)
				throw new IllegalArgumentException( "exists:"+ap.getType() );
		}

		int size = 1;
		if (actionPermission!=null)
			size += actionPermission.length;

		ActionPermission[] newAp = new ActionPermission[size];
		if (actionPermission!=null)
		  	System.arraycopy( actionPermission, 0, newAp, 0, actionPermission.length );

		// The new rule is appended last, so it is consulted after the existing rules.
		newAp[ size-1 ] = ap;
		actionPermission = newAp;
	}

	public synchronized boolean removeActionPermission( String type )
	{
		if (actionPermission==null)
		  	return false;

		if (type==null)
		  	return false;

			boolean has=false;
			for (int i=0; i<actionPermission.length; i++)
			{
				if (type!=null && type.equals( actionPermission[i].getType() ))
				{
					has=true;
					break;
				}
			}

			if (!has)
				return false;

		// Removing the only rule returns to the null state, so the default unchecked all rule
		// applies again.
		if (actionPermission.length==1)
			actionPermission = null;
		else
		{
			// The array is one shorter, which relies on a single entry of this type;
			// addActionPermission's duplicate check keeps it that way.
			ActionPermission[] newAp = new ActionPermission[ actionPermission.length-1 ];
			int j=0;

			for (int i=0; i<actionPermission.length; i++)
			{
				if (!type.equals( actionPermission[i].getType() ))
					newAp[j++] = actionPermission[i];
			}

			actionPermission = newAp;
		}

		return true;
	}

	//------------------------------

	public void		setFileFilter( String[] ff )
	throws InvalidSelectorException
	{
	    fileFilter = ff;

	    if (fileFilter != null)
	    {
	        // One FilterCondition is built per filter string, at the same index; any
	        // InvalidSelectorException passes to the caller.
	        filterCondition = new FilterCondition[ fileFilter.length ];
	        for (int i=0; i<fileFilter.length; i++)
			    filterCondition[i] = new FilterCondition( fileFilter[i] );
		}
	}

	public String[]	getFileFilter() { return fileFilter; }
	public void		setSufficient( boolean[] s ) { sufficient=s; }
	public boolean[] getSufficient() { return sufficient; }

	FilterCondition[] getFilterCondition()
	{
	    return filterCondition;
	}

	public boolean isUnchecked( String type )
	{
		// The same first-match rule as checkPermission applies here, but only the unchecked flag
		// is reported; no matching rule gives false.
		ActionPermission[] ap = getActionPermission();
		for (int i=0; i<ap.length; i++)
		{
			String t = ap[i].getType();
			if ("all".equals( t ) || type.equals( t ))
				return ap[i].getUnchecked();
		}
		return false;
	}

	public void	setCharset( String cs )
	{
		// Charset.forName throws for an illegal or unsupported name, so a bad charset is rejected
		// before it is stored.
		Charset.forName( cs );		// check availability
		this.charset = new String( cs );
	}

	public String getCharset()
	{
		return charset;
	}

	public void	setNameValueSeparator( String sep )
	{
		separator = new String( sep );
	}

	public String getNameValueSeparator()
	{
		return separator;
	}

	public void	setSaveDataTypes( boolean how )
	{
		saveDataTypes = how;
	}

	public boolean getSaveDataTypes()
	{
		return saveDataTypes;
	}

	public void	setSortComparator( String comparator )
	{
		this.sortComparator = new String( comparator );
	}

	public String getSortComparator()
	{
		return sortComparator;
	}

	//-------------------------------------------

	void setRunning( boolean how )
	{
		running = how;
	}

	boolean getRunning()
	{
		return running;
	}

	boolean checkPermission( String type, String user )
	{
		// The first rule matching the action or all decides alone: unchecked grants access,
		// otherwise the user needs one of its roles according to the server configuration; null
		// roles or no match deny.
		ActionPermission[] ap = getActionPermission();
		String t;
		String[] roles;
		int j;

		for (int i=0; i<ap.length; i++)
		{
			t = ap[i].getType();
			if ("all".equals( t ) || type.equals( t ))
			{
				if (ap[i].getUnchecked())
					return true;

				roles = ap[i].getRole();
				JmsServer conf = FSBroker.getServerConfig();

				if (roles != null)
				{
					for (j=0; j<roles.length; j++)
						if (conf.isUserInRole( user, roles[j] ))
							return true;
				}
				// The loop stops after the first matching rule even when no role matched, so later
				// rules are never tried.
				break;
			}
		}

		return false;
	}

	//-----------------------------------------------------

	public void		setWriteComplete( WriteComplete wc ) { writeComplete=wc; }
	public WriteComplete	getWriteComplete() { return writeComplete; }
	public void		setDebug( int i ) { debug=i; }
	public int		getDebug() { return debug; }

	//-----------------------------------------------------

	public void setJamWarningPoints( int[] t )
	{
		jamWarningPoints = t;
		// Non-positive thresholds are replaced with 500 inside the given array itself; for
		// example, {0, 300, -1} becomes {500, 300, 500}.
		if (jamWarningPoints!=null)
			for (int i=0; i<jamWarningPoints.length; i++)
				if (jamWarningPoints[i]<=0)
					jamWarningPoints[i]=500;
	}

	public int[]	getJamWarningPoints() { return jamWarningPoints; }
	public int		getJamWarningPoint() { return jamWarningPoint; }
	public void		setJamWarningPoint( int i ) { jamWarningPoint=i; }
	public String[]	getJamCalendar() { return jamCalendar; }
	public void		setJamCalendar( String[] cal ) { jamCalendar=cal; }

	public void		setInactivityTimeouts( long[] t )
	{
		inactivityTimeouts = t;
	}

	public long[]	getInactivityTimeouts() { return inactivityTimeouts; }

	public void		setInactivityTimeout( long t ) { inactivityTimeout=t; }
	public long		getInactivityTimeout() { return inactivityTimeout; }
	public String[]	getInactivityCalendar() { return inactivityCalendar; }
	public void		setInactivityCalendar( String[] cal ) { inactivityCalendar=cal; }

	public void		setStopOnError( boolean how ) { stopOnError=how; }
	public boolean	getStopOnError() { return stopOnError; }
	public void		setAlertInterval( long i ) { alertInterval=i; }
	public long		getAlertInterval() { return alertInterval; }

	//------------------------------

	public void	crossReference()
	throws InvalidSelectorException
	{
		// Rebuilds the transient compiled forms from the stored strings, for example after
		// deserialization.
		if (stableCondition != null)
		{
			stableMessage = new StableMessage[ stableCondition.length ];
			for (int i=0; i<stableCondition.length; i++)
		    	stableMessage[i] = new StableMessage( stableCondition[i] );
		}

		if (fileFilter != null)
			setFileFilter( fileFilter );
	}

	public Object clone()
	{
		// running and temporary are not copied, so the clone starts with both false.
		DestinationDefinition dd = new DestinationDefinition();
		updateClone( dd );
		return dd;
	}

	protected void updateClone( DestinationDefinition dd )
	{
		// Setters are used so validation reruns; the fresh instance has no name yet, so setName
		// does not throw.
		dd.setName( name );
		dd.setPath( path );

		if (charset!=null)
			dd.setCharset( charset );

		if (messageClass!=null)
			dd.setMessageClass( messageClass );

		// A relocation target is stored as a plain path without file:, so here it takes the final
		// branch and is kept as it is.
		dd.setOnExpiration( onExpiration );
		dd.setOnAcknowledge( onAcknowledge );
		dd.setOutputOnly( outputOnly );
		// The interval is clamped again, so one never set, at 0, becomes 500 in the clone.
		dd.setPollInterval( pollInterval );

		if (fileFilter != null)
		{
			String[] ff = new String[fileFilter.length];
			for (int i=0; i<ff.length; i++)
				ff[i] = fileFilter[i];

			// clone declares no checked exceptions, so a selector error is dropped here.
			try
			{
				dd.setFileFilter( ff );
			}
			catch( javax.jms.InvalidSelectorException x )
			{}
		}

		dd.setAckTimeout( ackTimeout );

		if (stableCondition != null)
		{
			String[] ff = new String[stableCondition.length];
			for (int i=0; i<ff.length; i++)
				ff[i] = stableCondition[i];

			dd.setStableCondition( ff );
		}

		dd.setAutoEnable( autoEnable );
		dd.setStrictOrder( strictOrder );

		if (separator!=null)
			dd.setNameValueSeparator( separator );

		dd.setSaveDataTypes( saveDataTypes );

		if (sortComparator!=null)
			dd.setSortComparator( sortComparator );

		dd.setCreate( create );
		dd.setStopOnError( stopOnError );
		dd.setDebug( debug );
		dd.setTimeToLive( timeToLive );

		if (actionPermission!=null)
		{
			// Each rule is cloned, so the copy's role arrays are independent.
			ActionPermission[] act = new ActionPermission[ actionPermission.length ];
			for (int i=0; i<act.length; i++)
				act[i] = (ActionPermission )actionPermission[i].clone();
			dd.setActionPermission( act );
		}

		if (writeComplete!=null)
			dd.setWriteComplete( (WriteComplete )writeComplete.clone() );

		dd.setAlertInterval( alertInterval );

		//-----------------------------
		dd.setJamWarningPoint( jamWarningPoint );
		// These arrays are passed by reference, so the original and the clone share them.
		dd.setJamWarningPoints( jamWarningPoints );
		dd.setJamCalendar( jamCalendar );
		dd.setInactivityTimeout( inactivityTimeout );
		dd.setInactivityTimeouts( inactivityTimeouts );
		dd.setInactivityCalendar( inactivityCalendar );

		//-----------------------------

		if (sufficient != null)
		{
			boolean[] suff = new boolean[ sufficient.length ];
			for (int i=0; i<sufficient.length; i++)
				suff[i] = sufficient[i];

			dd.setSufficient( suff );
		}
    }
}
