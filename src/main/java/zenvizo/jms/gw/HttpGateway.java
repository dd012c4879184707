/*
 * Turns each HTTP GET, POST or PUT into one JMS message, sent to a queue or published to a topic
 * whose connection factory is looked up in an RMI registry. init reads the settings once into
 * fields that all requests share. doGet wraps the query parameters in an XML document, while
 * doPost and doPut pass the raw request body on. execute opens a new connection and session for
 * each request, copies the body into the configured message type, names the message from the
 * fileName template and writes a plain or templated reply. incNumber keeps the running counter for
 * the numeric file-name token in a file under the context path.
 */
package zenvizo.jms.gw;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.rmi.Naming;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.convert.CharEntity;
import zenvizo.convert.HTMLEscaper;
import zenvizo.jms.Delegate;
import zenvizo.util.Cipher;
import zenvizo.util.StringFormatter;

public class HttpGateway extends HttpServlet {

  //
  // Properties
  //

  // JMS propertias
  String host = "localhost";
  /**
   * The default port of an RMI registry.
   */
  int port = 1099;

  String user = "anonymous";
  /**
   * May hold an encoded value; execute decodes it on a request and stores the result back here, so
   * later requests use the decoded value.
   */
  String pass = "";

  /**
   * Compared exactly, and case matters, with "queue" and "topic"; null is handled as "queue".
   */
  String destinationType = "queue"; // "topic"
  String destinationName;
  /**
   * Compared exactly with the four names; null is handled as TextMessage.
   */
  String messageType = "TextMessage"; // TextMessage, BytesMessage, StreamMessage, ObjectMessage

  // File name attributes
  String fileName = "File";
  String suffix;
  /**
   * Applied only to topic connections, and only when non-empty.
   */
  String clientid;
  // %D -> replace the %D with a date formatted with dateFormat, example: File-%D.xml -> File-20071004-114900.xml
  // %h -> replace the %h with the server host
  // %r -> replace the %r with the client address, for example: File-%r.xml -> File-203.0.113.44.xml
  // %n -> replace the %n with servletName
  // %001d -> replace with a auto increment number and pad with zerus, for example: File-%001d.xml -> File-001.xml => File-002.xml ...
  //  the actual number is kept in a <servletName>.dat file in the context path

  String dateFormat = "yyyyMMdd-HHmmss";
  /**
   * Pad width taken from the digits of the numeric token; 0 means the counter is returned without
   * padding.
   */
  int numberSize;
  /**
   * The whole numeric token as it appears in fileName, for example %05d; null when fileName has
   * none, which turns the counter off.
   */
  String numberFormat;
  /**
   * The counter wraps back to 1 once it reaches this value; when the parameter is not set it stays
   * 0, and then every counter value is 1.
   */
  int maxNumber;

  // Internal attributes
  String encoding = "ISO-8859-1";
  /**
   * Built once in init from dateFormat and used for each %D.
   */
  SimpleDateFormat sdf;
  String servletName;
  String contextPath;
  ServletContext servletContext;
  boolean debug;
  /**
   * When false, every request returns at once with an empty response.
   */
  boolean enable = true;
  /**
   * Root element for GET documents; the first GET sets it to "data" when it is unset or empty.
   */
  String rootName;
  /**
   * Reply template in which %f becomes the file name; when null or empty, a plain text line is
   * sent instead.
   */
  String htmlResponse;
  String htmlError;

  /**
   * Logs each lookup made through the servlet's own method. init reads from the ServletConfig
   * directly, so its lookups are not logged here.
   */
  public String getInitParameter(String name) {
    String ret = super.getInitParameter(name);
    System.err.println("getInitParameter(" + name + ")=" + ret);
    return ret;
  }

  /**
   * Each setting keeps its field default when the parameter is absent. Numbers that fail to parse
   * are ignored in the same way.
   */
  public void init(ServletConfig config) throws ServletException {
    String s;
    if ((s = config.getInitParameter("enable")) != null) try {
      enable = Boolean.parseBoolean(s);
    } catch (Exception nfe) {
    }
    if ((s = config.getInitParameter("host")) != null) host = s;
    if ((s = config.getInitParameter("port")) != null) try {
      port = Integer.parseInt(s);
    } catch (NumberFormatException nfe) {
    }
    if ((s = config.getInitParameter("user")) != null) user = s;
    if ((s = config.getInitParameter("password")) != null) pass = s;
    if ((s = config.getInitParameter("destinationType")) != null) destinationType = s;
    if ((s = config.getInitParameter("clientid")) != null) clientid = s;
    if ((s = config.getInitParameter("destinationName")) != null) destinationName = s;
    if ((s = config.getInitParameter("messageType")) != null) messageType = s;
    if ((s = config.getInitParameter("fileName")) != null) fileName = s;
    if ((s = config.getInitParameter("suffix")) != null) suffix = s;
    if ((s = config.getInitParameter("dateFormat")) != null) dateFormat = s;
    if ((s = config.getInitParameter("maxNumber")) != null) try {
      maxNumber = Integer.parseInt(s);
    } catch (NumberFormatException nfe) {
    }
    if ((s = config.getInitParameter("encoding")) != null) encoding = s;

    // A pattern that SimpleDateFormat rejects falls back to the default pattern.
    try {
      sdf = new SimpleDateFormat(dateFormat);
    } catch (Exception e) {
      sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
    }

    try {
      servletName = config.getServletName();
      servletContext = config.getServletContext();
      // The real path of the web root; incNumber keeps its counter file there.
      contextPath = servletContext.getRealPath("/");
    } catch (Exception e) {
    }

    // Get the file pad template and size (%001d)
    try {
      int i;
      // Looks for the first % that is followed by a run of pad digits and then 'd'. When the
      // character after the run is not 'd', the search resumes at that character.
      for (int pos = 0; (pos = fileName.indexOf("%", pos)) != -1; pos = i) {
        for (i = pos + 1; i < fileName.length() && fileName.charAt(i) >= '0' && fileName.charAt(i) < '9'; i++) ;
        // A run that reaches the end of the name ends the search without a numeric token.
        if (i == fileName.length()) break;
        if (fileName.charAt(i) == 'd') {
          numberFormat = fileName.substring(pos, i + 1);
          try {
            // numberSize is the numeric value of the characters between % and d, so %05d gives 5.
            // A bare %d makes parseInt throw, which leaves numberSize at 0.
            numberSize = Integer.parseInt(fileName.substring(pos + 1, i));
          } catch (Exception ignore) {
          }
          break;
        }
      }
    } catch (Exception e) {
    }

    if ((s = config.getInitParameter("debug")) != null) try {
      debug = Boolean.parseBoolean(s);
    } catch (Exception nfe) {
    }
    if ((s = config.getInitParameter("rootName")) != null) rootName = s;
    if ((s = config.getInitParameter("response")) != null) htmlResponse = s;
    if ((s = config.getInitParameter("error")) != null) htmlError = s;
  }

  /**
   * Get the parmeters as XML document
   * HTML page:
   *   <form action="/mysevlet" method="GET">
   *     <textarea name="comment">This text goes into /mysevlet as XML</textarea>
   *     <input type="submit" value="Go"/>
   *   </form>
   * Or link it as:
   *   <a href="/mysevlet?comment=Hi%20to%20you!">/mysevlet</a>
   *
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    if (!enable) return;
    // Writes the default back to the shared field, so all later GETs use "data" too.
    if (rootName == null || rootName.length() == 0) rootName = "data";
    StringBuilder sb = new StringBuilder("<");
    sb.append(rootName).append(">\r\n");
    try {
      // Each parameter name is used as an element name exactly as given. Each value becomes one
      // element, so ?a=1&a=2 yields <a>1</a> followed by <a>2</a>.
      Map map = request.getParameterMap();
      Iterator<String> it = map.keySet().iterator();
      for (String k; it.hasNext(); ) {
        k = it.next();
        String[] t = (String[]) map.get(k);
        for (int i = 0; i < t.length; i++) {
          if (t[i] != null) {
            try {
              // The value is HTML-unescaped and then passed through CharEntity. If either step
              // throws, the value holds whatever was assigned before the failure and is still
              // appended.
              t[i] = HTMLEscaper.unescape(t[i]);
              CharEntity conv = new CharEntity();
              t[i] = (String) conv.convert(t[i]);
            } catch (Exception x) {
              System.err.println("DoGet " + x);
            }
            sb.append("  <").append(k).append(">").append(t[i]).append("</").append(k).append(">\r\n");
          } else {
            // A null value becomes an empty element such as <k/>.
            sb.append("  <").append(k).append("/>\r\n");
          }
        }
      }
    } catch (Exception ex) {
      // A failure while reading parameters still leaves a document, which is closed with the root
      // tag below and sent.
      ex.printStackTrace();
    }
    sb.append("</").append(rootName).append(">\r\n");
    // The document is encoded with the configured encoding, and execute reads it in place of the
    // request body.
    ByteArrayInputStream bais = new ByteArrayInputStream(sb.toString().getBytes(encoding));
    execute(request, response, bais);
  }

  /**
   * Execute the request and send content as JMS message
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    System.err.println("doPost " + servletName);
    if (!enable) return;
    // Passing null makes execute read the raw request body.
    execute(request, response, null);
  }

  /**
   * Execute the wrapper
   */
  public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

    System.err.println("doPut " + servletName);
    if (!enable) return;
    execute(request, response, null);
  }

  /**
   * Execute the wrapper
   */
  private void execute(HttpServletRequest request, HttpServletResponse response, InputStream input) throws IOException, ServletException {
    // Holds the reply line. It is set on success or in the catch block and printed after cleanup.
    String msg = null;

    // read all headers
    if (debug) {
      for (Enumeration en = request.getHeaderNames(); en.hasMoreElements(); ) {
        String l = (String) en.nextElement();
        String v = request.getHeader(l);
        System.err.println("==> Servlet " + servletName + ": Header [" + l + "]=[" + v + "]");
      }
    }

    // get inputstream
    InputStream inputStream = input != null ? input : request.getInputStream();

    // file name for the message
    String fn = fileName;

    // Declared as Object because it holds either a queue or a topic connection; the finally block
    // closes it through the common Connection interface.
    Object connection = null;
    Session sess = null;
    try {
      String url = "rmi://" + host + ":" + port + "/jeefs/";
      QueueSender sender = null;
      TopicPublisher publisher = null;
      if ("queue".equals(destinationType) || destinationType == null) {
        // publish in a queue
        QueueConnectionFactory factory = (QueueConnectionFactory) Naming.lookup(url + "FSQueueConnectionFactory");
        if (user == null) connection = factory.createQueueConnection();
        else {
          try {
            // If the decrypted text starts with the "WL" marker, the rest becomes the password.
            // UnsupportedOperationException leaves pass as configured.
            String p = Cipher.decrypt("WL", pass);
            if (p.startsWith("WL")) pass = p.substring(2);
          } catch (UnsupportedOperationException uoe) {
          }
          connection = factory.createQueueConnection(user, pass);
        }
        sess = ((QueueConnection) connection).createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        Queue queue = ((QueueSession) sess).createQueue(destinationName);
        sender = ((QueueSession) sess).createSender(queue);
      } else if ("topic".equals(destinationType)) {
        // publish in a topic
        TopicConnectionFactory factory = (TopicConnectionFactory) Naming.lookup(url + "FSTopicConnectionFactory");
        if (user == null) connection = factory.createTopicConnection();
        else {
          try {
            String p = Cipher.decrypt("WL", pass);
            if (p.startsWith("WL")) pass = p.substring(2);
          } catch (UnsupportedOperationException uoe) {
          }
          connection = factory.createTopicConnection(user, pass);
        }
        // The client ID is set before the session is created, because JMS allows it only before
        // any other use of the connection.
        if (clientid != null && clientid.length() > 0) ((TopicConnection) connection).setClientID(clientid);
        sess = ((TopicConnection) connection).createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
        Topic topic = ((TopicSession) sess).createTopic(destinationName);
        publisher = ((TopicSession) sess).createPublisher(topic);
      }

      Message message = null;
      int size = 0; // total file size
      int len = 0; // read bytes
      // One 4096-byte buffer is shared by all message-type branches.
      byte[] buffer = new byte[4096];
      if ("TextMessage".equals(messageType) || messageType == null) {
        // crea un text message
        message = sess.createTextMessage();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads until read returns -1, or 0, and counts the bytes in size for the success reply.
        while ((len = inputStream.read(buffer, 0, 4096)) > 0) {
          size += len;
          baos.write(buffer, 0, len);
        }
        // Decodes the whole body at once, so with ISO-8859-1 each byte becomes one character.
        String content = new String(baos.toByteArray(), encoding);
        ((TextMessage) message).setText(content);
      } else if ("BytesMessage".equals(messageType)) {
        // create a byte messages
        message = sess.createBytesMessage();
        // Body bytes go into the message chunk by chunk, with no decoding.
        while ((len = inputStream.read(buffer, 0, 4096)) > 0) {
          size += len;
          ((BytesMessage) message).writeBytes(buffer, 0, len);
        }
      } else if ("StreamMessage".equals(messageType)) {
        // create a stream message
        message = sess.createStreamMessage();
        while ((len = inputStream.read(buffer, 0, 4096)) > 0) {
          size += len;
          ((StreamMessage) message).writeBytes(buffer, 0, len);
        }

      } else if ("ObjectMessage".equals(messageType)) {
        // use an object message
        message = sess.createObjectMessage();
        // keep the serialised object as posted: only the receiver reads it
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer, 0, 4096)) > 0) {
          size += len;
          baos.write(buffer, 0, len);
        }
        Delegate.setBodyBytes(message, baos.toByteArray());
      }
      if (message != null) {
        // A file-name header replaces the whole template, and the suffix is then not added.
        if (request.getHeader("file-name") != null) // file name override
          fn = request.getHeader("file-name");
        else { // format file name

          // %n = Servlet name
          if (servletName != null) {
            // Tokens are expanded in this order: %n, %h, %r, %D, then the counter, then the
            // suffix. Every occurrence of the first four is replaced.
            int pos;
            while ((pos = fn.indexOf("%n")) != -1)
              fn = fn.substring(0, pos) + servletName + fn.substring(pos + 2);
          }

          // %h = Servlet server host
          int pos;
          // For example, File-%h with server name gw.local gives File-gw.local.
          while ((pos = fn.indexOf("%h")) != -1)
            fn = fn.substring(0, pos) + request.getServerName() + fn.substring(pos + 2);

          // %r = Client host or IP
          while ((pos = fn.indexOf("%r")) != -1)
            fn = fn.substring(0, pos) + request.getRemoteHost() + fn.substring(pos + 2);

          // %D = Date
          while ((pos = fn.indexOf("%D")) != -1)
            fn = fn.substring(0, pos) + sdf.format(new Date()) + fn.substring(pos + 2);

          // auto increment number ...
          if (numberFormat != null) {
            // Only the first occurrence of the numeric token is replaced, and each message reads
            // and rewrites the counter file once.
            pos = fn.indexOf(numberFormat);
            fn = fn.substring(0, pos) + incNumber() + fn.substring(pos + numberFormat.length());
          }

          // For example, File-%n with servlet name gw and suffix xml gives File-gw.xml.
          if (suffix != null) fn += "." + suffix;
        }
        // Covers an empty file-name header, so FileName is the servlet name in that case.
        if (fn == null || fn.length() == 0) fn = servletName;
        message.setStringProperty("FileName", fn);
        // Built from scheme, server name, port and URI; the query string is not included.
        message.setStringProperty("Url", request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getRequestURI());
        if (request.getRemoteUser() != null) message.setStringProperty("User", request.getRemoteUser());

        // send the message and return crude success statement
        if ("queue".equals(destinationType) || destinationType == null)
          sender.send(message);
        else
          publisher.publish(message);

        if (htmlResponse == null || htmlResponse.length() == 0) {
          // text response
          msg = "Message '" + fn + "' (" + size + " bytes) sent in " + messageType + " destination '" + destinationName + "'";
        } else {
          // format response
          msg = htmlResponse;
          // quoteReplacement keeps any $ or backslash in the file name literal instead of treating
          // it as a group reference.
          msg = msg.replaceAll("%f", Matcher.quoteReplacement(String.valueOf(fn)));
        }
      }
    } catch (Exception e) {

      e.printStackTrace();

      if (htmlError == null || htmlError.length() == 0) {
        // text error
        msg = "Couldn't send message '" + fn + "' in " + messageType + " destination '" + destinationName + "' - reason: " + e.toString();
      } else {
        // format error
        msg = htmlError;
        // %e receives the exception's toString and %m its message; a null message becomes the text
        // "null" through String.valueOf.
        msg = msg.replaceAll("%e", Matcher.quoteReplacement(e.toString()));
        msg = msg.replaceAll("%m", Matcher.quoteReplacement(String.valueOf(e.getMessage())));
      }
    } finally {
      try {
        // The session is closed before its connection. Close failures are ignored, so they cannot
        // replace the reply already chosen.
        if (sess != null) sess.close();
      } catch (Exception ignore) {
      }
      try {
        if (connection != null) ((Connection) connection).close();
      } catch (Exception ignore) {
      }
    }

    // Success and error replies both go out here as one line, after the JMS resources are closed.
    PrintWriter out = response.getWriter();
    out.println(msg);
    out.flush();
    out.close();

  }

  /**
   * Get the next number file, saving in a named file
   */
  private synchronized String incNumber() throws IOException {
    // The counter lives in <servletName>.dat under the context path. synchronized keeps two
    // requests to this servlet instance from reading the same value.
    File dir = new File(contextPath);
    File fp = new File(dir, servletName + ".dat");
    int num = 0;
    if (fp.exists()) {
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fp)));
      String line = br.readLine();
      br.close();
      try {
        // An empty file gives a null line, and a non-numeric line fails to parse; both make
        // parseInt throw, which restarts the count from 0.
        num = Integer.parseInt(line);
      } catch (Exception e) {
        num = 0;
      }
    }
    num++;
    // For example, with maxNumber 100 a stored 7 becomes 8, while a stored 99 becomes 100 and
    // wraps to 1.
    if (num >= maxNumber) num = 1;
    PrintWriter pw = new PrintWriter(new FileOutputStream(fp), true);
    pw.println(num);
    pw.flush();
    pw.close();
    String ret = "" + num;
    // Pads the number with '0' to numberSize when a width was given in the token.
    if (numberSize > 0) ret = StringFormatter.format(ret, numberSize, false, '0');
    return ret;
  }

}
