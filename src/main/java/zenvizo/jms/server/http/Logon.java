package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Checks the user and password of the sign on form, then marks the browser as signed on
 */
public class Logon extends JeefsServlet {

	public Logon(HttpServer http) {
		super(http);
	}

	/**
	 * Returns a string containing information about the servlet.
	 */
	public String getServletInfo() {
		return "Logon";
	}

	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		String user = req.getParameter("USER");
		String pass = req.getParameter("PASS");
		// A missing password is tried as empty.
		if (pass == null)
			pass = "";
		if (user != null) {
			try {
				// Any exception here counts as refusal and shows the form again, with no reason
				// given.
				adm.authenticate(user, pass);
				// The cookie is put before forwarding, while headers can still be set.
				putSessionCookie(res);
				// the browser comes back with the cookie
				forward(req, res, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
				return;
			}
			catch (Exception e) {
			}
		}
		// no user given, or refused: back to the sign on form
		forward(req, res, "jeefsSignon.jsp");
	}
}
