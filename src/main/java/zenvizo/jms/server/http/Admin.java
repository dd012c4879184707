/*
 * Renders the JeeFS monitoring page: a destinations table, with queues first and then topics, and
 * a gateways table, all inside one form that posts to jeefsCommand.jsp. Definitions and run state
 * come from the inherited adm field, and page chrome and row colours come from the inherited
 * server field. Each row shows a state word, a Start/Stop link and a popup with event times. For
 * running items, both the popup and the state word are built from the AdminEvent array that
 * JeefsAdmin.getStatus returns. Queue rows also link to the on-acknowledge, on-expiration and
 * write-complete directories, which the three lookup methods resolve by destination name. Two
 * static helpers escape text: one for HTML and one for JavaScript string literals.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.jms.AdminEvent;
import zenvizo.jms.JeefsAdmin;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

/**
 * Servlet used to monitor JeeFS destinations and gateways
 */
public class Admin extends JeefsServlet {

    /**
     * Formats AdminEvent times, taken as milliseconds, for the popups. The instance is shared by
     * every request this servlet object serves.
     */
    SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
 
    /**
     * Package-private, so only code in this package can build it; the HttpServer is handed to
     * JeefsServlet.
     */
    Admin (HttpServer http) {
        super (http);
    }
    
    /**
     * @see Acme.Serve.servlet.HttpServlet#getServletInfo()
     */
    public String getServletInfo () {
        return "Admin";
    }

    /**
     * @see Acme.Serve.servlet.http.HttpServlet#service(HttpServletRequest, HttpServletResponse)
     */
    public void service (HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        // The session is checked before anything is written; a request without a valid session is
        // forwarded to the logon page and gets no monitoring output.
        if (!validSession (request, response)) {
            forward (request, response, "jeefsLogon.jsp");
            return;
        }
        server.sendHeader (response, "JeeFS Monitoring", false);

        ServletOutputStream out = response.getOutputStream ();
        // Any exception while building the tables is only printed, so the browser keeps whatever
        // HTML was already written, and the footer at the end is still sent.
        try {
            adm.getServerDefinition ();

            out.println ("<p class=serverInfo>JeeFS monitoring</p>");

            out.println ("<center><br><br>");
            out.println ("<table width=80% border=0 cellpadding=8 class=\"xSmall\">");
            // One form wraps both tables, so the Stop all / Start all buttons of either table post
            // here with FROMPAGE=monitor; the button's name tells jeefsCommand.jsp which group to
            // act on.
            out.println ("<form method=post action=jeefsCommand.jsp>");
            
            out.println ("<input type=hidden name=FROMPAGE value=\"monitor\">");

            // Queue and topic counts are needed before any row is written, because each group's
            // type cell spans that many rows; for example 3 queues give rowspan="3". A null list
            // leaves both counts at zero, and both sections are skipped.
            DestinationDefinition[] dest = adm.listDestinationDefinition ();
            int queue = 0;
            int topic = 0;
            for (int i=0; dest!=null && i<dest.length; i++) {
                if (dest [i] instanceof QueueDefinition) queue++;
                else if (dest [i] instanceof TopicDefinition) topic++;
            }
            // display table destination definition
            out.println ("<tr>");

            out.println ("<td><table width=100% border=1 class=\"xSmall\">");
            out.println ("<tr class=\"xSmallinverted\" height=40>");
            // colspan 8 covers the five common columns plus the three queue-only columns OnAck,
            // OnExp and WrComp.
            out.println ("<th colspan=8>JeeFS Destinations</th></tr>");
            out.print ("<tr class=\"xSmallinverted\">\n\t\t\t\t");
            out.println ("<th width=20%>Type</th>" +
                         "<th width=50%>Name</th><th width=10%>State</th>" +
                         "<th width=10%>Action</th><th width=10%>Inspect</th>");
            out.println ("<th>OnAck</th><th>OnExp</th><th>WrComp</th>");
            out.print ("</tr>\n\t\t\t");

            // display queue status
            if (queue!=0) {
                // Opens the first queue row, which also holds the rowspan type cell; later rows
                // open their own tr at the first-flag check.
                out.print ("<tr bgcolor=\"" + server.bgcolor + "\" onmouseover=\"javascript:style.backgroundColor='" + server.bgcolorActive + "'\" onmouseout=\"javascript:style.backgroundColor='" + server.bgcolor + "'\">");
                out.print ("<th rowspan=\"");
                out.print (queue);
                out.println ("\" width=30% class=\"xSmallinverted\">Queue</th>");

                boolean first = true;
                // The TreeMap keyed by name lists queues in name order; if two definitions share a
                // name, only the last one is kept.
                TreeMap tm = new TreeMap ();
                for (int i=0; dest!=null && i<dest.length; i++) {
                    if (dest [i] instanceof QueueDefinition) {
                        tm.put (dest[i].getName (), dest[i]);
                    }
                }
                Iterator it = tm.keySet ().iterator ();
                while (it.hasNext ()) {
                    DestinationDefinition dd = (DestinationDefinition)tm.get (it.next ());
                    AdminEvent[] ae = null;

                    // The popup text uses a literal backslash-n so the JavaScript alert breaks
                    // lines. Names and causes go through escapeScript first; the whole text is
                    // then HTML-escaped because it sits inside the onClick attribute.
                    StringBuffer sb = new StringBuffer ("Queue ");
                    sb.append (escapeScript (dd.getName ())).append ("\\n");
                    if (adm.isDestinationRunning (dd.getName ())) {

                        // For destinations the code reads ae[0] as start, ae[1] as error, ae[2] as
                        // jammed and ae[3] as idle. ae is only set inside this running branch, and
                        // later reads of ae sit behind the same running check.
                        ae = JeefsAdmin.getStatus (adm.getDestinationStatus (dd.getName ()));

                        sb.append ("Start time : ").append (sdf.format (new Date (ae[0].getTime ()))).append ("\\n");
                        // Apostrophes in the cause message are turned into spaces before the
                        // script escaping.
                        if (ae[1].getState ())
                            sb.append ("In error since ").append (sdf.format (new Date (ae[1].getTime ()))).append (" cause: ").append (escapeScript (ae[1].getMessage ().replace ('\'', ' '))).append ("\\n");
                        if (ae[2].getState ())
                            sb.append ("Jammed since ").append (sdf.format (new Date (ae[2].getTime ()))).append (" cause: ").append (escapeScript (ae[2].getMessage ().replace ('\'', ' '))).append ("\\n");
                        if (ae[3].getState ())
                            sb.append ("Idle since ").append (sdf.format (new Date (ae[3].getTime ())));
                    }
                    else
                        sb.append ("Stopped");

                    if (first) {
                        first = false;
                    }
                    else {
                        out.print ("<tr bgcolor=\"" + server.bgcolor + "\" onmouseover=\"javascript:style.backgroundColor='" + server.bgcolorActive + "'\" onmouseout=\"javascript:style.backgroundColor='" + server.bgcolor + "'\">");
                    }
                    out.print ("<td>&nbsp;<a onClick='alert(\"" + escape (sb.toString ()) + "\")' class=darkColor>");
                    out.print (escape (dd.getName ()));
                    out.print ("</a></td><td align=center ><b>");
                    // The state word takes the first flag set in this order: error, jammed, idle,
                    // started; if no flag is set, or the destination is not running, it shows
                    // "stopped".
                    if (adm.isDestinationRunning (dd.getName ())) {
                        if (ae[1].getState ()) out.print ("in error");
                        else if (ae[2].getState ()) out.print ("jammed");
                        else if (ae[3].getState ()) out.print ("idle");
                        else if (ae[0].getState ()) out.print ("started");
                        else out.print ("stopped");
                    }
                    else {
                        out.print ("stopped");
                    }
                    out.print ("</b></td>");
                    out.print ("<td >");
                    // The toggle link carries the action in WAY; for example a running queue named
                    // A gives NAME=A&WAY=Stop with link text Stop, while a stopped one gives
                    // WAY=Start.
                    out.print ("<b><a href=jeefsCommand.jsp?FROMPAGE=monitor&TOGGLE=dest&NAME=");
                    out.print (encode (dd.getName ()));
                    out.print ("&WAY=");
                    String s;
                    if (adm.isDestinationRunning (dd.getName ()))
                        s = "Stop"; else s = "Start";
                    out.print (s);
                    out.println (" class=darkColor>" + s + "</a></td>");
                    // Only running destinations get a View link to the inspect page; stopped ones
                    // get an empty cell.
                    if (adm.isDestinationRunning (dd.getName ())) {
                        out.print ("<td ><b><a href=jeefsInspect.jsp?FROMPAGE=monitor&NAME=");
                        out.print (encode (dd.getName ()));
                        out.println (" class=darkColor>View</a></b></td>");
                    }
                    else out.println ("<td >&nbsp;</td>");

                    // get on ack & on expiration
                    s = getOnAcknowledge (dd.getName ());
                    // A null, "discard" or "keep" value (case ignored) leaves the OnAck cell
                    // blank; any other value is shown as a directory link.
                    if (s!=null && !"discard".equalsIgnoreCase (s) && !"keep".equalsIgnoreCase (s)) {
                        // For a "class=" value, a directory is only looked for when the class is
                        // zenvizo.jms.MessageProcessedImpl. The ";"-separated tokens are scanned
                        // for "backup=", and substring(7) drops that prefix; for example
                        // "class=zenvizo.jms.MessageProcessedImpl;backup=/var/bk" yields
                        // "/var/bk". Other classes, or a missing backup token, give a blank cell.
                        if (s.startsWith ("class=")) {
                            // look for "backup="
                            String bac="";
                            if (s.startsWith ("class=zenvizo.jms.MessageProcessedImpl")) {
                                StringParser sp = new StringParser (s, ";");
                                while (sp.hasMoreTokens ()) {
                                    s=sp.nextToken ();
                                    if (s.startsWith ("backup=")) {
                                        bac = s.substring (7);
                                        break;
                                    }
                                }
                            }
                            if (bac.length ()>0) {
                                // The link text is the last path segment from File.getName
                                // ("/var/bk" shows "bk"), while the full path goes URL-encoded in
                                // DIR.
                                File dir = new File (bac);
                                out.print ("<td><a class=darkColor href=jeefsInspect.jsp?FROMPAGE=monitor&TYPE=ONACK&NAME=" + encode (dd.getName ()) + "&DIR=" + encode (bac) + ">" + escape (dir.getName ()) + "</a></td>");
                            }
                            else {
                                out.print ("<td>&nbsp;</td>");
                            }
                        }
                        else {
                            // A value without "class=" is itself taken as the directory path.
                            File dir = new File (s);
                            out.print ("<td><a class=darkColor href=jeefsInspect.jsp?FROMPAGE=monitor&TYPE=ONACK&NAME=" + encode (dd.getName ()) + "&DIR=" + encode (s) + ">" + escape (dir.getName ()) + "</a></td>");
                        }
                    }
                    else out.print ("<td>&nbsp;</td>");
                    // The on-expiration cell follows the same discard/keep rule, with no class=
                    // branch.
                    s = getOnExpiration (dd.getName ());
                    if (s!=null && !"discard".equalsIgnoreCase (s) && !"keep".equalsIgnoreCase (s)) {
                        File dir = new File (s);
                        out.print ("<td><a class=darkColor href=jeefsInspect.jsp?FROMPAGE=monitor&TYPE=ONEXP&NAME=" + encode (dd.getName ()) + "&DIR=" + encode (s) + ">" + escape (dir.getName ()) + "</a></td>");
                    }
                    else out.print ("<td>&nbsp;</td>");
                    // getWriteComplete returns null unless a backup directory is configured, so
                    // most destinations get a blank WrComp cell.
                    s = getWriteComplete (dd.getName ());
                    if (s==null) {
                        out.print ("<td>&nbsp;</td>");
                    }
                    else {
                        File dir = new File (s);
                        out.print ("<td><a class=darkColor href=jeefsInspect.jsp?FROMPAGE=monitor&TYPE=WC&NAME=" + encode (dd.getName ()) + "&DIR=" + encode (s) + ">" + escape (dir.getName ()) + "</a></td>");
                    }
                    out.println ("</tr>");
                }
            }

            // display topic status
            if (topic!=0) {
                // The topic group mirrors the queue group, but each row has only five cells and no
                // OnAck/OnExp/WrComp columns.
                out.print ("<tr bgcolor=\"" + server.bgcolor + "\" onmouseover=\"javascript:style.backgroundColor='" + server.bgcolorActive + "'\" onmouseout=\"javascript:style.backgroundColor='" + server.bgcolor + "'\">");
                out.print ("<th rowspan=\"");
                out.print (topic);
                out.println ("\" width=30% class=\"xSmallinverted\">Topic</th>");
                boolean first = true;
                TreeMap tm = new TreeMap ();
                for (int i=0; dest!=null && i<dest.length; i++) {
                    if (dest [i] instanceof TopicDefinition) {
                        tm.put (dest[i].getName (), dest[i]);
                    }
                }
                Iterator it = tm.keySet ().iterator ();
                while (it.hasNext ()) {
                    DestinationDefinition dd = (DestinationDefinition)tm.get (it.next ());
                    AdminEvent[] ae = null;

                    StringBuffer sb = new StringBuffer ("Topic ");
                    sb.append (escapeScript (dd.getName ())).append ("\\n");
                    if (adm.isDestinationRunning (dd.getName ())) {
                        
                        ae = JeefsAdmin.getStatus (adm.getDestinationStatus (dd.getName ()));
                        
                        sb.append ("Start time : ").append (sdf.format (new Date (ae[0].getTime ()))).append ("\\n");
                        if (ae[1].getState ())
                            sb.append ("In error since ").append (sdf.format (new Date (ae[1].getTime ()))).append (" cause: ").append (escapeScript (ae[1].getMessage ().replace ('\'', ' '))).append ("\\n");
                        if (ae[2].getState ())
                            sb.append ("Jammed since ").append (sdf.format (new Date (ae[2].getTime ()))).append (" cause: ").append (escapeScript (ae[2].getMessage ().replace ('\'', ' '))).append ("\\n");
                        if (ae[3].getState ())
                            sb.append ("Idle since ").append (sdf.format (new Date (ae[3].getTime ())));
                    }
                    else
                        sb.append ("Stopped");
                    
                    // The first topic shares the row already opened with the rowspan cell.
                    if (first) first = false;
                    else
                        out.print ("<tr bgcolor=\"" + server.bgcolor + "\" onmouseover=\"javascript:style.backgroundColor='" + server.bgcolorActive + "'\" onmouseout=\"javascript:style.backgroundColor='" + server.bgcolor + "'\">");
                    
                    out.print ("<td>&nbsp;<a onClick='alert(\"" + escape (sb.toString ()) + "\")' class=darkColor>");
                    out.print (escape (dd.getName ()));
                    out.print ("</a></td><td align=center><b>");
                    if (adm.isDestinationRunning (dd.getName ())) {
                        if (ae[1].getState ()) out.print ("in error");
                        else if (ae[2].getState ()) out.print ("jammed");
                        else if (ae[3].getState ()) out.print ("idle");
                        else if (ae[0].getState ()) out.print ("started");
                        else out.print ("stopped");
                    }
                    else {
                        out.print ("stopped");
                    }
                    out.print ("</b></td>");
                    out.print ("<th>");
                    out.print ("<a href=jeefsCommand.jsp?FROMPAGE=monitor&TOGGLE=dest&NAME=");
                    out.print (encode (dd.getName ()));
                    out.print ("&WAY=");
                    String s;
                    if (adm.isDestinationRunning (dd.getName ()))
                        s = "Stop"; else s = "Start";
                    out.print (s);
                    out.print (" class=darkColor>");
                    out.print (s);
                    out.println ("</a></th>");
                    
                    if (adm.isDestinationRunning (dd.getName ())) {
                        out.print ("<th><a href=jeefsInspect.jsp?FROMPAGE=monitor&NAME=");
                        out.print (encode (dd.getName ()));
                        out.println (" class=darkColor>View</a></th>");
                    }
                    else {
                        out.println ("<th>&nbsp;</th>");
                    }
                    out.println ("</tr>");
                }
            }

            // start / stop all buttons
            out.println ("<tr><td colspan=8><table width=100% class=xSmall><tr>");
            out.println ("<td width=50% align=left>");
            out.println ("<input type=submit value=\"Stop all\" name=STOP_ALLDD>");
            out.println ("</td><td width=50% align=right>");
            out.println ("<input type=submit value=\"Start all\" name=START_ALLDD>");
            out.println ("</td>");
            out.println ("</tr></table>");

            out.print ("</table>");
            out.println ("</td></tr>");
            out.print ("<!-- END DESTINATION -->\n\n\t\t");


            // display gateway def. table
            // -------------------------------------------------------------
            out.print ("<!-- GATEWAY -->\n\t\t");
            out.print ("<tr>\n\t\t\t");
            out.print ("<td>");
            out.print ("<table border=1 width=100% class=\"xSmall\">\n\t\t\t");
            out.print ("<tr class=\"xSmallinverted\" height=40>");
            out.print ("<th colspan=3>JeeFS Gateway</th></tr>");
            
            out.print ("<tr class=\"xSmallinverted\">\n\t\t\t\t");
            out.println ("<th width=80%>Name</th><th width=10%>State</th>"+
                         "<th width=10%>Action</th></tr>");
            
            // Gateways are sorted by name the same way; a null list leaves only the header and the
            // buttons.
            GatewayDefinition[] gw = adm.listGatewayDefinition ();
            TreeMap tm = new TreeMap ();

            for (int i=0; gw!=null && i<gw.length; i++) {
                tm.put (gw[i].getName (), gw[i]);
            }
            Iterator it = tm.keySet ().iterator ();
            while (it.hasNext ()) {
                GatewayDefinition gd = (GatewayDefinition)tm.get (it.next ());
                AdminEvent[] ae = null;
                StringBuffer sb = new StringBuffer ("Gateway ");
                sb.append (escapeScript (gd.getName ())).append ("\\n");
                String s;

                if (adm.isGatewayRunning (gd.getName ())) {

                    // For gateways the code reads ae[0] as start, ae[1] as ReadFrom error, ae[2]
                    // as ReadFrom on an alternate server, ae[3] as WriteTo error and ae[4] as
                    // WriteTo on an alternate server.
                    ae = JeefsAdmin.getStatus (adm.getGatewayStatus (gd.getName ()));

                    sb.append ("Start time : ").append (sdf.format (new Date (ae[0].getTime ()))).append ("\\n");
                    if (ae[1].getState ())
                        sb.append ("ReadFrom in error since ").append (sdf.format (new Date (ae[1].getTime ()))).append ("\\n cause: ").append (escapeScript (ae[1].getMessage ().replace ('\'', ' '))).append ("\\n");
                    if (ae[2].getState ())
                        sb.append ("ReadFrom on alternate server since ").append (sdf.format (new Date (ae[2].getTime ()))).append (" : ").append (escapeScript (ae[2].getMessage ().replace ('\'', ' '))).append ("\\n");
                    if (ae[3].getState ())
                        sb.append ("WriteTo in error since ").append (sdf.format (new Date (ae[3].getTime ()))).append ("\\n cause: ").append (escapeScript (ae[3].getMessage ().replace ('\'', ' '))).append ("\\n");
                    if (ae[4].getState ())
                        sb.append ("WriteTo on alternate server since ").append (sdf.format (new Date (ae[4].getTime ()))).append (" : ").append (escapeScript (ae[4].getMessage ().replace ('\'', ' '))).append ("\\n");
                    // s holds the toggle word and is reused for both the WAY value and the link
                    // text.
                    s = "Stop";
                }
                else {
                    s = "Start";
                    sb.append ("Stopped");
                }
                    
                out.print ("<tr bgcolor=\"" + server.bgcolor + "\" onmouseover=\"javascript:style.backgroundColor='" + server.bgcolorActive + "'\" onmouseout=\"javascript:style.backgroundColor='" + server.bgcolor + "'\">");
                out.print ("<td>&nbsp;<a onClick='alert(\"" + escape (sb.toString ()) + "\")' class=darkColor>");
                out.print (escape (gd.getName ()));
                out.print ("</a></td>");
                out.print ("<td align=center nowrap><b>");
                // The state column shows "in error" only for the ReadFrom error flag; WriteTo
                // errors and alternate-server states appear only in the popup.
                if (adm.isGatewayRunning (gd.getName ())) {
                    if (ae[1].getState ()) out.print ("in error");
                    else out.print ("started");
                }
                else {
                    out.print ("stopped");
                }
                out.print ("</b></td><td><b>");
                out.print ("<a href=jeefsCommand.jsp?FROMPAGE=monitor&TOGGLE=gw&NAME=");
                out.print (encode (gd.getName ()) + "&WAY=" + s);
                out.println (" class=darkColor>" + s + "</a></b></td></tr>");
            }
            // start / stop all buttons
            out.println ("<tr><td colspan=4><table width=100% class=xSmall><tr>");
            out.println ("<td width=50% align=left>");
            out.println ("<input type=submit value=\"Stop all\" name=STOP_ALLGW>");
            out.println ("</td><td width=50% align=right>");
            out.println ("<input type=submit value=\"Start all\" name=START_ALLGW>");
            out.println ("</td></tr></table>");

            out.println ("</td></tr>");
            out.print ("</table>");
            out.println ("</td></tr>");
            out.print ("<!-- END GATEWAY DEFINITION -->\n\n\t\t");

            // Closes the outer table and the form opened at the start of the page.
            out.print ("</table>\n\t\t");
            out.print ("</form>\n\t\t");
            out.print ("<br>");
            out.print ("<br>");
            out.print ("</center>\n");

        }
        catch (Exception e) {
            e.printStackTrace ();
        }
        server.sendFooter (out);
    }

    // escape values before writing them into the page
    private static String escape (String value) {
        // Replaces the five HTML-special characters with entities, for example a<b&c becomes
        // a&lt;b&amp;c; null comes back as null.
        if (value == null) return null;
        StringBuffer sb = new StringBuffer ();
        for (int i=0; i<value.length (); i++) {
            char c = value.charAt (i);
            switch (c) {
                case '<': sb.append ("&lt;"); break;
                case '>': sb.append ("&gt;"); break;
                case '&': sb.append ("&amp;"); break;
                case '"': sb.append ("&quot;"); break;
                case '\'': sb.append ("&#39;"); break;
                default: sb.append (c);
            }
        }
        return sb.toString ();
    }

    // escape values written inside a javascript string literal
    private static String escapeScript (String value) {
        // Escapes backslash, both quote kinds and CR/LF so the value fits in a JavaScript string
        // literal; for example It's becomes It\'s, and a newline becomes the two characters
        // backslash and n.
        if (value == null) return null;
        StringBuffer sb = new StringBuffer ();
        for (int i=0; i<value.length (); i++) {
            char c = value.charAt (i);
            switch (c) {
                case '\\': sb.append ("\\\\"); break;
                case '"': sb.append ("\\\""); break;
                case '\'': sb.append ("\\'"); break;
                case '\n': sb.append ("\\n"); break;
                case '\r': sb.append ("\\r"); break;
                default: sb.append (c);
            }
        }
        return sb.toString ();
    }

    /**
     * Searches the definitions linearly for an exact name match, and the first match wins. A null,
     * "discard" or "keep" value (case-sensitive here) is returned as is; any other value first
     * goes through StringUtility.parseSystemPropertyURL. No match, or any exception, gives null.
     */
    String getOnAcknowledge (String name) {
        try {
            adm.getServerDefinition ();
            DestinationDefinition[] list = adm.listDestinationDefinition ();
            for (int i=0; list!=null && i<list.length; i++) {
                if (name.equals (list[i].getName ())) {
                    String on = null;
                    if ((on=list[i].getOnAcknowledge ())!=null &&
                        on!=null &&
                        !"discard".equals (on) && !"keep".equals (on))
                        on = StringUtility.parseSystemPropertyURL (on);
                    return on;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace ();
            return null;
        }
    }
    
    /**
     * Same lookup as getOnAcknowledge, applied to the on-expiration setting.
     */
    String getOnExpiration (String name) {
        try {
            adm.getServerDefinition ();
            DestinationDefinition[] list = adm.listDestinationDefinition ();
            for (int i=0; list!=null && i<list.length; i++) {
                if (name.equals (list[i].getName ())) {
                    String on = null;
                    if ((on=list[i].getOnExpiration ())!=null &&
                        on!=null &&
                        !"discard".equals (on) && !"keep".equals (on))
                        on = StringUtility.parseSystemPropertyURL (on);
                    return on;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace ();
            return null;
        }
    }

    /**
     * Returns a path only when the destination's write-complete listener class is exactly
     * zenvizo.jms.WriteCompleteImpl and it has a backupDirectory property; that value is resolved
     * with parseSystemPropertyURL. Any other listener, a missing property, no match or an
     * exception gives null.
     */
    String getWriteComplete (String name) {
        try {
            adm.getServerDefinition ();
            DestinationDefinition[] list = adm.listDestinationDefinition ();
            for (int i=0; list!=null && i<list.length; i++) {
                if (name.equals (list[i].getName ())) {
                    String on = null;
                    WriteComplete wc = null;
                    if ((wc=list[i].getWriteComplete ())!=null) {
                        if ("zenvizo.jms.WriteCompleteImpl".equals (wc.getListenerClass ())) {
                            ConfigProperty[] cp = wc.getConfigProperty ();
                            // Looks up the backupDirectory entry among the listener's config
                            // properties and casts the value to String.
                            on = (String)ConfigProperty.getValue ("backupDirectory", cp);
                            if (on!=null) {
                                on = StringUtility.parseSystemPropertyURL (on);
                                return on;
                            }
                        }
                    }
                    return on;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace ();
            return null;
        }
    }

}
