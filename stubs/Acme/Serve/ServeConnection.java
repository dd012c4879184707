// Stand-in for the embedded web server (Acme.Serve) and its servlet API: one request and its
// response over a JDK com.sun.net.httpserver exchange.
package Acme.Serve;

import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.Cookie;
import Acme.Serve.servlet.http.HttpServlet;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The request and the response of one exchange: parameters come from the URL query or from a
 * form-encoded POST body, the response is sent when the servlet writes, flushes or closes its
 * output stream, and finished when the servlet returns.
 */
public class ServeConnection implements HttpServletRequest, HttpServletResponse {

  private Serve serve;
  private HttpExchange exchange;
  private boolean head;
  private String queryString;
  private Map<String, List<String>> parameters;
  private List<Cookie> outCookies = new ArrayList<Cookie>();
  private int status = 200;
  private boolean committed;
  private OutputStream body;
  private Output out = new Output();

  ServeConnection(Serve serve, HttpExchange exchange) {
    this.serve = serve;
    this.exchange = exchange;
    head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
  }

  /**
   * URL-decodes a string in UTF-8 ('+' is a space); a malformed string is returned as is.
   */
  public static String decode(String str) {
    try {
      return URLDecoder.decode(str, "UTF-8");
    }
    catch (IllegalArgumentException e) {
      return str;
    }
    catch (UnsupportedEncodingException e) {
      return str;
    }
  }

  /**
   * Handles the exchange: reads the parameters, runs the servlet registered for the path
   * (404 when none), then finishes the response.
   */
  void run() {
    try {
      readParameters();
      HttpServlet servlet = (HttpServlet) serve.registry.get(getServletPath());
      if (servlet == null) {
        status = 404;
        setContentType("text/plain");
        out.print("404 Not Found: " + getServletPath());
      }
      else {
        servlet.service(this, this);
      }
    }
    catch (Exception e) {
      serve.log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e, e);
      if (!committed) {
        status = 500;
      }
    }
    finally {
      try {
        out.close();
      }
      catch (IOException e) {
      }
      exchange.close();
    }
  }

  private void readParameters() throws IOException {
    // In the Java servlet API, getQueryString gives only the URL query. This stub joins a
    // form-encoded POST body onto it with '&', so the body's fields also come back from
    // getQueryString.
    queryString = exchange.getRequestURI().getRawQuery();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && type != null
      && type.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded")) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      byte[] b = new byte[4096];
      int n;
      while ((n = in.read(b)) != -1) {
        buf.write(b, 0, n);
      }
      String form = new String(buf.toByteArray(), "UTF-8");
      if (form.length() > 0) {
        queryString = queryString == null || queryString.length() == 0 ? form : queryString + "&" + form;
      }
    }
    setQueryString(queryString);
  }

  // ---- request

  public String getParameter(String name) {
    List<String> values = parameters.get(name);
    return values == null ? null : values.get(0);
  }

  public String[] getParameterValues(String name) {
    List<String> values = parameters.get(name);
    return values == null ? null : values.toArray(new String[values.size()]);
  }

  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(parameters.keySet());
  }

  public String getQueryString() {
    return queryString;
  }

  public void setQueryString(String query) {
    queryString = query;
    parameters = new LinkedHashMap<String, List<String>>();
    if (query == null) {
      return;
    }
    for (String pair : query.split("&")) {
      if (pair.length() == 0) {
        continue;
      }
      int pos = pair.indexOf('=');
      String name = decode(pos < 0 ? pair : pair.substring(0, pos));
      String value = pos < 0 ? "" : decode(pair.substring(pos + 1));
      List<String> values = parameters.get(name);
      if (values == null) {
        values = new ArrayList<String>();
        parameters.put(name, values);
      }
      values.add(value);
    }
  }

  public Cookie[] getCookies() {
    List<String> headers = exchange.getRequestHeaders().get("Cookie");
    if (headers == null) {
      return null;
    }
    List<Cookie> cookies = new ArrayList<Cookie>();
    for (String header : headers) {
      for (String pair : header.split(";")) {
        int pos = pair.indexOf('=');
        if (pos <= 0) {
          continue;
        }
        String value = pair.substring(pos + 1).trim();
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        cookies.add(new Cookie(pair.substring(0, pos).trim(), value));
      }
    }
    return cookies.isEmpty() ? null : cookies.toArray(new Cookie[cookies.size()]);
  }

  public String getHeader(String name) {
    return exchange.getRequestHeaders().getFirst(name);
  }

  public Enumeration<String> getHeaderNames() {
    return Collections.enumeration(exchange.getRequestHeaders().keySet());
  }

  public Locale getLocale() {
    String lang = getHeader("Accept-Language");
    if (lang != null) {
      lang = lang.split(",")[0].split(";")[0].trim();
      Locale locale = Locale.forLanguageTag(lang);
      if (locale.getLanguage().length() > 0) {
        return locale;
      }
    }
    return Locale.getDefault();
  }

  public String getServletPath() {
    return exchange.getRequestURI().getPath();
  }

  // ---- response

  public ServletOutputStream getOutputStream() {
    return out;
  }

  /** text/html is sent with charset=UTF-8, the encoding of ServletOutputStream.print. */
  public void setContentType(String type) {
    if (type.toLowerCase(Locale.ENGLISH).startsWith("text/html") && type.indexOf("charset") < 0) {
      type = type + "; charset=UTF-8";
    }
    setHeader("Content-Type", type);
  }

  public void setHeader(String name, String value) {
    if (!committed) {
      exchange.getResponseHeaders().set(name, value);
    }
  }

  public void addCookie(Cookie cookie) {
    outCookies.add(cookie);
  }

  /**
   * Sends the status line and headers: a chunked body when length is 0, none when -1.
   */
  private void commit(long length) throws IOException {
    if (committed) {
      return;
    }
    committed = true;
    for (Cookie c : outCookies) {
      StringBuilder sb = new StringBuilder(c.getName()).append('=').append(c.getValue());
      if (c.getPath() != null) {
        sb.append("; Path=").append(c.getPath());
      }
      if (c.getMaxAge() >= 0) {
        sb.append("; Max-Age=").append(c.getMaxAge());
      }
      exchange.getResponseHeaders().add("Set-Cookie", sb.toString());
    }
    exchange.sendResponseHeaders(status, head ? -1 : length);
    body = exchange.getResponseBody();
  }

  /**
   * The one output stream of the response; writes after close are ignored.
   */
  private class Output extends ServletOutputStream {

    private boolean closed;

    public void write(int b) throws IOException {
      if (closed) {
        return;
      }
      commit(0);
      if (!head) {
        body.write(b);
      }
    }

    public void write(byte[] b, int off, int len) throws IOException {
      if (closed) {
        return;
      }
      commit(0);
      if (!head) {
        body.write(b, off, len);
      }
    }

    public void flush() throws IOException {
      if (closed) {
        return;
      }
      commit(0);
      if (!head) {
        body.flush();
      }
    }

    public void close() throws IOException {
      if (closed) {
        return;
      }
      closed = true;
      commit(-1);
      body.close();
    }
  }
}
