package zenvizo.tools;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text.
 */
public class MD5Sum
{
	/**
	 * @param text the text, hashed as UTF-8 bytes
	 * @return the MD5 digest as 32 lower-case hexadecimal digits
	 */
	public static String md5Sum(String text)
	{
		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException x)
		{
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(x.toString());
		}
		byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
		{
			// & 0xff reads the byte as unsigned. Values below 16 give one digit, so a 0 is padded
			// in front: 0x0a gives "0a".
			String h = Integer.toHexString(digest[i] & 0xff);
			if (h.length() == 1)
				sb.append('0');
			sb.append(h);
		}
		return sb.toString();
	}
}
