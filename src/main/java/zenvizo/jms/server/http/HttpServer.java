/*
 * Runs the embedded Acme HTTP server for the admin console on its own thread, and supplies the
 * shared page header and footer that servlets such as the edit forms write around their content.
 * The constructor registers each servlet under its paths, some under more than one, and resolves
 * the local host name. run then blocks serving requests until stopServer destroys the servlets and
 * stops the server. The first sendHeader call reads the console stylesheet to choose background
 * colors, and sendFooter ends and closes the response stream.
 */
package zenvizo.jms.server.http;

import Acme.Serve.Serve;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import zenvizo.jms.server.AdminRem;
import zenvizo.util.StringParser;

/**
 * JeeFS Admin Main class (Part of HTTP server for console) <br>
 * Init server.
 */

public class HttpServer extends Thread {

  public AdminRem adminRem;
  Serve http;
  int port;

  /**
   * When set, the header leaves out the Logoff link.
   */
  String zenvizoUrl;
  /**
   * Set after the first chooseColor attempt, whether it succeeded or failed, so later headers skip
   * the stylesheet fetch.
   */
  boolean colorChoosed;
  /**
   * These defaults are replaced only when the console stylesheet's background line matches the
   * tested value.
   */
  String bgcolor = "#e8e8e8";
  String bgcolorActive = "#9AD6E0";
  String localhost = "localhost";
  /**
   * 0 means no console port is known, so the header links the local stylesheets.
   */
  int tomcatPort = 0;

  public HttpServer(AdminRem rem, int httpPort, PrintWriter pw) {
    super();

    adminRem = rem;
    port = httpPort;
    http = new Serve(port, new PrintWriter(System.err, true) );

    // One Index instance answers the root path and the index page, with and without a leading
    // slash.
    Index index = new Index(this);
    http.addServlet("/", index);
    http.addServlet("/jeefsIndex.jsp", index);
    http.addServlet("jeefsIndex.jsp", index);
    http.addServlet("/jeefsInspect.jsp", new View(this));
    http.addServlet("/jeefsView.jsp", new ViewDetail(this));
    http.addServlet("/jeefsCommand.jsp", new Command(this));
    http.addServlet("/jeefsConfirm.jsp", new Confirm(this));
    http.addServlet("/jeefsEditDD.jsp", new EditDD(this));
    http.addServlet("/jeefsEditGW.jsp", new EditGW(this));
    http.addServlet("/jeefsEditRM.jsp", new EditRM(this));
    http.addServlet("/jeefsEditAP.jsp", new EditAP(this));
    http.addServlet("/jeefsRefresh.jsp", new Refresh(this));
    http.addServlet("/jeefsLogon.jsp", new Logon(this));
    http.addServlet("/jeefsSignon.jsp", new Signon(this));
    http.addServlet("/jeefsLogoff.jsp", new Logoff(this));

    // Resources are served under both paths
    Resources res = new Resources(this);
    http.addServlet("/images/*", res);
    http.addServlet("/resources/*", res);

    // Admin
    Admin adm = new Admin(this);
    http.addServlet("/monitor.jsp", adm);
    http.addServlet("monitor.jsp", adm);

    setName("JeeFS-admin-http");
    try {
      // If the host name lookup fails, "localhost" stays in place.
      localhost = InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e) {}
  }

  public void setTomcatPort(int port) {
    tomcatPort = port;
  }

  public void run() {
    System.out.println("Starting JeeFS Admin HTTP server on port " + port);
    // serve blocks this thread while requests are handled.
    http.serve();
  }

  private void chooseColor() {
    // Read background color from the console stylesheet
    try {
      // The URL is built from the local host name and tomcatPort; any failure to fetch or read it
      // is swallowed, leaving the default colors.
      URL url =
        new URL("http://" + localhost + ":"
          + tomcatPort
          + "/console/jsp/zenvizo.css");
      URLConnection connection = url.openConnection();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int len;
      byte[] buff = new byte[1024];
      while ( (len = connection.getInputStream().read(buff))
        != -1) {
        baos.write(buff, 0, len);
      }
      String css = new String(baos.toByteArray());

      // Parse css
      StringParser sp = new StringParser(css, "\n");
      while (sp.hasMoreTokens()) {
        String line = sp.nextToken().trim();
        // Only the first "background:" line is examined. substring(11) drops that 11-character
        // prefix, e.g. "background: #ffffff;" gives "#ffffff;", so the comparison includes the
        // trailing semicolon.
        if (line.startsWith("background:")) {
          String bg = line.substring(11).trim();
          if (bg.equals("#3c3c3c;")) {
            bgcolor = "#333333";
            bgcolorActive = "#000000";
          }
          break;
        }
      }
    }
    catch (Exception ex) {}
    // The flag is set even when the fetch failed, so a failed fetch is not retried.
    colorChoosed = true;
  }

  void sendHeader(HttpServletResponse res, String title)
    throws IOException {
    sendHeader(res, title, true);
  }


  /**
   * Stop server
   */
  public void stopServer() {
    try {
      // Servlets are destroyed before the server stops, and any Throwable from either step is only
      // printed.
      http.destroyAllServlets();
      http.stopServer();
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
  }

  void sendHeader(HttpServletResponse res, String title,
    boolean link)
    throws IOException {

    // Colors are chosen lazily on the first header, by which time setTomcatPort may have supplied
    // the console port.
    if (!colorChoosed) {
      chooseColor();
    }

    res.setContentType("text/html");
    ServletOutputStream out = res.getOutputStream();

    out.println("<html>");
    out.println("<head><title>" + title + "</title>");

    // Javascript library
    out.println("<script langage=JavaScript src=/resources/form.js></script>");

    // Style

    if (tomcatPort != 0) {
      // With a console port the shared console stylesheet is linked from that host and port.
      out.println( "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://"
        + localhost + ":" + tomcatPort
        + "/console/jsp/zenvizo.css\">");
    }
    else {
      // Without a console port the page named "JeeFS Monitoring" gets zenvizo2.css and every other
      // title gets zenvizo.css.
      if (!"JeeFS Monitoring".equals(title)) {
        out.println( "<link rel=\"stylesheet\" type=\"text/css\" href=\"/resources/zenvizo.css\">");
      }
      else {
        out.println( "<link rel=\"stylesheet\" type=\"text/css\" href=\"/resources/zenvizo2.css\">");
      }
    }

    out.println( "</head>");

    out.print( "<body marginheight=0 marginwidth=0 topmargin=0 leftmargin=0 rightmargin=0");

    // Body
    out.println( " onLoad=\"checkAll()\" >");
    // With link false the command bar is omitted; the two-argument overload always passes true.
    if (link) {


      // Command Bar
      out.println( "<table width=100% cellspacing=0 cellpadding=0 class=xSmall><tr height=30>");

      out.println( "<td width=2%>&nbsp;</td>");
      out.print( "<td align=center valign=middle width=10%>");
      out.print(  "<a href=\"/\" class=darkColor>Index</a>");
      out.println( "</td>");

      out.println( "<td align=center valign=middle width=70%> &nbsp; </td>");
      out.println( "<td align=center valign=middle width=10% nowrap>");
      if (zenvizoUrl == null) {
        out.println( "<a href=\"/jeefsLogoff.jsp\" class=darkColor>Logoff</a>");
      }
      out.println( "</td>");
      out.println( "<td width=2%>&nbsp;</td>");
      out.println( "<tr></table>");

    }
  }

  void sendFooter(ServletOutputStream out)
    throws IOException {

    // Footer
    out.println( "</body></html>" );
    out.flush();
    // The stream is closed here, so nothing can be written to the response after the footer.
    out.close();
  }
}
