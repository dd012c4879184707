package zenvizo.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hexadecimal forms of byte digests.
 */
public class HexaBytes
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private HexaBytes()
	{
	}

	/**
	 * MD5 digest of the ISO-8859-1 bytes of a string, as used by the POP3 APOP command.
	 * @param s text to digest
	 * @return 32 lower case hexadecimal digits
	 */
	public static String MD5Digest(String s)
	{
		try
		{
			// Each char becomes one byte; chars above 255 become '?'.
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < d.length; i++)
			{
				// & 0xf drops the sign bits that >> 4 brings in from negative bytes, so (byte)0xab
				// gives "ab".
				sb.append(HEX[(d[i] >> 4) & 0xf]).append(HEX[d[i] & 0xf]);
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e.toString());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}
}
