package zenvizo.util;

/**
 * C style formatting of a single value.
 */
public class Formatter
{
	private Formatter()
	{
	}

	/**
	 * Formats one value, for example printf("abc", "%-5s") gives "abc  ".
	 * @param value value to format
	 * @param format format with one conversion
	 * @return formatted text
	 */
	public static String printf(String value, String format)
	{
		// Throws an IllegalFormatException when the format does not fit one String value, as with
		// "%d".
		return String.format(format, value);
	}
}
