package zenvizo.convert;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Writes a bean as the XML text that XMLJava reads back.
 * <p>
 * The root element is the class name in hyphenated lower case (JmsServer gives jms-server) with
 * a class attribute; each property with a getter and a setter (and no like-named transient
 * field) is an element, null values are left out, an array is its element repeated. A class
 * attribute is added where the value's class differs from the declared type. The text is pure
 * ASCII: other characters are written as character references.
 * <p>
 * Formats: class-comments=true|false (a comment naming the class of each bean), indent=N
 * (default 2), allow-java-encodings=... (accepted; the declaration always names ISO-8859-1),
 * class-attributes=false (no class attributes, for standard files such as web.xml).
 */
public class JavaXML
{
	private static final String NL = "\n";

	private boolean classComments;
	private boolean classAttributes = true;
	private int indent = 2;

	public JavaXML()
	{
	}

	/** @param format key=value, see the class comment; unknown keys are ignored */
	public void setFormat(String format)
	{
		int eq = format.indexOf('=');
		// Without = the format is refused.
		if (eq < 0) throw new IllegalArgumentException(format);
		String key = format.substring(0, eq).trim();
		String value = format.substring(eq + 1).trim();
		// For the boolean keys any value but true, in any case, means false; a non-numeric indent
		// throws NumberFormatException.
		if (key.equals("class-comments")) classComments = Boolean.valueOf(value).booleanValue();
		else if (key.equals("class-attributes")) classAttributes = Boolean.valueOf(value).booleanValue();
		else if (key.equals("indent")) indent = Integer.parseInt(value);
	}

	/** @return the XML document of the bean, as a String */
	public Object convert(Object bean) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// The escaping keeps the text ASCII, which reads the same in ISO-8859-1.
		sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>").append(NL);
		write(sb, Beans.elementName(bean.getClass().getSimpleName()), bean, null, 0);
		return sb.toString();
	}

	/** @param target not used: the XML text is returned, as by convert(Object) */
	public Object convert(Object bean, Object target) throws Exception
	{
		return convert(bean);
	}

	/** Writes one element; declared is null for the root. */
	private void write(StringBuilder sb, String name, Object value, Class<?> declared, int level)
		throws Exception
	{
		Class<?> c = value.getClass();
		boolean typed = classAttributes;
		// No class attribute where the reader can infer the type: an Integer under int matches
		// after wrapping, and a String under Object is read back as text.
		if (declared != null)
			typed &= Beans.wrap(declared) != c && !(declared == Object.class && c == String.class);
		if (Beans.isSimple(c))
		{
			margin(sb, level);
			sb.append('<').append(name);
			if (typed) sb.append(" class=\"").append(c.getName()).append('"');
			sb.append('>');
			escape(sb, String.valueOf(value), false);
			sb.append("</").append(name).append('>').append(NL);
			return;
		}
		if (classComments)
		{
			margin(sb, level);
			sb.append("<!-- ").append(c.getName()).append(" -->").append(NL);
		}
		margin(sb, level);
		sb.append('<').append(name);
		if (typed)
		{
			sb.append(" class=\"");
			escape(sb, c.getName(), true);
			sb.append('"');
		}
		// start is just before the '>', so an element with no children written can be cut back and
		// closed as <name/>.
		int start = sb.length();
		sb.append('>').append(NL);
		boolean empty = true;
		List<PropertyDescriptor> props = Beans.readable(c);
		for (PropertyDescriptor pd : props)
		{
			Object v;
			try
			{
				v = pd.getReadMethod().invoke(value);
			}
			catch (InvocationTargetException x)
			{
				throw new Exception(name + "/" + pd.getName() + ": " + x.getCause(), x.getCause());
			}
			if (v == null) continue;
			String child = Beans.elementName(pd.getName());
			// The declared type comes from the setter's parameter, the type XMLJava converts to,
			// not from the getter.
			Class<?> type = pd.getWriteMethod().getParameterTypes()[0];
			if (type.isArray())
			{
				for (int i = 0; i < Array.getLength(v); i++)
				{
					Object item = Array.get(v, i);
					// Null items are dropped, so the array read back may be shorter.
					if (item == null) continue;
					write(sb, child, item, type.getComponentType(), level + 1);
					empty = false;
				}
			}
			else
			{
				write(sb, child, v, type, level + 1);
				empty = false;
			}
		}
		if (empty)
		{
			sb.setLength(start);
			sb.append("/>").append(NL);
			return;
		}
		margin(sb, level);
		sb.append("</").append(name).append('>').append(NL);
	}

	private void margin(StringBuilder sb, int level)
	{
		// level * indent spaces: level 2 at indent 2 gives 4; a negative indent gives none.
		for (int i = level * indent; i > 0; i--) sb.append(' ');
	}

	/** Escapes markup characters, CR and every non-ASCII character. */
	private static void escape(StringBuilder sb, String s, boolean attribute)
	{
		for (int i = 0; i < s.length(); i++)
		{
			int c = s.codePointAt(i);
			if (c > 0xFFFF) i++;
			// CR is written as a reference because XML parsers turn a literal CR into LF; quotes
			// are escaped only in attributes.
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"' && attribute) sb.append("&quot;");
			else if (c == '\r' || c > 126) sb.append("&#").append(c).append(';');
			else sb.append((char) c);
		}
	}
}
