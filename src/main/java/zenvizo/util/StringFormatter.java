package zenvizo.util;

/**
 * Pads a string to a fixed width.
 */
public class StringFormatter
{
	private StringFormatter()
	{
	}

	/**
	 * Pads s with the pad character up to size characters, for example
	 * format("5", 3, false, '0') gives "005". A longer s is returned unchanged.
	 * @param s text to pad
	 * @param size width wanted
	 * @param left true keeps s on the left (pads on the right), false pads on the left
	 * @param pad padding character
	 * @return padded text
	 */
	public static String format(String s, int size, boolean left, char pad)
	{
		// A null s throws NullPointerException; a size of 0 or less returns s itself.
		if (s.length() >= size)
			return s;
		// The capacity is the final length. Example: format("ab", 5, true, ' ') gives "ab   ".
		StringBuilder sb = new StringBuilder(size);
		if (left)
			sb.append(s);
		for (int i = s.length(); i < size; i++)
		{
			sb.append(pad);
		}
		if (!left)
			sb.append(s);
		return sb.toString();
	}
}
