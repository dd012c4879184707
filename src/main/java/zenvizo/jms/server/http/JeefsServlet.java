/*
 * Base for the admin servlets of an HTTP server, holding the sign-on state and page helpers they
 * share. putSessionCookie issues a random token, stores it in a static set shared by every
 * instance and sends it as the JEEFSUSER cookie; validSession later accepts a request whose cookie
 * holds a stored token. forward looks up another registered servlet by path and runs it on the
 * same request. Other helpers escape HTML, URL-encode text, render a select list of Java types and
 * pick a language index from the Accept-Language header.
 */
package zenvizo.jms.server.http;

import Acme.Serve.ServeConnection;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.Cookie;
import Acme.Serve.servlet.http.HttpServlet;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import zenvizo.jms.server.AdminRem;
import zenvizo.util.StringParser;

/**
 * Base class of JeeFS HTTP servlet.
 * The session management, as well as utility functions are defined here.
 */
public abstract class JeefsServlet extends HttpServlet {

	/**
	 * Short class names; displayCFType adds the java.lang. prefix for each option value.
	 */
	static String javaType[] = {"String","Integer","Boolean","Long","Short","Double","Float","Byte","Character"};
	/**
	 * Each row holds the English text at column 0 and the French text at column 1, chosen by
	 * langIndex.
	 */
	String tips[][] = {
		{"Help on general parameters", "Aide sur les paramètres généraux"},
		{"Help on Destination Definition", "Aide sur la définition des Destinations"},
		{"Help on Gateway Definition", "Aide sur la définition des Passerelles"},
		{"Help on Role Maps", "Aide sur les Role Maps"},
		{"Help on Action Permission", "Aide sur les Action Permissions"}
	};
	String msgType[] = {
		"zenvizo.jms.FSTextMessage",
		"zenvizo.jms.FSBytesMessage",
		"zenvizo.jms.FSMapMessage",
		"zenvizo.jms.FSStreamMessage",
		"zenvizo.jms.FSObjectMessage"
	};
	
	/** Escapes a value for the page's text or a quoted attribute. */
	static String esc(Object o) {
		String s = String.valueOf(o);
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again; "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** Stands for a stored password in a form, which is not sent to the browser. */
	static final String PASSWORD_MASK = "********";

	/**
	 * Static, so a token issued by one servlet is accepted by all others; the synchronized wrapper
	 * lets concurrent requests add and check tokens.
	 */
	static final Set sessionTokens = Collections.synchronizedSet(new HashSet());
	private static final SecureRandom tokenRandom = new SecureRandom();
	
	HttpServer server;
	AdminRem adm;
	String language;
	int langIndex=0;
	
	JeefsServlet(HttpServer http) {
		this.server = http;
		this.adm = http.adminRem;
	}
	
	/**
	 * verify that the user is connected to the JeeFS HTTP server.
	 */
	boolean validSession(HttpServletRequest req, HttpServletResponse res) {
		// The language is read only when none is cached, so it comes from the first request this
		// instance handles.
		if (language == null)
			getLang(req);
		boolean ret = false;
		Cookie cookies[] = req.getCookies();
		if (cookies != null) {
			for (int i=0; i<cookies.length; i++) {
				// Any one matching cookie among several is enough to accept the session.
				if ("JEEFSUSER".equals(cookies[i].getName()) && sessionTokens.contains(cookies[i].getValue()))
					ret = true;
			}
		}
		if (ret) {
			// a signed on page opened from the host's console (FROMJEEBOP) shows no Logoff
			String value = req.getParameter("FROMJEEBOP");
			if ("YES".equals(value)) {
				// Sets a field on the shared server object, so the flag applies beyond this
				// request.
				server.zenvizoUrl = "yes";
			}
		}
		
		return ret;
	}
	
	/**
	 * Dispatches the request to the servlet registered for the given page,
	 * an optional query string after '?' replaces the request's one.
	 */
	void forward(HttpServletRequest req, HttpServletResponse res, String u) throws IOException {
		if (! u.startsWith("/"))
			u = "/" + u;
		int pos;
		String page, param;
		// Since u now starts with "/", a '?' is never at index 0; "/a?x=1" gives page "/a" and
		// param "x=1".
		if ((pos = u.indexOf("?")) > 0) {
			page = u.substring(0,pos);
			param = u.substring(pos+1);
		}
		else {
			page = u;
			param = null;
		}
		try {
			HttpServlet srv = (HttpServlet) server.http.registry.get(page);
			if (param != null)
				req.setQueryString(param);
			srv.service(req,res);
		}
		catch (Exception e){
			String msg = e.getMessage();
			Throwable t = e.getCause();
			// When the cause is a FileNotFoundException, its message names the missing file and
			// replaces the wrapper's message.
			if (t instanceof FileNotFoundException) {
				msg = t.getMessage();	
			}
			ServletOutputStream out = res.getOutputStream();
			res.setContentType("text/html");
			out.println("<html><body>");
			out.println("404 - "+msg);
			out.println("<hr>Page "+page+" not found");
			out.println("</body></html>");
		}
	}
	
	/**
	 * Sets the cookie that marks the browser as signed on.
	 */
	void putSessionCookie(HttpServletResponse res) {
		// Two random longs in hex without zero padding, so the token is up to 32 characters and
		// its length varies.
		String token = Long.toHexString(tokenRandom.nextLong()) + Long.toHexString(tokenRandom.nextLong());
		sessionTokens.add(token);
		Cookie cookie = new Cookie("JEEFSUSER", token);
		cookie.setPath("/");
		// Integer.MAX_VALUE seconds keeps the cookie for many decades.
		cookie.setMaxAge(Integer.MAX_VALUE);
		cookie.setComment("JeeFS Admin cookie");
		res.addCookie(cookie);
	}
	
	/**
	 * Writes the request's parameters and headers to standard error.
	 */
	void debug(HttpServletRequest req) {
		System.err.println("ServletPath: "+req.getServletPath());
		System.err.println("Parameters:");
		Enumeration en = req.getParameterNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			String value = req.getParameter(name);
			System.err.println("    "+name+"="+value);
		}
		System.err.println("Headers:");
		en = req.getHeaderNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			System.err.println("==> "+name+"="+req.getHeader(name));
		}
	}

	protected String decode(String str) {
		return ServeConnection.decode(str);
	}

	protected String encode(String str) {
		try {
			return URLEncoder.encode(str,"UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this fallback returns the input unchanged
			// only in theory.
			return str;
		}
	}
	
	protected void displayCFType(ServletOutputStream out, String name, Object o) throws IOException {
		out.println("<select name="+name+">");
		String value = o.toString();
		for (int i=0; i<javaType.length; i++) {
			out.print("<option value='java.lang."+javaType[i]+"' ");
			// Suffix match: "java.lang.Integer" selects the Integer option.
			if (value.endsWith(javaType[i]))
				out.print(" selected");
			out.println(">"+javaType[i]);
		}
		out.println("</select>");
	}
	
	void getLang(HttpServletRequest req) {
		langIndex = 0;
		language = req.getHeader("accept-language");
		if (language != null) {
			StringParser sp = new StringParser(language, ",");
			// Only the first entry counts: "fr-FR,en;q=0.8" gives "fr-FR" and langIndex 1.
			language = sp.nextToken();
			if (language.startsWith("fr"))
				langIndex = 1;
		}
		else
			language = "en";
	}
}
