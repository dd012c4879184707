/*
 * Serves the admin page for one entry of a JMS destination. After a session check it either
 * bulk-deletes the selected files, downloads or deletes a single file or mail attachment, renders
 * a stored mail message, or shows a raw file with its message properties. Every path taken from
 * the request is first checked by isEntry against the destination's directories and its entry
 * list. Before a stored mail file is deleted, its attachments are removed. displayMailMessage
 * links each attachment back to this page by its array index.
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

import zenvizo.jms.MailMessage;
import zenvizo.jms.server.MessageControl;
import zenvizo.jms.server.NamedEntry;
import zenvizo.util.FileContent;
import zenvizo.util.Serialization;

public class ViewDetail extends View {

   public ViewDetail(HttpServer http) {
      super(http);
   }

   @Override
   public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {


      // Without a valid session the request goes to the logon page and nothing else runs.
      if(!validSession(request, response)) {
         forward(request, response, "jeefsLogon.jsp");
         return;
      }

      String jms = request.getParameter("JMS");
      String delgrp = request.getParameter("DELGRP");
      // Only the value "monitor" changes the page header; any other value just travels into the
      // Back link.
      String fromPage = request.getParameter("FROMPAGE");
      if (fromPage == null)
         fromPage = "index";

      // The presence of DELGRP, whatever its value, selects bulk deletion of every DEL value.
      if (delgrp != null) {
         String del[] = request.getParameterValues("DEL");
         int deleted = 0;
         // A null DEL array means no entry was selected, so the loop ends at once and the page
         // reports 0 deleted.
         for (int i = 0; del != null && i < del.length; i++) {
            // Paths that fail the check are skipped silently. The count includes every path that
            // passes, before its delete is attempted.
            if (!isEntry(jms, del[i]))
               continue;
            deleted++;
            File f = new File(del[i]);
   			// Attachments are removed while the file still exists to read their list from. A read
   			// failure, as for a non-mail file, is ignored so that plain files are still deleted.
   			try {
               Object o = Serialization.readObject(del[i]);
               if (o instanceof MailMessage)
                  ((MailMessage) o).removeAttachments();
            }
            catch (Throwable t) {
            }
            f.delete();
         }
         if("monitor".equals(fromPage))
            server.sendHeader(response, "JeeFS Monitoring", false);
         else
            server.sendHeader(response, "JeeFS Admin");
         ServletOutputStream out = response.getOutputStream();
         out.println("<center><h1>" + deleted + " JMS Messages deleted</h1></center>");
         out.println("<br><a href='jeefsInspect.jsp?FROMPAGE=" + esc(fromPage) + "&NAME=" + esc(jms) + "' class=darkColor>Back</a>");
         server.sendFooter(out);
         return;
      }
      String name = request.getParameter("NAME");
      String action = request.getParameter("ACTION");
      String att = request.getParameter("ATT");
      File f = new File(name);
      try {
         // only a file of the destination, or attachment ATT of one of its mails, is read or deleted
         if (!isEntry(jms, name)) {
            server.sendHeader(response, "JeeFS Admin");
            ServletOutputStream out = response.getOutputStream();
            out.println("<center><h1>" + esc(f.getName()) + " is not a file of " + esc(jms) + "</h1></center>");
            server.sendFooter(out);
            return;
         }
         // ATT indexes the mail's attachment file array; for example, ATT=1 selects
         // getAttachmentFile()[1]. Reassigning name makes get and delete act on that attachment. A
         // non-mail file or an index outside the array throws, and the outer catch only prints the
         // trace.
         if (att != null)
            f = new File(name = ((MailMessage) Serialization.readObject(name)).getAttachmentFile()[Integer.parseInt(att)]);
         if ("get".equals(action)) {
            response.setContentType("application/octet-stream");
            // The download name is the last path component only.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
            ServletOutputStream out = response.getOutputStream();
            // The whole file is read into memory before it is written to the response.
            out.write(FileContent.getContent(name));
            return;
         }
         else if ("delete".equals(action)) {
			// With ATT set, name is now the attachment file, so attachments are removed only if
			// that file is itself a serialized MailMessage.
			try {
               Object o = Serialization.readObject(name);
               if (o instanceof MailMessage)
                  ((MailMessage) o).removeAttachments();
            }
            catch (Throwable t) {
            }
            f.delete();
    		server.sendHeader(response, "JeeFS Admin");
            ServletOutputStream out = response.getOutputStream();
            out.println("<center><h1>JMS Message " + esc(f.getName()) + " deleted</h1></center>");
            out.println("<br><a href='jeefsInspect.jsp?FROMPAGE=" + esc(fromPage) + "&NAME=" + esc(jms) + "' class=darkColor>Back</a>");
            server.sendFooter(out);
            return;
         }

         // found stays false when the file cannot be deserialized or is not a MailMessage, which
         // leads to the raw view.
         boolean found = false;
			try {
            Object o = Serialization.readObject(name);
            if (o instanceof MailMessage) {
               displayMailMessage(response, (MailMessage) o, jms, name);
					found = true;
				}
         }
         catch (Throwable t) {
         }

         if (!found) {
      		if("monitor".equals(fromPage))
               server.sendHeader(response, "JeeFS Monitoring", false);
      		else
               server.sendHeader(response, "JeeFS Admin");
            ServletOutputStream out = response.getOutputStream();

            out.print("<p class=serverInfo>Content of " + esc(name) + " in destination " + esc(jms) + "</p><br>");
            File file = new File(name);
            // Entries are matched by file name alone, not by full path. Only the first match has
            // its properties shown, because of the break.
            ArrayList files = adm.getEntryList(jms);
            for (int i = 0; files != null && i < files.size(); i++) {
               NamedEntry ne = (NamedEntry) files.get(i);
               if (!file.getName().equals(ne.getFile().getName()))
                  continue;

               MessageControl mc = ne.getControl();
               TreeMap p = mc.getProperties();
               // The table frame is written only for a non-empty map; with an empty map the row
               // loop writes nothing.
               if (p.size() > 0) {
                  out.println("<center><table border width=60% class=xSmall>");
                  out.println("<tr class=\"xSmallinverted\"><th colspan=3>Properties</th></tr>");
                  out.println("<tr class=\"xSmallinverted\"><th>Name</th><th>Value</th><th>Type</th></tr>");
               }
               Iterator it = p.keySet().iterator();
               while (it.hasNext()) {
                  String label = (String) it.next();
                  Object val = p.get(label);
                  String clazz = val.getClass().getName();
                  // substring(10) drops the ten characters of "java.lang.", so java.lang.Integer
                  // is shown as Integer.
                  if (clazz.startsWith("java.lang."))
                     clazz = clazz.substring(10);

                  out.println("<tr><td><b>" + esc(label) + "</b></td><td>" + esc(val.toString()) + "</td><td>" + esc(clazz) + "</td></tr>");
               }
               if (p.size() > 0)
                  out.println("</table></center><br>");
					break;
            }
            out.println("Content:<hr>");
            out.println("<pre>");
            // The bytes are decoded with the platform default charset and then HTML-escaped.
            out.println(esc(new String(FileContent.getContent(name))));
            out.println("</pre>");
            out.println("<hr><a href='jeefsInspect.jsp?FROMPAGE=" + esc(fromPage) + "&NAME=" + esc(jms) + "' class=darkColor>Back</a>");
            return;
         }
      }
      catch (Exception e) {
         // If an error occurs after the header is sent, the page is left partly written.
         e.printStackTrace();
      }
   }

   /**
    * Renders a deserialized mail as an HTML table. jms and name are carried into the attachment
    * links so that a follow-up request passes the same isEntry check.
    */
   void displayMailMessage(HttpServletResponse response, MailMessage mm, String jms, String name) throws Exception {
      server.sendHeader(response, "JeeFS Admin");
      ServletOutputStream out = response.getOutputStream();
      out.println("<center><table border class=xSmall width=60%>");
      out.println("<tr><th colspan=2>Mail message '" + esc(mm.getName()) + "'</th></tr>");
      out.println("<tr><th align=right>Subject</th><td>&nbsp;" + esc(mm.getSubject()) + "</td></tr>");
      out.println("<tr><th align=right>Date</th><td>&nbsp;" + esc(mm.getDate()) + "</td></tr>");
      out.println("<tr><th align=right>From</th><td>&nbsp;" + esc(mm.getFrom()[0]) + "</td></tr>");
      out.println("<tr><th align=right>To</th><td>&nbsp;");
      for(int i=0; i<mm.getTo().length; i++) {
         if(i>0)
            out.println("<br>&nbsp;");
         out.println(esc(mm.getTo()[i]));
      }
      out.println("</td></tr>");
      // The CC and BCC rows are omitted when the array is null.
      if (mm.getCc() != null) {
         out.println("<tr><th align=right>CC</th><td>&nbsp;");
         for(int i=0; i<mm.getCc().length; i++) {
            if(i>0)
               out.println("<br>&nbsp;");
            out.println(esc(mm.getCc()[i]));
         }
         out.println("</td></tr>");
      }
      if (mm.getBcc() != null) {
         out.println("<tr><th align=right>BCC</th><td>&nbsp;");
         for(int i=0; i<mm.getBcc().length; i++) {
            if(i>0)
               out.println("<br>&nbsp;");
            out.println(esc(mm.getBcc()[i]));
         }
         out.println("</td></tr>");
      }
      out.println("<tr><th align=right>Text</th><td>&nbsp;<pre>" + esc(mm.getText()) + "</pre></td></tr>");
      if (mm.getAttachmentCount() > 0) {
         out.println("<tr><th align=right>Attachments</th><td>&nbsp;<table class=xSmall>");
         for (int i=0; i<mm.getAttachmentCount(); i++) {
            // Null slots are skipped, but i still counts them, so ATT keeps matching the array
            // position.
            if (mm.getAttachmentFile()[i] == null) continue;
            // Query values use encode for the URL, while display text uses esc for HTML.
            out.println("<tr><td><a href=\"jeefsView.jsp?ACTION=view&JMS=" + encode(jms) + "&NAME=" + encode(name) + "&ATT=" + i + "\">" + esc(mm.getAttachmentName()[i]) + "</a></td><td>&nbsp;" + mm.getAttachmentFile(i).length() + " bytes</td></tr>");
         }
         out.println("</table></td></tr>");
      }
      out.println("</table></center>");
      // The Back link uses browser history because this view can be reached from different pages.
      out.println("<br><a href='javascript:history.go(-1)' class=darkColor>Back</a>");
   }

   /**
    * Whether path is a file that the browse page lists for destination jms: a file directly in
    * its directory or in its acknowledge, expiration or write-complete directory, or one of its
    * messages.
    */
   private boolean isEntry(String jms, String path) {
      try {
         if (path == null || jms == null)
            return false;
         // The canonical form resolves ".." and links, so a path cannot reach outside the
         // destination's directories by indirection.
         File file = new File(path).getCanonicalFile();
         // The destination's settings are read from the Index view registered under
         // /jeefsIndex.jsp.
         Index index = (Index) server.http.registry.get("/jeefsIndex.jsp");
         String ack = index.getOnAcknowledge(jms);
         // A "class=" acknowledge setting names a directory only for MessageProcessedImpl with a
         // backup option. For example, "class=zenvizo.jms.MessageProcessedImpl;backup=/b;x=1"
         // yields "/b", where 8 is the length of ";backup=". Any other class setting yields null.
         if (ack != null && ack.startsWith("class="))
            ack = ack.startsWith("class=zenvizo.jms.MessageProcessedImpl") && ack.indexOf(";backup=") > 0
               ? ack.substring(ack.indexOf(";backup=") + 8).split(";")[0] : null;
         String[] dirs = { getPath(jms), ack, index.getOnExpiration(jms), index.getWriteComplete(jms) };
         // "discard" and "keep" are keywords rather than directories, so they are skipped. Only
         // the immediate parent is compared, so files in subdirectories do not match.
         for (int i = 0; i < dirs.length; i++)
            if (dirs[i] != null && !"discard".equalsIgnoreCase(dirs[i]) && !"keep".equalsIgnoreCase(dirs[i])
                  && file.getParentFile().equals(new File(dirs[i]).getCanonicalFile()))
               return true;
         // Messages that lie outside those directories are accepted only if they appear in the
         // destination's entry list.
         ArrayList files = adm.getEntryList(jms);
         for (int i = 0; files != null && i < files.size(); i++)
            if (file.equals(((NamedEntry) files.get(i)).getFile().getCanonicalFile()))
               return true;
      }
      catch (Exception e) {
      }
      // A null argument, a missing setting that throws, or any other exception all end here as
      // false.
      return false;
   }
}
