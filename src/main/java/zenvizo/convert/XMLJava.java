package zenvizo.convert;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads the bean XML format into Java objects, and parses XML into a DOM.
 * <p>
 * Each child element sets the bean property of the same name (queue-definition or
 * queueDefinition calls setQueueDefinition); setters are called in file order on a fresh object
 * and getters are never called. An array property is its element repeated; the setter gets the
 * whole array once. Text is converted to the setter's type. A class attribute names the class
 * where the declared type does not fix it; short names are looked up in the package.N formats,
 * then in the package of the declared type. Elements with no matching setter are ignored.
 */
public class XMLJava
{
	/** package.N formats by N */
	private final Map<Integer, String> packages = new TreeMap<Integer, String>();

	public XMLJava()
	{
	}

	/**
	 * @param format "package.N=some.package" adds a package where short class names are looked
	 * up, in N order; other keys are ignored
	 */
	public void setFormat(String format)
	{
		int eq = format.indexOf('=');
		if (eq < 0) throw new IllegalArgumentException(format);
		String key = format.substring(0, eq).trim();
		String value = format.substring(eq + 1).trim();
		// N must be an integer or Integer.valueOf throws; the TreeMap puts package.2 before
		// package.10, and a repeated N replaces the package.
		if (key.startsWith("package."))
			packages.put(Integer.valueOf(key.substring("package.".length())), value);
	}

	/**
	 * Fills target from the XML document and returns it. With a null target a new object is made
	 * from the root element's class attribute, or, without one, from the root element name
	 * (web-app gives WebApp) looked up in the package.N formats.
	 * @throws IOException for XML that is not well-formed and for any conversion or setter failure
	 */
	public Object convert(byte[] xml, Object target) throws IOException
	{
		Document doc;
		try
		{
			doc = parse(xml);
		}
		catch (IOException x)
		{
			// IOException goes out as it is; other parse failures, such as SAXException, are
			// wrapped with their message.
			throw x;
		}
		catch (Exception x)
		{
			throw new IOException(x.getMessage(), x);
		}
		Element root = doc.getDocumentElement();
		String path = root.getTagName();
		Object bean = target;
		try
		{
			if (bean == null)
			{
				String cls = root.getAttribute("class");
				// web-app gives WebApp; with no declared type only a full name or the package.N
				// formats can resolve it.
				if (cls.length() == 0) cls = Beans.className(root.getTagName());
				bean = newInstance(resolve(cls, null));
			}
		}
		catch (Exception x)
		{
			throw failure(path, x);
		}
		fill(bean, root, path);
		return bean;
	}

	/** @return the DOM of the document; not namespace aware, no external DTD is read */
	public Document parse(byte[] xml) throws Exception
	{
		return builder().parse(new ByteArrayInputStream(xml));
	}

	/** @return the DOM of the file; not namespace aware, no external DTD is read */
	public Document parse(File xml) throws Exception
	{
		return builder().parse(xml);
	}

	private static DocumentBuilder builder() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// setFeature throws ParserConfigurationException for a feature the parser does not know,
		// so parsing fails instead of going on without it.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// errors are thrown, not printed
		builder.setErrorHandler(new ErrorHandler()
		{
			public void warning(SAXParseException x)
			{
			}

			public void error(SAXParseException x) throws SAXException
			{
				throw x;
			}

			public void fatalError(SAXParseException x) throws SAXException
			{
				throw x;
			}
		});
		return builder;
	}

	/** Sets the bean's properties from the child elements of el, in file order. */
	private void fill(Object bean, Element el, String path) throws IOException
	{
		Map<String, PropertyDescriptor> props;
		try
		{
			props = Beans.writable(bean.getClass());
		}
		catch (Exception x)
		{
			throw failure(path, x);
		}
		List<Element> children = children(el);
		// Keys of array properties already set; later elements with such a key are skipped, so the
		// setter gets the whole array once.
		Set<String> done = new HashSet<String>();
		for (int i = 0; i < children.size(); i++)
		{
			Element child = children.get(i);
			String key = Beans.key(child.getTagName());
			PropertyDescriptor pd = props.get(key);
			// An element with no setter is skipped together with all its children.
			if (pd == null) continue;
			String where = path + "/" + child.getTagName();
			Class<?> type = pd.getWriteMethod().getParameterTypes()[0];
			Object value;
			if (type.isArray())
			{
				if (!done.add(key)) continue;
				List<Element> same = new ArrayList<Element>();
				// The scan starts at i and gathers every later element with the same key, even
				// with others between: <a/><b/><a/> gives a two-item array, set when the first a
				// is met.
				for (int j = i; j < children.size(); j++)
				{
					if (key.equals(Beans.key(children.get(j).getTagName()))) same.add(children.get(j));
				}
				value = Array.newInstance(type.getComponentType(), same.size());
				for (int j = 0; j < same.size(); j++)
					Array.set(value, j, value(same.get(j), type.getComponentType(), where));
			}
			else value = value(child, type, where);
			// A repeated non-array element calls the setter again, so the last one wins.
			try
			{
				pd.getWriteMethod().invoke(bean, value);
			}
			catch (InvocationTargetException x)
			{
				throw failure(where, x.getCause());
			}
			catch (Exception x)
			{
				throw failure(where, x);
			}
		}
	}

	/** @return the value of one element for a property or array item of the declared type */
	private Object value(Element el, Class<?> declared, String path) throws IOException
	{
		Object bean;
		try
		{
			Class<?> type = declared;
			String cls = el.getAttribute("class");
			// A class attribute overrides the declared type; a short name is also looked up in the
			// declared type's package.
			if (cls.length() > 0) type = resolve(cls, declared);
			if (Beans.isSimple(type)) return simple(el.getTextContent(), type);
			// With no class attribute an Object property gets the element text, as JavaXML writes
			// a String there.
			if (type == Object.class) return el.getTextContent();
			// Any other type needs a no-argument constructor, which may be private.
			bean = newInstance(type);
		}
		catch (Exception x)
		{
			throw failure(path, x);
		}
		fill(bean, el, path);
		return bean;
	}

	/** Converts text to String, a primitive or a wrapper; only strings keep their white space. */
	private static Object simple(String text, Class<?> type)
	{
		Class<?> t = Beans.wrap(type);
		// Only String keeps white space: " 42 " gives 42 for an int.
		if (t == String.class) return text;
		String s = text.trim();
		if (t == Boolean.class) return Boolean.valueOf(s);
		// Only the first character is taken; empty text throws, and value reports it with the
		// path.
		if (t == Character.class) return Character.valueOf(s.charAt(0));
		if (t == Byte.class) return Byte.valueOf(s);
		if (t == Short.class) return Short.valueOf(s);
		if (t == Integer.class) return Integer.valueOf(s);
		if (t == Long.class) return Long.valueOf(s);
		if (t == Float.class) return Float.valueOf(s);
		return Double.valueOf(s);
	}

	/** Finds a class by full name, then in the package.N formats, then in the declared type's package. */
	private Class<?> resolve(String name, Class<?> declared) throws ClassNotFoundException
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException x)
		{
			// A dotted name that is not found fails here, without the package search.
			if (name.indexOf('.') >= 0) throw x;
		}
		// package.N packages in ascending N, then the declared type's package; the first class
		// found wins.
		List<String> where = new ArrayList<String>(packages.values());
		if (declared != null && declared.getPackage() != null) where.add(declared.getPackage().getName());
		for (String p : where)
		{
			try
			{
				return Class.forName(p + "." + name);
			}
			catch (ClassNotFoundException x)
			{
			}
		}
		throw new ClassNotFoundException(name);
	}

	private static Object newInstance(Class<?> c) throws Exception
	{
		Constructor<?> ctor = c.getDeclaredConstructor();
		ctor.setAccessible(true);
		return ctor.newInstance();
	}

	private static List<Element> children(Element el)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static IOException failure(String path, Throwable cause)
	{
		return new IOException(path + ": " + cause, cause);
	}
}
