/*
 * Describes an FTP gateway endpoint whose inherited url carries the host, an optional port and the
 * remote directory. getHost, getPort and getRemoteDirectory parse that url through URLParser on
 * every call, so changing url changes all three at once. The other transfer settings are kept as
 * plain fields with matching accessors: transfer and connect mode, the AS400 flag, delete-on-read,
 * the stability command, message type, field separator, extra properties, the post command and two
 * threading limits. GatewayDefinition uses equals and clone to compare and copy a definition, and
 * clone builds a fresh instance through the setters.
 */
package zenvizo.jms.gw;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Arrays;

import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.URLParser;

/**
 * FTP GW endpoint definition.
 * The inherited 'url' shall contain the full URL to the FTP endpoint,
 * with host name or IP, optional port number, and directory. E.g.:<br>
 * <code>ftp://ftp.example:21/pub/data</code><br>
 * The default port is 21.
 */
public class FtpEndpointDefinition extends EndpointDefinition implements Serializable {
	/**
	 * An explicit id keeps serialized instances compatible across recompiles, so it does not
	 * depend on a computed value.
	 */
	static final long serialVersionUID = -2577064879935202353L;

	/** Timeout for polling message */
	int timeout = 0;    
	/** FTP transfer mode: 'ASCII' or 'bin'ary */
	String mode = "ascii";
	
	/** FTP by calling PORT or PASV */
	String connectMode = "PASV";
    /** AS400 mode */
    boolean as400Mode;
	/** Read and delete */
	boolean deleteOnRead;

	/** FTP command after reading */
	String[] ftpActionOnRead;
	/** command to check for stability */
	String stableMessage;

	/** Message type */
	String messageType;
	/** Field separator for CSV messages */
	String fieldSeparator;
	
	/** Set of properties to be added on message if defined message type map */
	ConfigProperty[] properties;
	
	/** Command to execute after a transfer */
	String postCommand;
    
    public FtpEndpointDefinition() {
    }

	/**
	 * The default is 4*1024 = 4096. Like maxTxThread below, it is compared by equals and carried
	 * over by clone.
	 */
	long minSizeBeforeLaunchThread = 4*1024;
	int  maxTxThread = 50;

	public int getMaxTxThread() {
		return maxTxThread;
	}

	public void setMaxTxThread(int maxTxThread) {
		this.maxTxThread = maxTxThread;
	}

	public long getMinSizeBeforeLaunchThread() {
		return minSizeBeforeLaunchThread;
	}

	public void setMinSizeBeforeLaunchThread(long minSize) {
		this.minSizeBeforeLaunchThread = minSize;
	}

    /**
     * A null url is rejected before parsing with its own message. A url that cannot be parsed is
     * rethrown as IllegalArgumentException, with the url itself as the message.
     */
    public String getHost(){ 
    	if ( url == null )
    		throw new IllegalArgumentException("URL not defined");
    	try {
			URLParser parsed = new URLParser(url);
			return parsed.getHost();
		} catch ( MalformedURLException x) {
			throw new IllegalArgumentException(url);
		}
    }
    public int getPort() {
		try {
			URLParser parsed = new URLParser(url);
 			if ( parsed.getPort() == -1 )
 				return 21;
			return parsed.getPort();
		} catch ( MalformedURLException x) {
			throw new IllegalArgumentException(url);
		}
	}

    public void setTimeout(int x) {
        timeout = x;
    }
    public int getTimeout() {
        return timeout;
    }
    /** remote directory */
    public String getRemoteDirectory() {
		// The directory is whatever URLParser returns as the file part of the url. A malformed url
		// surfaces as IllegalArgumentException carrying the url.
		try {
			URLParser parsed = new URLParser(url);
		    return parsed.getFile();
		} catch ( MalformedURLException x) {
			throw new IllegalArgumentException(url);
		}
    }
    public void setMode(String x) {
        mode = x;
    }
    public String getMode() {
        return mode;
    }
    public void setConnectMode(String x) {
        connectMode = x;
    }
    public String getConnectMode() {
        return connectMode;
    }
    public void setAs400Mode(boolean b) {
        as400Mode = b;
    }
    public boolean getAs400Mode() {
        return as400Mode;
    }
    public void setDeleteOnRead(boolean x) {
        deleteOnRead = x;
    }
    public boolean getDeleteOnRead() {
        return deleteOnRead;
    }
    public void setStableMessage(String x) {
        stableMessage = x;
    }
    public String getStableMessage() {
        return stableMessage;
    }
    /** Message type */
    public void setMessageType(String x) {
        messageType = x;
    }
    public String getMessageType() {
        return messageType;
    }
	public void setFieldSeparator(String x ) {
		fieldSeparator = x;
	}
	public String getFieldSeparator() {
		return fieldSeparator;
	}
	public void setProperties(ConfigProperty[] x) {
		properties = x;
	}
	public ConfigProperty[] getProperties() {
		return properties;
	}
	
	/** Command to execute after a transfer */
	public void setPostCommand(String s) { postCommand = s; }
	public String getPostCommand() { return postCommand; }
	
	/**
	 * Both arrays null counts as equal, while exactly one null or a difference in length counts as
	 * unequal. Otherwise entries are matched position by position on name, type and value, so
	 * [a,b] and [b,a] differ even though they hold the same entries. When properties is null, the
	 * loop condition stops before c is ever indexed.
	 */
	public boolean equalsProperties( ConfigProperty[] c ) {
		if ( properties == null ) {
			if ( c != null )
				return false;
		} else {				
			if ( c == null || properties.length != c.length )
				return false;
		}
		for ( int i=0; properties != null && i<properties.length; i++ ) {
			if ( ! properties[i].getConfigPropertyName().equals(c[i].getConfigPropertyName()) )
				return false;
			if ( ! properties[i].getConfigPropertyType().equals(c[i].getConfigPropertyType()) )
				return false;
			if ( ! properties[i].getConfigPropertyValue().equals(c[i].getConfigPropertyValue()) )
				return false;
		}
		return true;
	}

    /**
     * Equal only to another FtpEndpointDefinition that also passes the superclass check and
     * matches on deleteOnRead, filter, connectMode, stableMessage, messageType, fieldSeparator,
     * properties and both threading limits. The string fields are compared null-safely, so a null
     * matches only another null.
     */
    public boolean equals(Object o) {
        if ( o == null || !(o instanceof FtpEndpointDefinition))
            return false;
        FtpEndpointDefinition c = (FtpEndpointDefinition)o;
        if ( ! super.equals(c) )
            return false;
        if ( deleteOnRead != c.getDeleteOnRead() )
            return false;
		// filter is compared entry by entry, so two distinct arrays with the same contents
		// are equal.
		if ( !Arrays.equals(filter, c.getFilter()) )
			return false;
		if ( connectMode==null ? c.getConnectMode() != null : !connectMode.equals(c.getConnectMode()))
			return false;
		if ( stableMessage==null ? c.getStableMessage() != null : !stableMessage.equals(c.getStableMessage()))
			return false;
		if ( messageType==null ? c.getMessageType() != null : !messageType.equals(c.getMessageType()))
			return false;
		if ( fieldSeparator==null ? c.getFieldSeparator() != null : !fieldSeparator.equals(c.getFieldSeparator()))
				return false;
		if ( !equalsProperties(c.getProperties()) )
				return false;
		if ( minSizeBeforeLaunchThread != c.getMinSizeBeforeLaunchThread() )
			return false;
 		if ( maxTxThread != c.getMaxTxThread() )
			return false;
		return true;
    }
    
    /**
     * Builds the copy through setters rather than Object.clone. The write-complete object is
     * cloned. The sufficient and filter arrays are copied element by element into new arrays, so
     * replacing an entry in one instance's array does not affect the other. Properties go through
     * ConfigProperty.arrayClone.
     */
    public Object clone() {
    	FtpEndpointDefinition ed = new FtpEndpointDefinition();
    	ed.setUrl(getUrl());
	    ed.setUser(getUser());
	    ed.setPassword(getPassword());
	    ed.setAutoEnable(getAutoEnable());
	    
	    if ( getWriteComplete() != null )
	    	ed.setWriteComplete((WriteComplete)getWriteComplete().clone());
	    if (getSufficient() != null) {
	    	boolean[] bb = new boolean[getSufficient().length];
	    	for ( int i=0; i < bb.length; i++ )
	    		bb[i]=getSufficient()[i];
	    	ed.setSufficient(bb);
	    }
	    if (getFilter() != null) {
	    	String[] ff = new String[getFilter().length];
	    	for ( int i=0; i < ff.length; i++ )
	    		ff[i]=getFilter()[i];
	    	ed.setFilter(ff);
	    }
	    
	    ed.setTimeout(getTimeout());
	    ed.setMode(getMode());
	    ed.setConnectMode(getConnectMode());
	    ed.setAs400Mode(getAs400Mode());
	    ed.setDeleteOnRead(getDeleteOnRead());
	    ed.setStableMessage(getStableMessage());
	    ed.setMessageType(getMessageType());
	    ed.setFieldSeparator(getFieldSeparator());
	    ed.setProperties(ConfigProperty.arrayClone(getProperties()));
	    ed.setPostCommand(getPostCommand());

	    ed.setMaxTxThread(getMaxTxThread());
	    ed.setMinSizeBeforeLaunchThread(getMinSizeBeforeLaunchThread());

	    return ed;
    }
}
