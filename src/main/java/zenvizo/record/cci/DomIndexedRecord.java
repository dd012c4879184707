package zenvizo.record.cci;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A record made from an XML document: one DomElement per child element of the root, in
 * document order; a child with no element inside it is a DomData holding its text.
 */
public class DomIndexedRecord extends ArrayList
{
	static final long serialVersionUID = -4719405531877034851L;

	public DomIndexedRecord()
	{
	}

	/**
	 * Replaces the content of this record with the elements of the document.
	 * @param xml the XML document
	 * @throws Exception when the document is not well-formed XML
	 */
	public void parse(byte[] xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		// Cleared only after the parse succeeds, so a document that fails leaves the earlier
		// content.
		clear();
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node n = children.item(i);
			// Text between the children, comments and other nodes are skipped.
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			// A child with any element inside becomes a DomElement with only its name, its text
			// and nested elements dropped; otherwise its text is kept untrimmed.
			if (hasElement(e))
				add(new DomElement(e.getTagName()));
			else
				add(new DomData(e.getTagName(), e.getTextContent()));
		}
	}

	static boolean hasElement(Element e)
	{
		NodeList l = e.getChildNodes();
		for (int i = 0; i < l.getLength(); i++)
		{
			if (l.item(i).getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}
}
