/*
 * Stand-in for the hosting application server's client of the Tomcat manager application.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Sends one command (e.g. reload) for one web application path to the Tomcat manager:
 * GET url + command + "?path=" + path with HTTP basic authentication.
 */
public class JakartaManager
{
	String user;
	String password;
	String url;
	String command;
	String path;

	public JakartaManager()
	{
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @param url the manager's URL, ending with '/'
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	/**
	 * @param path context path of the web application
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Sends the command.
	 * @throws IOException when the manager cannot be reached or does not answer "OK"
	 */
	public void process() throws IOException
	{
		StringBuffer sb = new StringBuffer(url);
		sb.append(command).append("?path=").append(URLEncoder.encode(path, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
		String auth = user + ":" + (password == null ? "" : password);
		conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(Charset.forName("UTF-8"))));
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException(sb.toString() + ": HTTP " + code + " " + conn.getResponseMessage());
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		String line;
		try
		{
			line = in.readLine();
		}
		finally
		{
			in.close();
		}
		if (line == null || !line.startsWith("OK"))
			throw new IOException(sb.toString() + ": " + line);
	}
}
