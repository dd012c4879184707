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
		if (param != null && param.length() > 0)
			url = url + "?" + param;
		url = "/" + url;
		res.setHeader("Refresh", "0; URL=" + url);
		server.sendHeader(res, "JeeFS Admin", false);
		ServletOutputStream out = res.getOutputStream();
		String safe = escapeHtml(url);
		out.println("<a href=\"" + safe + "\">" + safe + "</a>");
		server.sendFooter(out);
	}

	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
