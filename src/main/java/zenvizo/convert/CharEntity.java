package zenvizo.convert;

/**
 * Turns text into XML element content: &amp;, &lt; and &gt; become entities and every character
 * outside ASCII becomes a numeric character reference (&amp;#233;), so the result is plain ASCII.
 */
public class CharEntity
{
	public CharEntity()
	{
	}

	/** @param text the text, taken through toString()
	 * @return the escaped text, a String */
	public Object convert(Object text) throws Exception
	{
		String s = text.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			int c = s.codePointAt(i);
			// A code point above 0xFFFF takes two chars; skipping the second writes it once:
			// U+1F600 becomes &#128512;.
			if (c > 0xFFFF) i++;
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c > 126) sb.append("&#").append(c).append(';');
			else sb.append((char) c);
		}
		return sb.toString();
	}
}
