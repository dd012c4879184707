// Stand-in for the embedded web server (Acme.Serve) and its servlet API: an HTTP cookie.
package Acme.Serve.servlet.http;

/**
 * A cookie read from a request or sent with a response.
 * A negative max age (the default) makes a browser-session cookie, 0 deletes the cookie.
 */
public class Cookie {

  private String name;
  private String value;
  private String path;
  private String comment;
  private int maxAge = -1;

  public Cookie(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public int getMaxAge() {
    return maxAge;
  }

  public void setMaxAge(int maxAge) {
    this.maxAge = maxAge;
  }

  /** The comment is kept but not sent: Set-Cookie has no such attribute. */
  public void setComment(String comment) {
    this.comment = comment;
  }
}
