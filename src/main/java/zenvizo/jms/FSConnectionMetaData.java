package zenvizo.jms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * Static metadata returned by FSConnection.getMetaData; a new instance is made on each call.
 */
public class FSConnectionMetaData implements ConnectionMetaData {
  static final String JMS_VERSION = "1.1";
  static final int JMS_MAJOR_VERSION = 1;
  static final int JMS_MINOR_VERSION = 1;
  static final String PROVIDER_NAME = "Acme Software";
  static final String PROVIDER_VERSION = "1.5.0";
  static final int PROVIDER_MAJOR_VERSION = 1;
  static final int PROVIDER_MINOR_VERSION = 5;
  static final String[] PROPERTY_NAMES = new String[] {
    "JMSXUserID", "JMSXDeliveryCount", "JMSXGroupID", "JMSXGroupSequence", "JMSXRcvTimestamp",
    "JMSXProducerTXID", "JMSXConsumerTXID"
  };
  /**
   * A single shared vector, filled once in the static block and handed out as an enumeration to
   * every caller.
   */
  static Vector properties = new Vector();


  static {
    // Copies the names in array order, so getJMSXPropertyNames lists them in that order.
    for (int i = 0; i < PROPERTY_NAMES.length; i++)
      properties.add(PROPERTY_NAMES[i]);
  }


  /**
   * Package-private so that only FSConnection creates instances.
   */
  FSConnectionMetaData() {
  }


  /**
   * Gets the JMS version number supported by the JMS provider.
   * 
   * @return The JMS version in string format.
   * @throws javax.jms.JMSException
   */
  public String getJMSVersion() throws JMSException {
    return JMS_VERSION;
  }


  /**
   * Gets the JMS major version number supported by the JMS provider.<p>
   * 
   * For example, for JMS 1.1 returns 1.
   *@return The JMS major version number.
   * @throws javax.jms.JMSException
   */
  public int getJMSMajorVersion() throws JMSException {
    return JMS_MAJOR_VERSION;
  }


  /**
   * Gets the JMS minor version number supported by the JMS provider.<p>
   * 
   * For example, for JMS 1.1 returns 1.
   *@return The JMS minor version number.
   * @throws javax.jms.JMSException
   */
  public int getJMSMinorVersion() throws JMSException {
    return JMS_MINOR_VERSION;
  }


  /**
   * Gets the JMS provider name.
   *@return The JMS provider name.
   * @throws javax.jms.JMSException
   */
  public String getJMSProviderName() throws JMSException {
    return PROVIDER_NAME;
  }


  /**
   * Gets the JMS provider version.
   *@return The JMS provider version in string format.
   * @throws javax.jms.JMSException
   */
  public String getProviderVersion() throws JMSException {
    return PROVIDER_VERSION;
  }


  /**
   * Gets the JMS provider major version number.<p>
   * 
   * For example, for JMS provider 2.1, returns 2.
   * @return The JMS provider major version number.
   * @throws javax.jms.JMSException
   */
  public int getProviderMajorVersion() throws JMSException {
    return PROVIDER_MAJOR_VERSION;
  }


  /**
   * Gets the JMS provider minor version number.<p>
   * 
   * For example, for JMS provider 2.1, returns 1.
   * @return The JMS provider minor version number.
   * @throws javax.jms.JMSException
   */
  public int getProviderMinorVersion() throws JMSException {
    return PROVIDER_MINOR_VERSION;
  }


  /**
   * Gets an Enumeration of the JMSXPropertyNames supported.
   * 
   * @return An enumeration of JMSX property value names.
   * @throws javax.jms.JMSException
   */
  public Enumeration getJMSXPropertyNames() throws JMSException {
    // Callers get a fresh enumeration each time but over the same shared vector, so changes to it
    // would show through.
    return properties.elements();
  }


  public String toString() {
    // Gives the provider name and both versions, for example "... Acme Software JMS version 1.1
    // Jeefs version 1.5.0".
    StringBuffer sb = new StringBuffer("JMS Jeefs Meta Data ");

    sb.append(PROVIDER_NAME).append(" JMS version ").append(JMS_VERSION);
    sb.append(" Jeefs version ").append(PROVIDER_VERSION);

    return sb.toString();
  }
}
