/*
 * Serializable configuration bean for one gateway endpoint: connection URL, credentials, the
 * auto-enable flag, an optional write-complete listener setting, and the filter expressions with
 * their sufficient flags, which are read index by index. equals compares only url, user, password
 * and autoEnable, so two definitions with different filters or listeners are equal. clone makes
 * new filter and sufficient arrays and clones the WriteComplete, but leaves running at false.
 * running is transient and is not serialized.
 */
package zenvizo.jms.gw;

import zenvizo.jms.server.conf.WriteComplete;

public class EndpointDefinition implements java.io.Serializable {

	static final long serialVersionUID = 4775416410048382440L;

	String url;
	String user;
	String password;
	boolean autoEnable = true;
	WriteComplete writeComplete;
	public transient boolean running;
	/**
	 * sufficient[i] belongs to filter i. A true value lets that filter fail without rejecting a
	 * name, unless every flag is true, in which case one match suffices.
	 */
	boolean[] sufficient;
	String[] filter;


  public EndpointDefinition() {
  }

	public void setUrl(String x) {
		url = x;
	}

	public String getUrl() {
		return url;
	}

	public void setUser(String x) {
		user = x;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String x) {
		password = x;
	}

	public String getPassword() {
		return password;
	}

	public void setAutoEnable(boolean how) {
		autoEnable = how;
	}

	public boolean getAutoEnable() {
		return autoEnable;
	}

	public void setWriteComplete(WriteComplete wc) {
		writeComplete = wc;
	}

	public WriteComplete getWriteComplete() {
		return writeComplete;
	}

	public void setRunning(boolean how) {
		running = how;
	}

	public boolean getRunning() {
		return running;
	}

	public void setFilter(String[] x) {
		filter = x;
	}

	public String[] getFilter() {
		return filter;
	}

	public void setSufficient(boolean[] x) {
		sufficient = x;
	}

	public boolean[] getSufficient() {
		return sufficient;
	}


  public boolean equals(Object o) {
  	if (o == null || (!(o instanceof EndpointDefinition))) return false;
    EndpointDefinition c=(EndpointDefinition)o;
    // Null-safe comparisons: two null values count as equal, while null against non-null does not.
    if (url == null ? c.getUrl() != null : !url.equals(c.getUrl())) return false;
    if (user == null ? c.getUser() != null : !user.equals(c.getUser())) return false;
    if (password == null ? c.getPassword() != null : !password.equals(c.getPassword())) return false;
    if (autoEnable != c.getAutoEnable()) return false;
    return true;
  }

  public String toString() {
  	// The password is kept out of the text.
  	return "EndPoint: url" + url + " user=" + user;
  }

  public Object clone() {
    EndpointDefinition ed=new EndpointDefinition();
    ed.setUrl(getUrl());
    ed.setUser(getUser());
    ed.setPassword(getPassword());
    ed.setAutoEnable(getAutoEnable());
    if (getWriteComplete() != null) {
      ed.setWriteComplete((WriteComplete)getWriteComplete().clone());
    }
    if (getSufficient() != null) {
    	boolean[] bb = new boolean[getSufficient().length];
    	for (int i=0; i<bb.length; i++) {
    		bb[i] = getSufficient()[i];
    	}
    	ed.setSufficient(bb);
    }
    if (getFilter() != null) {
    	String[] ff = new String[getFilter().length];
    	for (int i=0; i<ff.length; i++) {
    		ff[i] = getFilter()[i];
    	}
    	ed.setFilter(ff);
    }
    return ed;
  }

}
