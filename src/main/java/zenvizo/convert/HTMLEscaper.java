package zenvizo.convert;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes HTML character references: numeric ones (&amp;#233;, &amp;#xE9;) and the named
 * entities of XML and of HTML's Latin-1 set (&amp;amp;, &amp;eacute;, &amp;nbsp;, &amp;euro;).
 * Unknown or unterminated references are left as they are.
 */
public class HTMLEscaper
{
	/** HTML names of the characters 160 to 255, in order */
	private static final String[] LATIN1 = {
		"nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy", "ordf",
		"laquo", "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute", "micro",
		"para", "middot", "cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest",
		"Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave",
		"Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve",
		"Oacute", "Ocirc", "Otilde", "Ouml", "times", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml",
		"Yacute", "THORN", "szlig", "agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig",
		"ccedil", "egrave", "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth",
		"ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave",
		"uacute", "ucirc", "uuml", "yacute", "thorn", "yuml"
	};

	private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();

	static
	{
		NAMES.put("amp", Integer.valueOf('&'));
		NAMES.put("lt", Integer.valueOf('<'));
		NAMES.put("gt", Integer.valueOf('>'));
		NAMES.put("quot", Integer.valueOf('"'));
		NAMES.put("apos", Integer.valueOf('\''));
		NAMES.put("euro", Integer.valueOf(0x20AC));
		// The index fixes the code: LATIN1[i] is 160 + i, so eacute at index 73 is 233; the array
		// order must not change.
		for (int i = 0; i < LATIN1.length; i++) NAMES.put(LATIN1[i], Integer.valueOf(160 + i));
	}

	private HTMLEscaper()
	{
	}

	/** @return the text with its character references replaced by the characters */
	public static String unescape(String s)
	{
		// Text with no & is returned as the same instance.
		if (s.indexOf('&') < 0) return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			// Only the nearest ; is tried: if the text between is no reference, the & is kept and
			// scanning goes on at the next character.
			int end = c == '&' ? s.indexOf(';', i) : -1;
			// At least one character must lie between & and ;, so &; stays as it is.
			int code = end > i + 1 ? code(s.substring(i + 1, end)) : -1;
			if (code < 0)
			{
				sb.append(c);
				i++;
			}
			else
			{
				sb.appendCodePoint(code);
				i = end + 1;
			}
		}
		return sb.toString();
	}

	/** @return the code point of the reference between & and ;, or -1 */
	private static int code(String ref)
	{
		try
		{
			if (ref.startsWith("#x") || ref.startsWith("#X")) return checked(Integer.parseInt(ref.substring(2), 16));
			if (ref.startsWith("#")) return checked(Integer.parseInt(ref.substring(1)));
		}
		catch (NumberFormatException x)
		{
			return -1;
		}
		Integer code = NAMES.get(ref);
		return code == null ? -1 : code.intValue();
	}

	private static int checked(int code)
	{
		// Numbers outside 0 to 0x10FFFF, negative ones included, leave the reference as text.
		return Character.isValidCodePoint(code) ? code : -1;
	}
}
