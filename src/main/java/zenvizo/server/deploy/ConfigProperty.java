package zenvizo.server.deploy;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A named, typed configuration value (the config-property of a resource adapter descriptor),
 * with helpers that apply a set of them to a bean through its setters.
 */
public class ConfigProperty implements Serializable
{
	static final long serialVersionUID = 6153432510327618841L;

	String configPropertyName;
	String configPropertyType;
	Object configPropertyValue;

	public ConfigProperty()
	{
	}

	public String getConfigPropertyName()
	{
		return configPropertyName;
	}

	public void setConfigPropertyName(String name)
	{
		configPropertyName = name;
	}

	/**
	 * @return the Java class name of the value, e.g. "java.lang.String"
	 */
	public String getConfigPropertyType()
	{
		return configPropertyType;
	}

	public void setConfigPropertyType(String type)
	{
		configPropertyType = type;
	}

	/**
	 * @return the value as it was set (a String when it comes from a file or the console)
	 */
	public Object getConfigPropertyValue()
	{
		return configPropertyValue;
	}

	public void setConfigPropertyValue(Object value)
	{
		configPropertyValue = value;
	}

	/**
	 * Returns the value of the first property with this name.
	 * @param name property name
	 * @param props properties, may be null
	 * @return the value, or null when props is null or has no such property
	 */
	public static Object getValue(String name, ConfigProperty[] props)
	{
		if (props == null)
			return null;
		for (int i = 0; i < props.length; i++)
		{
			// Null entries are skipped; the name is compared exactly and must not be null.
			if (props[i] != null && name.equals(props[i].getConfigPropertyName()))
				return props[i].getConfigPropertyValue();
		}
		return null;
	}

	/**
	 * Copies an array of properties; the copy shares no ConfigProperty with the original.
	 * @param props properties, may be null
	 * @return the copy, or null when props is null
	 */
	public static ConfigProperty[] arrayClone(ConfigProperty[] props)
	{
		if (props == null)
			return null;
		ConfigProperty[] copy = new ConfigProperty[props.length];
		for (int i = 0; i < props.length; i++)
		{
			// A null entry stays null; the value object itself is shared with the original.
			if (props[i] == null)
				continue;
			copy[i] = new ConfigProperty();
			copy[i].setConfigPropertyName(props[i].getConfigPropertyName());
			copy[i].setConfigPropertyType(props[i].getConfigPropertyType());
			copy[i].setConfigPropertyValue(props[i].getConfigPropertyValue());
		}
		return copy;
	}

	/**
	 * Sets each property on the bean: the property "name" calls the public one-argument method
	 * setName, with the value converted to the type of its parameter. When several such setters
	 * exist, the one taking the property's configPropertyType is preferred.
	 * @param bean the object to configure
	 * @param props the properties to set, in order
	 * @throws NoSuchMethodException when the bean has no setter for a property; the message is
	 *         the class and method name
	 */
	public static void configure(Object bean, ConfigProperty[] props) throws NoSuchMethodException
	{
		// props must not be null here; properties are set in order, so a repeated name ends with
		// the last value, and after a failure the earlier ones stay set.
		for (int i = 0; i < props.length; i++)
		{
			ConfigProperty p = props[i];
			String name = p.getConfigPropertyName();
			StringBuffer sb = new StringBuffer("set");
			// Only the first character is raised: maxConnections calls setMaxConnections; an empty
			// name throws.
			sb.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1));
			String setter = sb.toString();
			Method m = findSetter(bean.getClass(), setter, p.getConfigPropertyType());
			if (m == null)
				throw new NoSuchMethodException(bean.getClass().getName() + "." + setter);
			// Conversion errors such as NumberFormatException are not caught here.
			Object arg = convert(p.getConfigPropertyValue(), m.getParameterTypes()[0]);
			try
			{
				m.invoke(bean, new Object[] {arg});
			}
			catch (IllegalAccessException x)
			{
				throw new IllegalArgumentException(setter + ": " + x.getMessage());
			}
			catch (InvocationTargetException x)
			{
				Throwable t = x.getTargetException();
				// Unchecked exceptions from the setter pass as they are; checked ones are wrapped
				// with the setter name.
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				if (t instanceof Error)
					throw (Error) t;
				throw new IllegalArgumentException(setter + ": " + t.toString(), t);
			}
		}
	}

	// the public one-argument method of that name, preferring the one whose parameter is the given type
	static Method findSetter(Class c, String setter, String typeName)
	{
		Class type = null;
		if (typeName != null)
		{
			try
			{
				// A full class name first, then under java.lang: Integer finds java.lang.Integer;
				// int or an unknown name leaves type null.
				type = Class.forName(typeName);
			}
			catch (ClassNotFoundException x)
			{
				try
				{
					type = Class.forName("java.lang." + typeName);
				}
				catch (ClassNotFoundException ignore)
				{
				}
			}
		}
		Method found = null;
		// getMethods gives public methods, inherited ones included.
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Method m = methods[i];
			if (!m.getName().equals(setter) || m.getParameterTypes().length != 1)
				continue;
			// Parameters are compared after wrapping, so type Integer picks setX(int); without a
			// type the first one found is taken.
			if (type == null || wrapper(m.getParameterTypes()[0]) == type)
				return m;
			if (found == null)
				found = m;
		}
		return found;
	}

	// the value as an instance of the given parameter type
	static Object convert(Object value, Class type)
	{
		if (value == null)
			return null;
		Class w = wrapper(type);
		// A value already of the type passes unchanged, an Integer for int too.
		if (w.isInstance(value))
			return value;
		// Otherwise the value's text is converted; numbers and booleans are trimmed, String is
		// not, and any text but true gives false.
		String s = value.toString();
		if (w == String.class)
			return s;
		if (w == Integer.class)
			return Integer.valueOf(s.trim());
		if (w == Long.class)
			return Long.valueOf(s.trim());
		if (w == Boolean.class)
			return Boolean.valueOf(s.trim());
		if (w == Short.class)
			return Short.valueOf(s.trim());
		if (w == Byte.class)
			return Byte.valueOf(s.trim());
		if (w == Double.class)
			return Double.valueOf(s.trim());
		if (w == Float.class)
			return Float.valueOf(s.trim());
		if (w == Character.class)
			return Character.valueOf(s.charAt(0));
		// Any other parameter type takes only a value already of that type.
		throw new IllegalArgumentException("cannot convert '" + s + "' to " + type.getName());
	}

	static Class wrapper(Class type)
	{
		if (!type.isPrimitive())
			return type;
		if (type == Integer.TYPE)
			return Integer.class;
		if (type == Long.TYPE)
			return Long.class;
		if (type == Boolean.TYPE)
			return Boolean.class;
		if (type == Short.TYPE)
			return Short.class;
		if (type == Byte.TYPE)
			return Byte.class;
		if (type == Double.TYPE)
			return Double.class;
		if (type == Float.TYPE)
			return Float.class;
		if (type == Character.TYPE)
			return Character.class;
		return type;
	}
}
