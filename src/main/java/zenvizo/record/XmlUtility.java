package zenvizo.record;

import java.io.StringReader;

import javax.jms.JMSException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Tells XML text from other text.
 */
public class XmlUtility
{
	/**
	 * Parses the text as an XML document (no external DTD or entity is read).
	 * @param content the text
	 * @return the name of the root element when the text is a well-formed XML document, or null
	 * @throws JMSException when no XML parser can be created
	 */
	public static String isXml(String content) throws JMSException
	{
		SAXParser parser;
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		}
		catch (Exception x)
		{
			// Only the cause's toString goes into the JMSException.
			throw new JMSException(x.toString());
		}
		// A one-element array lets the anonymous handler hand back the name.
		final String[] root = new String[1];
		try
		{
			parser.parse(new InputSource(new StringReader(content)), new DefaultHandler()
			{
				public void startElement(String uri, String localName, String qName, Attributes atts)
				{
					// The first start tag is the root; later ones are ignored.
					if (root[0] == null)
						root[0] = qName;
				}
			});
		}
		catch (Exception x)
		{
			// Any parse failure gives null, even after the root was seen; empty text is not XML
			// either.
			return null;
		}
		return root[0];
	}
}
