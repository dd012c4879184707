/*
 * Renders the sign-on page: the server writes the page header, the request locale picks French or
 * English labels, a table form posting USER and PASS to jeefsLogon.jsp is printed, and the
 * server's footer ends the page.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;

/**
 * Signon page of JeeFS HTTP server
 */
public class Signon extends JeefsServlet {
	
	public Signon(HttpServer http) {
		super(http);
	}

	/**
	 * Returns a string containing information about the servlet.
	 */
	public String getServletInfo() {
		return "Signon";
	}

	public void service(HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException {

		// The server's shared header and footer wrap this page, so this method writes only the
		// centered form between them.
		server.sendHeader(response,"JeeFS Admin", false);
		ServletOutputStream out = response.getOutputStream();
		// Exact Locale equality is used, so only "fr" and "fr_FR" get French labels; a locale such
		// as fr_CA falls back to English.
		boolean fr = false;
		// check language
		if (Locale.FRENCH.equals(req.getLocale()) || Locale.FRANCE.equals(req.getLocale()))
			fr = true;

		out.println("<BR><BR><CENTER>");
		// form to capture user and password
		out.println("<FORM ACTION=jeefsLogon.jsp METHOD=POST>");
		out.println("<TABLE WIDTH=50% class=xSmall>");
		out.print("<TR>");
			out.print("<TH COLSPAN=2 class=\"xSmallinverted\">");
			if (fr)
				out.print("Connexion au serveur d'administration de JeeFS");
			else
				out.print("Sign On Jeefs Management Server");
			out.println("</TH></tr>");
		out.println("<tr><TD COLSPAN=2>&nbsp;</td></tr>");
		out.print("<tr><TH ALIGN=RIGHT WIDTH=50%>");
			if (fr)
				out.print("Utilisateur");
			else
				out.print("User");
		out.print("</TH>");
		out.print("</th><TD WIDTH=50%>");
			// Both inputs start empty, and USER and PASS are the parameter names this form posts.
			out.print("<INPUT NAME=USER TYPE=TEXT SIZE=20 VALUE=\"\">");
		out.println("</TD></tr>");
		out.print("<tr><TH ALIGN=RIGHT>");
			if (fr)
				out.print("Mot de passe");
			else
				out.print("Password");
		out.print("</TH><td>");
			out.print("<INPUT NAME=PASS TYPE=PASSWORD SIZE=20 VALUE=\"\">");
		out.println("</TD></tr>");
		out.println("<tr><TD COLSPAN=2>&nbsp;</td></tr>");
		out.print("<tr><TD COLSPAN=2 ALIGN=CENTER>");
			// The button tag is split across three prints so the localized label lands inside the
			// quoted VALUE attribute.
			out.print("<INPUT TYPE=SUBMIT VALUE=\"");
			if (fr)
				out.print("Connexion");
			else
				out.print("Sign on");
			out.print("\">");
		out.println("</TD></tr>");
				
		out.println("</TABLE>");
		out.println("</FORM>");
		
		// The footer is written after the table and form are closed, straight to the same output
		// stream.
		server.sendFooter(out);
	}
}
