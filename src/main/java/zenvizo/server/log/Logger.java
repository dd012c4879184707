package zenvizo.server.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import zenvizo.server.deploy.runtime.LogConfig;

/**
 * Opens the broker's log as its LogConfig describes it: appended to the named file, or written
 * to standard output when the configuration names no file.
 */
public class Logger
{
	PrintWriter logWriter;
	/**
	 * Only a file writer is ever closed; closing the standard output writer would close System.out
	 * for the whole process.
	 */
	boolean toFile;

	/**
	 * @param config the log configuration
	 * @param instance the number of the logging broker instance (the broker passes 1)
	 * @throws IOException when the log file cannot be opened
	 */
	public Logger(LogConfig config, int instance) throws IOException
	{
		String file = config.getFile();
		// An empty name counts as no file, just like null.
		if (file != null && file.length() > 0)
		{
			File f = new File(file);
			// getAbsoluteFile gives a bare name such as "broker.log" the working directory as its
			// parent. If mkdirs fails, the FileWriter below throws.
			File dir = f.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists())
				dir.mkdirs();
			// true appends, so the records of earlier runs are kept.
			logWriter = new PrintWriter(new FileWriter(f, true));
			toFile = true;
		}
		else
			logWriter = new PrintWriter(new OutputStreamWriter(System.out));
	}

	/**
	 * @return the writer that receives the log records
	 */
	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	/**
	 * Flushes the log; with close, a log file is also closed (standard output stays open).
	 * @param close whether to close the log file
	 */
	public void stopLogger(boolean close)
	{
		logWriter.flush();
		if (close && toFile)
			logWriter.close();
	}
}
