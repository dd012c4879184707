package zenvizo.util;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * String helpers: system property expansion, escapes, HTML conversion, splitting and
 * stack trace cleaning.
 */
public class StringUtility
{
	/** frames of these packages are dropped by CleanThrowable */
	private static final String[] NOISE = {
		"sun.reflect.",
		"jdk.internal.reflect.",
		"java.lang.reflect.",
		"sun.rmi.",
		"com.sun.proxy.",
		"jdk.proxy"
	};

	private StringUtility()
	{
	}

	/**
	 * Removes the reflection, dynamic proxy and RMI transport frames from the stack trace of a
	 * throwable and of its causes, in place.
	 * @param t throwable to clean
	 */
	public static void CleanThrowable(Throwable t)
	{
		// Compared by identity, so a cause chain that loops back ends the walk instead of looping
		// forever.
		Map<Throwable, Throwable> seen = new IdentityHashMap<Throwable, Throwable>();
		while (t != null && !seen.containsKey(t))
		{
			seen.put(t, t);
			StackTraceElement[] st = t.getStackTrace();
			List<StackTraceElement> kept = new ArrayList<StackTraceElement>(st.length);
			for (int i = 0; i < st.length; i++)
			{
				if (!isNoise(st[i].getClassName()))
					kept.add(st[i]);
			}
			// The trace is only set again when at least one frame was dropped.
			if (kept.size() != st.length)
				t.setStackTrace(kept.toArray(new StackTraceElement[kept.size()]));
			// Only the cause chain is walked; suppressed throwables keep their frames.
			t = t.getCause();
		}
	}

	private static boolean isNoise(String className)
	{
		for (int i = 0; i < NOISE.length; i++)
		{
			// A prefix test. "jdk.proxy" has no trailing dot, so it also matches numbered packages
			// such as jdk.proxy1.
			if (className.startsWith(NOISE[i]))
				return true;
		}
		return false;
	}

	/**
	 * Converts the characters outside US-ASCII to HTML character references. Markup,
	 * entities and bracket tags are left as they are.
	 * @param s text or HTML
	 * @return HTML text
	 */
	public static String ToHtml(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			// At a high surrogate this gives the whole code point. Example: U+1F600 gives
			// "&#128512;" and é gives "&#233;".
			int c = s.codePointAt(i);
			if (c > 127)
			{
				sb.append("&#").append(c).append(';');
				// Skips the low surrogate, which codePointAt already included.
				if (Character.isSupplementaryCodePoint(c))
					i++;
			}
			else
				sb.append((char) c);
		}
		return sb.toString();
	}

	/**
	 * @param p properties to copy, defaults included
	 * @return an independent copy
	 */
	public static Properties cloneProperties(Properties p)
	{
		Properties c = new Properties();
		// This includes the defaults, so they become plain entries of the copy; keys or values
		// that are not strings are not copied.
		for (String name : p.stringPropertyNames())
		{
			c.setProperty(name, p.getProperty(name));
		}
		return c;
	}

	/**
	 * Resolves the backslash escapes of a text: \n, \t, \r, \f, \b, \\, \", \' and \\uXXXX.
	 * Any other backslash is kept.
	 * @param s text with escapes
	 * @return resolved text
	 */
	public static String escape(String s)
	{
		// Without a backslash the same instance is returned.
		if (s.indexOf('\\') == -1)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int n = s.length();
		for (int i = 0; i < n; i++)
		{
			char c = s.charAt(i);
			// A backslash as the last character is kept.
			if (c != '\\' || i + 1 >= n)
			{
				sb.append(c);
				continue;
			}
			char e = s.charAt(i + 1);
			switch (e)
			{
			case 'n':
				sb.append('\n');
				i++;
				break;
			case 't':
				sb.append('\t');
				i++;
				break;
			case 'r':
				sb.append('\r');
				i++;
				break;
			case 'f':
				sb.append('\f');
				i++;
				break;
			case 'b':
				sb.append('\b');
				i++;
				break;
			case '\\':
			// The pair is consumed, so "\\n" gives a backslash followed by 'n', not a line break.
			case '"':
			case '\'':
				sb.append(e);
				i++;
				break;
			case 'u':
				if (i + 6 <= n && isHex(s, i + 2, i + 6))
				{
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 5;
				}
				else
					sb.append(c);
				break;
			default:
				// Only the backslash is copied here; the next character follows on the next pass,
				// so "\x" stays "\x".
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s, int from, int to)
	{
		for (int i = from; i < to; i++)
		{
			if (Character.digit(s.charAt(i), 16) < 0)
				return false;
		}
		return true;
	}

	/**
	 * Expands ${name} to the system property name and ${/} to the file separator. An undefined
	 * property is left as written.
	 * @param s text to expand
	 * @return expanded text
	 */
	public static String parseSystemProperty(String s)
	{
		return expand(s, File.separator);
	}

	/**
	 * Expands ${name} to the system property name and ${/} to '/', for paths taken from file:
	 * URLs. An undefined property is left as written.
	 * @param s text to expand
	 * @return expanded text
	 */
	public static String parseSystemPropertyURL(String s)
	{
		return expand(s, "/");
	}

	private static String expand(String s, String separator)
	{
		int start = s.indexOf("${");
		if (start == -1)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		int from = 0;
		while (start != -1)
		{
			// An unclosed "${" ends expansion, and the rest is copied verbatim.
			int end = s.indexOf('}', start + 2);
			if (end == -1)
				break;
			// Nesting is not supported, and values are not expanded again. Example:
			// "${user.home}${/}x" gives the home directory, the separator, then "x".
			String name = s.substring(start + 2, end);
			String value = "/".equals(name) ? separator : System.getProperty(name);
			sb.append(s, from, start);
			if (value != null)
				sb.append(value);
			else
				sb.append(s, start, end + 1);
			from = end + 1;
			start = s.indexOf("${", from);
		}
		sb.append(s.substring(from));
		return sb.toString();
	}

	/**
	 * Replaces every occurrence of a literal text.
	 * @param s text, may be null
	 * @param from text to replace
	 * @param to replacement
	 * @return replaced text, null for null
	 */
	public static String replace(String s, String from, String to)
	{
		if (s == null)
			return null;
		return s.replace(from, to);
	}

	/**
	 * Splits a text on delimiter characters; empty tokens are skipped, quotes have no meaning.
	 * @param s text to split
	 * @param delimiters delimiter characters
	 * @return the tokens, an empty array when there is none
	 */
	public static String[] toArray(String s, String delimiters)
	{
		// A null s throws NullPointerException when the tokens are first asked for.
		List<String> list = new ArrayList<String>();
		StringParser sp = new StringParser(s, delimiters);
		while (sp.hasMoreTokens())
		{
			list.add(sp.nextToken());
		}
		return list.toArray(new String[list.size()]);
	}
}
