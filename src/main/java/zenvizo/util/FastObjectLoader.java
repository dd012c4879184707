package zenvizo.util;

import java.io.File;
import java.io.IOException;

import zenvizo.convert.XMLJava;

/**
 * Loads a bean file of the configuration format without being told its class: the root
 * element's class attribute names it (or, without the attribute, the root element name looked up
 * in the host's configuration packages, e.g. web-app gives zenvizo.server.deploy.WebApp). Every
 * call reads the file again and returns a new object.
 */
public class FastObjectLoader
{
	private FastObjectLoader()
	{
	}

	/**
	 * @param file path of the XML file
	 * @return the new object; a LoadedObject gets the file's modification time as load time
	 * @throws java.io.FileNotFoundException missing file
	 */
	public static Object load(String file) throws Exception
	{
		// A relative path resolves against the working directory.
		return read(new File(file));
	}

	/** Loads the file, see load(String); also used by FileUtility.ReadFromXml. */
	static Object read(File file) throws IOException
	{
		// taken before reading, so a change made while reading still shows as newer
		long modified = file.lastModified();
		byte[] content = FileContent.getContent(file);
		XMLJava conv = new XMLJava();
		// Without a class attribute, the root element name is looked up in these packages; for
		// example, web-app is found in zenvizo.server.deploy.
		conv.setFormat("package.1=zenvizo.server.deploy.runtime");
		conv.setFormat("package.2=zenvizo.server.deploy");
		Object o = conv.convert(content, null);
		// Only a LoadedObject gets the time; any other bean is returned exactly as converted.
		if (o instanceof LoadedObject) ((LoadedObject) o).setLoadTime(modified);
		return o;
	}
}
