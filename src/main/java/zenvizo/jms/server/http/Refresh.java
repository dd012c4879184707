package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Sends the browser on to the page URL (with PARAM as query string), so that a reload
 * does not repeat the command that was just done
 */
public class Refresh extends JeefsServlet {

	public Refresh(HttpServer http) {
		super(http);
	}

	/**
	 * Returns a string containing information about the servlet.
	 */
	public String getServletInfo() {
		return "Refresh";
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		String url = req.getParameter("URL");
		String param = req.getParameter("PARAM");
		if (url == null)
			url = "jeefsIndex.jsp";
		// An empty PARAM adds no ?.
		if (param != null && param.length() > 0)
			url = url + "?" + param;
		// The leading slash makes the target relative to the server root: jeefsIndex.jsp becomes
		// /jeefsIndex.jsp.
		url = "/" + url;
		// A delay of 0 sends the browser on at once; the link below is for browsers that do not
		// follow Refresh.
		res.setHeader("Refresh", "0; URL=" + url);
		server.sendHeader(res, "JeeFS Admin", false);
		ServletOutputStream out = res.getOutputStream();
		String safe = esc(url);
		out.println("<a href=\"" + safe + "\">" + safe + "</a>");
		server.sendFooter(out);
	}
}
