package zenvizo.util;

import java.net.MalformedURLException;

/**
 * Parsed, modifiable URL. For protocol://host[:port][/file] URLs the file is the path without
 * its leading '/', and the port is -1 when absent. Other URLs, file: ones in particular, keep
 * everything after "protocol:" as the file, verbatim.
 */
public class URLParser
{
	private String protocol;
	private String host;
	private int port = -1;
	private String file;
	/** protocol://authority form */
	private boolean hierarchical;

	/**
	 * @param url URL to parse
	 * @throws MalformedURLException null, no protocol, or bad port
	 */
	public URLParser(String url) throws MalformedURLException
	{
		if (url == null)
			throw new MalformedURLException("null URL");
		int colon = url.indexOf(':');
		// Rejects both a missing colon and an empty protocol such as ":x".
		if (colon < 1)
			throw new MalformedURLException("no protocol: " + url);
		protocol = url.substring(0, colon);
		// Scheme rule: a letter first, then letters, digits, '+', '-' or '.'. Character.isLetter
		// also accepts letters outside ASCII.
		for (int i = 0; i < colon; i++)
		{
			char c = protocol.charAt(i);
			boolean ok = Character.isLetter(c) ||
				(i > 0 && (Character.isDigit(c) || c == '+' || c == '-' || c == '.'));
			if (!ok)
				throw new MalformedURLException("bad protocol: " + url);
		}
		String rest = url.substring(colon + 1);
		if (!"file".equalsIgnoreCase(protocol) && rest.startsWith("//"))
		{
			// This flag decides the form that getAccessPoint and toString rebuild.
			hierarchical = true;
			rest = rest.substring(2);
			int slash = rest.indexOf('/');
			String authority = rest;
			if (slash != -1)
			{
				authority = rest.substring(0, slash);
				file = rest.substring(slash + 1);
			}
			int p = authority.lastIndexOf(':');
			host = authority;
			if (p != -1)
			{
				host = authority.substring(0, p);
				String s = authority.substring(p + 1);
				if (s.length() > 0)
				{
					try
					{
						port = Integer.parseInt(s);
					}
					catch (NumberFormatException x)
					{
						throw new MalformedURLException("bad port: " + url);
					}
					// parseInt accepts a minus sign, so negative ports are rejected here.
					if (port < 0)
						throw new MalformedURLException("bad port: " + url);
				}
			}
		}
		else
		{
			file = rest;
		}
	}

	/** @return protocol as written, e.g. "rmi" or "file" */
	public String getProtocol()
	{
		return protocol;
	}

	/** @return host, null for a URL without one */
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/** @return port, -1 when absent */
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/** @return path without its leading '/', null when there is none; for file: URLs everything after "file:" */
	public String getFile()
	{
		return file;
	}

	public void setFile(String file)
	{
		this.file = file;
	}

	/** @return protocol://host[:port], without the file */
	public String getAccessPoint()
	{
		StringBuilder sb = new StringBuilder(protocol);
		sb.append(':');
		if (hierarchical)
		{
			sb.append("//").append(host);
			if (port != -1)
				sb.append(':').append(port);
		}
		// For other URLs the result is only "protocol:".
		return sb.toString();
	}

	/** @return the URL rebuilt from its current parts */
	@Override
	public String toString()
	{
		// Here host and port are never printed, even after setHost or setPort.
		if (!hierarchical)
			return protocol + ":" + (file == null ? "" : file);
		StringBuilder sb = new StringBuilder(getAccessPoint());
		if (file != null)
			sb.append('/').append(file);
		return sb.toString();
	}
}
