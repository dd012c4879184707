package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * Where the broker writes its log: the file named by file (appended to), or standard output
 * when no file is given.
 */
public class LogConfig implements Serializable
{
	static final long serialVersionUID = 5107350893476228650L;

	/**
	 * Null or empty both mean standard output, because Logger treats the two alike.
	 */
	String file;

	public LogConfig()
	{
	}

	/**
	 * @return the path of the log file, or null for standard output
	 */
	public String getFile()
	{
		return file;
	}

	public void setFile(String file)
	{
		this.file = file;
	}
}
