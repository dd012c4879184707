package zenvizo.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the passwords stored in the configuration files. The crypted form is
 * AES with a key derived from the given key string, written as lower case hexadecimal so it
 * can be kept as XML text.
 */
public class Cipher
{
	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Cipher()
	{
	}

	/**
	 * Encrypts a clear text.
	 * @param key key string
	 * @param clear text to encrypt
	 * @return crypted text, hexadecimal
	 */
	public static String crypt(String key, String clear)
	{
		try
		{
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(ALGORITHM);
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey(key));
			byte[] b = c.doFinal(clear.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (int i = 0; i < b.length; i++)
			{
				// Two lower-case digits per byte, high nibble first. & 0xf drops the sign bits
				// that >> copies in from negative bytes, so (byte)0xab gives "ab".
				sb.append(HEX[(b[i] >> 4) & 0xf]).append(HEX[b[i] & 0xf]);
			}
			return sb.toString();
		}
		catch (GeneralSecurityException e)
		{
			throw new UnsupportedOperationException(e.toString());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new UnsupportedOperationException(e.toString());
		}
	}

	/**
	 * Decrypts a text made by crypt with the same key. A text that is not a crypted one
	 * (a plain password, "") gives "".
	 * @param key key string
	 * @param crypted crypted text
	 * @return clear text, or "" when the text cannot be decrypted
	 */
	public static String decrypt(String key, String crypted)
	{
		int n = crypted.length();
		// Each 16-byte AES block is 32 hex digits, so text of any other length cannot be crypted.
		// For example, a 5-byte password pads to 16 bytes and 32 digits.
		if (n == 0 || n % 32 != 0)
			return "";
		byte[] b = new byte[n / 2];
		for (int i = 0; i < b.length; i++)
		{
			// Character.digit also takes upper-case digits. Any non-hex character marks the text
			// as not crypted.
			int hi = Character.digit(crypted.charAt(2 * i), 16);
			int lo = Character.digit(crypted.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return "";
			b[i] = (byte) ((hi << 4) | lo);
		}
		try
		{
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(ALGORITHM);
			c.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey(key));
			return new String(c.doFinal(b), "UTF-8");
		}
		catch (javax.crypto.BadPaddingException e)
		{
			return "";
		}
		catch (javax.crypto.IllegalBlockSizeException e)
		{
			return "";
		}
		catch (GeneralSecurityException e)
		{
			throw new UnsupportedOperationException(e.toString());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new UnsupportedOperationException(e.toString());
		}
	}

	private static SecretKeySpec secretKey(String key)
		throws GeneralSecurityException, UnsupportedEncodingException
	{
		// The 16-byte MD5 digest serves as a 128-bit AES key, so a key string of any length works.
		byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(k, "AES");
	}
}
