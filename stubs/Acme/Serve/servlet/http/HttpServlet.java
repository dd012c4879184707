// Stand-in for the embedded web server (Acme.Serve) and its servlet API: the HTTP servlet base class.
package Acme.Serve.servlet.http;

import Acme.Serve.servlet.ServletException;

import java.io.IOException;

/**
 * Base class of the servlets registered with Acme.Serve.Serve: every request, whatever its
 * method, goes to service().
 */
public abstract class HttpServlet {

  public abstract void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException;

  /** Called when the server destroys its servlets; does nothing by default. */
  public void destroy() {
  }
}
