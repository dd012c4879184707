package zenvizo.jms.gw;

import java.io.Serializable;

import zenvizo.jms.server.conf.WriteComplete;

/**
 * Pour les endpoints mailer :
 * mailer:smtp://host#from=&to=&port=&
 */
public class MailEndpointDefinition
extends EndpointDefinition
implements Serializable {
  static final long serialVersionUID = 5988475320954998829L;

  /**
   * Upper bound for setMaxMailreaderThread. It is public and not final, so a change here affects
   * only later calls to the setter, never values already stored.
   */
  public static int MAX_READER_THREAD = 16;

  /**
   * The SMTP host name
   */
  String smtpHost;
  /**
   * The sender (From) field
   */
  String from;
  /**
   * The recipient(To) field
   */
  String to;
  /**
   * The subject (empty by default)
   */
  String subject = "";
  /**
   * The text message body (could be <b>null</b>)
   */
  String text;
  /**
   * If send as an inline message or as an attachment (default)
   */
  boolean inBody;

  /**
   * Pour traiter mail (reader)
   */
  String host;
  /**
   * -1 si non renseigne
   */
  int port = -1;
  /**
   * pop3 ou imap
   */
  String proto = "pop3";
  /**
   * Mailbox
   */
  String mbox = "INBOX";

  /**
   * Supprime les mails apres lecture
   */
  boolean deleteOnRead = true;
  /**
   * Regles pour les filtres
   */
  MailFilter[] mailFilter;
  /**
   * Classe pour simplifier l'acces
   */
  String mailAccountClass;
  /**
   * Reader thread count, kept between 1 and MAX_READER_THREAD by its setter; a value of 20 is
   * stored as 16, and 0 or a negative value is stored as 1.
   */
  int maxMailreaderThread = 1;
  boolean useRfc822;

  public MailEndpointDefinition() {
    super();
  }

  // sender ///////////////////////////////////////////////////////////

  public String getSmtpHost() {
    return smtpHost;
  }

  public void setSmtpHost(String s) {
    smtpHost = s;
  }

  public String getTo() {
    return to;
  }

  public void setTo(String s) {
    to = s;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String s) {
    from = s;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String s) {
    subject = s;
  }

  public String getText() {
    return text;
  }

  public void setText(String s) {
    text = s;
  }

  public boolean getInBody() {
    return inBody;
  }

  public void setInBody(boolean b) {
    inBody = b;
  }

  // reader ////////////////////////////////////////////////////////////

  public String getHost() {
    return host;
  }

  public void setHost(String h) {
    host = h;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int p) {
    port = p;
  }

  /**
   * Protocol (pop3 or imap)
   *
   * @param   x pop3 default
   */
  public void setProto(String x) {
    // Any value other than "pop3" or "imap", null included, is ignored and the current protocol is
    // kept, so a wrong value never reaches the reader.
    if ("pop3".equals(x) || "imap".equals(x)) {
      proto = x;
    }
  }

  public String getProto() {
    return proto;
  }

  public String getMbox() {
    return mbox;
  }

  public void setMbox(String s) {
    // A null or empty name is ignored, so the mailbox keeps its last value, "INBOX" by default.
    if (s != null && s.length() > 0) {
      this.mbox = s;
    }
  }

  public MailFilter[] getMailFilter() {
    return mailFilter;
  }

  public void setMailFilter(MailFilter[] s) {
    mailFilter = s;
  }

  public void setDeleteOnRead(boolean x) {
    deleteOnRead = x;
  }

  public boolean getDeleteOnRead() {
    return deleteOnRead;
  }

  public String getMailAccountClass() {
    return mailAccountClass;
  }

  public void setMailAccountClass(String s) {
    mailAccountClass = s;
  }

  public int getMaxMailreaderThread() {
    return maxMailreaderThread;
  }

  public void setMaxMailreaderThread(int n) {
    // Clamps instead of rejecting: the stored count always ends up in the range
    // 1..MAX_READER_THREAD.
    if (n > MAX_READER_THREAD) {
      n = MAX_READER_THREAD;
    } else if (n < 1) {
      n = 1;
    }
    this.maxMailreaderThread = n;
  }

  public boolean isUseRfc822() {
    return useRfc822;
  }
  
  public void setUseRfc822(boolean b) {
    this.useRfc822 = b;
  }


  // misc ///////////////////////////////////////////////////////////////

  /**
   * ne compare que ce qui est significatif.
   */
  @Override
  public boolean equals(Object o) {
    // Compares only the fields tested below. inBody, mailFilter and maxMailreaderThread are left
    // out, so two definitions that differ only there are equal.
    if (o == null || !(o instanceof MailEndpointDefinition)) {
	    return false;
    }
    MailEndpointDefinition c = (MailEndpointDefinition) o;
    // The fields kept by the parent class must match first.
    if (!super.equals(c)) {
	    return false;
    }

    if ((smtpHost == null) ? (c.getSmtpHost() != null) : !smtpHost.equals(c.getSmtpHost())) {
	    return false;
    }
    if ((from == null) ? (c.getFrom() != null) : !(from.equals(c.getFrom()))) {
	    return false;
    }
    if ((to == null) ? (c.getTo() != null) : !to.equals(c.getTo())) {
	    return false;
    }
    if ((subject == null) ? (c.getSubject() != null) : !subject.equals(c.getSubject())) {
	    return false;
    }
    if ((text == null) ? (c.getText() != null) : !text.equals(c.getText())) {
	    return false;
    }

    if ((host == null) ? (c.getHost() != null) : !host.equals(c.getHost())) {
	    return false;
    }
    if (port != c.getPort()) {
	    return false;
    }
    if ((proto == null) ? (c.getProto() != null) : !proto.equals(c.getProto())) {
	    return false;
    }
    if ((mbox == null) ? (c.getMbox() != null) : !mbox.equals(c.getMbox())) {
	    return false;
    }
    if (deleteOnRead != c.getDeleteOnRead()) {
	    return false;
    }
    if (useRfc822 != c.isUseRfc822()) {
	    return false;
    }
    
    if ((mailAccountClass == null) ? (c.getMailAccountClass() != null) : !mailAccountClass
        .equals(c.getMailAccountClass())) {
	    return false;
    }

    return true;

  }

  @Override
  public Object clone() {
    // Builds a new object through the setters, so setProto and setMbox apply their checks to the
    // copied values as well.
    MailEndpointDefinition ed = new MailEndpointDefinition();
    ed.setUrl(this.getUrl());
    ed.setUser(getUser());
    ed.setPassword(getPassword());
    ed.setAutoEnable(getAutoEnable());
    ed.setDeleteOnRead(getDeleteOnRead());
    if (getWriteComplete() != null) {
      // The write-complete settings get their own copy, so a change on the clone does not reach
      // this definition.
      ed.setWriteComplete((WriteComplete) getWriteComplete().clone());
    }

    if (getSufficient() != null) {
      boolean[] bb = new boolean[getSufficient().length];
      for (int i = 0; i < bb.length; i++) {
	      bb[i] = getSufficient()[i];
      }
      ed.setSufficient(bb);
    }

    if (getFilter() != null) {
      String[] ff = new String[getFilter().length];
      for (int i = 0; i < ff.length; i++) {
	      ff[i] = getFilter()[i];
      }
      ed.setFilter(ff);
    }
    ed.setSmtpHost(this.smtpHost);
    ed.setFrom(this.from);
    ed.setTo(this.to);
    ed.setSubject(this.subject);
    ed.setText(this.text);
    ed.setInBody(this.inBody);
    ed.setHost(this.host);
    ed.setPort(this.port);
    ed.setProto(this.proto);
    ed.setMbox(this.mbox);

    if (this.mailFilter != null) {
      MailFilter mf[] = new MailFilter[this.mailFilter.length];
      for (int i = 0; i < mf.length; i++) {
	      // Each filter is copied, so editing a filter on the clone leaves this definition
	      // unchanged. A null element in the array throws here.
	      mf[i] = (MailFilter) this.mailFilter[i].clone();
      }
      ed.setMailFilter(mf);
    }
    ed.setMailAccountClass(mailAccountClass);
    ed.setUseRfc822(this.isUseRfc822());
    ed.maxMailreaderThread = this.maxMailreaderThread;
    return ed;
  }

}
