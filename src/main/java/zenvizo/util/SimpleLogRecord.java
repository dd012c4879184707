package zenvizo.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One log record: time, level, message key, named fields in the order they were added and an
 * optional error. It is written with print(record), so toString gives the whole record:
 * one line ending with the line separator, followed by the stack trace of the error if any.
 * <p>
 * Line format: <code>yyyy-MM-dd HH:mm:ss.SSS level key name="value" ... error="..."</code>.
 */
public class SimpleLogRecord
{
	/**
	 * Used both to end the record line and to split the stack trace, so both follow the platform
	 * separator.
	 */
	static final String EOL = System.getProperty("line.separator");

	long time;
	String level;
	String key;
	List<String[]> fields = new ArrayList<String[]>();
	Throwable error;

	/**
	 * The time is set here so a record printed without fill still has a valid time; level and key
	 * then print as "null".
	 */
	public SimpleLogRecord()
	{
		time = System.currentTimeMillis();
	}

	/**
	 * Starts a new record: the previous fields and error are cleared and the time is taken now.
	 * @param level level, e.g. "info", "warning", "error"
	 * @param key message key, e.g. "jeefs.start"
	 * @return whether the record is enabled; a SimpleLogRecord always is
	 */
	public boolean fill(String level, String key)
	{
		// Every field is reset, so one instance can be refilled for each message without
		// leftovers.
		time = System.currentTimeMillis();
		this.level = level;
		this.key = key;
		fields.clear();
		error = null;
		return isEnabled();
	}

	/**
	 * Adds a field; a name may be repeated, the order is kept.
	 * @param name field name
	 * @param value field value, may be null
	 */
	public void addField(String name, String value)
	{
		fields.add(new String[] { name, value });
	}

	/**
	 * @param t error attached to the record
	 */
	public void setError(Throwable t)
	{
		error = t;
	}

	/**
	 * toString and fill both consult this, so a subclass returning false makes fill report false
	 * and toString give "".
	 */
	boolean isEnabled()
	{
		return true;
	}

	/**
	 * @return the whole record with its line terminator, "" for a disabled record
	 */
	@Override
	public String toString()
	{
		if (!isEnabled())
			return "";
		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat each call, because one instance must not be shared between
		// threads; the JVM's default time zone applies.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)));
		sb.append(' ').append(level).append(' ').append(key);
		for (int i = 0; i < fields.size(); i++)
		{
			String[] f = fields.get(i);
			// Names are written as given, unquoted and unescaped; only values go through
			// appendValue.
			sb.append(' ').append(f[0]).append('=');
			appendValue(sb, f[1]);
		}
		if (error != null)
		{
			sb.append(" error=");
			// Escaped like a field, so a message with line breaks cannot split the record line.
			appendValue(sb, error.toString());
		}
		sb.append(EOL);
		if (error != null)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			error.printStackTrace(pw);
			pw.flush();
			// the first line repeats error.toString(), already on the record line
			String trace = sw.toString();
			// Example: the trace "x.Ex: boom" EOL "\tat a.B.c(B.java:3)" EOL keeps only the "\tat"
			// line. A trace with no separator adds nothing.
			int eol = trace.indexOf(EOL);
			if (eol != -1)
				sb.append(trace.substring(eol + EOL.length()));
		}
		return sb.toString();
	}

	/** quoted value, with '"', '\' and line breaks escaped so the record stays on one line */
	private static void appendValue(StringBuilder sb, String value)
	{
		// null is written bare, so it differs from the text "null", which is written quoted.
		if (value == null)
		{
			sb.append("null");
			return;
		}
		sb.append('"');
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
