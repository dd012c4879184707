/*
 * Sends one gateway message, either a byte array or a file, to the HTTP endpoint named in the
 * gateway's write-to settings, then tells an optional write-complete listener about it.
 * sendMessage hands the message to one of the two put overloads. Each opens a connection through
 * connectGetClient (for GET, with a query string built from the parsed record) or connectClient,
 * writes the body only for PUT or POST, then reads and logs the reply. Per-file properties Url,
 * User and Password override the configured ones, and credentials reach the JVM-wide authenticator
 * through a thread-local. I/O failures set the error state and go to a rate-limited log.
 */
package zenvizo.jms.gw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Properties;

import javax.jms.JMSException;

import zenvizo.jms.MailMessage;
import zenvizo.jms.server.WriteCompleteListener;
import zenvizo.jms.server.WriteCompletedEvent;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.tools.HttpAuthenticator;
import zenvizo.util.FileContent;

public class HttpClient extends AbstractClient
  {
  /**
   * Field initializers run after super(cfg) returns, so this reads srvConfig as the superclass
   * constructor left it.
   */
  HttpEndpointDefinition config = (HttpEndpointDefinition) srvConfig.getWriteTo();
  PrintWriter out ;
  /**
   * Time of the last error entry written by log; zero means none has been written yet.
   */
  long timeError;

  HttpClient(GatewayDefinition cfg, int w) throws FatalException
    {
    super(cfg) ;
    // A missing endpoint or host fails construction with FatalException, and getClone turns that
    // into null.
    checkConfig(config, true) ;
    }

  void checkConfig(HttpEndpointDefinition cfg, boolean rt) throws FatalException
    {
    if (cfg == null) throw new FatalException("http: no config defined") ;
    if (cfg.getHost() == null) throw new FatalException("http: no Host defined") ;
    }

  void setDebug(boolean debug)
    {
    _debug_ = debug ;
    }

  public void stopTransfert()
    {
    if (peer != null) peer.close() ;
    }

  /**
   * A message that is neither byte[] nor File sends nothing, yet still notifies the listener and
   * returns true.
   */
  public boolean sendMessage(Object message, TxFile f) throws FatalException
    {
    if (_debug_) debugWriter.println("==> "+Thread.currentThread().getName()+
      " PUT "+f.getName()+" ("+message.getClass().getName()+") using HTTP") ;
    try
      {
      long t = System.currentTimeMillis() ;
      if (message instanceof byte[])
        put((byte[]) message, f);
      else if (message instanceof File)
        put((File) message, f);
      }
    catch (IOException e)
      {
      // Only the first failure after entering the error state records its time and cause; later
      // failures keep them.
      if (! inError)
        {
        inError = true ;
        errorTime = System.currentTimeMillis() ;
        errorCause = e.getMessage() ;
        }
      if (_debug_) e.printStackTrace(debugWriter) ;
      log("http", e, "write", f.getName()) ;
      // Without stop-on-network-error the failure returns false, and the listener below is not
      // notified.
      if (srvConfig.getStopOnNetworkError()) throw new FatalException(e.getMessage()) ;
      return false ;
      }

    // A new listener is built by reflection for each successful send and configured from the
    // properties. Any failure there is printed and ignored, so the send still reports true.
    WriteComplete wc = config.getWriteComplete() ;
     if (wc != null && wc.getListenerClass() != null)
      {
      String lc = wc.getListenerClass();
      try
        {
        WriteCompleteListener wcl = (WriteCompleteListener) Class.forName(lc).newInstance() ;
        ConfigProperty [] cp = wc.getConfigProperty() ;
        if (cp != null) ConfigProperty.configure(wcl, cp) ;
        WriteCompletedEvent evt = new WriteCompletedEvent(f.getName()) ;
        wcl.writeCompleted(evt) ;
        }
      catch(Throwable th)
        {
        th.printStackTrace() ;
        }
      }

    if (_debug_) debugWriter.println("HttpClient.sendMessage "+Thread.currentThread().getName()+" ends here") ;
    return true ;
    }

  private void put(byte[] buff, TxFile f) throws IOException
    {
    String name = f.getName() ;
    URLConnection conn ;

    // The match ignores case, like the checks below, so "get" in lower case also builds the
    // query string.
    if ("GET".equalsIgnoreCase(config.getMethod())) {
       // IllegalArgumentException means the body could not be turned into query parameters, so the
       // request goes to the plain URL instead.
       try { conn = connectGetClient(f, buff) ; }
       catch (IllegalArgumentException iae) { conn = connectClient(f) ; }
    }
    else conn = connectClient(f) ;

    // Only PUT and POST write a body; GET and any other method go straight to reading the reply.
    if ("PUT".equalsIgnoreCase(config.getMethod()))
      {
      conn.setRequestProperty("content-length", ""+buff.length);
      conn.setRequestProperty("file-name", ""+name);
      OutputStream os = conn.getOutputStream() ;
      os.write(buff, 0, buff.length) ;
      os.flush();
      os.close();
      }
    else if ("POST".equalsIgnoreCase(config.getMethod()))
      {
      conn.setRequestProperty("content-length", ""+buff.length);
      conn.setRequestProperty("file-name", ""+name);
      OutputStream os = conn.getOutputStream() ;
      os.write(buff, 0, buff.length) ;
      os.flush();
      os.close();
      }

    // Reading the input stream is what completes the exchange; an HttpURLConnection throws
    // IOException here on an error status.
    InputStream is = conn.getInputStream();

    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    StringBuffer sb = new StringBuffer() ;
    String line ;
    while((line = br.readLine()) != null) sb.append(line) ;
    if (_debug_) debugWriter.println("==> "+Thread.currentThread().getName()+" HTTP server response: "+sb.toString()) ;
    // A null exception makes this an info entry, which log always writes without rate limiting.
    log(name, null, "response", sb.toString()) ;
    }

  private void put(File file, TxFile f) throws IOException
    {
    String name = f.getName() ;
    URLConnection conn ;

    if ("GET".equalsIgnoreCase(config.getMethod())) {
      // For GET the whole file is read into memory to build the query string.
      try { conn = connectGetClient(f, FileContent.getContent(file)) ; }
      catch (IllegalArgumentException iae) { conn = connectClient(f) ; }
    }
    else conn = connectClient(f) ;

    if ("PUT".equalsIgnoreCase(config.getMethod()))
      {
      // The length comes from the file on disk, which must not change while it is streamed.
      conn.setRequestProperty("content-length", ""+file.length());
      conn.setRequestProperty("file-name", ""+name);
      OutputStream os = conn.getOutputStream() ;
      byte[] buff = new byte[4096] ;
      int len ;
      FileInputStream fis = new FileInputStream(file) ;
      // Copies in 4096-byte chunks until read returns -1 at end of file.
      while ((len = fis.read(buff, 0, 4096)) > 0)
        os.write(buff, 0, len) ;
      fis.close() ;
      os.flush();
      os.close();
      }
    else if ("POST".equalsIgnoreCase(config.getMethod()))
      {
      conn.setRequestProperty("content-length", ""+file.length());
      conn.setRequestProperty("file-name", ""+name);
      OutputStream os = conn.getOutputStream() ;
      byte[] buff = new byte[4096] ;
      int len ;
      FileInputStream fis = new FileInputStream(file) ;
      while ((len = fis.read(buff, 0, 4096)) > 0)
        os.write(buff, 0, len) ;
      fis.close() ;
      os.flush();
      os.close();
      }

    InputStream is = conn.getInputStream();

    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    StringBuffer sb = new StringBuffer() ;
    String line ;
    while((line = br.readLine()) != null) sb.append(line) ;
    if (_debug_) debugWriter.println("==> "+Thread.currentThread().getName()+" HTTP server response: "+sb.toString()) ;
    log(name, null, "response", sb.toString()) ;
    }

    /**
     * Each of url, user and pass comes from the file's properties when present, else from the
     * config; for example config user "a" with file property User "b" gives "b".
     */
    private URLConnection connectClient (TxFile f) throws IOException {
      String url = config.getUrl() ;
      String user = config.getUser(), pass = config.getPassword(),s ;
      if ((s = (String) f.getProperties().getProperty("Url")) != null) url = s ;

      if ((s = (String) f.getProperties().getProperty("User")) != null) user = s ;
      if ((s = (String) f.getProperties().getProperty("Password")) != null) pass = s ;

    URL http = null ;
    if ("get".equalsIgnoreCase(config.getMethod())) {}
    try { http = new URL(url) ; }
    catch (MalformedURLException e) { throw new IOException(e.getMessage()) ; }

    // The credentials answer only this thread's requests, and only to this URL's host.
    HostAuthenticator.CURRENT.set(user != null && user.length() > 0 ? new HostAuthenticator(http.getHost(), user, pass) : null) ;
    URLConnection conn = http.openConnection();
    // Needed so that PUT and POST can call getOutputStream.
    conn.setDoOutput(true) ;
    ((HttpURLConnection) conn).setRequestMethod(config.getMethod().toUpperCase()) ;
    if ("PUT".equalsIgnoreCase(config.getMethod())) conn.setRequestProperty("Content-type", "application/octet-stream") ;
    else if ("POST".equalsIgnoreCase(config.getMethod())) conn.setRequestProperty("Content-type", "application/octet-stream") ;
    else conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded") ;
    return conn ;
    }

    // Builds the query string from the data elements of the record parsed out of the message
    private URLConnection connectGetClient (TxFile f, byte [] buff) throws IOException, IllegalArgumentException {
      String url = config.getUrl() ;
      String user = config.getUser(), pass = config.getPassword(),s ;
      if ((s = (String) f.getProperties().getProperty("Url")) != null) url = s ;

      if ((s = (String) f.getProperties().getProperty("User")) != null) user = s ;
      if ((s = (String) f.getProperties().getProperty("Password")) != null) pass = s ;

      URL http = null ;
      try {
        StringBuilder sb = new StringBuilder(url) ;
        DomIndexedRecord rec = DelegateRec.createIndexedRecord() ;
        rec.parse(buff) ;
        for (int i = 0 ; i < rec.size() ; i++) {
          DomElement de = (DomElement) rec.get(i) ;
          if (de instanceof DomData) {
            String name = de.getElementName() ;
            String value = (String) ((DomData) de).getValue() ;
            sb.append(i==0?"?":"&").append(name).append("=").append(toUrl(value)) ;
          }
        }
        url = sb.toString() ;
      }
      catch (Exception e) {
        System.err.println("URL ["+url+"]") ;
        e.printStackTrace() ;
        throw new IllegalArgumentException(e) ;
      }

    // A malformed final URL is an IOException; the callers do not catch it, so it reaches
    // sendMessage's error handling.
    try { http = new URL(url) ; }
    catch (MalformedURLException e) { System.err.println("URL ["+url+"]") ; e.printStackTrace() ; throw new IOException(e.getMessage()) ; }

    HostAuthenticator.CURRENT.set(user != null && user.length() > 0 ? new HostAuthenticator(http.getHost(), user, pass) : null) ;
    URLConnection conn = http.openConnection();
    conn.setDoOutput(true) ;
    ((HttpURLConnection) conn).setRequestMethod(config.getMethod().toUpperCase()) ;
    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded") ;
    return conn ;
    }

  /**
   * Encodes in form style as UTF-8, so a space becomes "+" and "&" becomes "%26"; on any exception
   * the string is returned unchanged.
   */
  private String toUrl(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8") ;
    }
    catch (Exception e) { return s ; }
  }

  void log(String label, Exception e) { log(label, e, null, null) ; }
  /**
   * Error entries are throttled by alertInterval in milliseconds. With interval 60000 and
   * errorTime 1000, the first error is written and timeError becomes 1000; an error at 30000 is
   * dropped, and one at 70000 is written and moves timeError to 70000.
   */
  void log(String label, Exception e, String addLabel, String addValue) {
    if (e != null) {
      if (timeError == 0) timeError = errorTime ;
      else {
        long t = System.currentTimeMillis() ;
        if (t < timeError + alertInterval) return ;
        timeError = t ;
      }
    }
    // For reply entries the label is the file name, so the category reads "jeefs-gw." plus that
    // name.
    logRecord.fill((e == null) ? "info" : "error", "jeefs-gw."+label);
    logRecord.addField("name", srvConfig.getName());

    // URL and user come from the endpoint configuration, not from the file's properties.
    logRecord.addField("url", config.getUrl());
    if (config.getUser() != null) logRecord.addField("user", config.getUser());
    if (addLabel != null) logRecord.addField(addLabel, addValue);
    if (e != null) logRecord.setError(e);
    logWriter.print(logRecord);
    logWriter.flush();
  }
  /**
   * Installed once as the JVM default: answers with the credentials the current thread set for its
   * request, and only when the request goes to that host.
   */
  static class HostAuthenticator extends HttpAuthenticator {
    /**
     * Each sending thread stores its own credentials here, so concurrent sends to different hosts
     * do not share them.
     */
    static final ThreadLocal<HostAuthenticator> CURRENT = new ThreadLocal<HostAuthenticator>() ;
    static { Authenticator.setDefault(new HostAuthenticator(null, null, null)) ; }
    final String host ;
    HostAuthenticator(String host, String user, String pass) { super(user, pass) ; this.host = host ; }
    /**
     * Host names are compared ignoring case; with no thread entry, or a request to another host,
     * it returns null, meaning no credentials.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
      HostAuthenticator a = CURRENT.get() ;
      return a != null && a.host.equalsIgnoreCase(getRequestingHost()) ? a.fixed() : null ;
    }
    /**
     * Exposes the superclass's getPasswordAuthentication, which the override above hides.
     */
    PasswordAuthentication fixed() { return super.getPasswordAuthentication() ; }
  }

  /**
   * The MailMessage path sends nothing and reports success.
   */
  public boolean sendMessage(MailMessage mm, Properties p) throws JMSException, FatalException { return true ; }
  String getType() { return "http"; }
  void reconfigure(GatewayDefinition cfg) throws FatalException { }
  void receive() throws FatalException { }
  void stopConnection() { }
  void close() { }
  void disconnect() { }
  /**
   * Always true, since each put opens its own connection.
   */
  boolean connect() { return true ; }
  boolean connect(TxFile f) { return true ; }
  void flush() {}
  boolean isSelfAcknowledge() { return false ; }
  /**
   * The clone reads the same gateway definition again and shares the writers, debug flag and
   * jmsServer; it is null when that definition fails checkConfig.
   */
  AbstractClient getClone()
    {
    try
      {
      HttpClient o = new HttpClient(srvConfig, JmsGateway.TO) ;
      o.setLogTransfert(logTransfert) ;
      o.setLogWriter(logWriter) ;
      o.setDebugWriter(debugWriter) ;
      o.setDebug(_debug_) ;
      o.jmsServer = jmsServer ;
      return o ;
      }
    catch (FatalException e) { return null ; }
    }
  }
