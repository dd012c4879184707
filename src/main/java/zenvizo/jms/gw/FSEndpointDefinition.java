/*
 * Adds a target directory and a write policy to the endpoint definition. FSClient reads the
 * directory on every connect, and it overwrites existing files only when the policy equals
 * "replace". equals applies the parent's comparison and then compares directory and policy with
 * null-safe checks. clone repeats the parent's copying, then adds the two strings.
 */
package zenvizo.jms.gw;

import zenvizo.jms.server.conf.WriteComplete;

public class FSEndpointDefinition extends EndpointDefinition implements
		java.io.Serializable {

	static final long serialVersionUID = 6554993698782366267L;

	String directory;

	String policy;

	public void setDirectory(String x) {
		directory = x;
	}

	public String getDirectory() {
		return directory;
	}

	public void setPolicy(String x) {
		policy = x;
	}

	public String getPolicy() {
		return policy;
	}

	public boolean equals(Object o) {
		if (o == null || (!(o instanceof FSEndpointDefinition)))
			return false;
		FSEndpointDefinition c = (FSEndpointDefinition) o;
		if (!super.equals(c)) {
			return false;
		}
		if (directory == null ? c.getDirectory() != null : !directory
				.equals(c.getDirectory()))
			return false;
		if (policy == null ? c.getPolicy() != null : !policy
				.equals(c.getPolicy()))
			return false;
		return true;
	}

	public Object clone() {
		FSEndpointDefinition ed = new FSEndpointDefinition();
		ed.setUrl(getUrl());
		ed.setUser(getUser());
		ed.setPassword(getPassword());
		ed.setAutoEnable(getAutoEnable());
		if (getWriteComplete() != null) {
			ed.setWriteComplete((WriteComplete) getWriteComplete().clone());
		}
		if (getSufficient() != null) {
			boolean[] bb = new boolean[getSufficient().length];
			for (int i = 0; i < bb.length; i++) {
				bb[i] = getSufficient()[i];
			}
			ed.setSufficient(bb);
		}
		if (getFilter() != null) {
			String[] ff = new String[getFilter().length];
			for (int i = 0; i < ff.length; i++) {
				ff[i] = getFilter()[i];
			}
			ed.setFilter(ff);
		}
		ed.setDirectory(getDirectory());
		ed.setPolicy(getPolicy());
		return ed;
	}
	
}
