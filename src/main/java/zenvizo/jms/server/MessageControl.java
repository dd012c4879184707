/*
 * Keeps the control data for one stored message: JMS header fields, typed message properties and
 * per-consumer delivery state, held as strings in an array indexed by fixed constants. It reads
 * them from and writes them to a ".ctrl" text file next to the message file, either directly or
 * through a FileOperations object, and re-reads only when that file has changed since the last
 * load. Consumer state lives in three space-separated token lists (registered "[t-hex]", awaiting
 * acknowledgement "[t-hex:millis:tx]", acknowledged "[t-hex]"). addConsumer registers a consumer,
 * toConsumer moves it to awaiting, consumerAck moves it to acknowledged, and hasConsumers marks
 * the message consumed once every registered consumer is acknowledged.
 */
package zenvizo.jms.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import zenvizo.jms.Delegate;
import zenvizo.jms.FSSession;

/**
 * Control information about a stored message. The control information is
 * persisted in a control-file. The control file has the same base filename as the
 * associated message file, with the suffix ".ctrl".
 * <p>
 * The format in the ctrl-file is plain text:
 * <ul>
 *   <li><b>timestamp=</b><i>timestamp in millis</i></li>
 *   <li><b>delivery-mode=</b><i>message producer delivery-mode</i></li>
 *   <li><b>priority=</b><i>message priority (0-9)</i>
 *   <li><b>ttl=</b><i>time-to-live, in milliseconds</i>
 *   <li><b>redelivered=</b><i>number of redeliveries</i>
 *   <li><b>ctrl-timestamp=</b><i>modification time for control file</i>
 *   <li><b>message-id=</b><i>JMS message ID</i>
 *   <li><b>type=</b><i>JMS message type</i>
 *   <li><b>correlation-id=</b><i>JMS correlation id</i>
 *   <li><b>reply-to=</b><i>URI for replyto destination</i>
 *   <li><b>message-class=</b><i>JMS message class for info</i>
 *   <li><b>consumed=</b><i>true if consumed</i>
 *   <li><i>property-type</i><b>.</b><i>property name</i><b>=</b><i>property value</i>
 * </ul>
 *
 * <i>property-type</i> is "string-property" for a <code>String</code>,
 * "short-property" for a <code>Short</code>, "int-property" for a <code>Integer</code>,
 * "long-property" for a <code>Long</code>, "boolean-property" for a <code>Boolean</code>,
 * "byte-property" for a <code>Byte</code>, "float-property" for a <code>Float</code>
 * and "double-property" for a <code>Double</code>.
 * <p>
 *
 * @see FSSession
 */

public class MessageControl {
  // CHECKSTYLE:OFF

  static final String nl = System.getProperty("line.separator");
  /**
   * Each constant indexes both values and labels, so the two must stay in the same order;
   * labels[PRIORITY] is "priority". save writes every index from MESSAGE_ID onward generically, so
   * a field added at the end is persisted with no other change.
   */
  static final int TIMESTAMP = 0;
  static final int DELIVERY_MODE = 1;
  static final int PRIORITY = 2;
  static final int TTL = 3;
  static final int REDELIVERED = 4;
  static final int CTRL_TIMESTAMP = 5;
  static final int MESSAGE_ID = 6;
  static final int TYPE = 7;
  static final int CORRELATION_ID = 8;
  static final int REPLY_TO = 9;
  static final int MESSAGE_CLASS = 10;
  static final int CONSUMED = 11;
  static final int CONSUMER = 12;
  static final int CONSUMER_WAIT_ACK = 13;
  static final int CONSUMER_ACK = 14;
  static final int PRODUCER_ID = 15;
  static final int NOT_READY = 16;
  static final int NOT_COMMITED = 17;
  /**
   * One entry per label; null means absent, and save leaves out null entries from MESSAGE_ID
   * onward.
   */
  String[] values;
  static final String[] labels = { "timestamp", "delivery-mode", "priority", "ttl", "redelivered",
				     "ctrl-timestamp", "message-id", "type", "correlation-id", "reply-to",
				     "message-class",  "consumed", "consumer",
				     "consumer-wait-ack", "consumer-ack",
				     "producer-id",
		"not-ready", "not-commited"};
  /**
   * Static and shared by every instance: maps a temporary session's toString to the session.
   * setControlHeader adds to it, getMessageHeader reads it and isExpired removes from it.
   */
  static Map tempSessions = Collections.synchronizedMap(new HashMap());
  /**
   * Property name to typed value; being a TreeMap, save writes the properties sorted by name.
   */
  TreeMap properties;
  String path;
  String name;
  /**
   * Path of the message file; the control file is this plus ".ctrl".
   */
  String baseName;
  File ctrl;
  /**
   * lastModified of the control file at the last load; 0 until a load reads it, and load skips any
   * file not modified after this.
   */
  long loadTime;
  String tmpSub;
  String durSub;
  String tmpSubDone;
  String durSubDone;
  /**
   * Set once a line with a known label and a value is read; until then each load derives the
   * timestamp from the message file.
   */
  boolean configured = false;

  /**
   * setFile runs first because initValues builds the message id from name.
   */
  public MessageControl(File f) {
    setFile(f);
    initValues();
  }

  public MessageControl(String path, String name) {
    setFile(path, name);
    initValues();
  }

  /**
   * Called by both constructors and by reset: starts with no properties, timestamp now, redelivery
   * count "0" and a fresh "ID:"-prefixed id built from name.
   */
  private void initValues() {
    this.properties = new TreeMap();
    this.values = new String[labels.length];
    this.values[TIMESTAMP] = Long.toString(System.currentTimeMillis());
    this.values[REDELIVERED] = "0";
    this.values[MESSAGE_ID] = "ID:"+Delegate.createUniqueId(name);
  }

  /**
   * A null argument keeps the earlier field value. An absolute name is reduced to its last
   * component, so path "/q" with name "/tmp/m1" gives baseName "/q" + separator + "m1".
   */
  void setFile(String path, String name) {
    if (path != null)
      this.path = path;
    if (name != null) {
      File f = new File(name);
      if (f.isAbsolute())
	this.name = f.getName();
      else
	this.name = name;
    }
    // this.path must be non-null by now, from this call or an earlier one.
    StringBuffer sb = new StringBuffer(this.path);
    sb.append(File.separatorChar);
    sb.append(this.name);
    this.baseName = sb.toString();
  }

  /**
   * Unlike setFile(String, String), baseName here is the absolute path.
   */
  void setFile(File f) {
    this.path = f.getParent();
    this.name = f.getName();
    this.baseName = f.getAbsolutePath();
  }

  /**
   * configured and loadTime are kept, so a later load still skips an unchanged control file;
   * properties, timestamp and message id are replaced by initValues.
   */
  void reset() {
    for (int i=0;i<values.length;i++)
      values[i] = null;
    initValues();
  }

  String getName() {
    return this.name;
  }

  void load() {
    StringBuffer sb = new StringBuffer(baseName);
    sb.append(".ctrl");
    // ctrl is assigned even when the early return follows, so delete works after any load.
    this.ctrl = new File(sb.toString());
    // A missing file reports lastModified 0, which is never above loadTime, so a missing file
    // returns here.
    if (ctrl.lastModified() <= loadTime)
      return;
    this.loadTime = ctrl.lastModified();
    // Default timestamp is the message file's modification time, or now if it is missing; a
    // "timestamp=" line read below overrides it.
    if (!configured) {
      File file = new File(baseName);
      if (file.exists())
	values[0] = Long.toString(file.lastModified());
      else
	values[0] = Long.toString(System.currentTimeMillis());
    }
    LineNumberReader in = null;
    if (ctrl.exists() && ctrl.canRead()) {
      try {
	in = new LineNumberReader(new BufferedReader(new FileReader(ctrl)));
	load(in);
      } 
      catch (Exception x) { x.printStackTrace(); } 
      finally {
	try {
	  if (in != null)
	    in.close();
	} catch (IOException io) {}
      }
    }
    else {
      // Reached only when the file changed but cannot be read, leaving delete with nothing to
      // remove.
      this.ctrl = null;
    }
  }

  /**
   * Same steps as load(), except the content comes as a char array from fop.load; keep the two in
   * step.
   */
  void load(FileOperations fop) {
    StringBuffer sb = new StringBuffer(baseName);
    sb.append(".ctrl");
    this.ctrl = new File(sb.toString());
    if (ctrl.lastModified() <= loadTime)
      return;
    this.loadTime = ctrl.lastModified();
    if (!configured) {
      File file = new File(baseName);
      if (file.exists())
	values[0] = Long.toString(file.lastModified());
      else
	values[0] = Long.toString(System.currentTimeMillis());
    }
    LineNumberReader in = null;
    if (ctrl.exists() && ctrl.canRead()) {
      try {
	// Read failures from fop land in the catch below and are printed only.
	char[] content = fop.load(ctrl);
	in = new LineNumberReader(new CharArrayReader(content));
	load(in);
      } 
      catch (Exception x) { x.printStackTrace(); } 
      finally {
	try {
	  if (in != null)
	    in.close();
	} catch (IOException io) {}
      }
    }
    else {
      this.ctrl = null;
    }
  }

  /**
   * Each line is split at the first '='. A value may itself contain '=', and a
   * line with no value leaves the field unchanged. Any line, even one with an empty value, whose
   * label matches a known label marks the control as configured.
   */
  private void load(LineNumberReader in) throws IOException {
    String line = null;
    while ((line = in.readLine()) != null) {
      StringTokenizer st = new StringTokenizer(line, "=");
      String label = st.nextToken();
      boolean found = false;
      for (int i=0;i<labels.length;i++) {
	if (labels[i].equals(label)) {
	  if (st.hasMoreTokens()) {
	    // nextToken("\n") switches the delimiter so the token is the rest of the line, leading '='
	    // included, which substring(1) drops: "reply-to=a:b=c" gives "a:b=c".
	    values[i] = st.nextToken("\n").substring(1);
	    configured = true;
	  }
	  found = true;
	  break;
	}
      }
      if (!found) {
	String val = null;
	if (st.hasMoreTokens()) {
	  val  = st.nextToken("\n").substring(1);
	  String type = null;
	  // Unknown labels are typed properties: the text before the first dot is the type and the
	  // rest is the name. "int-property.count=7" gives type "int-property", namePos 13, name
	  // "count" and Integer 7; "string-property.a.b=x" keeps name "a.b".
	  int dot = label.indexOf(".");
	  int namePos = 0;
	  // A label with no dot, or starting with one, leaves type null and matches no branch below,
	  // so the line is dropped.
	  if (dot > 0) {
	    namePos = (type = label.substring(0, dot)).length()+1;
	  }
	  if ("string-property".equals(type)) {
	    properties.put(label.substring(namePos), val);
	  }
	  else if ("long-property".equals(type)) {
	    try {
	      Long lval = new Long(val);
	      properties.put(label.substring(namePos), lval);
	    } catch (Exception x) {}
	  }
	  else if ("int-property".equals(type)) {
	    try {
	      Integer ival = new Integer(val);
	      properties.put(label.substring(namePos), ival);
	    } catch (Exception x) {}
	  }
	  else if ("short-property".equals(type)) {
	    try {
	      Short ival = new Short(val);
	      properties.put(label.substring(namePos), ival);
	    } catch (Exception x) {}
	  }
	  else if ("boolean-property".equals(type)) {
	    // new Boolean gives true only for "true", ignoring case; any other text stores false.
	    Boolean bval = new Boolean(val);
	    properties.put(label.substring(namePos), bval);
	  }
	  else if ("byte-property".equals(type)) {
	    try {
	      Byte bval = new Byte(val);
	      properties.put(label.substring(namePos), bval);
	    } catch (Exception x) {}
	  }
	  else if ("float-property".equals(type)) {
	    try {
	      Float fval = new Float(val);
	      properties.put(label.substring(namePos), fval);
	    } catch (Exception x) {}
	  }
	  else if ("double-property".equals(type)) {
	    try {
	      Double dval = new Double(val);
	      properties.put(label.substring(namePos), dval);
	    } catch (Exception x) {}
	  }
	}
      }
    }
  }

  /**
   * FileWriter replaces the whole file; ctrl is set so delete can remove it later.
   */
  public void save() throws IOException {
    StringBuffer sb = new StringBuffer(baseName);
    sb.append(".ctrl");
    File file = new File(sb.toString());
    this.ctrl = file;
    BufferedWriter out = new BufferedWriter(new FileWriter(sb.toString()));
    save(out);
    // Closing flushes the buffered text; before this the file may be incomplete.
    out.close();
  }

  /**
   * Builds the text in memory and hands the chars to fop.save, so the file is written by fop
   * alone.
   */
  public void save(FileOperations fop) throws IOException {
    StringBuffer sb = new StringBuffer(baseName);
    sb.append(".ctrl");
    File file = new File(sb.toString());
    this.ctrl = file;
    CharArrayWriter out = new CharArrayWriter();
    save(out);
    out.close();
    fop.save(out.toCharArray(), file);
  }

  private void save(Writer out) throws IOException {
    // Stamped before the text is built, so the in-memory value matches what is written.
    values[CTRL_TIMESTAMP] = Long.toString(System.currentTimeMillis());
    StringBuffer cont = new StringBuffer();
    cont.append("timestamp="); 
    cont.append(Long.toString(getTimestamp())); 
    cont.append(nl);
    // The first six fields are always written, with defaults when unset: delivery mode PERSISTENT,
    // priority 4, ttl 0; an unset timestamp or ctrl-timestamp is written as 0.
    if (values[DELIVERY_MODE] != null)
      cont.append("delivery-mode=").append(values[DELIVERY_MODE]);
    else {cont.append("delivery-mode="); cont.append(Integer.toString(DeliveryMode.PERSISTENT));}
    cont.append(nl);
    if (values[PRIORITY] != null)
      cont.append("priority=").append(values[PRIORITY]);
    else {cont.append("priority="); cont.append(Integer.toString(4));}
    cont.append(nl);
    if (values[TTL] != null) 
      cont.append("ttl=").append(Long.toString(getTTL())); 
    else {cont.append("ttl="); cont.append(Long.toString(0L));}
    cont.append(nl);
    cont.append("redelivered="); 
    cont.append(Integer.toString(getRedelivered())); 
    cont.append(nl);
    cont.append("ctrl-timestamp="); 
    cont.append(Long.toString(getCtrlTimestamp())); 
    cont.append(nl);
    // Only set fields are written, so a flag cleared to null, such as not-ready, disappears from
    // the file.
    for (int i=MESSAGE_ID;i<labels.length;i++) {
      if (values[i] != null) { 
	cont.append(labels[i]).append('=').append(values[i]);
	cont.append(nl);
      }
    }
    Iterator it = properties.keySet().iterator();
    while (it.hasNext()) {
      String label = (String)it.next();
      Object val = properties.get(label);
      // The prefix comes from the value's runtime class; a value of any other class gets no prefix
      // and is not restored by load, which needs a known prefix.
      if (val instanceof String)
	cont.append("string-property.");
      else if (val instanceof Short)
	cont.append("short-property.");
      else if (val instanceof Integer)
	cont.append("int-property.");
      else if (val instanceof Long)
	cont.append("long-property.");
      else if (val instanceof Boolean)
	cont.append("boolean-property.");
      else if (val instanceof Byte)
	cont.append("byte-property.");
      else if (val instanceof Float)
	cont.append("float-property.");
      else if (val instanceof Double)
	cont.append("double-property.");
      cont.append(label).append('=');
      cont.append(val.toString()).append(nl);
    }
    String txt = cont.toString();
    out.write(txt, 0, txt.length());
  }

  public void setControlHeader(Message msg) {
    try {
      values[MESSAGE_ID] = msg.getJMSMessageID();
      values[CORRELATION_ID] = msg.getJMSCorrelationID();
      values[TYPE] = msg.getJMSType();
      Destination val;
      // The reply-to is stored as its toString; getMessageHeader parses it as colon-separated
      // name, kind, temporary flag and session key.
      if ((val = msg.getJMSReplyTo()) != null) {
	values[REPLY_TO] = val.toString();
	FSSession sess;
	// A reply-to on a temporary destination registers its session under the session's toString, so
	// a message rebuilt from the file can reattach to it.
	if ((sess = Delegate.getTempDestinationSession(val)) != null)
	  tempSessions.put(sess.toString(), sess);
      }
      values[MESSAGE_CLASS] = msg.getClass().getName();
      Enumeration en = msg.getPropertyNames();
      while (en.hasMoreElements()) {
	String label = (String)en.nextElement();
	// Message properties overwrite any earlier entries of the same name.
	properties.put(label, msg.getObjectProperty(label));
      }
    } catch (JMSException x) { x.printStackTrace(); }
  }

  /**
   * Copies only set fields onto msg and returns the same object.
   */
  public Message getMessageHeader(Message msg) {
    try {
      if (values[TIMESTAMP] != null)
	msg.setJMSTimestamp(getTimestamp());
      if (values[DELIVERY_MODE] != null)
	msg.setJMSDeliveryMode(getDeliveryMode());
      if (values[PRIORITY] != null)
	msg.setJMSPriority(getPriority());
      // Any recorded redelivery marks the message redelivered.
      msg.setJMSRedelivered(getRedelivered() > 0);
      if (values[MESSAGE_ID] != null)
	msg.setJMSMessageID(values[MESSAGE_ID]);
      if (values[TYPE] != null)
	msg.setJMSType(values[TYPE]);
      if (values[CORRELATION_ID] != null)
	msg.setJMSCorrelationID(values[CORRELATION_ID]);
      if (values[REPLY_TO] != null) {
	// dn is the destination name, dt its kind (anything but "queue" is a topic) and tmp the
	// temporary flag; "orders:queue:false" gives createQueue("orders").
	StringTokenizer st = new StringTokenizer(values[REPLY_TO], ":");
	String dn = st.nextToken();
	String dt = st.nextToken();
	String tmp = st.nextToken();
	// For "r1:topic:true:S1" the key offset is 2 + 5 + 4 + 3 = 14, so the key is "S1".
	if ("true".equals(tmp)) {
	  // The rest, ':' included, is the key stored in tempSessions by setControlHeader.
	  FSSession se = (FSSession)tempSessions.get(values[REPLY_TO].substring(dn.length() + dt.length() + tmp.length() + 3));
	  if ("queue".equals(dt))
	    msg.setJMSReplyTo(Delegate.createTemporaryQueue(dn, se));
	  else
	    msg.setJMSReplyTo(Delegate.createTemporaryTopic(dn, se));
	}
	else {
	  if ("queue".equals(dt))
	    msg.setJMSReplyTo(Delegate.createQueue(dn));
	  else
	    msg.setJMSReplyTo(Delegate.createTopic(dn));
	}
      }
      Iterator it = properties.keySet().iterator();
      while (it.hasNext()) {
	String label = (String)it.next();
	msg.setObjectProperty(label, properties.get(label));
      }
      // The count starts at 1 on first delivery: 0 redeliveries gives 1.
      msg.setIntProperty("JMSXDeliveryCount", getRedelivered()+1);
    } catch (JMSException x) { x.printStackTrace(); }
    return msg;
  }

  /**
   * A ttl or timestamp of 0 means the message never expires. It expires only when elapsed time
   * exceeds ttl: timestamp 1000 and ttl 500 expire at 1501, not at 1500.
   */
  public boolean isExpired() {
    long ttl = getTTL();
    long timestamp = getTimestamp();
    if (ttl == 0 || timestamp == 0)
      return false;
    if (System.currentTimeMillis() - timestamp > ttl) {
      // An expired message with a temporary reply-to drops its session from the shared map; the
      // fourth colon-separated token is the key.
      if (values[REPLY_TO] != null) {
	StringTokenizer st = new StringTokenizer(values[REPLY_TO], ":");
	st.nextToken();
	st.nextToken();
	String tmp = st.nextToken();
	if ("true".equals(tmp)) {
	  tempSessions.remove(st.nextToken());
	}
      }
      return true;
    }
    return false;
  }

  public void setTTL(long val) {
    values[TTL] = Long.toString(val);
  }

  public void setTimestamp(long val) {
    values[TIMESTAMP] = Long.toString(val);
  }

  public void setDeliveryMode(int val) {
    values[DELIVERY_MODE] = Integer.toString(val);
  }

  public void setPriority(int val) {
    values[PRIORITY] = Integer.toString(val);
  }

  /**
   * Increments the stored count; the field must hold an integer, which initValues ensures with
   * "0".
   */
  public void setRedelivered() {
    int val = Integer.parseInt(values[REDELIVERED]);
    values[REDELIVERED] = Integer.toString(++val);
  }


  public void setMessageClass(String val) {
    values[MESSAGE_CLASS] = val;
  }

  public String getMessageClass() {
    return values[MESSAGE_CLASS];
  }

  public void setConsumed(String val) {
    values[CONSUMED] = val;
  }

  public String getConsumed() {
    return values[CONSUMED];
  }

  /**
   * Each numeric getter reads an absent field as 0; for delivery mode this differs from the
   * PERSISTENT that save writes when unset.
   */
  public long getTTL() {
    if (values[TTL] == null)
      return 0;
    return Long.parseLong(values[TTL]);
  }

  public String getMessageId() {
    return values[MESSAGE_ID];
  }

  public long getTimestamp() {
    if (values[TIMESTAMP] == null)
      return 0;
    return Long.parseLong(values[TIMESTAMP]);
  }

  public long getCtrlTimestamp() {
    if (values[CTRL_TIMESTAMP] == null)
      return 0;
    return Long.parseLong(values[CTRL_TIMESTAMP]);
  }
  
  public int getDeliveryMode() {
    if (values[DELIVERY_MODE] == null)
      return 0;
    return Integer.parseInt(values[DELIVERY_MODE]);
  }
  
  public int getPriority() {
    if (values[PRIORITY] == null)
      return 0;
    return Integer.parseInt(values[PRIORITY]);
  }
  
  public int getRedelivered() {
    if (values[REDELIVERED] == null)
      return 0;
    return Integer.parseInt(values[REDELIVERED]);
  }

  public void setProducerID(String id) {
    values[PRODUCER_ID] = id;
  }

  public String getProducerID() {
    return values[PRODUCER_ID];
  }

  /**
   * false clears the field so save omits it; isReady checks only for null, so any stored text,
   * even "false" read from a file, counts as not ready.
   */
  public void setNotReady(boolean how) {
    if (!how)
      values[NOT_READY] = null;
    else
      values[NOT_READY] = "true";
  }

  public boolean isReady() {
    return values[NOT_READY] == null;
  }

  public void setNotCommited(boolean how) {
    if (!how)
      values[NOT_COMMITED] = null;
    else
      values[NOT_COMMITED] = "true";
  }

  public boolean isCommited() {
    return values[NOT_COMMITED] == null;
  }

  /**
   * Usable only while consumed, not-commited and not-ready are all absent; any stored value in one
   * of them blocks use.
   */
  public boolean isUsable() {
    return values[CONSUMED] == null && values[NOT_COMMITED] == null && values[NOT_READY] == null;
  }

  public void setProperty(String name, Object val)  {
    properties.put(name, val);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  /**
   * Returns the live map, so changes appear in the next save.
   */
  public TreeMap getProperties() {
    return properties;
  }

  /**
   * Token form is "[type-hex]": type 'D' with hash 255 gives "[D-0000000ff]". The search includes
   * the type, so the same hash with another type is added as a separate entry.
   */
  public synchronized boolean addConsumer(int hash, char type) {
    StringBuffer sub = new StringBuffer("[");
    sub.append(type);
    sub.append('-');
    sub.append(toHex(hash));
    sub.append(']');
    String addConsumer = sub.toString();

    if (values[CONSUMER] != null && values[CONSUMER].indexOf(addConsumer) != -1)
      // we already added him
      return false;

    StringBuffer sb = new StringBuffer();
    if (values[CONSUMER] != null) {
      sb.append(values[CONSUMER]);
      sb.append(' ');
    }
    sb.append(addConsumer);
    values[CONSUMER] = sb.toString();
    return true;
  }

  /**
   * Matches type and hash; hasConsumer(int) matches the hash alone.
   */
  synchronized boolean hasConsumer(int hash, char type) {
    if (values[CONSUMER] == null)
      return false;
    StringBuffer sub = new StringBuffer("[");
    sub.append(type);
    sub.append('-');
    sub.append(toHex(hash));
    sub.append(']');
    String addConsumer = sub.toString();
    return values[CONSUMER].indexOf(addConsumer) != -1;
  }

  /**
   * Token hex lies between "[t-" (3 chars) and the closing ']', so this suits only the registered
   * and acknowledged lists, whose tokens carry no ':'. The parameter shadows the field.
   */
  private synchronized boolean containsConsumer(int hash, String values) {
    if (values != null) {
      String which = toHex(hash);
      StringTokenizer st = new StringTokenizer(values);
      int i = 0;
      while (st.hasMoreTokens()) {
	String tok = st.nextToken();
	if (tok.substring(3, tok.length()-1).equals(which)) {
	  return true;
	}
      }
    }
    return false;
  }

  synchronized boolean hasConsumer(int hash) {
    return containsConsumer(hash, values[CONSUMER]);
  }

  synchronized boolean isConsumerAknowledged(int hash) {
    return containsConsumer(hash, values[CONSUMER_ACK]);
  }

  /**
   * Plain substring search, so id should be a full token such as "[T-0000000ff]".
   */
  synchronized boolean isConsumerAknowledged(String id) {
    return values[CONSUMER_ACK] != null && values[CONSUMER_ACK].indexOf(id) != -1;
  }

  /**
   * An acknowledged consumer cannot be removed. Otherwise the hash is dropped from the registered
   * and awaiting lists; true only when it was registered.
   */
  public synchronized boolean removeConsumer(int hash) {
    boolean didit = false;
    if (isConsumerAknowledged(hash))
      return false;
    if (values[CONSUMER] != null) {
      StringBuffer sb = new StringBuffer();
      String which = toHex(hash);
      StringTokenizer st = new StringTokenizer(values[CONSUMER]);
      int i = 0;
      while (st.hasMoreTokens()) {
	String tok = st.nextToken();
	if (tok.substring(3, tok.length()-1).equals(which)) {
	  didit = true;
	  continue;
	}
	// i counts kept tokens, so spaces go only between them.
	if (i++ > 0)
	  sb.append(' ');
	sb.append(tok);
      }
      values[CONSUMER] = sb.toString();
      // An empty list is stored as null, which every check here reads as none.
      if (values[CONSUMER].length() == 0)
	values[CONSUMER] = null;
    }
    if (values[CONSUMER_WAIT_ACK] != null) {
      StringBuffer sb = new StringBuffer();
      String which = toHex(hash);
      StringTokenizer st = new StringTokenizer(values[CONSUMER_WAIT_ACK]);
      int i = 0;
      while (st.hasMoreTokens()) {
	String tok = st.nextToken();
	String id = null;
	// Awaiting tokens look like "[t-hex:millis:tx]", so the id runs from offset 3 to the first
	// ':'.
	int sep = tok.indexOf(":");
	if (sep > 0)
	  id = tok.substring(3, sep);
	else
	  id = tok.substring(3, id.length()-1);
	if (id.equals(which)) {
	  continue;
	}
	if (i++ > 0)
	  sb.append(' ');
	sb.append(tok);
      }
      values[CONSUMER_WAIT_ACK] = sb.toString();
      if (values[CONSUMER_WAIT_ACK].length() == 0)
	values[CONSUMER_WAIT_ACK] = null;
    }
    return didit;
  }

  /**
   * Returns true when the message should go to this consumer: it must be registered and not yet
   * acknowledged under this type. Its awaiting entry is then created or refreshed with the current
   * time and tx.
   */
  public synchronized boolean toConsumer(int hash, char type, int tx) {
    boolean hasConsumer = containsConsumer(hash, values[CONSUMER]);
    if (!hasConsumer)
      return false;
    // add to pending confirm
    // if we have confirmed it already then this is a redelivery and we should NOT deliver
    StringBuffer sb = new StringBuffer();
    sb.append('[');
    sb.append(type);
    sb.append('-');
    sb.append(toHex(hash));
    sb.append(']');
    String which = sb.toString();
    if (values[CONSUMER_ACK] != null && values[CONSUMER_ACK].indexOf(which) != -1)
      // yes have confirmed, do not deliver again
      return false;
    // The buffer is reused for the rebuilt awaiting list, and which becomes the bare hex.
    sb.setLength(0);
    which = toHex(hash);
    boolean didit = false;
    if (values[CONSUMER_WAIT_ACK] != null) {
      // In any case at least add to "pending confirm"
      StringTokenizer st = new StringTokenizer(values[CONSUMER_WAIT_ACK]);
      int i = 0;
      while (st.hasMoreTokens()) {
	String tok = st.nextToken();
	if (i++ > 0)
	  sb.append(' ');
	// Only the first entry for this hash is rewritten; any later ones are copied unchanged.
	if (!didit) {
	  int sep = tok.indexOf(":");
	  String id = tok.substring(3, sep);
	  if (id.equals(which)) {
	    didit = true;
	    // Update 
	    StringBuffer upd = new StringBuffer();
	    upd.append('[');
	    upd.append(type);
	    upd.append('-');
	    upd.append(toHex(hash));
	    upd.append(':');
	    upd.append(Long.toString(System.currentTimeMillis()));
	    upd.append(':');
	    upd.append(Integer.toString(tx));
	    upd.append(']');
	    tok = upd.toString();
	  }
	}
	sb.append(tok);
      }
    }
    // When the list was null this leaves a leading space, which StringTokenizer skips on every
    // later read; e.g. hash 255, type 'Q', tx 0 at 5000 appends "[Q-0000000ff:5000:0]".
    if (!didit) {
      // add it 
      sb.append(' ');
      sb.append('[');
      sb.append(type);
      sb.append('-');
      sb.append(toHex(hash));
      sb.append(':');
      sb.append(Long.toString(System.currentTimeMillis()));
      sb.append(':');
      sb.append(Integer.toString(tx));
      sb.append(']');
    }
    values[CONSUMER_WAIT_ACK] = sb.toString();
    return  true;
  }

  /**
   * Removes the awaiting entries for hash and records "[type-hex]" as acknowledged, taking the
   * type from the char after '['. With no awaiting entry nothing is recorded.
   */
  public synchronized void consumerAck(int hash) {
    char type = 0;
    if (values[CONSUMER_WAIT_ACK] != null) {
      StringBuffer sb = new StringBuffer();
      String which = toHex(hash);
      StringTokenizer st = new StringTokenizer(values[CONSUMER_WAIT_ACK]);
      int i = 0;
      while (st.hasMoreTokens()) {
	String tok = st.nextToken();
	String id = null;
	int sep = tok.indexOf(":");
	if (sep > 0)
	  id = tok.substring(3, sep);
	else
	  id = tok.substring(3, id.length()-1);
	if (id.equals(which)) {
	  type = tok.charAt(1);
	  continue;
	}
	if (i++ > 0)
	  sb.append(' ');
	sb.append(tok);
      }
      values[CONSUMER_WAIT_ACK] = sb.toString();
      if (values[CONSUMER_WAIT_ACK].length() == 0)
	values[CONSUMER_WAIT_ACK] = null;
    }
    if (type != 0) {
      StringBuffer sb = new StringBuffer();
      if (values[CONSUMER_ACK] != null) {
	sb.append(values[CONSUMER_ACK]);
	sb.append(' ');
      }
      sb.append('[');
      sb.append(type);
      sb.append('-');
      sb.append(toHex(hash));
      sb.append(']');
      values[CONSUMER_ACK] = sb.toString();
    }
  }

  synchronized boolean hasConsumersToAck() {
    return values[CONSUMER_WAIT_ACK] != null;
  }

  /**
   * While false is not returned, consumers remain to be served. Returning false also sets consumed
   * to "true", which makes isUsable false.
   */
  public synchronized boolean hasConsumers() {
    if (values[CONSUMER] == null)
      // NO subscribers at all
      return false;
    else if (values[CONSUMER_ACK] == null)
      // No confirms
      return true;
    else if (values[CONSUMER_WAIT_ACK] != null)
      // still has "pending" confirms
      return true;
    // has all confirmed, then there is no more subscribers
    // check 
    StringTokenizer st = new StringTokenizer(values[CONSUMER]);
    // Each registered token is searched verbatim in the acknowledged list, so the acknowledgement
    // must carry the same type char.
    while (st.hasMoreTokens()) {
      String cons = st.nextToken();
      if (values[CONSUMER_ACK].indexOf(cons) == -1)
	return true;
    }
    // does not have any subscriber, no more needed
    values[CONSUMED] = "true";
    return false;
  }
  
  /**
   * Drops registered consumers of type 'T' with no acknowledgement and returns true if any went;
   * their awaiting entries are left as they are.
   */
  synchronized boolean cleanTemporaryConsumers() {
    if (values[CONSUMER] == null)
      return false;
    StringBuffer sb = new StringBuffer();
    StringTokenizer st = new StringTokenizer(values[CONSUMER]);
    boolean done = false;
    int i = 0;
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      if (tok.charAt(1) == 'T' && !isConsumerAknowledged(tok)) {
	done = true;
	continue;
      }
      if (i++ > 0)
	sb.append(' ');
      sb.append(tok);
    }
    values[CONSUMER] = sb.toString();
    if (values[CONSUMER].length() == 0)
      values[CONSUMER] = null;
    return done;
  }
  
  /**
   * Removes due entries from the awaiting list and returns their hashes, or null if none. An entry
   * stays only when to is nonzero and it is younger than to or has a nonzero tx, so to 0 returns
   * every entry. With to 30000 and now 40000, an entry stamped 1000 with tx 0 is returned; one
   * with tx 3 stays.
   */
  synchronized int[] redeliverConsumers(int to) {
    if (values[CONSUMER_WAIT_ACK] == null)
      return null;
    long time = System.currentTimeMillis();
    StringTokenizer st = new StringTokenizer(values[CONSUMER_WAIT_ACK]);
    StringBuffer sb = new StringBuffer();
    ArrayList red = new ArrayList();
    int i = 0;
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      int sep = tok.indexOf(":");
      int sep2 = tok.lastIndexOf(":");
      String ts = tok.substring(sep+1, sep2);
      long dt = Long.parseLong(ts);
      String sto = tok.substring(sep2+1, tok.length()-1);
      int tx = Integer.parseInt(sto);
      if (to != 0 && (time-dt <= to || tx != 0)) {
	if (i++ > 0)
	  sb.append(' ');
	sb.append(tok);
      }
      else {
	// Registrations are left in place, so toConsumer can record these hashes again.
	int id = fromHex(tok.substring(3, sep));
	red.add(new Integer(id));
      }
    }
    values[CONSUMER_WAIT_ACK] = sb.toString();
    if (values[CONSUMER_WAIT_ACK].length() == 0)
      values[CONSUMER_WAIT_ACK] = null;
    int sz = red.size();
    if (sz > 0) {
      int[] didit = new int[sz];
      for (int i1=0;i1<sz;i1++) {
	didit[i1] = ((Integer)red.get(i1)).intValue();
      }
      return didit;
    }
    return null;
  }
  
  /**
   * The hash must be registered; all its awaiting entries are removed, and true means at least one
   * was.
   */
  synchronized boolean redeliverConsumer(int hash) {
    if (values[CONSUMER_WAIT_ACK] == null)
      return false;
    if (!hasConsumer(hash))
      return false;
    StringBuffer sb = new StringBuffer();
    StringTokenizer st = new StringTokenizer(values[CONSUMER_WAIT_ACK]);
    String which = toHex(hash);
    boolean done = false;
    int i = 0;
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      int sep = tok.indexOf(":");
      String id = tok.substring(3, sep);
      if (id.equals(which)) {
	done = true;
	continue;
      }
      if (i++ > 0)
	sb.append(' ');
      sb.append(tok);
    }
    values[CONSUMER_WAIT_ACK] = sb.toString();
    if (values[CONSUMER_WAIT_ACK].length() == 0)
      values[CONSUMER_WAIT_ACK] = null;
    return done;
  }
  
  public boolean isConfigured() {
    return configured;
  }

  /**
   * Same path load and save use.
   */
  public String getControlFileName() {
    return new String(baseName+".ctrl");
  }

  public String getMessageName() {
    return name;
  }

  public String getBaseName() {
    return baseName;
  }

  public synchronized String getConsumers() {
    return values[CONSUMER];
  }

  public synchronized String getConsumersAck() {
    return values[CONSUMER_ACK];
  }

  /**
   * Removes the control file set by the last load or save; false when neither has run or the file
   * is absent.
   */
  public boolean delete() {{
    if (ctrl!=null)
      return ctrl.delete();
    return false;
  }}

  long getLoadTime() {
    return loadTime;
  }

  public String toString() {
    return getControlFileName();
  }

  /**
   * Result is always nine hex digits: 255 gives "0000000ff", -1 gives 1 + 2147483648 =
   * "080000001", and Integer.MIN_VALUE gives 4294967296 = "100000000", which is why nine digits
   * are kept.
   */
  static String toHex(int hash) {
    long lhash = (long)hash&0xffffffff;
    // Negative hashes are stored as their magnitude plus 2147483648, so the
    // highest bit marks the sign and fromHex can restore the value.
    if (hash < 0)
      lhash = 0L-hash+2147483648L;
    else
      lhash = hash;
    String hex = Long.toHexString(lhash);
    int sz = hex.length();
    StringBuffer sb = new StringBuffer();
    for (int i=sz;i<9;i++) {
      sb.append('0');
    }
    sb.append(hex);
    return sb.toString();
  }

  /**
   * Undoes toHex: "080000001" is 2147483649, minus 2147483648 gives 1, so -1. toHex never yields
   * exactly 2147483648, so the else branch sees only values that fit an int; "100000000" wraps
   * back to Integer.MIN_VALUE.
   */
  static int fromHex(String hex) {
    int hash = 0;
    long lhash = Long.parseLong(hex, 16);
    if (lhash > 2147483648L) {
      hash = 0-(int)(lhash-2147483648L);
    }
    else {
      hash = Integer.parseInt(hex, 16);
    }
    return hash;
  }

  /**
   * Interactive round-trip check: each input line is parsed as a decimal int and its toHex and
   * fromHex results are printed; a non-numeric line throws and ends the loop.
   */
  public static void main(String[] args) throws Exception {
    System.err.println("MAX:"+Integer.MAX_VALUE);
    System.err.println("MIN:"+Integer.MIN_VALUE);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    System.out.print("cmd>");
    String line = null;
    while ((line  = in.readLine()) != null) {
      int val = Integer.parseInt(line);
      String hex = toHex(val);
      System.err.println("Hex:"+hex);
      System.err.println("Val:"+fromHex(hex));
      System.out.print("cmd>");
    }
  }

  // CHECKSTYLE:ON

}

// __EOF__
