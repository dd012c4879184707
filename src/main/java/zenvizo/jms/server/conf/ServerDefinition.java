/*
 * Holds the server-level settings, each with a default, and exposes them through plain getters and
 * setters. A few setters do more than assign: setCharset validates the name, and setPollInterval
 * enforces a lower bound. getName falls back to the broker's instance name when none is set. clone
 * builds an independent copy of every non-transient field, including new alternate-connection
 * objects. The transient flags wpUsed and standalone are neither serialized nor copied by clone,
 * so a copy starts with both false.
 */
package zenvizo.jms.server.conf;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;

import zenvizo.jms.server.FSBroker;

/**
 * Server level configuration
 */
public class ServerDefinition
    implements Cloneable, Serializable {
  
  static final long serialVersionUID = -1171246901958489781L;

  String name;
  String registryUrl;
  /**
   * The default is "file:" followed by the JVM working directory with its separators turned into
   * '/', so a working directory of C:\srv gives "file:C:/srv".
   */
  String workPath = "file:" +System.getProperty("user.dir").replace(File.separatorChar, '/');
  String licenseCategory;
  String licenseJndiName;
  int licenseTimeout = 5000;
  /**
   * Set to true by getWorkPath, recording that the work path has been read at least once.
   */
  transient boolean wpUsed;
  String charset = "ISO-8859-1";
  String principalsFile;
  int ackTimeout = 3600000;
  int maxInactivity = 28800000;
  int superviserPeriod = 5000;
  int pollInterval = 5000;
  int httpPort = 4003;
  public transient boolean standalone;
  AlternateConnection[] gatewayAlternateConnection;
  /**
   * The product evaluates to 300000.
   */
  long alertInterval = 5*60*1000;
  

  public void setAckTimeout(int ackTimeout) {
    this.ackTimeout = ackTimeout;
  }

  public int getAckTimeout() {
    return ackTimeout;
  }

  public String getRegistryUrl() {
    return registryUrl;
  }

  public String getWorkPath() {
    // Each read marks the path as used, even when the caller discards the value.
    wpUsed = true;
    return workPath;
  }

  public String getName() {
    // FSBroker.instanceName is read on every call, so an unset name follows later changes to that
    // static field.
    if (name == null) return FSBroker.instanceName;
    return name;
  }
  
  public void setCharset(String charset) {
    // Charset.forName is called only for validation, and its result is dropped. An unknown name
    // throws UnsupportedCharsetException, a malformed one IllegalCharsetNameException, and null
    // IllegalArgumentException, so a bad value leaves the old charset in place.
    Charset.forName(charset);
    this.charset = new String(charset);
  }

  public String getCharset() {
    return charset;
  }

  public void setMaxInactivity(int maxInactivity) {
    this.maxInactivity = maxInactivity;
  }

  public int getMaxInactivity() {
    return maxInactivity;
  }
  
  public void setSuperviserPeriod(int superviserPeriod) {
    this.superviserPeriod = superviserPeriod;
  }

  public int getSuperviserPeriod() {
    return superviserPeriod;
  }

  public void setPollInterval(int pollInterval) {
    this.pollInterval = pollInterval;
    // Values below 500 are raised to 500: 100 becomes 500, while 500 and 800 are kept.
    if (this.pollInterval < 500) this.pollInterval = 500;
  }

  public int getPollInterval() {
    return pollInterval;
  }

  public void setPrincipalsFile(String principalsFile) {
    this.principalsFile = principalsFile;
  }

  public String getPrincipalsFile() {
    return principalsFile;
  }

  public void setHttpPort(int httpPort) {
    this.httpPort = httpPort;
  }

  public int getHttpPort() {
    return httpPort;
  }

  public void setLicenseCategory(String licenseCategory) {
    this.licenseCategory = licenseCategory;
  }

  public String getLicenseCategory() {
    return licenseCategory;
  }

  public void setLicenseJndiName(String licenseJndiName) {
    this.licenseJndiName = licenseJndiName;
  }

  public String getLicenseJndiName() {
    return licenseJndiName;
  }

  public void setLicenseTimeout(int licenseTimeout) {
    this.licenseTimeout = licenseTimeout;
  }

  public int getLicenseTimeout() {
    return licenseTimeout;
  }
  
  
  /**
   * The copy is built with the constructor rather than super.clone, and each field is copied by
   * hand. Any new field must therefore be added here explicitly. String fields are shared between
   * the original and the copy.
   */
  public Object clone() {
    ServerDefinition sd = new ServerDefinition();
    sd.name = name;
    sd.registryUrl = registryUrl;
    sd.workPath = workPath;
    sd.charset = charset;
    sd.principalsFile = principalsFile;
    sd.ackTimeout = ackTimeout;
    sd.maxInactivity = maxInactivity;
    sd.superviserPeriod = superviserPeriod;
    sd.pollInterval = pollInterval;
    sd.httpPort = httpPort;
    sd.licenseCategory = licenseCategory;
    sd.licenseJndiName = licenseJndiName;
    sd.licenseTimeout = licenseTimeout;
    sd.alertInterval = alertInterval;
    // A null array stays null in the copy. Otherwise each entry becomes a new AlternateConnection
    // carrying the same url, user and password, so changing the copy's entries leaves the original
    // untouched.
    if (gatewayAlternateConnection != null) {
      sd.gatewayAlternateConnection = new AlternateConnection[gatewayAlternateConnection.length];
      for (int i=0; i < gatewayAlternateConnection.length; i++) {
        sd.gatewayAlternateConnection[i] = new AlternateConnection();
        sd.gatewayAlternateConnection[i].setUrl(gatewayAlternateConnection[i].getUrl());
        sd.gatewayAlternateConnection[i].setUser(gatewayAlternateConnection[i].getUser());
        sd.gatewayAlternateConnection[i].setPassword(gatewayAlternateConnection[i].getPassword());
      }
    }
    return sd;
  }

  public void setStandalone(boolean standalone) {
    this.standalone = standalone;
  }

  public boolean getStandalone() {
    return standalone;
  }

  public void setGatewayAlternateConnection(AlternateConnection[] gatewayAlternateConnection) {
    // The array reference itself is stored, so later changes to the caller's array show through
    // here.
    this.gatewayAlternateConnection = gatewayAlternateConnection;
  }

  public AlternateConnection[] getGatewayAlternateConnection() {
    return gatewayAlternateConnection;
  }

  public void setAlertInterval(long alertInterval) {
    this.alertInterval = alertInterval;
  }

  public long getAlertInterval() {
    return alertInterval;
  }

  @Override
  public String toString() {
    // The gateway connections and the standalone flag are left out. The raw name field is printed,
    // so an unset name appears as "null" rather than the broker instance name.
    StringBuffer sb = new StringBuffer();
    sb.append("name=").append(name).append(" ");
    sb.append("registryUrl=").append(registryUrl).append(" ");
    sb.append("workPath=").append(workPath).append(" ");
    sb.append("charset=").append(charset).append(" ");
    sb.append("principalsFile=").append(principalsFile).append(" ");
    sb.append("ackTimeout=").append(ackTimeout).append(" ");
    sb.append("maxInactivity=").append(maxInactivity).append(" ");
    sb.append("superviserPeriod=").append(superviserPeriod).append(" ");
    sb.append("pollInterval=").append(pollInterval).append(" ");
    sb.append("httpPort=").append(httpPort).append(" ");
    sb.append("licenseCategory=").append(licenseCategory).append(" ");
    sb.append("licenseJndiName=").append(licenseJndiName).append(" ");
    sb.append("licenseTimeout=").append(licenseTimeout).append(" ");
    sb.append("alertInterval=").append(alertInterval);

    return sb.toString();
  }
}
