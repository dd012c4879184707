/*
 * Renders the administration home page as a single HTML form that posts to jeefsCommand.jsp, or
 * forwards to the logon page when the session check fails. service reads the server definition,
 * the destination list, the gateways (defined ones plus HTTP endpoints), the role maps and the
 * action permissions from adm. It writes them as five stacked panels: editable server settings,
 * destinations with state and start/stop links, gateways, role maps and default action
 * permissions. Each list is first copied into a TreeMap keyed by name or type, so rows come out
 * sorted by that key. Three helper methods each scan the destination list again by name and return
 * a directory path for the OnAck, OnExp and WrComp columns.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HttpEndpointDefinition;
import zenvizo.jms.gw.HttpGwUtil;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.util.StringParser;

/**
 * Servlet for the admin index page; it uses the inherited adm, server, tips, langIndex, esc,
 * encode and forward members and keeps no state of its own.
 */
public class Index extends JeefsServlet {
	
	/**
	 * Package-private, so only code in this package can create it; the HttpServer is handed
	 * straight to the superclass.
	 */
	Index(HttpServer http) {
		super(http);
	}
	
	public String getServletInfo() {
		return "Index";
	}

	/**
	 * Builds the whole page in one pass over the admin data; nothing is cached between requests,
	 * so every request reflects the current configuration and runtime state.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
		
		// The session is checked before any header or body is written, so the forward to the logon
		// page can still take over the response; the return stops any page output.
		if (!validSession(request,response)) {
			forward(request,response,"jeefsLogon.jsp");
			return;
		}

		// The header goes out before the output stream is taken, and the footer goes out after the
		// try block, so both frame the page even when the body fails.
		server.sendHeader(response,"JeeFS Admin");
		ServletOutputStream out = response.getOutputStream();
		// Any exception while building the panels is printed and rendering stops at that point,
		// leaving the page cut short but still closed by the footer.
		try {
			ServerDefinition srv = adm.getServerDefinition();
			out.println("<center><br><br>");
			out.println("<table border=0 cellpadding=8 class=\"xSmall\">");
			// Every input and submit button below belongs to this one form, and the hidden
			// FROMPAGE field tells the command page which page posted it.
			out.println("<form method=post action=jeefsCommand.jsp>");
			out.println("<input type=hidden name=FROMPAGE value=\"jeefsIndex\">");
			out.println("<!-- SERVER DEFINITION -->");
			out.print("<tr>");
			out.print("<td>");
				out.print("<table width=100% border=1 class=\"xSmall\">\n\t\t\t");
				out.print("<tr class=\"xSmallinverted\" height=40>");
				out.print("<td colspan=2><table width=100% class=\"xSmall\"><tr>");
				out.print("<td width=10%>&nbsp;</td>");
				out.print("<th width=80%>Server Definition</th>");
				out.print("<td width=10% align=right>");
				// Help tooltips come from the inherited tips table, indexed by panel (0 to 4, one
				// row per panel on this page) and by the current language index.
				out.println("<a href=\"javascript:void(0)\" onClick=\"javascript:corporateWindow=openWindow(corporateWindow,'_jeefs_help_','/resources/help_sd.html')\" title=\"" + tips[0][langIndex] + "\" class=darkColor >");
				out.print("Help</a>");
				out.print("</td></tr></table>");
				out.println("</tr>");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Name");
					out.print("</th>\n\t\t\t\t");
					// A null value is shown as an empty cell; Name, Registry Url and Work Path are
					// display-only, while the fields from License server URL on are inputs the
					// command page reads.
					String s = srv.getName();
					if (s==null) s = "";
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print(s);
					out.print("</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Registry Url");
					out.print("</th>\n\t\t\t\t");
					s = srv.getRegistryUrl();
					if (s==null) s = "";
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print(s);
					out.print("</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Work Path");
					out.print("</th>\n\t\t\t\t");
					s = srv.getWorkPath();
					if (s==null) s = "";
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print(s);
					out.print("</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>License server URL");
					out.print("</th>\n\t\t\t\t");
					s = srv.getLicenseJndiName();
					if (s==null) s = "";
					out.print("\n\t\t\t\t");
					// The input names (LIC_SRV, LIC_TO, LIC_CAT, CSET, PRINCIPAL, ACK, SP, PI, AI)
					// become the request parameter names the command page receives on Save.
					out.print("<td>&nbsp;<input name=LIC_SRV value=\"");
					out.print(s);
					out.print("\" size=45><br>(leave blank to use Multicast)</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Multicast Timeout");
					out.print("</th>\n\t\t\t\t");
					// Numeric settings are turned into text by concatenation, so a timeout of 3000
					// is shown as "3000" in the input's value.
					s = ""+srv.getLicenseTimeout();
					if (s==null) s = "";
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;<input name=LIC_TO value=\"");
					out.print(s);
					out.print("\"></td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>License Category");
					out.print("</th>\n\t\t\t\t");
					s = srv.getLicenseCategory();
					if (s==null) s = "";
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;<input name=LIC_CAT value=\"");
					out.print(s);
					out.print("\"></td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Character Set");
					out.print("</th>\n\t\t\t\t");
					s = srv.getCharset();
					if (s==null) s = "";
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print("<input name=CSET value=\"");
					out.print(s);
					out.print("\" size=20>");
					out.print("</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Principal");
					out.print("</th>\n\t\t\t\t");
					s = srv.getPrincipalsFile();
					if (s==null) s = "";
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print("<input name=PRINCIPAL value=\"");
					out.print(s);
					out.print("\" size=45>");
					out.print("</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Default Ack Timeout");
					out.print("</th>\n\t\t\t\t");
					s = ""+srv.getAckTimeout();
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print("<input name=ACK value=\"");
					out.print(s);
					out.print("\" size=8>");
					out.print("</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Superviser Period");
					out.print("</th>\n\t\t\t\t");
					s = ""+srv.getSuperviserPeriod();
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print("<input name=SP value=\"");
					out.print(s);
					out.print("\" size=8>");
					out.print("</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Default Poll Interval");
					out.print("</th>\n\t\t\t\t");
					s = ""+srv.getPollInterval();
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print("<input name=PI value=\"");
					out.print(s);
					out.print("\" size=8>");
					out.print("</td>\n\t\t\t");
				out.print("</tr>");
				out.print("<tr>\n\t\t\t\t");
					out.print("<th align=right>Default Alert Interval");
					out.print("</th>\n\t\t\t\t");
					s = ""+srv.getAlertInterval();
					out.print("\n\t\t\t\t");
					out.print("<td>&nbsp;");
					out.print("<input name=AI value=\"");
					out.print(s);
					out.print("\" size=8>");
					out.print("</td>\n\t\t\t");
				out.print("</tr>");
				// Nested table for alternate gateway connections: one editable row per stored
				// connection plus one blank row for adding another.
				out.println("<tr><th nowrap>Gateway Alternate Connections</th><td><table width=100% class=xSmall border><tr>");
				out.println("<tr><th>URL</th><th>User</th><th>Password</th></tr>");
				// idx numbers the input names and is still valid after the loop, so the blank row
				// takes the next free index; two stored connections give GAT_URL_0 and GAT_URL_1,
				// and the blank row gets GAT_URL_2.
				int idx = 0;
				// A failure while reading the connections is only printed; the page then continues
				// with the blank row, numbered after however many rows had been written.
				try {
					if (srv.getGatewayAlternateConnection()!=null) {
						for (int ii=0;ii<srv.getGatewayAlternateConnection().length;ii++,idx++) {
							s = srv.getGatewayAlternateConnection()[ii].getUrl();
							if (s==null) s = "";
							// Stored URL and user are passed through esc before being placed
							// inside the value attribute.
							out.print("<tr><td align=center width=33%><input value=\""+esc(s)+"\" name=\"GAT_URL_"+idx+"\"></td>");
							s = srv.getGatewayAlternateConnection()[ii].getUser();
							if (s==null) s = "";
							out.print("<td align=center width=33%><input value=\""+esc(s)+"\" size=10 name=\"GAT_USER_"+idx+"\"></td>");
							s = srv.getGatewayAlternateConnection()[ii].getPassword();
							// a stored password is shown as the mask, it never leaves the broker
							if (s==null || s.length()==0) s = "";
							else s = PASSWORD_MASK;
							// The masked value is written into a password field, so the browser
							// shows only placeholder dots.
							out.print("<td align=center width=33%><input type=password value=\""+esc(s)+"\" size=10 name=\"GAT_PASS_"+idx+"\"></td></tr>");
						}
					}
				} catch (Throwable tr) {
					tr.printStackTrace();
				}
				// The blank row is written even when there are no stored connections, giving index
				// 0 in that case, so at most one new connection can be added per Save.
				out.println("<tr>");
				out.print("<td align=center width=33%><input name=\"GAT_URL_"+idx+"\"></td>");
				out.print("<td align=center width=33%><input size=10 name=\"GAT_USER_"+idx+"\"></td>");
				out.print("<td align=center width=33%><input type=password size=10 name=\"GAT_PASS_"+idx+"\"></td>");
				out.println("</tr>");
				out.println("</table></td></tr>");
				out.print("<tr><td colspan=2 align=center>");
				out.print("<input type=submit name=SAVE value=Save>");
				out.print("</td></tr>");
				out.print("</table>");
			out.print("</td>\n\t\t");
			out.print("</tr>\n\t\t");
			out.print("<!-- END SERVER DEFINITION -->\n\n");
			
			// Destinations are counted by kind first because each kind's first row carries a
			// header cell whose rowspan must equal that count.
			DestinationDefinition[] dest = adm.listDestinationDefinition();
			int queue = 0;
			int topic = 0;
			// A null list counts as empty; a definition that is neither a queue nor a topic is
			// counted in neither and gets no row.
			for (int i=0;dest!=null&&i<dest.length;i++) {
				if (dest[i] instanceof QueueDefinition)
					queue++;
				else if (dest[i] instanceof TopicDefinition)
					topic++;
			}
			out.println("<!-- DESTINATION DEFINITION -->");
			out.println("<tr>");
				out.println("<td><table width=100% border=1 class=\"xSmall\">");
				out.println("<tr class=\"xSmallinverted\" height=40>");
				// colspan 8 spans the eight column headers written below: Type, Name, State,
				// Action, Inspect, OnAck, OnExp and WrComp.
				out.println("<td colspan=8>");
					out.println("<table width=100% class=xSmall><tr>");
					out.println("<td width=10%>&nbsp;</td><th width=80%>Destination Definition</td><td width=10% align=right>");
					out.println("<a href=\"javascript:void(0)\" onClick=\"javascript:corporateWindow=openWindow(corporateWindow,'_jeefs_help_','/resources/help_dd.html')\" title=\"" + tips[1][langIndex] + "\" class=darkColor >");
					out.print("Help</a>");
					out.print("</td></tr></table>");
				out.println("</td></tr>");
				out.print("<tr class=\"xSmallinverted\">\n\t\t\t\t");
					out.println("<th width=20%>Type</th><th width=50%>Name</th><th width=10%>State</th><th width=10%>Action</th><th width=10%>Inspect</th>");
					out.println("<th>OnAck</th><th>OnExp</th><th>WrComp</th>");
				out.print("</tr>\n\t\t\t");
				// The queue block is skipped when there are no queues, so no zero-rowspan header
				// cell is written.
				if (queue!=0) {
					// This opens the first queue row and puts the rowspan Queue header in it;
					// later rows open their own tr inside the loop.
					out.print("<tr bgcolor=\""+server.bgcolor+"\" onmouseover=\"javascript:style.backgroundColor='"+server.bgcolorActive+"'\" onmouseout=\"javascript:style.backgroundColor='"+server.bgcolor+"'\">");
					out.print("<th rowspan=\"");
					// Example: three queues give rowspan="3", so the Queue cell covers the first
					// three queue rows.
					out.print(queue);
					out.println("\" width=30% class=\"xSmallinverted\">Queue</th>");
					boolean first = true;
					TreeMap tm = new TreeMap();
					// Keying by name sorts the rows alphabetically; if two queues share a name,
					// the later one replaces the earlier and only one row is written.
					for (int i=0;dest!=null&&i<dest.length;i++) if (dest[i] instanceof QueueDefinition) tm.put(dest[i].getName(),dest[i]);
					Iterator it = tm.keySet().iterator();
					while (it.hasNext()) {
						DestinationDefinition dd = (DestinationDefinition)tm.get(it.next());
						// The first row's tr was already opened above with the header cell, so
						// only rows after the first open a new tr here.
						if (first) {
							first = false;
						} else {
							out.print("<tr bgcolor=\""+server.bgcolor+"\" onmouseover=\"javascript:style.backgroundColor='"+server.bgcolorActive+"'\" onmouseout=\"javascript:style.backgroundColor='"+server.bgcolor+"'\">");
						}
						out.print("<td>&nbsp;");
						out.print("<a href=jeefsEditDD.jsp?NAME=");
						out.print(encode(dd.getName()));
						out.print(" class=darkColor>");
						out.print(dd.getName());
						out.print("</a></td><td align=center >");
						// The running state decides the icon, the toggle label and whether an
						// Inspect link appears; it is asked of adm once for each of these cells.
						if (adm.isDestinationRunning(dd.getName())) {
							out.print("<img border=0 src=/resources/CheckValid.gif>");
						} else {
							out.print("<img border=0 src=/resources/CheckUnvalid.gif>");
						}
						out.print("</td>");
						out.print("<td >");
						// WAY carries the action opposite to the current state: a running
						// destination gets Stop, a stopped one gets Start, and the same word is
						// the link text.
						out.print("<b><a href=jeefsCommand.jsp?TOGGLE=dest&NAME=");
						out.print(encode(dd.getName()));
						out.print("&WAY=");
						if (adm.isDestinationRunning(dd.getName())) {
							s = "Stop";
						} else {
							s = "Start";
						}
						out.print(s);
						out.println(" class=darkColor>"+s+"</a></td>");
						if (adm.isDestinationRunning(dd.getName())) {
							out.print("<td ><b><a href=jeefsInspect.jsp?NAME=");
							out.print(encode(dd.getName()));
							out.println(" class=darkColor>View</a></b></td>");
						} else {
							out.println("<td >&nbsp;</td>");
						}
						// The helper returns null, discard, keep or a resolved path; null, discard
						// and keep (any letter case) leave the cell empty.
						s = getOnAcknowledge(dd.getName());
						if (s==null||"discard".equalsIgnoreCase(s)||"keep".equalsIgnoreCase(s)) {
							out.print("<td>&nbsp;</td>");
						} else {
							// A class= spec is used only when it names MessageProcessedImpl; any
							// other class spec becomes an empty string, so no backup token is
							// found and the cell stays empty.
							if (s.startsWith("class=")) {
								s = s.startsWith("class=zenvizo.jms.MessageProcessedImpl")?s:"";
								// The spec is split on ";" and the first token starting with
								// "backup=" supplies the directory; for
								// "class=zenvizo.jms.MessageProcessedImpl;backup=/var/ack" bac is
								// "/var/ack".
								StringParser sp = new StringParser(s,";");
								String bac = "";
								while (sp.hasMoreTokens()) {
									s = sp.nextToken();
									if (s.startsWith("backup=")) {
										// substring(7) drops exactly the seven characters of
										// "backup=".
										bac = s.substring(7);
										break;
									}
								}
								if (bac.length()>0) {
									File dir = new File(bac);
									// The link text is only the last path component from
									// File.getName, so "/var/ack" shows as "ack" while the full
									// path goes in the DIR parameter.
									out.print("<td><a class=darkColor href=jeefsInspect.jsp?TYPE=ONACK&NAME="+dd.getName()+"&DIR="+bac+">"+dir.getName()+"</a></td>");
								} else {
									out.print("<td>&nbsp;</td>");
								}
							} else {
								// A value that is not a class spec is treated as a directory path
								// as it stands.
								File dir = new File(s);
								out.print("<td><a class=darkColor href=jeefsInspect.jsp?TYPE=ONACK&NAME="+dd.getName()+"&DIR="+s+">"+dir.getName()+"</a></td>");
							}
						}
						// The expiration column uses the same null/discard/keep rule but has no
						// class= handling; any other value is linked as a directory.
						s = getOnExpiration(dd.getName());
						if (s==null||"discard".equalsIgnoreCase(s)||"keep".equalsIgnoreCase(s)) {
							out.print("<td>&nbsp;</td>");
						} else {
							File dir = new File(s);
							out.print("<td><a class=darkColor href=jeefsInspect.jsp?TYPE=ONEXP&NAME="+dd.getName()+"&DIR="+s+">"+dir.getName()+"</a></td>");
						}
						// getWriteComplete returns either a resolved backup directory or null, so
						// only null needs an empty cell.
						s = getWriteComplete(dd.getName());
						if (s==null) {
							out.print("<td>&nbsp;</td>");
						} else {
							File dir = new File(s);
							out.print("<td><a class=darkColor href=jeefsInspect.jsp?TYPE=WC&NAME="+dd.getName()+"&DIR="+s+">"+dir.getName()+"</a></td>");
						}
						out.println("</tr>");
					}
				}
				// The topic block mirrors the queue block, with its own rowspan count; its Action
				// and Inspect cells are written as th rather than td.
				if (topic!=0) {
					out.print("<tr bgcolor=\""+server.bgcolor+"\" onmouseover=\"javascript:style.backgroundColor='"+server.bgcolorActive+"'\" onmouseout=\"javascript:style.backgroundColor='"+server.bgcolor+"'\">");
					out.print("<th rowspan=\"");
					out.print(topic);
					out.println("\" width=30% class=\"xSmallinverted\">Topic</th>");
					boolean first = true;
					// A fresh map holds only topics, sorted by name, with the same rule for
					// duplicate names.
					TreeMap tm = new TreeMap();
					for (int i=0;dest!=null&&i<dest.length;i++) if (dest[i] instanceof TopicDefinition) tm.put(dest[i].getName(),dest[i]);
					Iterator it = tm.keySet().iterator();
					while (it.hasNext()) {
						DestinationDefinition dd = (DestinationDefinition)tm.get(it.next());
						// The map holds only topic definitions, so this test passes for every
						// entry and only the first flag decides whether a tr is opened.
						if (dd instanceof TopicDefinition) {
							if (first) {
								first = false;
							} else {
								out.print("<tr bgcolor=\""+server.bgcolor+"\" onmouseover=\"javascript:style.backgroundColor='"+server.bgcolorActive+"'\" onmouseout=\"javascript:style.backgroundColor='"+server.bgcolor+"'\">");
							}
						}
						out.print("<td>&nbsp;");
						out.print("<a href=jeefsEditDD.jsp?NAME=");
						out.print(encode(dd.getName()));
						out.print(" class=darkColor>");
						out.print(dd.getName());
						out.print("</a></td><td align=center>");
						if (adm.isDestinationRunning(dd.getName())) {
							out.print("<img border=0 src=/resources/CheckValid.gif>");
						} else {
							out.print("<img border=0 src=/resources/CheckUnvalid.gif>");
						}
						out.print("</td>");
						out.print("<th>");
						out.print("<a href=jeefsCommand.jsp?TOGGLE=dest&NAME=");
						out.print(encode(dd.getName()));
						out.print("&WAY=");
						if (adm.isDestinationRunning(dd.getName())) {
							s = "Stop";
						} else {
							s = "Start";
						}
						out.print(s);
						out.print(" class=darkColor>");
						out.print(s);
						out.println("</a></th>");
						if (adm.isDestinationRunning(dd.getName())) {
							out.print("<th><a href=jeefsInspect.jsp?NAME=");
							out.print(encode(dd.getName()));
							out.println(" class=darkColor>View</a></th>");
						} else {
							out.println("<th>&nbsp;</th>");
						}
						s = getOnAcknowledge(dd.getName());
						if (s==null||"discard".equalsIgnoreCase(s)||"keep".equalsIgnoreCase(s)) {
							out.print("<td>&nbsp;</td>");
						} else {
							if (s.startsWith("class=")) {
								s = s.startsWith("class=zenvizo.jms.MessageProcessedImpl")?s:"";
								StringParser sp = new StringParser(s,";");
								String bac = "";
								while (sp.hasMoreTokens()) {
									s = sp.nextToken();
									if (s.startsWith("backup=")) {
										bac = s.substring(7);
										break;
									}
								}
								if (bac.length()>0) {
									File dir = new File(bac);
									out.print("<td><a class=darkColor href=jeefsInspect.jsp?TYPE=ONACK&NAME="+dd.getName()+"&DIR="+bac+">"+dir.getName()+"</a></td>");
								} else {
									out.print("<td>&nbsp;</td>");
								}
							} else {
								File dir = new File(s);
								out.print("<td><a class=darkColor href=jeefsInspect.jsp?TYPE=ONACK&NAME="+dd.getName()+"&DIR="+s+">"+dir.getName()+"</a></td>");
							}
						}
						s = getOnExpiration(dd.getName());
						if (s==null||"discard".equalsIgnoreCase(s)||"keep".equalsIgnoreCase(s)) {
							out.print("<td>&nbsp;</td>");
						} else {
							File dir = new File(s);
							out.print("<td><a class=darkColor href=jeefsInspect.jsp?TYPE=ONEXP&NAME="+dd.getName()+"&DIR="+s+">"+dir.getName()+"</a></td>");
						}
						s = getWriteComplete(dd.getName());
						if (s==null) {
							out.print("<td>&nbsp;</td>");
						} else {
							File dir = new File(s);
							out.print("<td><a class=darkColor href=jeefsInspect.jsp?TYPE=WC&NAME="+dd.getName()+"&DIR="+s+">"+dir.getName()+"</a></td>");
						}
						out.println("</tr>");
					}
				}
				// The submit buttons' names (CREATE_DDEF, STOP_ALLDD, START_ALLDD) tell the
				// command page which bulk action was chosen.
				out.println("<tr><td colspan=8><table width=100% class=xSmall><tr>");
				out.println("<td width=33% align=left>");
					out.print("<input type=submit name=CREATE_DDEF value=\"New\">");
				out.println("</td><td width=33% align=center>");
					out.println("<input type=submit value=\"Stop all\" name=STOP_ALLDD>");
				out.println("</td><td width=33% align=right>");
					out.println("<input type=submit value=\"Start all\" name=START_ALLDD>");
				out.println("</td>");
				out.println("</tr></table>");
				out.print("</table>");
				out.println("</td></tr>");
			out.print("<!-- END DESTINATION DEFINITION -->\n\n\t\t");
			
			out.print("<!-- GATEWAY DEFINITION -->\n\t\t");
			out.print("<tr>\n\t\t\t");
				out.print("<td>");
				out.print("<table border=1 width=100% class=\"xSmall\">\n\t\t\t");
				out.print("<tr class=\"xSmallinverted\" height=40>");
				out.print("<td colspan=3>");
				out.print("<table width=100% class=\"xSmall\"><tr>");
				out.print("<td width=10%>&nbsp;</td><th width=80%>Gateway Definition</th><td width=10% align=right>");
				out.println("<a href=\"javascript:void(0)\" onClick=\"javascript:corporateWindow=openWindow(corporateWindow,'_jeefs_help_','/resources/help_gw.html')\" title=\"" + tips[2][langIndex] + "\" class=darkColor >");
				out.println("Help</a>");
				out.println("</td></tr></table>");
				out.println("</td></tr>");
				out.print("<tr class=\"xSmallinverted\">\n\t\t\t\t");
					out.println("<th width=80%>Name</th><th width=10%>State</th><th width=10%>Action</th></tr>");
				// Configured gateways and HTTP endpoints are merged into one sorted map; endpoints
				// are put second, so one with the same name as a configured gateway replaces it.
				GatewayDefinition[] gw = adm.listGatewayDefinition();
				TreeMap tm = new TreeMap();
				for(int i=0;gw!=null&&i<gw.length;i++) tm.put(gw[i].getName(),gw[i]);
				ArrayList httpgw = HttpGwUtil.getHttpEndpoint();
				for(int i=0;i<httpgw.size();i++) tm.put(((GatewayDefinition)httpgw.get(i)).getName(),httpgw.get(i));
				Iterator it = tm.keySet().iterator();
				while (it.hasNext()) {
					GatewayDefinition gd = (GatewayDefinition)tm.get(it.next());
					// The state has two sources: a gateway that reads from an HTTP endpoint is
					// shown by its auto-enable flag, and any other gateway is shown by whether adm
					// reports it running.
					if (!(gd.getReadFrom() instanceof HttpEndpointDefinition)) {
						if (adm.isGatewayRunning(gd.getName())) {
							s = "Stop";
						} else {
							s = "Start";
						}
					} else {
						if (gd.getAutoEnable())	{
							s = "Stop";
						} else {
							s = "Start";
						}
					}
					// Each gateway row is opened here; there is no rowspan header cell in this
					// panel, so every row is written the same way.
					out.print("<tr bgcolor=\""+server.bgcolor+"\" onmouseover=\"javascript:style.backgroundColor='"+server.bgcolorActive+"'\" onmouseout=\"javascript:style.backgroundColor='"+server.bgcolor+"'\">");
					out.print("<td>&nbsp;");
					out.print("<a href=jeefsEditGW.jsp?NAME=");
					out.print(encode(gd.getName()));
					out.print(" class=darkColor>");
					out.print(gd.getName());
					out.print("</a>");
					out.print("</td>");
					out.print("<td align=center>");
					// The same two-source rule picks the icon, so the icon always agrees with the
					// Stop/Start label chosen above.
					if (!(gd.getReadFrom() instanceof HttpEndpointDefinition)) {
						if (adm.isGatewayRunning(gd.getName())) {
							out.print("<img border=0 src=/resources/CheckValid.gif>");
						} else {
							out.print("<img border=0 src=/resources/CheckUnvalid.gif>");
						}
					} else {
						if (gd.getAutoEnable())	{
							out.print("<img border=0 src=/resources/CheckValid.gif>");
						} else {
							out.print("<img border=0 src=/resources/CheckUnvalid.gif>");
						}
					}
					out.print("</td><td><b>");
					out.print("<a href=jeefsCommand.jsp?TOGGLE=gw&NAME=");
					// WAY carries the chosen action, Stop or Start, as for destinations, and
					// TOGGLE=gw marks the target as a gateway.
					out.print(encode(gd.getName())+"&WAY="+s);
					out.println(" class=darkColor>"+s+"</a></b></td></tr>");
				}
				// The buttons CREATE_GWDEF, STOP_ALLGW and START_ALLGW submit the form with the
				// matching bulk gateway action.
				out.println("<tr><td colspan=4><table width=100% class=xSmall><tr>");
				out.println("<td width=33% align=left>");
					out.print("<input type=submit name=CREATE_GWDEF value=\"New\">");
				out.println("</td><td width=33% align=center>");
					out.println("<input type=submit value=\"Stop all\" name=STOP_ALLGW>");
				out.println("</td><td width=33% align=right>");
					out.println("<input type=submit value=\"Start all\" name=START_ALLGW>");
				out.println("</td></tr></table>");
				out.println("</td></tr>");
				out.print("</table>");
				out.println("</td></tr>");
			out.print("<!-- END GATEWAY DEFINITION -->\n\n\t\t");

			out.print("<!-- ROLE MAPS -->\n\t\t");
			out.print("<tr height=40>\n\t\t\t");
				out.print("<td>\n\t\t\t\t");
				out.print("<table border width=100% class=\"xSmall\">\n\t\t\t\t");
				out.print("<tr class=\"xSmallinverted\">\n\t\t\t\t\t");
					out.print("<td colspan=3>\n\t\t\t\t\t\t");
						out.print("<table width=100% class=\"xSmall\" >");
						out.print("<tr><td width=10%>&nbsp;</td><th width=80%>Role Maps</th><td width=10% align=right>");
						out.println("<a href=\"javascript:void(0)\" onClick=\"javascript:corporateWindow=openWindow(corporateWindow,'_jeefs_help_','/resources/help_rm.html')\" title=\"" + tips[3][langIndex] + "\" class=darkColor >");
						out.print("Help</a>");
						out.print("</td>\n\t\t\t\t\t\t\t");
						out.print("</tr>");
						out.print("</table>\n\t\t\t\t\t");
					out.print("</td>\n\t\t\t\t");
				out.print("</tr>\n\t\t\t\t");
				out.print("<tr class=\"xSmallinverted\">\n\t\t\t\t\t");
					out.print("<th width=34%>Role Name");
					out.print("</th>\n\t\t\t\t\t");
					out.print("<th width=33%>Users");
					out.print("</th>\n\t\t\t\t\t");
					out.print("<th width=33%>Groups");
					out.print("</th>\n\t\t\t\t");
				out.print("</tr>\n");
				// Role maps are sorted by role name; a null list yields no rows, only the New
				// button.
				RoleMap[] role = adm.getRoleMaps();
				tm = new TreeMap();
				for (int i=0;role!=null&&i<role.length;i++) tm.put(role[i].getRoleName(),role[i]);
				Iterator it1 = tm.keySet().iterator();
				while (it1.hasNext()) {
					// Each role map gives one row with its name as an edit link and two nested
					// tables listing users and groups.
					RoleMap rm = (RoleMap)tm.get(it1.next());
					out.print("\n\t\t\t\t");
					out.print("<tr>\n\t\t\t\t\t");
						out.print("<td>&nbsp;");
						out.print("<a href=jeefsEditRM.jsp?NAME=");
						out.print(encode(rm.getRoleName()));
						out.print(" class=darkColor>");
						out.print(rm.getRoleName());
						out.print("</a>");
						out.print("</td>\n\t\t\t\t\t");
						out.print("<td>");
						out.print("<table class=\"xSmall\" >\n");
						// A null user array writes one blank row so the nested table is not empty;
						// an empty array writes none.
						if (rm.getUser()==null) {
							out.print("<tr>");
							out.print("<td>&nbsp;");
							out.print("</td>");
							out.print("</tr>");
						}
						for (int j=0;rm.getUser()!=null&&j<rm.getUser().length;j++) {
							out.print("<tr>");
							out.print("<td>&nbsp;");
							out.print(rm.getUser()[j]);
							out.print("</td>");
							out.print("</tr>");
						}
						out.print("</table>\n\t\t\t\t\t");
						out.print("</td>\n\t\t\t\t\t");
						out.print("<td>");
						out.print("<table class=\"xSmall\" >\n");
						// Groups follow the same rule as users: a blank row for null, one row per
						// entry otherwise.
						if (rm.getGroup()==null) {
							out.print("<tr>");
							out.print("<td>&nbsp;");
							out.print("</td>");
							out.print("</tr>");
						}
						for (int j=0;rm.getGroup()!=null&&j<rm.getGroup().length;j++) {
							out.print("<tr>");
							out.print("<td>&nbsp;");
							out.print(rm.getGroup()[j]);
							out.print("</td>");
							out.print("</tr>");
						}
						out.print("</table>\n\t\t\t\t\t");
						out.print("</td>\n\t\t\t\t");
					out.print("</tr>\n");
				}
				// CREATE_RM submits the form so the command page can start a new role map.
				out.println("<tr><td colspan=3 align=center>");
					out.print("<input type=submit name=CREATE_RM value=\"New\">");
				out.println("</td></tr>");
				out.print("</table> ");
			out.print("</td>\n\t\t");
			out.print("</tr>\n\t\t");
			out.print("<!-- END ROLE MAPS -->\n\n\t\t");
			
			out.print("<!-- ACTION PERMISSION -->\n\t\t");
			out.print("<tr>\n\t\t\t");
				out.print("<td>");
				out.print("<table border=1 width=100% class=\"xSmall\">\n\t\t\t");
				out.print("<tr class=\"xSmallinverted\">");
				out.print("<td colspan=3>");
					out.print("<table width=100% class=\"xSmall\">");
					out.print("<tr><td width=10%>&nbsp;</td><th width=80%>Default Action Permission</th><td width=10% align=right>");
					out.println("<a href=\"javascript:void(0)\" onClick=\"javascript:corporateWindow=openWindow(corporateWindow,'_jeefs_help_','/resources/help_ap.html')\" title=\"" + tips[4][langIndex] + "\" class=darkColor >");
					out.print("Help</a>");
					out.print("</td>\n\t\t\t\t");
					out.print("</tr>");
					out.print("</table>");
				out.print("</td>\n\t\t\t");
				out.print("</tr>\n\t\t\t");
				out.print("<tr class=\"xSmallinverted\">\n\t\t\t\t");
					out.print("<th width=34%>Type");
					out.print("</th>\n\t\t\t\t");
					out.print("<th width=33%>Roles");
					out.print("</th>\n\t\t\t\t");
					out.print("<th width=33%>Unchecked");
					out.print("</th>\n\t\t\t");
				out.print("</tr>\n");
				// Action permissions are sorted by type, which is also the NAME passed to the edit
				// page.
				ActionPermission[] perm = adm.getActionPermissions();
				tm = new TreeMap();
				for (int i=0;perm!=null&&i<perm.length;i++) tm.put(perm[i].getType(),perm[i]);
				Iterator it2 = tm.keySet().iterator();
				while (it2.hasNext()) {
					ActionPermission ap = (ActionPermission)tm.get(it2.next());
					out.print("\n\t\t\t\t");
					out.print("<tr>\n\t\t\t\t\t");
						out.print("<td>&nbsp;");
						out.print("<a href=jeefsEditAP.jsp?NAME=");
						out.print(encode(ap.getType()));
						out.print(" class=darkColor>");
						out.print(ap.getType());
						out.print("</a>");
						out.print("</td>\n\t\t\t\t\t");
						out.print("<td>");
						out.print("<table class=\"xSmall\">\n");
						// Unlike role maps, a null role array writes no rows at all, leaving an
						// empty nested table.
						for (int j=0;ap.getRole()!=null&&j<ap.getRole().length;j++) {
							out.print("<tr>");
							out.print("<td>&nbsp;");
							out.print(ap.getRole()[j]);
							out.print("</td>");
							out.print("</tr>");
						}
						out.print("\n\t\t\t\t\t");
						out.print("</table>");
						out.print("</td>\n\t\t\t\t\t");
						out.print("<td>&nbsp;");
						// The unchecked flag is turned into text by concatenation, so it prints as
						// its plain value.
						out.print(""+ap.getUnchecked());
						out.print("</td>\n\t\t\t\t");
					out.print("</tr>\n");
				}
				// CREATE_AP submits the form so the command page can start a new action
				// permission.
				out.println("<tr><td colspan=3 align=center>");
					out.print("<input type=submit name=CREATE_AP value=\"New\">");
				out.println("</td></tr>");
				out.print("\n\t\t\t");
				out.print("</table>");
			out.print("</td>\n\t\t");
			out.print("</tr>\n\t\t");
			out.print("<!-- END ACTION PERMISSION -->\n\n\t\t");
			// Closes the outer layout table and the form that every panel's inputs belong to.
			out.print("</table>\n\t\t");
			out.print("</form>\n\t\t");
			out.print("<br>");
			out.print("<br>");
			out.print("</center>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the try block in every case, including after an exception inside it, so the
		// footer always follows the body.
		server.sendFooter(out);
	}
	
	/**
	 * Gets the full destination list on each call and returns the first entry whose name equals
	 * name exactly. A value other than null, "discard" or "keep" is resolved through
	 * parseSystemPropertyURL before it is returned. The returned value is null when no name
	 * matches, the list is null, or any exception occurs.
	 */
	String getOnAcknowledge(String name) {
		try {
			ServerDefinition srv = adm.getServerDefinition();
			DestinationDefinition[] list = adm.listDestinationDefinition();
			String on = null;
			// The comparison with discard and keep here is case-sensitive, so a differently cased
			// "Discard" is passed to the resolver, though the caller's case-insensitive test still
			// leaves that cell empty.
			for (int i=0;list!=null&&i<list.length;i++) if (name.equals(list[i].getName())) {
				if ((on=list[i].getOnAcknowledge())!=null&&on!=null&&!"discard".equals(on)&&!"keep".equals(on)) on = zenvizo.util.StringUtility.parseSystemPropertyURL(on);
				return on;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Works like getOnAcknowledge but reads each destination's expiration setting: null, discard
	 * and keep are returned unchanged, any other value is resolved, and a missing name or an
	 * exception gives null.
	 */
	String getOnExpiration(String name) {
		try {
			ServerDefinition srv = adm.getServerDefinition();
			DestinationDefinition[] list = adm.listDestinationDefinition();
			String on = null;
			for (int i=0;list!=null&&i<list.length;i++) if (name.equals(list[i].getName())) {
				if ((on=list[i].getOnExpiration())!=null&&on!=null&&!"discard".equals(on)&&!"keep".equals(on)) on = zenvizo.util.StringUtility.parseSystemPropertyURL(on);
				return on;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a resolved backup directory only when the first destination with this name has a
	 * write-complete listener whose class is exactly WriteCompleteImpl and whose properties
	 * include backupDirectory. Otherwise it returns null, which covers a missing name, another
	 * listener class, a missing property and any exception.
	 */
	String getWriteComplete(String name) {
		try {
			ServerDefinition srv = adm.getServerDefinition();
			DestinationDefinition[] list = adm.listDestinationDefinition();
			String on = null;
			for (int i=0;list!=null&&i<list.length;i++) if (name.equals(list[i].getName())) {
				WriteComplete wc = null;
				// A write-complete configuration with any other listener class skips this block,
				// so on stays null and null is returned.
				if ((wc=list[i].getWriteComplete())!=null&&"zenvizo.jms.WriteCompleteImpl".equals(wc.getListenerClass())) {
					ConfigProperty[] cp = wc.getConfigProperty();
					// The backupDirectory entry is read from the listener's config properties and
					// cast to String, then resolved before it is returned as the WrComp path.
					on = (String)ConfigProperty.getValue("backupDirectory",cp);
					if (on!=null) {
						on = zenvizo.util.StringUtility.parseSystemPropertyURL(on);
						return on;
					}
				}
				// Reached when the destination matched but had no qualifying listener or property,
				// so on is still null here.
				return on;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
