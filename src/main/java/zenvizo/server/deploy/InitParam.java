package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * A servlet init-param of a web application descriptor.
 */
public class InitParam implements Serializable
{
	/**
	 * Part of the serialized form; changing it makes objects written before the change unreadable.
	 */
	static final long serialVersionUID = -2851617043931587286L;

	String paramName;
	String paramValue;

	public InitParam()
	{
	}

	public String getParamName()
	{
		return paramName;
	}

	public void setParamName(String name)
	{
		paramName = name;
	}

	public String getParamValue()
	{
		return paramValue;
	}

	public void setParamValue(String value)
	{
		paramValue = value;
	}

	/**
	 * Returns the value of the first parameter with this name.
	 * @param params parameters, may be null
	 * @param name parameter name
	 * @return the value, or null when params is null or has no such parameter
	 */
	public static String getParamValue(InitParam[] params, String name)
	{
		if (params == null)
			return null;
		for (int i = 0; i < params.length; i++)
		{
			// name must not be null, since equals is called on it. Null entries are skipped, and
			// when a name repeats the first one wins.
			if (params[i] != null && name.equals(params[i].getParamName()))
				return params[i].getParamValue();
		}
		return null;
	}
}
