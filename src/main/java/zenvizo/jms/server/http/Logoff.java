package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.http.Cookie;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Exit from the HTTP server of the service Admin
 */
public class Logoff extends zenvizo.jms.server.http.JeefsServlet {
	
	public Logoff(HttpServer http) {
		super(http);
	}

	/**
	 * Returns a string containing information about the servlet.
	 */
	public String getServletInfo() {
		return "Logoff";
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		// forgets the browser's session, then removes the cookie from the browser
		Cookie[] in = req.getCookies();
		// The token is dropped from the shared set, so a browser that keeps the cookie no longer
		// passes validSession.
		for (int i = 0; in != null && i < in.length; i++)
			if ("JEEFSUSER".equals(in[i].getName())) sessionTokens.remove(in[i].getValue());
		Cookie cookie = new Cookie("JEEFSUSER", ""+System.currentTimeMillis());
		cookie.setPath("/");
		// A maximum age of 0 asks the browser to delete the cookie. The timestamp value is never
		// checked.
		cookie.setMaxAge(0);
		cookie.setComment("JeeFS Admin cookie");
		res.addCookie(cookie);
		
		forward(req,res,"jeefsSignon.jsp");
	}
}
