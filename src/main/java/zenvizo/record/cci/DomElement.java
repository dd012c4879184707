package zenvizo.record.cci;

/**
 * An element of a DomIndexedRecord: one child element of the parsed document's root.
 */
public class DomElement
{
	/**
	 * Only the tag name is kept; the element's children are not.
	 */
	String elementName;

	public DomElement(String elementName)
	{
		this.elementName = elementName;
	}

	/**
	 * @return the tag name of the element
	 */
	public String getElementName()
	{
		return elementName;
	}
}
