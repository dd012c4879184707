/*
 * Shows a confirmation page before deleting a destination, gateway, action permission or role map,
 * and only for a valid session. The FROM, FROMPAGE and OWNER request values are HTML-escaped once
 * and then reused in the message text and in two forms. The Delete form posts them back to
 * jeefsCommand.jsp with DELETE=Yes. The Cancel form sends a GET back to the editing page, with the
 * item as NAME and the owner as FROM.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * jsp servlet used to display a delete confirmation dialog
 */
public class Confirm extends JeefsServlet {
    
    public Confirm (HttpServer http) {
        super (http);
    }

    /**
     * @see Acme.Serve.servlet.HttpServlet#getServletInfo()
     */
    public String getServletInfo () {
        return "Confirm";
    }

    /**
     * @see Acme.Serve.servlet.http.HttpServlet#service(HttpServletRequest, HttpServletResponse)
     */
    public void service (HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        // The session is checked first; an invalid session is forwarded to the logon page and no
        // dialog is written.
        if (!validSession (request, response)) {
            forward (request, response, "jeefsLogon.jsp");
            return;
        }

        server.sendHeader (response, "JeeFS Admin");

        ServletOutputStream out = response.getOutputStream ();

        // The values are escaped once here and reused everywhere below. A missing parameter stays
        // null, and a null OWNER removes both the "from" text and the OWNER/FROM hidden inputs.
        String from = escape (request.getParameter ("FROM"));
        String fromPage = escape (request.getParameter ("FROMPAGE"));
        String owner = escape (request.getParameter ("OWNER"));

        String back = "jeefsIndex.jsp";
        String what = "";
        // The item label comes from an exact FROMPAGE match; any other value leaves it empty, and
        // the empty label also makes Cancel return to the index page.
        if ("jeefsEditDD".equals (fromPage)) what = "Destination";
        else if ("jeefsEditGW".equals (fromPage)) what = "Gateway";
        else if ("jeefsEditAP".equals (fromPage)) what = "Action Permission";
        else if ("jeefsEditRM".equals (fromPage)) what = "Role Map";

// c'est un peu dommage que ce soit le serveur qui fasse ce genre d'affichage 
out.print ("\n");
out.print ("<br>\n");
out.print ("<center>\n");
out.print ("<table width=50% border>");
out.print ("<tr>");
out.print ("<td>\n");
out.print ("<table width=100% border=0 cellpadding=5 class=large>");
out.print ("<TR>\n\t");
out.print ("<td align=center colspan=2>\n\t\t");
out.print ("<font color=red>\n\t\t\tYou're about to ");
out.print ("<B>DELETE");
out.print ("</B> ");
out.print (what);
out.print (" ");
out.print ("<b>");
out.print (from);
out.print ("</b>\n\t\t\t");
if (owner!=null) {
out.print ("\n\t\t\t\tfrom ");
out.print ("<b>");
out.print (owner);
out.print ("</b>\n\t\t\t");
};
out.print ("\n\t\t");
out.print ("</font>\n\t");
out.print ("</td>\n");
out.print ("</tr>");
out.print ("<tr>\n\t");
out.print ("<td align=center colspan=2>\n\t\tAre you shure you want to do this ?\n\t");
out.print ("</td>\n");
out.print ("</tr>");
out.print ("<tr>\n\t");
out.print ("<td colspan=2>&nbsp;");
out.print ("</td>\n");
out.print ("</tr>");
out.print ("<tr>\n");
out.print ("<form action=jeefsCommand.jsp method=post>\n\t");
out.print ("<input type=hidden name=FROMPAGE value=\"");
out.print (fromPage);
out.print ("\">\n\t");
// Because the browser decodes entities in attribute values, jeefsCommand.jsp receives the original
// unescaped text.
out.print ("<input type=hidden name=FROM value=\"");
out.print (from);
out.print ("\">\n\t");
out.print ("<input type=hidden name=DELETE value=\"Yes\">\n\t");
if (owner!=null) {
out.print ("\n\t\t");
out.print ("<input type=hidden name=OWNER value=\"");
out.print (owner);
out.print ("\">\n\t");
};
out.print ("\n\t");
out.print ("<td align=center width=50%>\n\t\t");
out.print ("<input type=submit name=CONFIRM_DELETE value=\"Delete\">\n\t");
out.print ("</td>\n");
out.print ("</form>\n");
// The cancel target comes from FROMPAGE when it is one of the four known pages; any other or
// missing value gives the index page.
out.print ("<form action=\"");
out.print (what.length () > 0 ? fromPage + ".jsp" : back);
out.print ("\" method=get>\n\t");
// On cancel, the owner travels as FROM and the item name as NAME, the reverse of the Delete form's
// field use.
if (owner!=null) {
out.print ("\n\t\t");
out.print ("<input type=hidden name=FROM  value=\"");
out.print (owner);
out.print ("\">\n\t");
};
out.print ("\n\t");
out.print ("<input type=hidden name=NAME value=\"");
out.print (from);
out.print ("\">\n\t");
out.print ("<td align=center width=50%>\n\t\t");
out.print ("<input type=submit name=confirm value=\"CANCEL\">\n\t");
out.print ("</td>\n");
out.print ("</form>\n");
out.print ("</tr>");
out.print ("</table>\n");
out.print ("</td>");
out.print ("</tr>");
out.print ("</table>\n");
out.print ("</center>\n");
out.print ("<br>\n\n");

out.print ("</CENTER>\n");

        // write the footer
        out.print ("</BODY>");
        out.print ("</HTML>\n");

        server.sendFooter (out);

    }

    // escape request values before writing them into the page
    private static String escape (String value) {
        // Same entity escaping as the monitoring page; for example "x" becomes &quot;x&quot;, and
        // null comes back as null.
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

}
