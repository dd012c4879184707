// Stand-in for the embedded web server (Acme.Serve) and its servlet API: the servlet exception.
package Acme.Serve.servlet;

/**
 * Exception a servlet may throw from its service method.
 */
public class ServletException extends Exception {
}
