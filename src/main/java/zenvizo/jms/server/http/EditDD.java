/*
 * Renders an HTML admin form for creating or editing one destination definition. `service` first
 * checks the session. It then gets a `DestinationDefinition` in one of two ways: in create mode
 * (`NEW=yes` or any `CREATE_DDEF`) it builds a new one from request parameters, and otherwise it
 * looks one up by `NAME` through `adm`. It then writes each property as form fields that submit to
 * jeefsCommand.jsp. List-valued properties use indexed field names (`JWP_n`, `ITO_n`, `FLTCOND_n`,
 * `STBCOND_n`, `ONACKPn`, `WC_NAME_n`), with one or more empty rows after the stored entries for
 * adding new ones. The header is sent before rendering and the footer after it, even when
 * rendering throws.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

@ClassVersion(date="18/01/2008",reason="Feature : multiple inactivityTimeouts / jamWarningPoints by cron expression")
public class EditDD extends JeefsServlet
{
	/**
	 * Hands the `HttpServer` to `JeefsServlet`; `server`, `adm`, `tips`, `langIndex`, `msgType`,
	 * `validSession`, `forward` and `displayCFType` used below are not declared in this class and
	 * come from that superclass chain.
	 */
	public EditDD(HttpServer http) { super(http); }

	/**
	 * Identifies the servlet by its class name.
	 */
	public String getServletInfo()
	{
		return "EditDD";
	}

	/**
	 * Replaces the five characters `&`, `<`, `>`, `"` and `'` with entity references so a value
	 * can sit inside a double-quoted attribute or cell text. For example, `a<b"c` becomes
	 * `a&lt;b&quot;c`. A null input is returned as null, so callers that concatenate the result
	 * print the text "null". The buffer is presized to the input length and grows when entities
	 * are added.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the whole page in one pass: it chooses the mode, obtains `dest`, then prints each
	 * property row from `dest`'s getters in a fixed order inside a single form. The field names
	 * printed here must match those read by jeefsCommand.jsp and by the create-mode parsing at the
	 * top of this method.
	 */
	public void service(HttpServletRequest req,HttpServletResponse response) throws IOException,ServletException
	{
		// The session check runs before anything is written, so an unauthenticated request is
		// forwarded to the logon page with no header or form output.
		if (!validSession(req,response))
		{
			forward(req,response,"jeefsLogon.jsp");
			return;
		}

		// The header goes out before the try block, and the footer is sent after the catch, so the
		// page is opened and closed even if rendering fails midway.
		server.sendHeader(response,"JeeFS Admin");
		ServletOutputStream out = response.getOutputStream();
		// These prefix lists do two jobs: they fill the condition drop-downs, and they split
		// stored `prefix=value` entries back into condition and value by `startsWith` matching.
		String [] stableType = { "delay", "size", "end", "type", "class" };
		String [] filterType = { "name", "unix-name", "starts", "ends", "content", "size", "xml", "class" };

		// Create mode is on when `NEW` is exactly "yes" or when `CREATE_DDEF` is present with any
		// value, for example the submit button of a listing page.
		String nouveau = req.getParameter("NEW");
		if (req.getParameter("CREATE_DDEF") != null)
			nouveau = "yes";
		// `type` is only a starting value; in create mode it may become "destination", and in edit
		// mode it is replaced by the class of the definition found.
		String name = req.getParameter("NAME");
		String type = req.getParameter("DTYPE");

		try
		{
			DestinationDefinition dest = null;
			// In create mode the definition is built fresh and used only to fill the form below;
			// nothing in this method stores it.
			if ("yes".equals(nouveau))
			{
				// `DTYPE` "queue" or "topic" selects the subclass. Any other value, including an
				// absent parameter, gives a plain `DestinationDefinition` labelled "destination",
				// and then neither type radio is checked.
				if ("queue".equals(type))
					dest = new QueueDefinition();
				else if ("topic".equals(type))
					dest = new TopicDefinition();
				else
				{
					dest = new DestinationDefinition();
					type = "destination";
				}
				// Defaults
				dest.setAutoEnable(true);
				// These defaults are set before reading the request so that parameters that are
				// absent keep them; the path placeholders are stored unexpanded.
				dest.setCreate(true);
				dest.setPath("${jeefs.home}${/}");

				// Values taken from the request
				try
				{ if (req.getParameter("ENABLE") != null) dest.setAutoEnable(new Boolean(req.getParameter("ENABLE"))); } catch(Exception xx) {}
				// Each setter sits in its own try so one missing or malformed parameter is skipped
				// without losing the rest. `new Boolean(String)` yields true only for "true"
				// ignoring case, so `AUTOCREATE=yes` sets false.
				try
				{ if (req.getParameter("AUTOCREATE") != null) dest.setCreate(new Boolean(req.getParameter("AUTOCREATE"))); } catch(Exception xx) {}
				try
				{ dest.setName(name); } catch(Exception xx) {}
				try
				{ dest.setPath(req.getParameter("PATH")); } catch(Exception xx) {}
				try
				{ dest.setCharset(req.getParameter("CSET")); } catch(Exception xx) {}
				try
				{ dest.setMessageClass(req.getParameter("MESSCLASS")); } catch(Exception xx) {}
				try
				{ dest.setNameValueSeparator(req.getParameter("NVSEP")); } catch(Exception xx) {}
				// `Integer.parseInt` throws `NumberFormatException` on null or non-numeric text,
				// so an absent or bad `ACKTO`, `TTL` or `PI` leaves that value as the definition's
				// default.
				try
				{ dest.setAckTimeout(Integer.parseInt(req.getParameter("ACKTO"))); } catch(Exception xx) {}
				try
				{ dest.setTimeToLive(Integer.parseInt(req.getParameter("TTL"))); } catch(Exception xx) {}
				try
				{ dest.setPollInterval(Integer.parseInt(req.getParameter("PI"))); } catch(Exception xx) {}

				String s = null, v = null;
				// `ONEX` is a radio code: 1 becomes "discard", 2 becomes "keep", and any other
				// code prefixes the file name. For example, `ONEX=3` with `ONEXFILE=/tmp/x` gives
				// "file:/tmp/x". When `ONEX` is absent the setter is not called.
				if ((s = req.getParameter("ONEX")) != null)
				{
					if (s.equals("1"))
						v = "discard";
					else if (s.equals("2"))
						v = "keep";
					else
						v = "file:"+req.getParameter("ONEXFILE");

					try
					{ dest.setOnExpiration(v); } catch(Exception xx) {}
				}
				// `ONACK` codes: 1 "discard", 2 "keep", 3 the raw `ONACKFILE` text without a
				// prefix, and 4 a class spec. An unrecognised code leaves `v` null, which is
				// passed to the setter.
				if ((s = req.getParameter("ONACK")) != null)
				{
					v = null;
					if (s.equals("1"))
						v = "discard";
					else if (s.equals("2"))
						v = "keep";
					else if (s.equals("3"))
						v = req.getParameter("ONACKFILE");
					else if (s.equals("4"))
					{
						// Builds `class=<cls>;p=v;...` from numbered pairs starting at 1. The loop
						// stops at the first index with no `ONACKPn` parameter, and pairs with an
						// empty name or value are skipped without ending it. For example,
						// `ONACKCLASS=a.B`, `ONACKP1=x`, `ONACKV1=1`, `ONACKP2=""` and no
						// `ONACKP3` gives "class=a.B;x=1".
						StringBuffer sb = new StringBuffer("class=");
						sb.append(req.getParameter("ONACKCLASS"));
						for(int i=1; (s = req.getParameter("ONACKP"+i)) != null; i++)
						{
							v = req.getParameter("ONACKV"+i);
							if (s.length() > 0 && v.length() > 0)
							{
								sb.append(";").append(s).append("=").append(v);
							}
						}
						v = sb.toString();
					}
					// Unlike the other setters here, a failure in this one is printed rather than
					// silently ignored.
					try { dest.setOnAcknowledge(v); } catch(Exception xx) { xx.printStackTrace(); }
				}
				String[] tab;
				// Only row 0 of the stable condition and of the file filter is read in create
				// mode. Each is stored as a one-element array holding `cond=value`. For example,
				// `STBCOND_0=delay` with `STBVAL_0=2000` gives "delay=2000". An empty or absent
				// condition leaves the property unset.
				s = req.getParameter("STBCOND_0");
				if (s != null && s.length() != 0)
				{
					v = req.getParameter("STBVAL_0");
					tab = new String[ 1 ];
					tab[ 0 ] = s + "=" + v;
					try { dest.setStableCondition(tab); } catch(Exception xx) {}
				}

				s = req.getParameter("FLTCOND_0");
				if (s != null && s.length() != 0)
				{
					v = req.getParameter("FLTVAL_0");
					tab = new String[ 1 ];
					tab[ 0 ] = s + "=" + v;
					try { dest.setFileFilter(tab); } catch(Exception xx) {}
				}
			}
			else
			{
				// In edit mode the definition comes from `adm` by name, and the shown type follows
				// its class. If it is neither subclass, `type` keeps the request's `DTYPE`.
				dest = adm.getDestinationDefinition(name);
				if (dest instanceof QueueDefinition)
					type = "queue";
				else if (dest instanceof TopicDefinition)
					type = "topic";
			}

			// Title bar: "Create new <type>" in create mode, otherwise "Edit <type> <name>".
			out.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
			out.println("<tr>");
			out.println("<td height=25 width=20>&nbsp;</td>");
			out.print("<td height=25 nowrap class=darkColor>");
			out.print("<div class=medium>");
			if ("yes".equals(nouveau))
			{
				out.print(" Create new ");
				out.print(type);
			}
			else
				out.print(" Edit "+escapeHtml(type)+" "+escapeHtml(name));
			out.println("</div></td></tr>");
			out.println("<tr><td colspan=2 height=1 class=inverted></td></tr>");
			out.print("</table>");
			out.print("<br>");
			out.print("<center>");
			out.print("<table border=0 width=70% cellpadding=8 class=\"xSmall\">\n		");
			// The form submits by GET to jeefsCommand.jsp. `FROMPAGE` tells that page which form
			// posted, `NEW` is sent only when creating, and `FROM` carries the name this page was
			// opened with.
			out.print("<form method=get action=jeefsCommand.jsp>\n		");
			out.print("<input type=hidden name=FROMPAGE value=\"jeefsEditDD\">\n		");
			if ("yes".equals(nouveau))
			{
				out.print("<input type=hidden name=NEW value=yes>\n		");
			}
			out.print("\n		");
			out.print("<input type=hidden name=FROM value=\"");
			out.print(escapeHtml(name));
			out.print("\">\n		");
			out.print("<tr>");
			out.print("<td>");
				out.print("<table width=100% border=1 class=\"xSmall\">\n			");
				out.print("<tr class=\"xSmallinverted\" height=40><th colspan=2>");
				// The help link's tooltip text is taken from the inherited `tips` table for the
				// current `langIndex`.
				out.println("<a href=\"javascript:void(0)\" onClick=\"javascript:corporateWindow=openWindow(corporateWindow,'_jeefs_help_','/resources/help_dd.html')\" title=\""+tips[1][langIndex]+"\" class=xSmallinverted >");
				out.print("Destination Definition</a></th>");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.println("<th align=right width=30%>Type</th>");
				out.print("				");
				out.print("<td>&nbsp;\n					");
				// The type can be chosen only when creating. When editing it is shown read-only
				// and repeated in a hidden `DTYPE` so the submission still carries it.
				if ("yes".equals(nouveau))
				{
					out.print("\n					QUEUE ");
					out.print("<input type=radio name=DTYPE value=\"queue\" ");
					if ("queue".equals(type))
						out.print("checked");
					out.print(">\n					&nbsp;&nbsp;&nbsp;\n					TOPIC ");
					out.print("<input type=radio name=DTYPE value=\"topic\" ");
					if ("topic".equals(type))
						out.print("checked");
					out.println(">");
				}
				else
				{
					out.print(escapeHtml(type.toUpperCase()));
					out.println("<input type=hidden name=DTYPE value=\""+escapeHtml(type)+"\">");
				}

				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.print("<th align=right width=30%>Name");
				out.print("</th>\n				");
				out.print("<td>&nbsp;\n				");
				// The name is editable only in create mode. When editing it is printed as text and
				// resent through a hidden `NAME`, since it is the key used to look the definition
				// up.
				String s = dest.getName();
				if (s == null) s = "";
				s = escapeHtml(s);
				if ("yes".equals(nouveau))
				{
					out.println("<input name=NAME value=\"" + s + "\" size=20>");
				}
				else
				{
					out.print(s);
					out.println("<input type=hidden name=NAME value=\"" + s + "\">");
				}
				out.println("</td></tr>");
				out.print("<tr>\n				");
				out.print("<th align=right>Enable");
				out.print("</th>\n				");
				out.print("<td>&nbsp;\n					Yes ");
				out.print("<input type=radio name=ENABLE value=\"true\" ");
				// Each yes/no pair prints "checked" on exactly one radio, because the two tests
				// are complements of the same getter.
				if (dest.getAutoEnable())
					out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					No ");
				out.print("<input type=radio name=ENABLE value=\"false\" ");
				if (!dest.getAutoEnable())
					out.print("checked");
				out.print(">\n				");
				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.println("<th align=right nowrap>Create Directory</th>");
				out.print("<td>&nbsp;\n					Yes ");
				out.print("<input type=radio name=AUTOCREATE value=\"true\" ");
				if (dest.getCreate())
					out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					No ");
				out.print("<input type=radio name=AUTOCREATE value=\"false\" ");
				if (!dest.getCreate())
					out.print("checked");
				out.println(">");
				out.println("</td></tr>");
				out.print("<tr>\n				");
				out.println("<th align=right nowrap>Ouput Only</th>");
				out.print("<td>&nbsp;\n					Yes ");
				out.print("<input type=radio name=OUTPUT_ONLY value=\"true\" ");
				if (dest.getOutputOnly()) out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					No ");
				out.print("<input type=radio name=OUTPUT_ONLY value=\"false\" ");
				if (!dest.getOutputOnly()) out.print("checked");
				out.println(">");
				out.println("</td></tr>");
				out.print("<tr>\n				");
				out.println("<th align=right nowrap>Strict Order</th>");
				out.print("<td>&nbsp;\n					Yes ");
				out.print("<input type=radio name=STRICT_ORDER value=\"true\" ");
				if (dest.getStrictOrder()) out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					No ");
				out.print("<input type=radio name=STRICT_ORDER value=\"false\" ");
				if (!dest.getStrictOrder()) out.print("checked");
				out.println(">");
				out.println("</td></tr>");
				out.print("<tr>\n				");
				out.println("<th align=right>Trace</th>");
				out.print("<td>&nbsp;\n					Reception ");
				out.print("<input type=checkbox name=DEBUG_RECEPTION value=\"1\" ");
				// `getDebug()` is a bit mask: 1 Reception, 2 Fire, 4 State. Each checkbox submits
				// its own bit as its value. For example, a mask of 5 checks Reception and State.
				if ((dest.getDebug() & 0x01) != 0)
					out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					Fire ");
				out.print("<input type=checkbox name=DEBUG_FIRE value=\"2\" ");
				if ((dest.getDebug() & 0x02) != 0)
					out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					State ");
				out.print("<input type=checkbox name=DEBUG_STATE value=\"4\" ");
				if ((dest.getDebug() & 0x4) != 0)
					out.print("checked");
				out.println(">");
				out.println("</td></tr>");
				out.print("<tr>\n				");
				out.print("<th align=right>Path");
				out.print("</th>\n				");
				out.print("<td>&nbsp;\n				");
				// In create mode the input is prefilled with the literal `${jeefs.home}${/}` text
				// and a hint about the placeholders. When editing, the path is read-only and
				// resent in a hidden field.
				s = dest.getPath();
				if (s == null) s = "";
				s = escapeHtml(s);
				out.print("\n				");
				if ("yes".equals(nouveau))
				{
					out.print("\n					");
					out.print("<input name=PATH value=\"");
					out.print("${jeefs.home}${/}");
					out.print("\" size=50>\n				");
					out.print("<br>&nbsp;<font size=-1>File separator = ${/} - System properties = ${jeefs.home}");
				}
				else
				{
					out.print("\n					");
					out.print(s);
					out.print("\n					");
					out.print("<input type=hidden name=PATH value=\"");
					out.print(s);
					out.print("\">\n				");
				}
				out.print("\n				");
				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>Character Set");
				out.print("</th>\n				");
				s = dest.getCharset();
				if (s == null) s = "";
				s = escapeHtml(s);
				out.print("\n				");
				out.print("<td>&nbsp;");
				out.print("<input name=CSET value=\"");
				out.print(s);
				out.print("\" size=20>");
				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.println("<th align=right nowrap>Message Class</th>");
				// An unset message class is treated as `zenvizo.jms.FSTextMessage` for choosing
				// the selected option. If the value matches none of `msgType`, no option carries
				// "selected".
				s = dest.getMessageClass();
				if (s == null) s = "zenvizo.jms.FSTextMessage";
				out.println("<td><table class=xSmall><tr><td colspan=2>");
				// The separator and "save data types" rows start hidden (display: none). Their ids
				// `dd_mess_type` to `dd_mess_type3` are what the page's `mapAttr` script, run on
				// change of the select, can act on.
				out.println("<select id=dd_messType name=MESSCLASS onChange=\"mapAttr()\">");
				for (int i = 0; i < msgType.length; i++)
				{
					out.print("<option value='" + msgType[i] + "' ");
					if (msgType[i].equals(s)) out.print("selected");
					out.println(">" + msgType[i]);
				}
				out.println("</select>");
				out.print("</td></tr>");
				out.println("<tr><td>&nbsp;");
				out.println("<div id=dd_mess_type style=\"display: none\">");
				out.println("<b>Name/Value separator</b></div></td>");
				s = dest.getNameValueSeparator();
				if (s == null)
					s = "";
				out.print("<td>&nbsp;");
				out.println("<div id=dd_mess_type1 style=\"display: none\">");
				out.print("<input name=NVSEP value=\"" + escapeHtml(s) + "\" size=2>");
				out.println("</div></td></tr>");
				out.println("<tr><td>&nbsp;");
				out.println("<div id=dd_mess_type2 style=\"display: none\">");
				out.println("<b>Save data types</b></div></td>");
				out.print("<td>&nbsp;");
				out.println("<div id=dd_mess_type3 style=\"display: none\">");
				out.print("<input type=checkbox name=SDT ");
				if (dest.getSaveDataTypes()) out.print(" checked ");
				out.println("></div></td></tr>");
				out.println("</table>");
				out.println("</td></tr>");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>Poll Interval");
				out.print("</th>\n				");
				s = "" + dest.getPollInterval();
				out.print("\n				");
				out.print("<td>&nbsp;");
				out.print("<input name=PI value=\"");
				out.print(s);
				out.print("\" size=8>");
				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.println("<th align=right nowrap>Stop on Error</th>");
				out.print("<td>&nbsp;\n					Yes ");
				out.print("<input type=radio name=SOE value=\"true\" ");
				if (dest.getStopOnError())
					out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					No ");
				out.print("<input type=radio name=SOE value=\"false\" ");
				if (!dest.getStopOnError())
					out.print("checked");
				out.println(">");
				out.println("</td></tr>");
				out.print("<tr>");
				out.print("<th align=right nowrap>Jam Warning Point");
				out.print("</th>\n				");

				// When no list of jam warning points exists, the single jam point is turned into a
				// one-row list with the cron expression "* * * * * ? *". The list is written into
				// `dest` itself, which in edit mode is the object returned by `adm`.
				if (dest.getJamWarningPoints() == null)
				{
					int [] jamPoints = new int[ 1 ];
					jamPoints[ 0 ] = dest.getJamWarningPoint();
					String [] jamCalendars = new String[ 1 ];
					jamCalendars[ 0 ] = "* * * * * ? *";
					dest.setJamWarningPoints( jamPoints );
					dest.setJamCalendar( jamCalendars );
				}

				out.print("<td><table class=\"xSmall\" width=100% border=1>");
				out.print("<tr><th>Max</th><th>Cron-Expression</th></tr>");
				// `ii` is declared outside the loop so the empty row that follows gets the next
				// index. For example, two stored points print `JWP_0` and `JWP_1` filled and
				// `JWP_2` empty.
				int ii = 0;
				for ( ; ii < dest.getJamWarningPoints().length; ii++)
				{
					out.print("<tr><td>");
					out.print("<input name=JWP_"+ii+" value=\"" + dest.getJamWarningPoints()[ii] );
					out.print("\" size=5>");
					out.print("</td><td>");
					// Points and calendars are read as parallel arrays with the same index, so the
					// calendar array is expected to be at least as long as the points array.
					out.print("<input name=JWP_CAL_"+ii+" value=\"" + escapeHtml(dest.getJamCalendar()[ii]));
					out.print("\" size=20>");
					out.print("</td></tr>");
				}
				out.print("<tr><td>");
				out.print("<input name=JWP_"+ii+" value=\"" + "" );
				out.print("\" size=5>");
				out.print("</td><td>");
				out.print("<input name=JWP_CAL_"+ii+" value=\"" + "");
				out.print("\" size=20>");
				out.print("</td></tr>");
				out.print("</table></td></tr>");
				out.print("<tr>");
				out.print("<th align=right nowrap>Inactivity Timeout");
				out.print("</th>\n				");

				// Same fallback as for jam points: a single inactivity timeout becomes a one-row
				// list with the cron expression "* * * * * ? *", written into `dest`.
				if (dest.getInactivityTimeouts() == null)
				{
					long [] timeouts = new long[ 1 ];
					timeouts[ 0 ] = dest.getInactivityTimeout();
					String [] timeoutCalendars = new String[ 1 ];
					timeoutCalendars[ 0 ] = "* * * * * ? *";
					dest.setInactivityTimeouts( timeouts );
					dest.setInactivityCalendar( timeoutCalendars );
				}

				out.print("<td><table class=\"xSmall\" width=100% border=1>");
				out.print("<tr><th>Timeout</th><th>Cron-Expression</th></tr>");
				// `ii` is reset and reused; after the loop it again gives the index of the empty
				// `ITO_n`/`ITO_CAL_n` row.
				for (ii = 0; ii < dest.getInactivityTimeouts().length; ii++)
				{
					out.print("<tr><td>");
					out.print("<input name=ITO_" + ii + " value=\""+dest.getInactivityTimeouts()[ii]);
					out.print("\" size=10>");
					out.print("</td><td>");
					out.print("<input name=ITO_CAL_" + ii + " value=\"" + escapeHtml(dest.getInactivityCalendar()[ii]));
					out.print("\" size=20>");
					out.print("</td></tr>");
				}
				out.print("<tr><td>");
				out.print("<input name=ITO_"+ii+" value=\""+""+"\" size=10>");
				out.print("</td><td>");
				out.print("<input name=ITO_CAL_"+ii+" value=\"" + ""+"\" size=20>");
				out.print("</td></tr>");
				out.print("</table></td></tr>");
				out.print("<tr>");
				out.print("<th align=right nowrap>Alert Interval");
				out.print("</th>\n				");
				s = ""+dest.getAlertInterval();
				out.print("<td>&nbsp;");
				out.print("<input name=ALINT value=\"");
				out.print(s);
				out.print("\" size=10>");
				out.print("</td>");
				out.print("</tr>");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>File filter");
				out.print("</th>\n				");
				out.print("<td>");
				out.print("<table class=\"xSmall\" width=100% border=1>\n					");
				out.print("<tr class=xSmallinverted>\n						");
				out.print("<th width=33%>Condition</th>");
				out.print("<th width=33%>Expression</th>");
				out.print("<th width=33%>Sufficient</th>");
				out.print("</tr>\n");
				// Each stored filter `cond=expr` becomes a row. The option whose name the entry
				// starts with is marked selected, and the text after that prefix and the '=' goes
				// into the expression box. For example, "ends=.xml" selects "ends" and shows
				// ".xml". `i` and `max` advance together, so `max` ends as the index of the empty
				// row.
				String [] tab = dest.getFileFilter();
				int max = 0;
				int i = 0;
				for ( ; tab != null && i<tab.length; i++, max++)
				{
					out.print("\n						");
					out.print("<tr>");
						out.print("<td align=center>");
							out.print("<select name=\"FLTCOND_");
							out.print(max);
							out.print("\">\n							");
							out.print("<option value=''>\n");
							for ( int j = 0; j < filterType.length; j++)
							{
								out.print("\n							");
								out.print("<option value='");
								out.print(filterType[j]);
								out.print("' ");
								if (tab[i].startsWith(filterType[j]))
								{
									s = tab[i].substring(filterType[j].length()+1);
									out.print("selected");
								}
								out.print(">");
								out.print(filterType[j]);
								out.print("\n");
							}
							out.print("\n						");
							out.print("</select>");
						out.print("</td>");
						out.print("<td align=center>");
							out.print("<input name=\"FLTVAL_");
							out.print(max);
							out.print("\" size=30 value=\"");
							out.print(escapeHtml(s));
							out.print("\"> ");
						out.print("</td>");
						out.print("<td align=center>");
							out.print("<input type=checkbox name=\"FLTSUF_");
							out.print(max);
							out.print("\" value=\"true\" ");
							// `getSufficient()` may be null or shorter than the filter list; any
							// exception just leaves the box unchecked.
							try
							{
								if (dest.getSufficient()[i]) out.print(" checked ");
							} catch(Exception ignore) {}
							out.print("> ");
						out.print("</td>");
					out.print("</tr>\n");
				}
				out.print("\n					");
				// Empty row with a blank first option, so a new filter can be added under the next
				// index.
				out.print("<tr>");
					out.print("<td align=center>");
						out.print("<select name=\"FLTCOND_");
						out.print(max);
						out.print("\">\n						");
						out.print("<option value=''>\n");
						for ( int j = 0; j < filterType.length; j++)
						{
							out.print("\n						");
							out.print("<option value='");
							out.print(filterType[j]);
							out.print("'>");
							out.print(filterType[j]);
							out.print("\n");
						}
						out.print("\n					");
						out.print("</select>");
					out.print("</td>");
					out.print("<td align=center>");
						out.print("<input name=\"FLTVAL_");
						out.print(max);
						out.print("\" size=30 value=\"\">");
					out.print("</td>");
					out.print("<td align=center>");
						out.print("<input type=checkbox name=\"FLTSUF_");
						out.print(max);
						out.print("\" value=\"true\" >");
					out.print("</td>");
				out.print("</tr>\n					");
				out.print("</table>\n				");
				out.print("</td>\n			");
				out.print("</tr>\n\n			");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>Stable condition");
				out.print("</th>\n				");
				out.print("<td>");
				out.print("<table class=\"xSmall\" width=100% border=1>\n				");
				out.print("<tr class=xSmallinverted>\n					");
				out.print("<th width=50%>Condition");
				out.print("</th>\n					");
				out.println("<th width=50%>Value</th>");
				out.print("</tr>\n");
				// With no stored stable condition, one row "delay=2000" is shown. Existing rows
				// have no blank option, while the added row below does.
				tab = dest.getStableCondition();
				max = 0;
				if (tab == null)
				{
					tab = new String[ 1 ];
					tab[ 0 ] = "delay=2000";
				}
				i = 0;
				for ( ; tab != null && i<tab.length; i++, max++)
				{
					out.print("\n						");
					out.print("<tr>");
						out.print("<td align=center>");
							out.print("<select name=\"STBCOND_");
							out.print(max);
							out.print("\">\n							");
							for ( int j = 0; j < stableType.length; j++)
							{
								out.print("\n							");
								out.print("<option value='");
								out.print(stableType[j]);
								out.print("' ");
								if (tab[i].startsWith(stableType[j]))
								{
									s = tab[i].substring(stableType[j].length()+1);
									out.print("selected");
								}
								out.print(">");
								out.print(stableType[j]);
								out.print("\n");
							}
							out.print("\n						");
							out.print("</select>");
						out.print("</td>");
						out.print("<td align=center>");
							out.print("<input name=\"STBVAL_");
							out.print(max);
							out.print("\" size=30 value=\"");
							out.print(escapeHtml(s));
							out.print("\">");
						out.print("</td>");
					out.print("</tr>\n");
				}
				out.print("\n					");
				out.print("<tr>");
					out.print("<td align=center>");
						out.print("<select name=\"STBCOND_");
						out.print(max);
						out.print("\">\n						");
						out.print("<option value=''>\n");
						for ( int j = 0; j < stableType.length; j++)
						{
							out.print("\n						");
							out.print("<option value='");
							out.print(stableType[j]);
							out.print("'>");
							out.print(stableType[j]);
							out.print("\n");
						}
						out.print("\n					");
						out.print("</select>");
					out.print("</td>");
					out.print("<td align=center>");
						out.print("<input name=\"STBVAL_");
						out.print(max);
						out.print("\" size=30 value=\"\">");
					out.print("</td>");
				out.print("</tr>\n					");
				out.print("<tr><td colspan=2 align=center>(ie class zenvizo.jms.StableMessageVerifierImpl )</td></tr>");
				out.print("</table>\n				");
				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>Sort comparator");
				out.print("</th>\n				");
				// "date" and "name" check their own radio and clear the class box. Any other
				// value, including empty, checks "Class" and shows the value in `SC_CLASS`. For
				// example, "com.x.Cmp" checks Class and fills the box.
				s = dest.getSortComparator();
				if (s == null) s = "";
				out.print("\n				");
				out.print("<td>&nbsp;");
				out.print("Date <input type=radio name=SC value=\"date\" ");
				if ("date".equals(s)) out.print(" checked ");
				out.print(">&nbsp;&nbsp;");
				out.print("Name <input type=radio name=SC value=\"name\" ");
				if ("name".equals(s)) out.print(" checked ");
				out.print(">&nbsp;&nbsp;");
				out.print("Class <input type=radio name=SC value=\"class\" ");
				if ( !"date".equals(s) && !"name".equals(s)) out.print(" checked ");
				out.print(">");
				if ("date".equals(s) || "name".equals(s))
					s = "";
				out.print("<input name=SC_CLASS value=\"" + escapeHtml(s) + "\" size=30>");
				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>Time to live");
				out.print("</th>\n				");
				s = "" + dest.getTimeToLive();
				out.print("\n				");
				out.print("<td>&nbsp;");
				out.print("<input name=TTL value=\"");
				out.print(s);
				out.print("\" size=8>");
				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>On expiration");
				out.print("</th>\n				");
				// Anything other than "discard" or "keep", including an empty value, checks the
				// file radio and is shown unchanged in `ONEXFILE`; for "discard" or "keep" the box
				// is left empty.
				s = dest.getOnExpiration();
				if (s == null) s = "";
				out.print("\n				");
				out.print("<td nowrap>&nbsp;\n					discard ");
				out.print("<input type=radio name=ONEX value=\"1\" ");
				if (s.equals("discard"))
					out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					keep ");
				out.print("<input type=radio name=ONEX value=\"2\" ");
				if (s.equals("keep"))
					out.print("checked");
				out.print(">\n					&nbsp;&nbsp;&nbsp;\n					file ");
				out.print("<input type=radio name=ONEX value=\"3\" ");
				if (!(s.equals("discard") || s.equals("keep")))
				{
					out.print("checked");
				}
				else
					s = "";
				out.print(">\n");
				out.println("<input name=ONEXFILE value=\"" + escapeHtml(s) + "\" size=30>");
				out.println("</td></tr>");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>Ack Timeout");
				out.print("</th>\n				");
				s = ""+dest.getAckTimeout();
				out.print("\n				");
				out.print("<td>&nbsp;");
				out.print("<input name=ACKTO value=\"");
				out.print(s);
				out.print("\" size=8>");
				out.print("</td>\n			");
				out.print("</tr>\n			");
				out.print("<tr>\n				");
				out.print("<th align=right nowrap>On acknowledge");
				out.print("</th>\n				");
				// The file radio is checked for any value that is not "discard", not "keep" and
				// does not start with "class="; in that case the whole value appears in
				// `ONACKFILE`.
				s = dest.getOnAcknowledge();
				if (s == null) s = "";
				out.print("<td nowrap><table class=xSmall border width=100%><tr class=xSmallinverted><td>Discard</td><td>");
				out.print("<input type=radio name=ONACK value=\"1\" ");
				if (s.equals("discard")) out.print(" checked ");
				out.print("></td></tr><tr class=xSmallinverted><td>Keep</td><td>");
				out.print("<input type=radio name=ONACK value=\"2\" ");
				if (s.equals("keep")) out.print(" checked ");
				out.print("></td></tr><tr class=xSmallinverted><td>File</td><td>");
				out.print("<input type=radio name=ONACK value=\"3\" ");
				if (!( s.equals("discard") || s.equals("keep") || s.startsWith("class=") ))
				{
					out.print("checked");
				}
				String onAckClass = "";
				if (s.startsWith("class="))
				{
					// Drops the 6-character "class=" prefix; the remainder holds the class name
					// and its parameters.
					onAckClass = s.substring(6);
					s = "";
				}
				else if (s.equals("discard") || s.equals("keep"))
				{
					s = "";
				}
				out.print(" >\n");
				out.println("<input name=ONACKFILE value=\"" + escapeHtml(s) + "\" size=40>");
				out.print("</td></tr><tr class=xSmallinverted><td valign=top>Class</td><td>");
				out.print("<input type=radio name=ONACK value=\"4\" ");
				String ackClass = "";
				ArrayList l = new ArrayList();
				if (onAckClass.length() > 0)
				{
					out.print("checked");
					// The spec is split into tokens by `StringParser` with ';'. The first token is
					// the class name, and later tokens are split at their first '=' into a
					// name/value pair; tokens without '=' are dropped. For example, "a.B;x=1;y"
					// gives class "a.B" and the pair (x, 1).
					StringParser sp = new StringParser(onAckClass,";");
					i = 0;
					while (sp.hasMoreTokens())
					{
						s = sp.nextToken();
						if (i == 0)
							ackClass = s;
						else
						{
							int pos;
							if ((pos = s.indexOf('=')) != -1)
							{
								String [] o = new String[ 2 ];
								o[ 0 ] = s.substring(0, pos);
								o[ 1 ] = s.substring(pos+1);
								l.add(o);
							}
						}
						i++;
					}
				}
				out.print(" >\n");
				out.print("<input name=ONACKCLASS value=\"" + escapeHtml(ackClass) + "\" size=40><br>(ie zenvizo.jms.MessageProcessedImpl )<br>&nbsp;&nbsp;");
				out.print("<table class=xSmall border><tr><th>Param</th><th>Value</th></tr>");
				// Parameter rows are numbered from 1, matching the create-mode loop that starts at
				// `ONACKP1` and stops at the first missing index. Three empty rows follow the
				// stored pairs, so the numbers stay contiguous.
				int idxack = 1;
				for (i = 0; i < l.size(); i++, idxack++)
				{
					String [] o = (String [])l.get(i);
					out.print("<tr><td><input name=ONACKP"+idxack+" value=\"" + escapeHtml(o[ 0 ]) + "\" size=15></td>");
					out.println("<td><input name=ONACKV"+idxack+" value=\"" + escapeHtml(o[ 1 ]) + "\" size=30></td></tr>");
				}
				for (i = 0; i < 3; i++, idxack++)
				{
					out.print("<tr><td><input name=ONACKP"+idxack+" value=\"\" size=15></td>");
					out.println("<td><input name=ONACKV"+idxack+" value=\"\" size=30></td></tr>");
				}
				out.print("</table>");
				out.print("</td></tr></table>");
				out.println("</td></tr>");
				out.println("<tr>");
				out.println("<th align=right nowrap>Write Complete</th>");
				out.println("<td><table class=xSmall width=100% border><tr>");
				out.println("<th align=right>Listener Class</th>");
				// With no write-complete object, the listener class box is empty.
				if (dest.getWriteComplete() != null)
					s = dest.getWriteComplete().getListenerClass();
				else
					s = null;
				if (s == null) s = "";
				out.print("<td><input name=LISTENER_CLASS value=\"" + escapeHtml(s) + "\" size=40>");
				out.println("<br>(ie zenvizo.jms.WriteCompleteImpl )</td></tr>");
				out.println("<tr><td colspan=2><table class=xSmall width=100% border>");
				out.println("<tr class=xSmallinverted><th colspan=3>Config Properties</th></tr>");
				out.println("<tr class=xSmallinverted><th>Name</th><th>Value</th><th>Type</th></tr>");
				// `idx` counts the stored config properties so the three empty rows continue their
				// numbering. For example, two properties give `WC_NAME_0` and `WC_NAME_1` filled,
				// then `WC_NAME_2` to `WC_NAME_4` empty.
				int idx = 0;
				if (dest.getWriteComplete() != null && dest.getWriteComplete().getConfigProperty() != null)
				{
					for (i = 0; i < dest.getWriteComplete().getConfigProperty().length; i++, idx++)
					{
						out.print("<tr>");
						out.print("<td><input name=WC_NAME_"+i+" value=\"");
						out.print(escapeHtml(dest.getWriteComplete().getConfigProperty()[ i ].getConfigPropertyName()));
						out.println("\"></td>");
						out.print("<td><input name=WC_VALUE_"+i+" value=\"");
						if (dest.getWriteComplete().getConfigProperty()[ i ].getConfigPropertyValue() != null)
							out.print(escapeHtml(dest.getWriteComplete().getConfigProperty()[ i ].getConfigPropertyValue().toString()));
						out.println("\"></td>");
						out.print("<td>");
						// `displayCFType` writes the type control under the given field name, with
						// the property's current type.
						displayCFType(out, "WC_TYPE_"+i, dest.getWriteComplete().getConfigProperty()[ i ].getConfigPropertyType());
						out.println("</td></tr>");
					}
				}
				for (i=idx; i<idx+3; i++)
				{
					out.print("<tr>");
					out.print("<td><input name=WC_NAME_"+i+" value=\"");
					out.println("\"></td>");
					out.print("<td><input name=WC_VALUE_"+i+" value=\"");
					out.println("\"></td>");
					out.print("<td>");
					// New rows start with type "String".
					displayCFType(out, "WC_TYPE_"+i, "String");
					out.println("</td></tr>");
				}

				out.println("</table></td>");
				out.println("</table></td>");
				out.println("</tr>");
				out.print("<tr>\n				");
				out.print("<th align=right>Action Permission");
				out.print("</th>\n				");
				out.print("<td>");
				out.print("<table border=0 width=100% class=\"xSmall\">\n				");
				out.print("<tr class=\"xSmallinverted\">");
					// The "New" button for action permissions is printed only when editing an
					// existing definition.
					if (!"yes".equals(nouveau))
					{
						out.print("<th colspan=2>Action Permission</th>");
						out.print("<td align=right>&nbsp;");
						out.print("<input type=submit name=CREATE_AP value=\"New\">");
						out.print("</td>");
					}
				out.println("</tr>");
				out.print("<tr class=\"xSmallinverted\">\n					");
				out.print("<th width=34%>Type");
				out.print("</th>\n					");
				out.print("<th width=33%>Roles");
				out.print("</th>\n					");
				out.print("<th width=33%>Unchecked");
				out.print("</th>\n				");
				out.print("</tr>\n");
				// One row per permission: its type, which links to jeefsEditAP.jsp with `FROM` and
				// `NAME` only in edit mode, then its roles (or a blank cell when null), then its
				// unchecked flag.
				ActionPermission [] perm = dest.getActionPermission();
				for ( int permIndex = 0; perm != null && permIndex < perm.length; permIndex++)
				{
					out.print("\n					");
					out.print("<tr>\n						");
					out.print("<td>&nbsp;");
					if (!"yes".equals(nouveau))
					{
						out.print("<a href=jeefsEditAP.jsp?FROM=");
						out.print(dest.getName());
						out.print("&NAME=");
						out.print(perm[ permIndex ].getType());
						out.print(" class=darkColor>");
					}
					out.print(escapeHtml(perm[ permIndex ].getType()));
					if (!"yes".equals(nouveau))
					{
						out.print("</a>");
					}
					out.print("</td>\n						");
					out.print("<td>");
					if (perm[ permIndex ].getRole() != null)
					{
						out.print("<table class=\"xSmall\">\n");
						for ( int j = 0; j < perm[ permIndex ].getRole().length; j++)
						{
							out.print("<tr>");
							out.print("<td>&nbsp;");
							out.print(escapeHtml(perm[ permIndex ].getRole()[ j ]));
							out.print("</td>");
							out.print("</tr>");
						}
						out.print("\n						");
						out.print("</table>");
					}
					else
						out.print("&nbsp;");
					out.print("</td>\n						");
					out.print("<td>&nbsp;");
					// The flag is turned into text by concatenating it with an empty string.
					out.print(""+perm[ permIndex ].getUnchecked());
					out.print("</td>\n					");
					out.print("</tr>\n");
				}
				out.print("\n				");
				out.print("</table>");
				out.print("</td>\n			");
				out.print("</tr>");
			out.print("</table>");
			out.print("</td>\n		");
			out.print("</tr>\n\n		");
			out.print("<tr>\n			");
			out.print("<td>");
			out.print("<table border=0 width=100% class=\"xSmall\">\n				");
			out.print("<td align=left>");
			// Each submit button has its own name, so jeefsCommand.jsp can tell from the
			// parameters which one was pressed. Delete appears only when editing.
			out.print("<input type=submit name=SAVE value=Save>");
			out.print("</td>\n				");
			if (!"yes".equals(nouveau))
			{
				out.print("<td align=center>");
				out.print("<input type=submit name=DELETE value=Delete>");
				out.print("</td>");
			}
			out.print("\n				");
			out.print("<td align=right>");
			out.print("<input type=submit name=ABORT value=Cancel>");
			out.print("</td>\n			");
			out.print("</td>");
			out.print("</table>\n		");
			out.print("</tr>\n		");
			out.print("</table>\n		");
			out.print("</form>\n		");
			out.print("<br>");
			out.print("<br>");
			out.print("</center>\n");
		}
		catch(Exception e) { e.printStackTrace(); }
		// Reached whether or not rendering threw, because the catch above only prints the stack
		// trace.
		server.sendFooter(out);
	}
}
