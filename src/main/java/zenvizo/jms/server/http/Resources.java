/*
 * Serves a packaged resource named by the request path: a leading "/images/" or "/resources/"
 * prefix is stripped, html names get an "fr_" prefix when getLang(req) leaves langIndex at 1, the
 * bytes are loaded from the zenvizo/jms/server/http/resources package, and a content type is
 * chosen from the extension before the bytes are written.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;

import zenvizo.util.FileContent;

/**
 * Serves the static images and resources of the JeeFS HTTP server.
 */
public class Resources extends JeefsServlet {

	public Resources(HttpServer http) {
		super(http);
	}

	/**
	 * Returns a string containing information about the servlet.
	 */
	public String getServletInfo() {
		return "Resources";
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {

		ServletOutputStream out = res.getOutputStream();
		String src =req.getServletPath();
		
		// The two prefix checks run in sequence; for example "/images/logo.gif" loses its first 8
		// characters and becomes "logo.gif".
		if (src.startsWith("/images/"))
			src = src.substring(8);
		if (src.startsWith("/resources/"))
			src = src.substring(11);
		// html pages have a French variant prefixed with "fr_"
		if (src.endsWith("html")) {
			getLang(req);
			if (langIndex == 1)
				src = "fr_"+src;
		}
		
		byte[] buff = FileContent.getResourceContent("zenvizo/jms/server/http/resources", src, null);
		// A missing resource is only logged, so the response still gets a content type and is
		// flushed and closed with an empty body.
		if (buff == null)
			System.err.println(src+": resource not found on JeeFS HTTP server");
			
		if (src.endsWith(".css")) {
			res.setContentType("text/css");
		}
		else if (src.endsWith(".js")) {
			res.setContentType("text/js");
		}
		else if (src.endsWith(".html")) {
			res.setContentType("text/html");
		}
		else {
			res.setContentType("application/octet-stream");
		}
		
		if (buff != null)
			out.write(buff);
		out.flush();
		out.close();
	}
}
