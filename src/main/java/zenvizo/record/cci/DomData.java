package zenvizo.record.cci;

/**
 * A DomElement that holds only text: a leaf element and its text value.
 */
public class DomData extends DomElement
{
	String value;

	public DomData(String elementName, String value)
	{
		super(elementName);
		this.value = value;
	}

	/**
	 * @return the text of the element, "" when it is empty
	 */
	public Object getValue()
	{
		// From DomIndexedRecord this is getTextContent, which is "" for an empty element.
		return value;
	}
}
