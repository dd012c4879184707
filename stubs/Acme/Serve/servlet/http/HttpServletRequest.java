// Stand-in for the embedded web server (Acme.Serve) and its servlet API: the HTTP request.
package Acme.Serve.servlet.http;

import java.util.Enumeration;
import java.util.Locale;

/**
 * An HTTP request as a servlet sees it.
 */
public interface HttpServletRequest {

  /** First value of the parameter, or null. */
  String getParameter(String name);

  /** All values of the parameter, or null. */
  String[] getParameterValues(String name);

  Enumeration<String> getParameterNames();

  /** The raw (undecoded) parameter string: the URL query, or the form body of a POST. */
  String getQueryString();

  /** Replaces the parameter string; the parameters then come from it only. */
  void setQueryString(String query);

  /** The request cookies, or null when there are none. */
  Cookie[] getCookies();

  /** A request header, looked up without regard to case, or null. */
  String getHeader(String name);

  Enumeration<String> getHeaderNames();

  /** The locale of the first Accept-Language tag, or the default locale. */
  Locale getLocale();

  /** The whole decoded request path. */
  String getServletPath();
}
