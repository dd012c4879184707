/*
 * Stand-in for the licence-server client library: the refusal of a licence request.
 */
package zenvizo.license;

/**
 * Thrown when the licence server cannot be reached or grants no licence.
 */
public class LicenseException extends Exception
{
	static final long serialVersionUID = 3264197834562310975L;

	public LicenseException(String message)
	{
		super(message);
	}
}
