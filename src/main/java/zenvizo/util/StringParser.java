package zenvizo.util;

import java.util.NoSuchElementException;

/**
 * Splits a string into tokens separated by delimiter characters, like
 * java.util.StringTokenizer: empty tokens are skipped and quotes have no meaning.
 */
public class StringParser
{
	private final String s;
	private final String delimiters;
	private int pos;

	/**
	 * @param s text to split on white space
	 */
	public StringParser(String s)
	{
		// The same white space set as the default of java.util.StringTokenizer.
		this(s, " \t\n\r\f");
	}

	/**
	 * @param s text to split
	 * @param delimiter the delimiter character
	 */
	public StringParser(String s, char delimiter)
	{
		this(s, String.valueOf(delimiter));
	}

	/**
	 * @param s text to split
	 * @param delimiters the delimiter characters
	 */
	public StringParser(String s, String delimiters)
	{
		this.s = s;
		this.delimiters = delimiters;
	}

	/**
	 * Both hasMoreTokens and nextToken call this, so runs of delimiters and trailing delimiters
	 * never give an empty token.
	 */
	private void skipDelimiters()
	{
		while (pos < s.length() && delimiters.indexOf(s.charAt(pos)) != -1)
		{
			pos++;
		}
	}

	/**
	 * @return whether another token follows
	 */
	public boolean hasMoreTokens()
	{
		skipDelimiters();
		return pos < s.length();
	}

	/**
	 * @return the next token
	 * @throws NoSuchElementException no token left
	 */
	public String nextToken()
	{
		skipDelimiters();
		if (pos >= s.length())
			throw new NoSuchElementException();
		int start = pos;
		// pos stops on the delimiter, which the next call skips. Example: "a,,b" with ',' gives
		// "a" then "b".
		while (pos < s.length() && delimiters.indexOf(s.charAt(pos)) == -1)
		{
			pos++;
		}
		return s.substring(start, pos);
	}
}
