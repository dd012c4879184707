/*
 * Holds the configuration of one gateway: its name, the polling, disconnect and alert timings, the
 * work path and charset, the debug, listener and flush switches, and the two endpoints it reads
 * from and writes to. The endpoint setters allow at most one side to be an FtpEndpointDefinition,
 * whichever side is set first. equals compares the timings, the work path, the charset and both
 * endpoints, delegating the endpoints to their own equals. toString renders a short multi-line
 * summary. clone rebuilds the definition and copies each endpoint by dispatching on its concrete
 * type.
 */
package zenvizo.jms.gw;

import java.io.Serializable;

public class GatewayDefinition implements Serializable {
	/**
	 * An explicit id keeps serialized definitions compatible across recompiles, so it does not
	 * depend on a computed value.
	 */
	static final long serialVersionUID = 8566396096089871379L;
	
    /** GW name */
    String name;
    /** Stop the gateway on a network error */
    boolean stopOnNetworkError;
    /** To poll the read endpoint */
    long pollingTimeout = 10000;
    /** To stop the gateway if no message within this time */
    long disconnectTimeout;
    /** Gateway work location */
    String workPath;
    /** Command to check for stability */
    String stableMessage;
    /** Gateway charset */
    String charSet = "ISO-8859-1";

    /** Read endpoint */
    EndpointDefinition readFrom;
    /** Write endpoint */
    EndpointDefinition writeTo;
    
    /** register the GW on startup */
    boolean autoEnable = true;
	/** GW is running */
    public transient boolean running;
    /** Is debugging mode on */
    boolean debug=false;
    /** Debug file name */
    String debugFile;
    /** Is the machine listening */
    boolean listener = true;
    /** Alert interval */
    long alertInterval;
    /** Auto Flush after each write */
    boolean autoFlush=true;

    /** Gateway name. */
    public void setName(String x) {
    	name = x;
    }
    public String getName() {
        return name;
    }
    /** Stop the gateway on a network error */
    public void setStopOnNetworkError(boolean x) {
        stopOnNetworkError = x;
    }
    public boolean getStopOnNetworkError() {
        return stopOnNetworkError;
    }
    /**
     * To poll the read endpoint in millis. By default every 10 secs 
     */
    public void setPollingTimeout(long x) {
        // No range check is made, so zero or negative values are stored as given. The field
        // defaults to 10000.
        pollingTimeout = x;
    }
    public long getPollingTimeout() {
        return pollingTimeout;
    }
    /** To stop the gateway if no message within this time */
    public void setDisconnectTimeout(long x) {
        disconnectTimeout = x;
    }
    public long getDisconnectTimeout() {
        return disconnectTimeout;
    }
    /** Gateway work location */
    public void setWorkPath(String x) {
        workPath = x;
    }
    public String getWorkPath() {
        return workPath;
    }

    /** Gateway charset */
    public void setCharSet(String x) {
        charSet = x;
    }
    public String getCharSet() {
        return charSet;
    }

    /**
     * Read endpoint. Reading from and writing to FTP endpoints at once is rejected.
     */
    public void setReadFrom(EndpointDefinition x) {
		// Throws when an FTP endpoint is set for reading while the write side already holds an FTP
		// endpoint. A rejected call leaves readFrom unchanged. Null and any non-FTP value are
		// always accepted. Because setWriteTo applies the mirror check, the second FTP assignment
		// fails in either order.
		if ( x instanceof FtpEndpointDefinition && writeTo != null && writeTo instanceof FtpEndpointDefinition  )
				throw new IllegalArgumentException("No JMS endpoint");
        readFrom = x;
    }
    public EndpointDefinition getReadFrom() {
        return readFrom;
    }
    /**
     * Write endpoint. Reading from and writing to FTP endpoints at once is rejected.
     */
    public void setWriteTo(EndpointDefinition x) {
		// Same rule as setReadFrom with the sides swapped. Replacing an FTP read side with a
		// non-FTP endpoint first allows an FTP write side to be set afterwards.
		if ( x instanceof FtpEndpointDefinition && readFrom != null && readFrom instanceof FtpEndpointDefinition  )
				throw new IllegalArgumentException("No JMS endpoint");
        writeTo = x;
    }
    public EndpointDefinition getWriteTo() {
        return writeTo;
    }
    /**
     * Register the GW in the configuration at startup if autoEnable = true.
     */
    public void setAutoEnable(boolean how) {
        autoEnable = how;
    }
    public boolean getAutoEnable() {
        return autoEnable;
    }
    public void setRunning( boolean how ) {
    	// running is public and transient. It can also be changed directly, and it is false again
    	// after deserialization because it is not serialized.
    	running = how;
    }
    public boolean getRunning() {
    	return running;
    }
    /** Set true if the GW is debugging */
    public void setDebug(boolean b) {
    	debug=b;
    }
    public boolean getDebug() {
    	return debug;
    }
    /** Set true if the GW is listening */
    public void setListener(boolean b) {
    	listener=b;
    }
    public boolean getListener() {
    	return listener;
    }
    /** Flush after each write */
    public void setAutoFlush(boolean b) {
    	autoFlush=b;
    }
    public boolean getAutoFlush() {
    	return autoFlush;
    }
    public void setAlertInterval(long i) {
    	alertInterval = i;
    }
    public long getAlertInterval() {
    	return alertInterval;
    }
    public String getDebugFile() {
		return debugFile;
	}
	public void setDebugFile(String debugFile) {
		this.debugFile = debugFile;
	}

    /**
     * instanceof also yields false for null. The comparison covers stopOnNetworkError, the
     * polling, alert and disconnect timings, workPath, charSet and both endpoints. Each reference
     * field is compared null-safely, so two nulls match while a null against a value does not.
     */
    public boolean equals( Object o ) {
    	if ( !(o instanceof GatewayDefinition) )
    		return false;
    	GatewayDefinition c = (GatewayDefinition)o;
		if ( stopOnNetworkError != c.getStopOnNetworkError() ) 
			return false;
		if ( pollingTimeout != c.getPollingTimeout() )
			return false;
		if ( alertInterval != c.getAlertInterval() )
			return false;
		if ( disconnectTimeout != c.getDisconnectTimeout() )
			return false;
		if ( workPath == null && c.getWorkPath() != null )
			return false;
		if ( workPath!=null && !workPath.equals(c.getWorkPath()) )
			return false;
		if ( charSet == null && c.getCharSet() != null )
			return false;
		if ( charSet!=null && !charSet.equals(c.getCharSet()) )
			return false;
		if ( writeTo == null && c.getWriteTo() != null )
			return false;
		// Endpoint equality is delegated to the endpoint's own equals, for example
		// FtpEndpointDefinition.equals when the side is FTP.
		if ( writeTo!=null && !writeTo.equals(c.getWriteTo()) )
			return false;
		if ( readFrom == null && c.getReadFrom() != null )
			return false;
		if ( readFrom!=null && !readFrom.equals(c.getReadFrom()) )
			return false;
    	return true;
    }
    
    /** Short description of the gateway and its endpoints */
    public String toString() {
    	// Produces text such as GW 'in' autoEnable=true polling=10000, followed by a line starting
    	// with a tab and readFrom= and another starting with a tab and writeTo=. Lines are joined
    	// with the platform line separator.
    	String nl = System.getProperty("line.separator");
    	StringBuffer sb = new StringBuffer("GW '");
    	sb.append(name);
    	sb.append("' autoEnable=").append(autoEnable);
    	sb.append(" polling=").append(pollingTimeout).append(nl);
    	sb.append("\treadFrom=");
    	// Each endpoint segment has its own catch-all. A failure while rendering one side, such as
    	// a null readFrom reaching readFrom.getUrl(), leaves that segment partial or empty, but
    	// the rest of the string is still built.
    	try {
    		if ( readFrom instanceof MailEndpointDefinition ) {
        		sb.append(((MailEndpointDefinition)readFrom).getProto());
        		sb.append("://");
        		sb.append(readFrom.getUser());
        		sb.append("@");
        		sb.append(((MailEndpointDefinition)readFrom).getHost());
    		} 
    		else
    		if ( readFrom instanceof QueueEndpointDefinition ) {
        		// Queue and topic endpoints append the url and then the queue or topic name
        		// directly after it, with nothing in between.
        		sb.append(readFrom.getUrl());
        		sb.append(((QueueEndpointDefinition)readFrom).getQueueName());
    		} 
    		else
    		if ( readFrom instanceof TopicEndpointDefinition ) {
        		sb.append(readFrom.getUrl());
        		sb.append(((TopicEndpointDefinition)readFrom).getTopicName());
    		}
    		else 
        		sb.append(readFrom.getUrl());
    	} catch(Exception e) {}
    	sb.append(nl).append("\twriteTo=");
    	try {
    		// The write side has its own cases: a file-system endpoint shows its directory and a
    		// mail endpoint shows its recipient instead of a url.
    		if ( writeTo instanceof FSEndpointDefinition ) {
                sb.append(((FSEndpointDefinition)writeTo).getDirectory());        	
    		} 
    		else
    		if ( writeTo instanceof MailEndpointDefinition ) {
                sb.append(((MailEndpointDefinition)writeTo).getTo());        	
    		}
    		else
    		if ( writeTo instanceof QueueEndpointDefinition ) {
        		sb.append(writeTo.getUrl());
        		sb.append(((QueueEndpointDefinition)writeTo).getQueueName());
    		}
    		else 
    		if ( writeTo instanceof TopicEndpointDefinition ) {
        		sb.append(writeTo.getUrl());
        		sb.append(((TopicEndpointDefinition)writeTo).getTopicName());
    		}
    		else 
        		sb.append(writeTo.getUrl());
    	} catch (Exception e) {}
    	
    	return sb.toString();
    }
    
    /** Clone itself */
    public Object clone() {
    	// Scalar settings are copied one by one. running is not copied, so the copy starts with it
    	// set to false.
    	GatewayDefinition gd = new GatewayDefinition();
    	gd.setName(name);
    	gd.setStopOnNetworkError(stopOnNetworkError);
    	gd.setPollingTimeout(pollingTimeout);
    	gd.setDisconnectTimeout(disconnectTimeout);
    	gd.setWorkPath(workPath);
    	gd.setCharSet(charSet);
    	gd.setAutoEnable(autoEnable);
    	gd.setDebug(debug);
    	gd.setDebugFile(debugFile);
    	gd.setListener(listener);
    	gd.setAlertInterval(alertInterval);
    	gd.setAutoFlush(autoFlush);
    	// Each endpoint is cloned through the clone of the first listed type it is an instance of.
    	// An endpoint of any type outside this list leaves that side null in the copy. Because the
    	// copy goes through setReadFrom and then setWriteTo, the FTP pairing check runs again on
    	// the new definition.
    	if ( readFrom != null ) {
    		if ( readFrom instanceof FSEndpointDefinition )
     	    	gd.setReadFrom((FSEndpointDefinition)((FSEndpointDefinition)readFrom).clone());
    		else if ( readFrom instanceof MailEndpointDefinition )
     	    	gd.setReadFrom((MailEndpointDefinition)((MailEndpointDefinition)readFrom).clone());
    		else if ( readFrom instanceof QueueEndpointDefinition )
     	    	gd.setReadFrom((QueueEndpointDefinition)((QueueEndpointDefinition)readFrom).clone());
    		else if ( readFrom instanceof TopicEndpointDefinition )
     	    	gd.setReadFrom((TopicEndpointDefinition)((TopicEndpointDefinition)readFrom).clone());
    		else if ( readFrom instanceof FtpEndpointDefinition )
     	    	gd.setReadFrom((FtpEndpointDefinition)((FtpEndpointDefinition)readFrom).clone());
    		else if ( readFrom instanceof SmbEndpointDefinition )
     	    	gd.setReadFrom((SmbEndpointDefinition)((SmbEndpointDefinition)readFrom).clone());
    		else if ( readFrom instanceof HttpEndpointDefinition )
     	    	gd.setReadFrom((HttpEndpointDefinition)((HttpEndpointDefinition)readFrom).clone());
    	}    	
    	if ( writeTo != null ) {
    		if ( writeTo instanceof FSEndpointDefinition )
     	    	gd.setWriteTo((FSEndpointDefinition)((FSEndpointDefinition)writeTo).clone());
    		else if ( writeTo instanceof MailEndpointDefinition )
     	    	gd.setWriteTo((MailEndpointDefinition)((MailEndpointDefinition)writeTo).clone());
    		else if ( writeTo instanceof QueueEndpointDefinition )
     	    	gd.setWriteTo((QueueEndpointDefinition)((QueueEndpointDefinition)writeTo).clone());
    		else if ( writeTo instanceof TopicEndpointDefinition )
     	    	gd.setWriteTo((TopicEndpointDefinition)((TopicEndpointDefinition)writeTo).clone());
    		else if ( writeTo instanceof FtpEndpointDefinition )
     	    	gd.setWriteTo((FtpEndpointDefinition)((FtpEndpointDefinition)writeTo).clone());
    		else if ( writeTo instanceof SmbEndpointDefinition )
     	    	gd.setWriteTo((SmbEndpointDefinition)((SmbEndpointDefinition)writeTo).clone());
    		else if ( writeTo instanceof HttpEndpointDefinition )
     	    	gd.setWriteTo((HttpEndpointDefinition)((HttpEndpointDefinition)writeTo).clone());
    	}
    	return gd;
    }

}
