// Stand-in for the embedded web server (Acme.Serve) and its servlet API: the servlet output stream.
package Acme.Serve.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Output stream of a servlet response, with print methods writing text in UTF-8.
 */
public abstract class ServletOutputStream extends OutputStream {

  public void print(String s) throws IOException {
    write(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
  }

  public void print(int i) throws IOException {
    print(String.valueOf(i));
  }

  public void println(String s) throws IOException {
    print(s + "\r\n");
  }
}
