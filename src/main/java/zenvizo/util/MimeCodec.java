package zenvizo.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * Decoding of the MIME encoded words (RFC 2047) found in mail headers and attachment names.
 */
public class MimeCodec
{
	private MimeCodec()
	{
	}

	/**
	 * Decodes the encoded words of a header value; text that is not encoded is returned unchanged.
	 * @param s header value, may be null
	 * @return decoded text, null for null
	 * @throws UnsupportedEncodingException unknown charset in an encoded word
	 */
	public static String decode(String s) throws UnsupportedEncodingException
	{
		// Passing null through lets callers decode optional headers without their own check.
		if (s == null)
			return null;
		// Plain parts of the value are kept as written; only the encoded words are decoded.
		return MimeUtility.decodeText(s);
	}
}
