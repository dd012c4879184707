package zenvizo.convert;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bean property rules shared by XMLJava and JavaXML: which properties take part, their element
 * names (hyphenated lower case) and the types written as plain text.
 */
class Beans
{
	private Beans()
	{
	}

	/** @return true for String, primitives and their wrappers, which are written as element text */
	static boolean isSimple(Class<?> c)
	{
		// Character counts as simple, so a char property is written as element text; Object does
		// not.
		return c.isPrimitive() || c == String.class || c == Boolean.class || c == Character.class
			|| c == Byte.class || c == Short.class || c == Integer.class || c == Long.class
			|| c == Float.class || c == Double.class;
	}

	/** @return the wrapper class of a primitive type, else the type itself */
	static Class<?> wrap(Class<?> c)
	{
		if (!c.isPrimitive()) return c;
		if (c == boolean.class) return Boolean.class;
		if (c == char.class) return Character.class;
		if (c == byte.class) return Byte.class;
		if (c == short.class) return Short.class;
		if (c == int.class) return Integer.class;
		if (c == long.class) return Long.class;
		if (c == float.class) return Float.class;
		if (c == double.class) return Double.class;
		return c;
	}

	/** Property or class name to element name: queueDefinition and QueueDefinition give queue-definition. */
	static String elementName(String name)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (Character.isUpperCase(c))
			{
				// A run of capitals gets one hyphen before it and none at the start: myURL gives
				// my-url, URLPath gives urlpath.
				if (i > 0 && !Character.isUpperCase(name.charAt(i - 1))) sb.append('-');
				sb.append(Character.toLowerCase(c));
			}
			else sb.append(c);
		}
		return sb.toString();
	}

	/** Element name to class name: web-app gives WebApp. */
	static String className(String element)
	{
		StringBuilder sb = new StringBuilder();
		boolean upper = true;
		for (int i = 0; i < element.length(); i++)
		{
			char c = element.charAt(i);
			if (c == '-') upper = true;
			else
			{
				sb.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sb.toString();
	}

	/** Key under which an element or property name is matched: hyphens dropped, lower case. */
	static String key(String name)
	{
		// Both spellings meet here: queue-definition and queueDefinition both give
		// queuedefinition.
		return name.replace("-", "").toLowerCase();
	}

	/** @return the properties that have a setter, by key */
	static Map<String, PropertyDescriptor> writable(Class<?> c) throws IntrospectionException
	{
		Map<String, PropertyDescriptor> map = new LinkedHashMap<String, PropertyDescriptor>();
		// Stopping at Object.class leaves out getClass, so class is never a property.
		PropertyDescriptor[] pds = Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
		for (int i = 0; i < pds.length; i++)
		{
			// Read-only properties are skipped; if two property names give the same key, the later
			// one replaces the earlier.
			if (pds[i].getWriteMethod() != null) map.put(key(pds[i].getName()), pds[i]);
		}
		return map;
	}

	/**
	 * The properties that are written: getter and setter both present, and no like-named
	 * transient field. They come in field declaration order, superclass first, then the rest by
	 * name.
	 */
	static List<PropertyDescriptor> readable(Class<?> c) throws IntrospectionException
	{
		Map<String, PropertyDescriptor> byName = new LinkedHashMap<String, PropertyDescriptor>();
		PropertyDescriptor[] pds = Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
		for (int i = 0; i < pds.length; i++)
		{
			if (pds[i].getReadMethod() != null && pds[i].getWriteMethod() != null
				&& !isTransient(c, pds[i].getName()))
				byName.put(pds[i].getName(), pds[i]);
		}
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		// Inserting at 0 puts the topmost superclass first.
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) hierarchy.add(0, k);
		List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
		for (Class<?> k : hierarchy)
		{
			Field[] fields = k.getDeclaredFields();
			for (int i = 0; i < fields.length; i++)
			{
				// Removing the entry places each property once, at its first matching field, so a
				// field name repeated in a subclass does not move it.
				PropertyDescriptor pd = byName.remove(fields[i].getName());
				if (pd != null) list.add(pd);
			}
		}
		list.addAll(byName.values());
		return list;
	}

	private static boolean isTransient(Class<?> c, String name)
	{
		// The nearest class declaring a field of that name decides; with no such field anywhere
		// the property counts as not transient.
		for (Class<?> k = c; k != null; k = k.getSuperclass())
		{
			try
			{
				Field f = k.getDeclaredField(name);
				return Modifier.isTransient(f.getModifiers());
			}
			catch (NoSuchFieldException x)
			{
			}
		}
		return false;
	}
}
