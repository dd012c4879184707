/*
 * Pairs a listener class name with an array of configuration properties, and can be serialized.
 * clone produces a separate instance: the name goes through the setter, and the properties are
 * copied with ConfigProperty.arrayClone.
 */
package zenvizo.jms.server.conf;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;

public class WriteComplete implements Serializable {

  static final long serialVersionUID = -4236235284585027927L;

  String listenerClass;
  ConfigProperty[] configProperty;


  public void setListenerClass(String listenerClass) {
    // The argument must not be null, because new String(null) throws NullPointerException. clone
    // passes the current value, so cloning an instance whose listener class was never set throws
    // as well.
    this.listenerClass = new String(listenerClass);
  }
  
  public String getListenerClass() {
    return listenerClass;
  }

  public void setConfigProperty(ConfigProperty[] configProperty) {
    this.configProperty = configProperty;
  }
  
  public ConfigProperty[] getConfigProperty() {
    return configProperty;
  }

  
  public Object clone() {
    WriteComplete wc = new WriteComplete();
    wc.setListenerClass(getListenerClass());
    wc.setConfigProperty(ConfigProperty.arrayClone(getConfigProperty()));
    return wc;
  }
}
