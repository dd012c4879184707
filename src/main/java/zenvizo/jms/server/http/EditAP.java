/*
 * Renders the HTML form for creating or editing one action permission, either a default permission
 * or one owned by a destination. service first checks the session. It then looks up the permission
 * whose type equals the NAME parameter: among the default permissions, or among a destination's
 * permissions when FROM names that destination. If none matches, it starts from an empty
 * ActionPermission. It prints a title, a type selector, a role multi-select checked against the
 * known role maps and an unchecked yes/no choice, and submits them by GET to jeefsCommand.jsp.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;

import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.server.deploy.runtime.RoleMap;

/**
 * Action permission edit form.
 */

public class EditAP extends JeefsServlet {

  public EditAP(HttpServer http) {
    super(http);
  }

  public String getServletInfo() {
    return "EditAP";
  }

  // Escapes a value for use in HTML text and quoted attributes
  private static String escapeHtml(String value) {
    // A null value yields null rather than an empty string, so callers only pass values they have
    // already checked or that may print as such.
    if (value == null) {
      return null;
    }
    // The length is only a starting capacity, since each of the five special characters expands,
    // e.g. "a<b" becomes "a&lt;b". The apostrophe case matters because option values below are
    // written inside single quotes.
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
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

  public void service(HttpServletRequest req, HttpServletResponse res)
    throws IOException, ServletException {

    // Without a valid session the request is forwarded to the logon page and no part of the form
    // is written.
    if (!validSession(req, res)) {
      forward(req, res, "jeefsLogon.jsp");
      return;
    }

    // The shared page header goes out before the output stream is fetched, and everything below is
    // appended after it.
    server.sendHeader(res, "JeeFS Admin");
    ServletOutputStream out = res.getOutputStream();

    // The six selectable permission types, in the order they appear in the TYPE drop-down. A
    // stored type outside this list leaves no option marked selected.
    String[] apType =
      {
      "all",
      "temporary",
      "send",
      "receive",
      "browse",
      "admin" };
    try {
      ActionPermission ap = null;
      String s;

      // NAME carries the permission type to edit and FROM the owning destination; when NAME is
      // absent the form creates a new permission.
      String type = req.getParameter("NAME");
      String from = req.getParameter("FROM");

      if (type != null) {
        ActionPermission[] t = null;
        if (from == null) {
          // Without a destination the lookup runs over the default permissions.
          t = adm.getActionPermissions();
        }
        else {
          t = adm.getDestinationDefinition(from).getActionPermission();
        }

        // The first permission whose type equals NAME wins; a null array from either source is
        // treated as having no permissions.
        for (int i = 0; t != null && i < t.length; i++) {
          if (t[i].getType().equals(type)) {
            ap = t[i];
            break;
          }
        }
        // An unmatched type still yields an empty permission, so the page is titled as an edit of
        // NAME while its fields show defaults.
        if (ap == null) {
          ap = new ActionPermission();
        }
      }
      else {
        ap = new ActionPermission();
      }

      // The role maps are fetched once and used both to filter the permission's own roles and to
      // list the roles it does not yet have.
      RoleMap[] roles = adm.getRoleMaps();

      out.print( 
        "\n" );

// *********** Change title here ***********

      out.print( 
        "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">" );

      out.print( 
        "<tr>\n    " );

      out.print( 
        "<td height=25 width=20>&nbsp;" );

      out.print( 
        "</td>\n    " );

      out.print( 
        "<td height=25 nowrap class=darkColor>\n        " );

      out.print( 
        "<div class=medium>\n            " );

      // Without NAME the title reads "Create new [default] Action Permission [for destination X]",
      // otherwise "Edit [default] Action Permission T [for destination X]". "default" appears only
      // when FROM is absent.
      if (type == null ) {
      out.print( 
        "\n\t\t\t\tCreate new\n            \t" );

      if (from == null) {out.print( 
        " default " );
      }

      out.print( 
        "\n\t\t\t\tAction Permission\n            \t" );

      if (from != null) {out.print( 
        "\n\t\t\t\t\tfor destination " );

      out.print( 
        "<b>" );

      out.print( 
        escapeHtml(from) );

      out.print( 
        "</b>\n\t\t\t\t" );

      }

      out.print( 
        "\n            " );

      }
      else {
      out.print( 
        "\n\t\t\t\tEdit\n            \t" );

      if (from == null) {out.print( 
        " default " );
      }

      out.print( 
        "\n\t\t\t\tAction Permission " );

      out.print( 
        "<b>" );

      out.print( 
        escapeHtml(type) );

      out.print( 
        "</b>\n            \t" );

      if (from != null) {out.print( 
        "\n\t\t\t\t\tfor destination " );

      out.print( 
        "<b>" );

      out.print( 
        escapeHtml(from) );

      out.print( 
        "</b>\n\t\t\t\t" );

      }

      }

      out.print( 
        "\n        " );

      out.print( 
        "</div>\n    " );

      out.print( 
        "</td>\n" );

      out.print( 
        "</tr>" );

      out.print( 
        "<tr>\n    " );

      out.print( 
        "<td colspan=2 height=1 class=inverted>" );

      out.print( 
        "</td>\n" );

      out.print( 
        "</tr>" );

      out.print( 
        "</table>" );

      out.print( 
        "<br>\n\n\t\t" );

      out.print( 
        "<center>" );

      out.print( 
        "<br>" );

      out.print( 
        "<br>\n\t\t" );

      out.print( 
        "<table border=0 width=60% cellpadding=8 class=\"xSmall\">\n\t\t" );

      // The command page receives the fields by GET, and FROMPAGE tells it which form sent them.
      out.print( 
        "<form method=get action=jeefsCommand.jsp>\n\t\t" );

      out.print( 
        "<input type=hidden name=FROMPAGE value=\"jeefsEditAP\">\n\t\t" );

      // In the submitted form FROM holds the type being edited, not a destination; the destination
      // travels separately as OWNER.
      if (type != null) {out.print( 
        "\n\t\t\t" );

      out.print( 
        "<input type=hidden name=FROM value=\"" );

      out.print( 
        escapeHtml(type) );

      out.print( 
        "\">\n\t\t" );

      }

      out.print( 
        "\n\t\t" );

      if (from != null) {out.print( 
        "\n\t\t\t" );

      out.print( 
        "<input type=hidden name=OWNER value=\"" );

      out.print( 
        escapeHtml(from) );

      out.print( 
        "\">\n\t\t" );

      }

      out.print( 
        "\n\t\t" );

      out.print( 
        "<tr>" );

      out.print( 
        "<td>" );

      out.print( 
        "<table width=100% border=1 class=\"xSmall\">\n\t\t\t" );

      out.print( 
        "<tr class=\"xSmallinverted\">" );

      out.print( 
        "<th colspan=2>Action Permission" );

      out.print( 
        "</th>" );

      out.print( 
        "</tr>\n\t\t\t" );

      out.print( 
        "<tr>\n\t\t\t\t" );

      out.print( 
        "<th align=right>Type" );

      out.print( 
        "</th>\n\t\t\t\t" );

      // A new permission has no type, so the selector falls back to "all".
      s = ap.getType();
      if (s == null) {
        s = "all";
      }
      out.print( 
        "\n\t\t\t\t" );

      out.print( 
        "<td>\n\t\t\t\t\t" );

      out.print( 
        "<select name=TYPE>\n\t\t\t\t\t" );

      for (int i = 0; i < apType.length; i++) {out.print( 
        "\n\t\t\t\t\t\t" );

      out.print( 
        "<option value='" );

      out.print( 
        apType[i] );

      out.print( 
        "' " );
      if (apType[i].equals(s) ){out.print( 
        "selected" );
      }
      out.print( 
        ">" );

      out.print( 
        apType[i] );

      out.print( 
        "\n\t\t\t\t\t" );

      }

      out.print( 
        "\n\t\t\t\t\t" );

      out.print( 
        "</select>\n\t\t\t\t" );

      out.print( 
        "</td>\n\t\t\t" );

      out.print( 
        "</tr>\n\t\t\t" );

      out.print( 
        "<tr>\n\t\t\t\t" );

      out.print( 
        "<th align=right>Roles" );

      out.print( 
        "</th>\n" );

      // tab holds the permission's current role names; a null value is treated by the loops below
      // as no roles.
      String[] tab = ap.getRole();
      out.print( 
        "\n\t\t\t\t" );

      out.print( 
        "<td>\n\t\t\t\t\t" );

      out.print( 
        "<select multiple size=5 name=ROLE>\n" );

      // The first pass lists the permission's roles that still exist as role maps, pre-selected.
      // Roles with no matching map are not shown. Example: roles {admin, ghost} with role maps
      // {admin, guest} print admin as selected and omit ghost.
      for (int i = 0; tab != null && i < tab.length; i++) {
        boolean found = false;
        for (int j = 0; roles != null && j < roles.length; j++) {
          if (roles[j].getRoleName().equals(tab[i])) {
            found = true;
            break;
          }
        }
        if (found) {out.print( 
          " " );

      out.print( 
        "<option value='" );

      out.print( 
        escapeHtml(tab[i]) );

      out.print( 
        "' selected>" );

      out.print( 
        escapeHtml(tab[i]) );

      out.print( 
        " " );

        }
      }

      // The second pass adds each role map the permission lacks, unselected. Continuing the
      // example, guest is added, so each known role appears exactly once.
      for (int i = 0; roles != null && i < roles.length; i++) {
        boolean found = false;
        for (int j = 0; tab != null && j < tab.length; j++) {
          if (roles[i].getRoleName().equals(tab[j])) {
            found = true;
            break;
          }
        }
        if (!found) {out.print( 
          " " );

      out.print( 
        "<option value='" );

      out.print( 
        escapeHtml(roles[i].getRoleName()) );

      out.print( 
        "' >" );

      out.print( 
        escapeHtml(roles[i].getRoleName()) );

      out.print( 
        " " );

        }
      }

      out.print( 
        "\n\t\t\t\t\t" );

      out.print( 
        "</select>\n\t\t\t\t" );

      out.print( 
        "</td>\n\t\t\t" );

      out.print( 
        "</tr>\n\t\t\t" );

      out.print( 
        "<tr>\n\t\t\t\t" );

      out.print( 
        "<th align=right>Unchecked" );

      out.print( 
        "</th>\n\t\t\t\t" );

      out.print( 
        "<td>\n\t\t\t\t\tYes " );

      out.print( 
        "<input type=radio name=UNCHECKED value=\"true\" " );
      // Exactly one of the two radios is checked, chosen by getUnchecked, so the form submits
      // UNCHECKED as either true or false.
      if (ap.getUnchecked()) {out.print( 
        "checked" );
      }
      out.print( 
        ">\n\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\tNo " );

      out.print( 
        "<input type=radio name=UNCHECKED value=\"false\" " );
      if (!ap.getUnchecked()) {out.print( 
        "checked" );
      }
      out.print( 
        ">\n\t\t\t\t" );

      out.print( 
        "</td>\n\t\t\t" );

      out.print( 
        "</tr>" );

      out.print( 
        "</table>" );

      out.print( 
        "</td>\n\t\t" );

      out.print( 
        "</tr>\n\n\t\t" );

      out.print( 
        "<tr>\n\t\t\t" );

      out.print( 
        "<td>" );

      out.print( 
        "<table border=0 width=100% class=\"xSmall\">\n\t\t\t\t" );

      out.print( 
        "<td align=left>" );

      out.print( 
        "<input type=submit name=SAVE value=Save>" );

      out.print( 
        "</td>\n\t\t\t\t" );

      // Delete is offered only when NAME was given, that is, when the page was opened for editing
      // rather than creation.
      if (type != null) {out.print( 
        "\n\t\t\t\t\t" );

      out.print( 
        "<td align=center>" );

      out.print( 
        "<input type=submit name=DELETE value=Delete>" );

      out.print( 
        "</td>\n\t\t\t\t" );

      }

      out.print( 
        "\n\t\t\t\t" );

      out.print( 
        "<td align=right>" );

      out.print( 
        "<input type=submit name=ABORT value=Cancel>" );

      out.print( 
        "</td>\n\t\t\t" );

      out.print( 
        "</td>" );

      out.print( 
        "</table>\n\t\t" );

      out.print( 
        "</tr>\n\t\t" );

      out.print( 
        "</table>\n\t\t" );

      out.print( 
        "</form>\n\t\t" );

      out.print( 
        "<br>" );

      out.print( 
        "<br>" );

      out.print( 
        "</center>\n" );

    }
    catch (Exception e) {
      // Any exception is only printed to the console, and the page stays cut off at the point
      // where rendering stopped.
      e.printStackTrace();
    }
    // The footer sits outside the try, so the page is ended and the response finished even after a
    // rendering error.
    server.sendFooter(out);
  }
}
