/*
 * Treats a file as ready when its extension matches the configured suffix, ignoring case, or when
 * a file with the same base name and that suffix exists; byte buffers always pass.
 */
package zenvizo.jms;

import java.io.File;

import zenvizo.jms.filter.StableMessageVerifier;

public class StableMessageVerifierImpl implements StableMessageVerifier
{
	String suffix = "OK";

	public boolean verify(File file) 
	{
		int idx = file.getAbsolutePath().lastIndexOf(".");
		if (idx <= 0)
			return false;
		
		String name = file.getAbsolutePath().substring(0, idx);
		String suff = file.getAbsolutePath().substring(idx+1);
		if (suff.equalsIgnoreCase(suffix))
			return true;
		File validator = new File(name + "." + suffix);
		if (validator.exists())
			return true;
		
		// Also tries the lower-cased suffix, because on a case-sensitive file system "x.OK" and
		// "x.ok" are different files.
		validator = new File(name + "." + suffix.toLowerCase());
		if (validator.exists())
			return true;

		return false;
	}

	public boolean verify(byte[] buff) 
	{
		return true;
	}
	
	public void setSuffix(String s)
	{
		suffix = s;
	}

}
