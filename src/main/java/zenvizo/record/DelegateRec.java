package zenvizo.record;

import zenvizo.record.cci.DomIndexedRecord;

/**
 * Creates the DOM-backed records.
 */
public class DelegateRec
{
	/**
	 * @return a new, empty indexed record; fill it with parse
	 */
	public static DomIndexedRecord createIndexedRecord()
	{
		// Each call gives a separate record; parse replaces whatever it holds.
		return new DomIndexedRecord();
	}
}
