/*
 * Renders an HTML admin page that lists the contents of one JMS destination named by the NAME
 * request parameter. After a session check it writes a header and, for topics, a subscribers table
 * read from that destination's subscribers.xml. It then lists either the destination's message
 * entries with their delivery state, or the plain files of a directory. All rows sit in one form
 * that posts checked DEL paths back to jeefsView.jsp, and each row links there with view, get or
 * delete actions. The helpers resolve a destination definition by exact name through adm, and
 * connectDestination opens a JMS connection as a role's first user and does one short receive.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.rmi.Naming;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import zenvizo.jms.server.MessageControl;
import zenvizo.jms.server.NamedEntry;
import zenvizo.jms.server.SubscribersList;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

public class View extends JeefsServlet {

   /**
    * Formats message timestamps and file modification times in the tables, for example "2024/01/31
    * 13:05:09"; one instance belongs to this servlet object.
    */
   SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

   public View(HttpServer http) {
      super(http);
   }

   public String getServletInfo() {
      return "View";
   }

   @Override
   public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      // When the session check fails, the request goes to the logon page and nothing from this
      // page is written.
      if(!validSession(request, response)) {
         forward(request, response, "jeefsLogon.jsp");
         return;
      }

      // Only the value "monitor" keeps the monitoring header (called with false) and its back
      // link. Any other value, null included, becomes "index", which is echoed into the hidden
      // field and every action link so follow-up requests return to the same page.
      String fromPage = request.getParameter("FROMPAGE");
      if("monitor".equals(fromPage)) {
         server.sendHeader(response, "JeeFS Monitoring", false);
      }
      else {
         fromPage = "index";
         server.sendHeader(response, "JeeFS Admin");
      }

      ServletOutputStream out = response.getOutputStream();

      try {
         // NAME is the destination, DIR switches to a plain file listing of that directory, and
         // TYPE appears only in the heading.
         String name = request.getParameter("NAME");
         String directory = request.getParameter("DIR");
         String type = request.getParameter("TYPE");

         out.print("<p class=serverInfo>");
         if (directory == null)
            out.print(" Content of "+ esc(name));
         else
            out.print(" Content of "+ esc(name) + " " + esc(type) + " (" + esc(directory) + ")");
         out.println("</p>");

         out.print("<br><center>");

         // Used only for the topic check; an unknown name gives null, which fails instanceof, so
         // no subscribers table is drawn.
         DestinationDefinition dest = adm.getDestinationDefinition(name);
         SubscribersList sl = null;

         if (dest instanceof TopicDefinition) {
            // Builds <zenvizo.base>/jeefs/jeefs/<name>/subscribers.xml; with base "/opt/z" and
            // name "T1" this is "/opt/z/jeefs/jeefs/T1/subscribers.xml". If the property is unset,
            // the StringBuffer constructor throws NullPointerException, and the outer catch ends
            // the listing.
            StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("jeefs");
            sb.append(File.separatorChar).append("jeefs");
            sb.append(File.separatorChar).append(name);
            sb.append(File.separatorChar).append("subscribers.xml");
            sl = new SubscribersList();
            sl.load(sb.toString());
            // The table is drawn only when there is at least one subscriber, but sl stays
            // non-null, so the consumer column below can still map hashes to names.
            if (sl.getSubscriber() != null && sl.getSubscriber().length > 0) {
               out.println("<table border width=60% class=xSmall>");
               out.println("<tr class=\"xSmallinverted\"><th colspan=5>Subscribers</th></tr>");
               out.println("<tr class=\"xSmallinverted\"><th>Type</th><th>Name</th><th>ClientId</th><th>Date</th><th>Hash</th></tr>");
               for (int i = 0; i < sl.getSubscriber().length; i++) {
                  out.print("<tr>");
                  String n = sl.getSubscriber()[i].getName();
                  // Names with the 19-character prefix "MessageDriven/apps/" are labelled MDB and
                  // shown without it, so "MessageDriven/apps/orders" becomes "orders". All other
                  // names are labelled GW.
                  out.print("<td>" + (n.startsWith("MessageDriven/apps/") ? "MDB" : "GW") + "</td>");
                  if (n.startsWith("MessageDriven/apps/"))
                     n = n.substring(19);
                  out.print("<td>" + n + "</td>");
                  // Client ids get the same prefix stripping as names.
                  n = sl.getSubscriber()[i].getClientId();
                  if (n.startsWith("MessageDriven/apps/"))
                     n = n.substring(19);
                  out.print("<td>" + n + "</td>");
                  out.print("<td nowrap>" + sl.getSubscriber()[i].getCreationDate() + "</td>");
                  out.print("<td align=right>" + sl.getSubscriber()[i].getHashHexa() + "</td>");
                  out.println("</tr>");
               }
               out.println("</table><br>");
            }
         }

         out.println("<table border width=60% class=xSmall>");
         out.println("<form method=post action=\"jeefsView.jsp\">");
         out.println("<input type=hidden name=FROMPAGE value=\"" + fromPage + "\">");
         out.println("<input type=hidden name=JMS value=\"" + esc(name) + "\">");
         boolean hasSome = false;
         // Message entries are listed only when no DIR is given and the destination is not
         // output-only. Otherwise the else branch lists raw files.
         if (directory == null && !isOutputOnly(name)) {
            out.println("<tr class=\"xSmallinverted\" height=40><th>&nbsp;</th><th>&nbsp;</th><th>Name</th><th>Date</th><th>Size</th><th>State</th><th>Ready</th><th nowrap>Has consumer</th><th>UnAck</th><th nowrap>Redelivered count</th><th>TTL</th><th colspan=3>Actions</th></tr>");
            // A null list is treated as empty by the loop guard.
            ArrayList files = adm.getEntryList(name);
            for (int i = 0; files != null && i < files.size(); i++) {
               hasSome = true;
               NamedEntry ne = (NamedEntry) files.get(i);
               MessageControl mc = ne.getControl();
               out.print("<tr>");
               // Every checkbox shares the name DEL, so the form posts one absolute path per
               // checked row.
               out.print("<th><input type=checkbox name=DEL value=\"" + ne.getFile().getAbsolutePath() + "\"></th>");
               out.print("<th>" + (i + 1) + "</th>");
               out.print("<td><b>" + ne.getFile().getName() + "</b></td>");
               out.print("<td nowrap>" + sdf.format(new java.util.Date(mc.getTimestamp())) + "</td>");
               out.print("<td>" + ne.getFile().length() + "</td>");
               // The state at index 0 selects the label from NamedEntry.stateNames.
               out.print("<td>" + NamedEntry.stateNames[ne.getState(0)] + "</td>");
               out.print("<td>" + mc.isReady() + "</td>");
               out.print("<td>" + mc.hasConsumers() + "</td>");
               out.print("<td>");
               // Used as a sorted set of consumer ids that have not yet acknowledged: ids from
               // getConsumers minus those in getConsumersAck.
               TreeMap tm = new TreeMap();
               if (mc.getConsumers() != null) {
                  StringParser st = new StringParser(mc.getConsumers(), " ");
                  while (st.hasMoreTokens()) {
                     String s = st.nextToken();
                     // Tokens are normalised in this order: "[D-ab12]" loses "[" to give "D-ab12",
                     // then "D-" to give "ab12", then "]". Stripping "[" first is what lets the
                     // "D-" check match.
                     if (s.startsWith("["))
                        s = s.substring(1);
                     if (s.startsWith("D-"))
                        s = s.substring(2);
                     if (s.endsWith("]"))
                        s = s.substring(0,s.length()-1);
                     tm.put(s,s);
                  }

                  // Acknowledgements are read only when a consumer list exists; each acknowledged
                  // id is removed from the pending set.
                  if (mc.getConsumersAck() != null) {
                     st = new StringParser(mc.getConsumersAck(), " ");
                     while (st.hasMoreTokens()) {
                        String s = st.nextToken();
                        if (s.startsWith("["))
                           s = s.substring(1);
                        if (s.startsWith("D-"))
                           s = s.substring(2);
                        if (s.endsWith("]"))
                           s = s.substring(0,s.length()-1);
                        tm.remove(s);
                     }
                  }
               }
               // A non-breaking space keeps an empty cell visible when every consumer has
               // acknowledged.
               if (tm.size() == 0)
                  out.print("&nbsp;");
               Iterator it = tm.keySet().iterator();
               while(it.hasNext()) {
                  String s = (String) it.next();
                  // Each pending id is compared with the subscribers' hex hashes and replaced by
                  // the first matching subscriber name. For queues sl is null, so the raw ids are
                  // printed.
                  for (int ii = 0; sl != null && ii < sl.getSubscriber().length; ii++) {
                     if(s.equals(sl.getSubscriber()[ii].getHashHexa())) {
                        s = sl.getSubscriber()[ii].getName();
					            break;
                     }
                  }
                  out.print(s + " ");
               }
               out.print("</td>");
               out.print("<td align=right>" + mc.getRedelivered() + "</td>");
               out.print("<td align=right>" + mc.getTTL() + "</td>");

               // Only the destination name is URL-encoded; the file's absolute path is passed as
               // NAME together with the chosen ACTION.
               out.print("<td><a href=jeefsView.jsp?FROMPAGE=" + fromPage + "&JMS=" + encode(name) + "&ACTION=view&NAME=" + ne.getFile().getAbsolutePath() + ">View</a></td>");
               out.print("<td><a href=jeefsView.jsp?FROMPAGE=" + fromPage + "&JMS=" + encode(name) + "&ACTION=get&NAME=" + ne.getFile().getAbsolutePath() + ">Get</a></td>");
               out.print("<td><a href=jeefsView.jsp?FROMPAGE=" + fromPage + "&JMS=" + encode(name) + "&ACTION=delete&NAME=" + ne.getFile().getAbsolutePath() + ">Delete</a></td>");
               out.println("</tr>");
            }
         }
         else {
            out.println("<tr class=\"xSmallinverted\" height=40><th>&nbsp;</th><th>&nbsp;</th><th>Name</th><th>Date</th><th>Size</th><th colspan=3>Actions</th></tr>");
            // DIR takes precedence over the definition's path. A null path, from an unknown name
            // or a lookup failure, produces a header with no rows.
            String path = (directory != null) ? directory : getPath(name);
            if (path != null) {
               File dir = new File(path);
               // listFiles returns null when the path is not a readable directory, and the loop
               // guard treats that as empty.
               File[] list = dir.listFiles();

               for (int i = 0; list != null && i < list.length; i++) {
                  hasSome = true;
                  out.print("<tr>");
                  out.print("<th><input type=checkbox name=DEL value=\"" + list[i].getAbsolutePath() + "\"></th>");
                  out.print("<th>" + (i + 1) + "</th>");
                  out.print("<td><b>" + list[i].getName() + "</b></td>");
                  out.print("<td nowrap>" + sdf.format(new java.util.Date(list[i].lastModified())) + "</td>");
                  out.print("<td>" + list[i].length() + "</td>");
                  out.print("<td><a href=jeefsView.jsp?FROMPAGE=" + fromPage + "&JMS=" + encode(name) + "&ACTION=view&NAME=" + list[i].getAbsolutePath() + ">View</a></td>");
                  out.print("<td><a href=jeefsView.jsp?FROMPAGE=" + fromPage + "&JMS=" + encode(name) + "&ACTION=get&NAME=" + list[i].getAbsolutePath() + ">Get</a></td>");
                  out.print("<td><a href=jeefsView.jsp?FROMPAGE=" + fromPage + "&JMS=" + encode(name) + "&ACTION=delete&NAME=" + list[i].getAbsolutePath() + ">Delete</a></td>");
                  out.println("</tr>");
               }
            }
         }
         // The bulk controls appear only when at least one row was written, whichever branch
         // produced it.
         if (hasSome) {
            out.println("<tr><table class=xSmall width=100%>");
            // Setting DEL.checked first handles a single checkbox, where DEL is one element rather
            // than a collection. The loop then covers the case of several checkboxes.
            out.println("<td nowrap lass=transparent width=10%><a href='' onClick='document.forms[0].DEL.checked=true; for(i=0; i<document.forms[0].DEL.length; i++) { document.forms[0].DEL[i].checked=true; } return false' class=darkColor>Select all</a>&nbsp;</td>");
            out.println("<td nowrap lass=transparent width=10%><a href='' onClick='document.forms[0].DEL.checked=true; for(i=0; i<document.forms[0].DEL.length; i++) { document.forms[0].DEL[i].checked=!document.forms[0].DEL[i].checked; } return false' class=darkColor>Invert selection</a>&nbsp;</td>");
            // The DELGRP submit posts every checked DEL path to jeefsView.jsp in one request.
            out.println("<td align=right width=70%><input type=submit name=DELGRP value=\"Delete\"></td>");
            out.println("</tr></table></td></tr>");
         }

         out.println("</form>");
         out.println("</table>");
         out.println("</center>");

      }
      catch (Exception e) {
         // Any failure in the listing is logged to stderr, and the page still gets its back link
         // and footer.
         e.printStackTrace();
      }

      // Returns to the page the view was opened from, as decided by FROMPAGE above.
      if("monitor".equals(fromPage))
         out.println("<hr><a href=\"monitor.jsp\" class=darkColor>Back</a>");
      else
         out.println("<hr><a href=\"jeefsIndex.jsp\" class=darkColor>Back</a>");

      server.sendFooter(out);
   }

   /**
    * Does a linear scan of the destination definitions for an exact name match. An unknown name or
    * any exception yields false, so entries are listed in that case.
    */
   boolean isOutputOnly(String name) {
      try {
         adm.getServerDefinition();
         DestinationDefinition dest = null;
         DestinationDefinition[] list = adm.listDestinationDefinition();
         for (int i = 0; list != null && i < list.length; i++)
            if (name.equals(list[i].getName())) {
               dest = list[i];
               break;
            }
         if (dest == null)
            return false; // consider input allowed

         return dest.getOutputOnly();
      }
      catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Uses the same lookup as isOutputOnly and returns the definition's path with system-property
    * references expanded by StringUtility.parseSystemProperty. It returns null for an unknown name
    * or on any exception.
    */
   String getPath(String name) {
      try {
         adm.getServerDefinition();
         DestinationDefinition dest = null;
         DestinationDefinition[] list = adm.listDestinationDefinition();
         for (int i = 0; list != null && i < list.length; i++)
            if (name.equals(list[i].getName())) {
               dest = list[i];
               break;
            }
         if (dest == null)
            return null;

         return StringUtility.parseSystemProperty(dest.getPath());
      }
      catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Resolves the destination by exact name and returns quietly if it is unknown or output-only.
    * Otherwise it connects with default credentials "anonymous" and an empty password, unless a
    * role user is found below.
    */
   void connectDestination(String name) {
      try {
         ServerDefinition srv = adm.getServerDefinition();
         DestinationDefinition dest = null;
         DestinationDefinition[] list = adm.listDestinationDefinition();
         for (int i = 0; list != null && i < list.length; i++)
            if (name.equals(list[i].getName())) {
               dest = list[i];
               break;
            }
         if (dest == null)
            return;

         if (dest.getOutputOnly())
            return;

         String user = "anonymous";
         String pass = "";
         String roleName = "admin";
         ActionPermission[] ap = dest.getActionPermission();
         // For each permission of type "all" or "admin", the inner loop takes only the first role.
         // A later matching permission overwrites an earlier one, so the last match decides, and
         // "admin" is used when none match.
         for (int i = 0; i < ap.length; i++) {
            if ("all".equals(ap[i].getType()) || "admin".equals(ap[i].getType())) {
               for (int j = 0; ap[i].getRole() != null && j < ap[i].getRole().length; j++) {
                  roleName = ap[i].getRole()[j];
					   break;
				   }
            }
         }
         // Only the first RoleMap whose name matches is used, and the loop breaks even if it has
         // no users, which keeps the anonymous credentials. The password is the decrypted
         // encrypted form when one exists, otherwise the plain one.
         RoleMap[] role = adm.getRoleMaps();
         for (int i = 0; role != null && i < role.length; i++) {
            if (!roleName.equals(role[i].getRoleName()))
               continue;

            String[] r = role[i].getUser();
            if (r != null && r.length > 0) {
               User admin = (User) adm.getPrincipal(r[0]);
               user = admin.getName();
               pass = admin.getEncryptedPassword();
               if (pass != null)
                  pass = admin.decrypt(pass);
               else
                  pass = admin.getPassword();
            }
				break;
         }

         // Looks up the queue factory at the server's registry URL plus "FSQueueConnectionFactory"
         // and opens a non-transacted client-acknowledge session. It starts delivery before a
         // single receive with a 1 ms timeout through the selector dummy = 'yes', then closes the
         // session.
         if (dest instanceof QueueDefinition) {
            QueueConnectionFactory factory = (QueueConnectionFactory) Naming.lookup(srv.getRegistryUrl() + "FSQueueConnectionFactory");
            QueueConnection connection = factory.createQueueConnection(user, pass);
            QueueSession ses = connection.createQueueSession(false, QueueSession.CLIENT_ACKNOWLEDGE);
            Queue queue = ses.createQueue(name);
            QueueReceiver receiver = ses.createReceiver(queue, "dummy = 'yes'");
            connection.start();
            System.err.println("avant " + receiver);
            receiver.receive(1L);
            System.err.println("apres");
            ses.close();
         }
         else {
            // Does the same for topics, with a no-local subscriber and a 1000 ms receive timeout.
            TopicConnectionFactory factory = (TopicConnectionFactory) Naming.lookup(srv.getRegistryUrl() + "FSTopicConnectionFactory");
            TopicConnection connection = factory.createTopicConnection(user, pass);
            TopicSession ses = connection.createTopicSession(false, TopicSession.CLIENT_ACKNOWLEDGE);
            Topic topic = ses.createTopic(name);
            TopicSubscriber subscriber = ses.createSubscriber(topic, "dummy = 'yes'", true);
            connection.start();
            subscriber.receive(1000L);
            ses.close();
         }
      }
      catch (Exception e) {
         // Lookup, connection and receive failures are only logged; the method returns normally.
         e.printStackTrace();
      }
  }

}
