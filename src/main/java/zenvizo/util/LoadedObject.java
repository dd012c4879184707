package zenvizo.util;

/**
 * An object read from a configuration file by FastObjectLoader, which stamps it with the file's
 * modification time so that callers reload only when the file is newer.
 */
public interface LoadedObject
{
	/** @param time modification time of the file the object was read from */
	void setLoadTime(long time);

	/** @return modification time of the file the object was read from */
	long getLoadTime();
}
