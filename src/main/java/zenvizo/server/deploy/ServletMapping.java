package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * A servlet-mapping of a web application descriptor: a servlet name and its URL pattern.
 */
public class ServletMapping implements Serializable
{
	static final long serialVersionUID = -6630232307521648812L;

	/**
	 * Refers to a ServletConf by its servletName; nothing here checks that such a servlet exists.
	 */
	String servletName;
	String urlPattern;

	public ServletMapping()
	{
	}

	public String getServletName()
	{
		return servletName;
	}

	public void setServletName(String name)
	{
		servletName = name;
	}

	public String getUrlPattern()
	{
		return urlPattern;
	}

	public void setUrlPattern(String pattern)
	{
		urlPattern = pattern;
	}
}
