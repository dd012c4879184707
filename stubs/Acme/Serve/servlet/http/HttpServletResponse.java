// Stand-in for the embedded web server (Acme.Serve) and its servlet API: the HTTP response.
package Acme.Serve.servlet.http;

import Acme.Serve.servlet.ServletOutputStream;

import java.io.IOException;

/**
 * An HTTP response as a servlet sees it. Status and headers are sent on the first write,
 * flush or close of the output stream.
 */
public interface HttpServletResponse {

  /** The one output stream of this response, the same on every call. */
  ServletOutputStream getOutputStream() throws IOException;

  void setContentType(String type);

  void setHeader(String name, String value);

  void addCookie(Cookie cookie);

}
