/*
 * A MimeMessage that keeps the Session passed to its constructor and hands it back through
 * getSession.
 */
package zenvizo.jms;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class JMimeMessage extends MimeMessage
{
  Session session;

  public JMimeMessage (Session sess)
  {
    super (sess);
    this.session = sess;
  }

  public JMimeMessage (Session sess, InputStream is) throws MessagingException
  {
    super (sess, is);
    this.session = sess;
  }

  public Session getSession ()
  {
    return session;
  }
}
