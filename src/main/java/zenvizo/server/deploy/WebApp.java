/*
 * Bean for a whole web.xml; FastObjectLoader maps a web-app root element to it, and
 * FileUtility.WriteToStdXml writes it back as a plain web.xml without class attributes.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * A web application descriptor (web-app): display name, servlets and servlet mappings.
 */
public class WebApp implements Serializable
{
	static final long serialVersionUID = 8792341786651392447L;

	String displayName;
	ServletConf[] servlet;
	/**
	 * Each mapping points to a ServletConf of servlet through its servletName.
	 */
	ServletMapping[] servletMapping;

	public WebApp()
	{
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String name)
	{
		displayName = name;
	}

	public ServletConf[] getServlet()
	{
		// Returns the stored array itself, or null when it was never set.
		return servlet;
	}

	public void setServlet(ServletConf[] servlets)
	{
		servlet = servlets;
	}

	public ServletMapping[] getServletMapping()
	{
		return servletMapping;
	}

	public void setServletMapping(ServletMapping[] mappings)
	{
		servletMapping = mappings;
	}
}
