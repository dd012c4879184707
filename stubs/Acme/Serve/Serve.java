// Stand-in for the embedded web server (Acme.Serve) and its servlet API: the server itself,
// handing the HTTP work to the JDK's com.sun.net.httpserver.
package Acme.Serve;

import Acme.Serve.servlet.http.HttpServlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Small web server: servlets are registered by path pattern and requests are handled one at a
 * time by a JDK HttpServer bound to the given port.
 */
public class Serve {

  /** The servlets by path pattern. */
  public final Registry registry = new Registry();

  private int port;
  private PrintWriter log;
  private HttpServer server;
  private boolean stopped;

  public Serve(int port, PrintWriter log) {
    this.port = port;
    this.log = log;
  }

  /**
   * Registers a servlet. "/" is the root only, a pattern ending with "*" matches every path
   * starting with what precedes the "*", any other pattern matches that exact path.
   */
  public void addServlet(String urlPattern, HttpServlet servlet) {
    registry.put(urlPattern, servlet);
  }

  /**
   * Binds the port and serves requests until stopServer() is called.
   */
  public void serve() {
    synchronized (this) {
      if (stopped) {
        return;
      }
      try {
        server = HttpServer.create(new InetSocketAddress(port), 0);
      }
      catch (IOException e) {
        log("cannot listen on port " + port + ": " + e);
        return;
      }
      server.createContext("/", new HttpHandler() {
        public void handle(HttpExchange exchange) {
          new ServeConnection(Serve.this, exchange).run();
        }
      });
      server.start();
      while (!stopped) {
        try {
          wait();
        }
        catch (InterruptedException e) {
          break;
        }
      }
    }
  }

  /**
   * Calls destroy() on every registered servlet.
   */
  public void destroyAllServlets() {
    for (HttpServlet servlet : new LinkedHashSet<HttpServlet>(registry.servlets.values())) {
      servlet.destroy();
    }
  }

  /**
   * Closes the listener and makes serve() return.
   */
  public synchronized void stopServer() {
    stopped = true;
    if (server != null) {
      server.stop(0);
      server = null;
    }
    notifyAll();
  }

  void log(String message) {
    log.println("Acme.Serve.Serve: " + message);
  }

  void log(String message, Throwable t) {
    log(message);
    t.printStackTrace(log);
    log.flush();
  }

  /**
   * Servlets by path pattern; the first registered pattern matching a path wins.
   */
  public static class Registry {

    private Map<String, HttpServlet> servlets = new LinkedHashMap<String, HttpServlet>();

    synchronized void put(String urlPattern, HttpServlet servlet) {
      servlets.put(urlPattern, servlet);
    }

    /** The servlet for the path, or null. */
    public synchronized Object get(String path) {
      for (Map.Entry<String, HttpServlet> e : servlets.entrySet()) {
        String pattern = e.getKey();
        if (pattern.endsWith("*")
          ? path.startsWith(pattern.substring(0, pattern.length() - 1))
          : path.equals(pattern)) {
          return e.getValue();
        }
      }
      return null;
    }
  }
}
