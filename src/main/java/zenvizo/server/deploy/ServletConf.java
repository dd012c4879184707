/*
 * Bean for one servlet entry, filled through its setters: the servlet name that servlet mappings
 * refer to, the class name and the init parameters.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * A servlet declaration of a web application descriptor.
 */
public class ServletConf implements Serializable
{
	static final long serialVersionUID = 3419275734212986475L;

	String servletName;
	String servletClass;
	/**
	 * Null until set; InitParam.getParamValue accepts a null array and returns null.
	 */
	InitParam[] initParam;

	public ServletConf()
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

	public String getServletClass()
	{
		return servletClass;
	}

	public void setServletClass(String className)
	{
		servletClass = className;
	}

	public InitParam[] getInitParam()
	{
		return initParam;
	}

	public void setInitParam(InitParam[] params)
	{
		// Stores the array itself, not a copy, so later changes to it show through getInitParam.
		initParam = params;
	}
}
