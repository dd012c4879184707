package zenvizo.util;

import zenvizo.server.log.Logger;

/**
 * Reusable log record of the broker and gateways. A record is enabled once the class has been
 * configured with the broker's Logger, or when forceZenvizo was called on it (standalone
 * gateways writing to stderr). A disabled record gives false from fill and prints as "".
 */
public class LogRecord extends SimpleLogRecord
{
	/**
	 * Static, so every record shares one Logger; configure(null) disables every record that is not
	 * forced.
	 */
	static Logger logger;

	boolean forced;

	public LogRecord()
	{
	}

	/**
	 * Sets the log configuration of every LogRecord.
	 * @param l logger whose writer receives the records
	 */
	public static void configure(Logger l)
	{
		logger = l;
	}

	/**
	 * Starts a new record at level "info".
	 * @param key message key
	 * @return whether the record is enabled
	 */
	public boolean fill(String key)
	{
		return fill("info", key);
	}

	/**
	 * Starts a new record with the fields "id" and "message".
	 * @param level level
	 * @param key message key
	 * @param id value of the "id" field
	 * @param message value of the "message" field
	 * @return whether the record is enabled
	 */
	public boolean fill(String level, String key, String id, String message)
	{
		// The fields are added even when the record is disabled; b only tells the caller whether
		// the record will print.
		boolean b = fill(level, key);
		addField("id", id);
		addField("message", message);
		return b;
	}

	/**
	 * Enables this record with the default format, with no configured Logger.
	 */
	public void forceZenvizo()
	{
		forced = true;
	}

	@Override
	boolean isEnabled()
	{
		// Read on every call, so configuring the class later enables records that already exist.
		return forced || logger != null;
	}
}
