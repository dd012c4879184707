/*
 * Administered factory that creates FSQueueConnection objects for one normalized URL, with or
 * without credentials. It can be bound in JNDI through a Reference that FSObjectFactory resolves.
 */
package zenvizo.jms;

import java.io.Serializable;
import java.rmi.Remote;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import zenvizo.util.URLParser;

/** The JMS administered queue connection factory. */ 
public class FSQueueConnectionFactory 
  implements QueueConnectionFactory, Serializable, Remote, Referenceable {
  static final long serialVersionUID = 863090369957697002L;
  
  String url;
  Reference reference;

  FSQueueConnectionFactory(String url) {
    try {
      URLParser parsed = new URLParser(url);
      String file = parsed.getFile();
      // The URL must name the FSQueueSession endpoint: a file part of /jms gives the URL plus
      // /FSQueueSession, while a URL already ending in / gets only FSQueueSession appended.
      if(!file.endsWith("FSQueueSession")) {
	StringBuffer sb = new StringBuffer(url);
	if(!url.endsWith("/"))
	  sb.append('/');
	sb.append("FSQueueSession");
	this.url = sb.toString();
      } else
	this.url = url;
    } catch(Exception x) {
      this.url = url;
    }
  }

  @Override
  public QueueConnection createQueueConnection() throws JMSException {
    return new FSQueueConnection(url,null,null);
  }

  public Connection createConnection() throws JMSException {
    return new FSQueueConnection(url,null,null);
  }

  @Override
  public QueueConnection createQueueConnection(String userName,String password)
    throws JMSException {

    return new FSQueueConnection(url,userName,password);
  }

  public Connection createConnection(String userName,String password)
    throws JMSException {

    return new FSQueueConnection(url,userName,password);
  }

  @Override
  public Reference getReference() {
    // Built once and cached, carrying the URL as a string address of type url.
    if(reference == null) {
      StringRefAddr rad = new StringRefAddr("url",url);
      reference = new Reference(getClass().getName(),rad,
				FSObjectFactory.class.getName(),null);
    }
    return reference;
  }

}
