/*
 * Renders the HTML form for creating or editing a role map, which assigns user and group names to
 * a role. service checks the session and splits the known principals into user names and group
 * names. It then finds the role map named by the NAME parameter, or starts from an empty RoleMap,
 * and prints a name field and two multi-selects, one for users and one for groups. Each selector
 * lists the map's current members that still exist as principals, pre-selected, followed by the
 * remaining principals unselected. The form is submitted by GET to jeefsCommand.jsp, with FROMPAGE
 * identifying it.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;

import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;

/**
 * RoleMap submission form.
 */

public class EditRM extends JeefsServlet {

  public EditRM(HttpServer http) {
    super(http);
  }

  public String getServletInfo() {
    return "EditRM";
  }

  // Escapes a value for use in HTML text and quoted attributes
  private static String escapeHtml(String value) {
    // A null value yields null rather than an empty string.
    if (value == null) {
      return null;
    }
    // Each special character expands, e.g. "O'Neil" becomes "O&#39;Neil". This is needed because
    // option values are written inside single quotes and the name field inside double quotes.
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

    // Without a valid session the request is forwarded to the logon page and nothing of the form
    // is written.
    if (!validSession(req, res)) {
      forward(req, res, "jeefsLogon.jsp");
      return;
    }

    server.sendHeader(res, "JeeFS Admin");
    ServletOutputStream out = res.getOutputStream();

    try {
      RoleMap rm = null;
      String s;

      // The role maps are used only to find the one named by NAME; the selectors are built from
      // principals, not role maps.
      RoleMap[] roles = adm.getRoleMaps();
      Principal[] principal = adm.getPrincipals();
      String[] users = null;
      String[] groups = null;

      int cu = 0;
      int cg = 0;

      // The first pass counts users and groups so that each name array can be allocated at exactly
      // its size. Principals that are neither User nor Group are skipped in both passes.
      for (int i = 0; i < principal.length; i++) {
        if (principal[i] instanceof User) {
          cu++;
        }
        else if (principal[i] instanceof Group) {
          cg++;
        }
      }
      // With no principal of a kind the array stays null, which the selector loops treat as empty.
      if (cu > 0) {
        users = new String[cu];
        int j = 0;
        // The second pass fills names in the order getPrincipals returns them, and j ends equal to
        // the count from the first pass.
        for (int i = 0; i < principal.length; i++) {
          if (principal[i] instanceof User) {
            users[j++] = ((User)principal[i]).getName();
          }
        }
      }
      if (cg > 0) {
        groups = new String[cg];
        int j = 0;
        for (int i = 0; i < principal.length; i++) {
          if (principal[i] instanceof Group) {
            groups[j++] = ((Group)principal[i]).getName();
          }
        }
      }

      String name = req.getParameter("NAME");
      // An empty NAME is handled like a missing one, so the form creates a new role map.
      if (name != null && name.length() != 0) {
        for (int i = 0; roles != null && i < roles.length; i++) {
          if (roles[i].getRoleName().equals(name)) {
            rm = roles[i];
            break;
          }
        }
        // An unmatched name still gives an empty RoleMap, so the title says Edit while the fields
        // start blank.
        if (rm == null) {
          rm = new RoleMap();
        }
      }
      else {
        rm = new RoleMap();
      }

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

      // The title uses the same non-empty test as the lookup above, so it reads Edit exactly when
      // a name was supplied.
      if (name != null && name.length() != 0) {out.print( 
        " Edit Role Map " );

      out.print( 
        escapeHtml(name) );

      out.print( 
        " " );
      }
      else {
      out.print( 
        " Create new Role Map\n            " );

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

      out.print( 
        "<form method=get action=jeefsCommand.jsp>\n\t\t" );

      out.print( 
        "<input type=hidden name=FROMPAGE value=\"jeefsEditRM\">\n\t\t" );

      // FROM keeps the name the map was opened under, separately from the editable NAME field
      // below.
      if (name != null && name.length() != 0) {out.print( 
        "\n\t\t\t" );

      out.print( 
        "<input type=hidden name=FROM value=\"" );

      out.print( 
        escapeHtml(name) );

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
        "<th colspan=2>Role Map" );

      out.print( 
        "</th>" );

      out.print( 
        "</tr>\n\t\t\t" );

      out.print( 
        "<tr>\n\t\t\t\t" );

      out.print( 
        "<th align=right>Name" );

      out.print( 
        "</th>\n\t\t\t\t" );

      // A new map has no name, so the name field starts empty instead of printing null.
      s = rm.getRoleName();
      if (s == null) {
        s = "";
      }
      out.print( 
        "\n\t\t\t\t" );

      out.print( 
        "<td>&nbsp;" );

      out.print( 
        "<input name=NAME value=\""  );

      out.print( 
        escapeHtml(s) );

      out.print( 
        "\">" );

      out.print( 
        "</td>\n\t\t\t" );

      out.print( 
        "</tr>\n\t\t\t" );

      out.print( 
        "<tr class=\"xSmallinverted\">\n\t\t\t\t" );

      out.print( 
        "<th width=50%>Users" );

      out.print( 
        "</th>\n\t\t\t\t" );

      out.print( 
        "<th width=50%>Groups" );

      out.print( 
        "</th>\n\t\t\t" );

      out.print( 
        "</tr>\n\t\t\t" );

      out.print( 
        "<tr>\n\t\t\t\t" );

      out.print( 
        "<td align=center>\n\t\t\t\t\t" );

      out.print( 
        "<select multiple size=5 name=USERS>\n" );

      // The users column's first pass prints, pre-selected, the map's users that still exist as
      // User principals; names with no matching principal are not shown. Example: map users {ann,
      // bob} with user principals {ann, cy} prints ann as selected and omits bob.
      String[] tab = rm.getUser();
      for (int i = 0; tab != null && i < tab.length; i++) {
        boolean found = false;
        for (int j = 0; users != null && j < users.length; j++) {
          if (users[j].equals(tab[i])) {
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

      // The second pass adds each user principal not in the map, unselected. Continuing the
      // example, cy is added, so each known user appears once.
      for (int i = 0; users != null && i < users.length; i++) {
        boolean found = false;
        for (int j = 0; tab != null && j < tab.length; j++) {
          if (users[i].equals(tab[j])) {
            found = true;
            break;
          }
        }
        if (!found) {out.print( 
          " " );

      out.print( 
        "<option value='" );

      out.print( 
        escapeHtml(users[i]) );

      out.print( 
        "' >" );

      out.print( 
        escapeHtml(users[i]) );

      out.print( 
        " " );

        }
      }

      out.print( 
        "\n\t\t\t\t\t" );

      out.print( 
        "</select>\n\t\t\t\t" );

      out.print( 
        "</td>\n\t\t\t\t" );

      out.print( 
        "<td align=center>\n\t\t\t\t\t" );

      out.print( 
        "<select multiple size=5 name=GROUPS>\n" );

      // tab is reused for the map's groups, and the same two passes run against the group
      // principals.
      tab = rm.getGroup();
      for (int i = 0; tab != null && i < tab.length; i++) {
        boolean found = false;
        for (int j = 0; groups != null && j < groups.length; j++) {
          if (groups[j].equals(tab[i])) {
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

      // Group principals not yet in the map follow unselected, after the selected ones.
      for (int i = 0; groups != null && i < groups.length; i++) {
        boolean found = false;
        for (int j = 0; tab != null && j < tab.length; j++) {
          if (groups[i].equals(tab[j])) {
            found = true;
            break;
          }
        }
        if (!found) {out.print( 
          " " );

      out.print( 
        "<option value='" );

      out.print( 
        escapeHtml(groups[i]) );

      out.print( 
        "' >" );

      out.print( 
        escapeHtml(groups[i]) );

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
        "</tr>\n\t\t" );

      out.print( 
        "</tr>\n\n\t\t" );

      out.print( 
        "<tr>\n\t\t\t" );

      out.print( 
        "<td colspan=2>" );

      out.print( 
        "<table border=0 width=100% class=\"xSmall\">\n\t\t\t\t" );

      out.print( 
        "<td align=left>" );

      out.print( 
        "<input type=submit name=SAVE value=Save>" );

      out.print( 
        "</td>\n\t\t\t\t" );

      // Only null is tested here, so an empty NAME still shows Delete even though the title reads
      // Create.
      if (name != null) {out.print( 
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
      // Any exception is only printed to the console, and the page stays cut off at the point of
      // failure.
      e.printStackTrace();
    }

    // The footer sits outside the try, so the response is ended even after a rendering error.
    server.sendFooter(out);
  }
}
