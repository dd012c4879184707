/*
 * Renders the administration form used to create or edit a gateway, which moves messages from one
 * read-from endpoint to one write-to endpoint. When NEW is "yes", or CREATE_GWDEF is present,
 * service first builds a fresh GatewayDefinition from the submitted parameters so the form can be
 * redrawn with what the user entered. Otherwise it loads the stored gateway by NAME. The second
 * half writes an HTML form that submits to jeefsCommand.jsp, with one hidden block per endpoint
 * type that the page's scripts reveal. The form's field names are the same parameter names the
 * first half parses, so the parsing and rendering halves must be changed together.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.FSEndpointDefinition;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.HttpEndpointDefinition;
import zenvizo.jms.gw.HttpGwUtil;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.MailFilter;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.TopicEndpointDefinition;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.server.Manager;
import zenvizo.util.Cipher;
import zenvizo.util.StringUtility;

/**
 * Servlet built once with the HTTP server and reused for every request. Its option arrays are
 * instance fields that are only read, never changed, so concurrent requests share them without
 * copying.
 */
public class EditGW extends JeefsServlet{

	/**
	 * Condition choices for the FTP and SMB filter rows. A stored filter has the form
	 * "condition=value", and the renderer picks the option whose name is a prefix of that string.
	 * No entry here is a prefix of another, so a stored filter can select at most one option. For
	 * example, "ends=.csv" selects "ends".
	 */
	String	filterType[] = {"name","unix-name","starts","ends","content","size","xml","class"};

	/**
	 * Condition choices for mail filter rows, matched against the start of a MailFilter expression
	 * in the same prefix way as the file filters.
	 */
	String	mailFilterType[] = {"starts","ends","content","class"};
	/**
	 * Parts of a mail a filter row can test; the renderer compares them with the stored target
	 * ignoring case.
	 */
	String	mailFilterTarget[] = {"from","subject","content"};
	/**
	 * Message types offered for the HTTP read side. When the stored type is null or empty, the
	 * renderer selects TextMessage.
	 */
	String	httpMsgType[] = {"TextMessage","BytesMessage",
			"StreamMessage","ObjectMessage"
					};


	/**
	 * The server reference goes to JeefsServlet, which provides the header and footer helpers, the
	 * session check and the admin object used below.
	 */
	public EditGW(HttpServer http) {
		super(http);
	}

	/**
	 * Get Servlet information
	 *@return Information about this servlet.
	 */
	public String getServletInfo()
	{
		return ("EditGW");
	}

	// Escapes a value before it is written into the HTML page
	private static String escapeHtml(String value)
	{
		if (value == null) return null;
		// The ampersand must be replaced first, otherwise the entities produced by the later
		// replacements would be escaped again. For example, "a&b<c" becomes "a&amp;b&lt;c",
		// whereas replacing "<" first would turn the result into "&amp;lt;". Single quotes pass
		// through unchanged, so the output belongs inside double-quoted attributes, which is how
		// every call below uses it. Null comes back as null, and the callers then substitute "".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Escapes a value before it is written into a JavaScript string literal
	private static String escapeJs(String value)
	{
		if (value == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			}
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Handles both modes in one pass: it builds or loads the gateway, then writes the whole form
	 * inside a single try block. The header is sent before the try and the footer after it, so a
	 * failure while rendering still produces a framed page.
	 */
	public void service (HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException
	{
		// idx numbers the rows of each repeated group (alternates, write-complete properties), so
		// the trailing blank row receives the next free index. max plays the same role for filter
		// rows, and obj holds the alternate-URL array while it is tested for null.
		int								idx = 0;
		int								max;
		Object							obj = null;

		// Runs before anything is written, so the logon page can be forwarded to without a header
		// already having been sent.
		if (!validSession(request, response)) {
			forward (request, response, "jeefsLogon.jsp");
			return;
		}
		/**
		 * Send header to generate html code
		 */
		server.sendHeader (response, "JeeFS Admin");
		// The output stream is taken after sendHeader, so everything below is appended after the
		// admin header markup.
		ServletOutputStream	out = response.getOutputStream();

		try {
			// NEW is set on the form when creating. CREATE_GWDEF forces the same mode, so either
			// parameter makes the gateway be rebuilt from request fields rather than loaded.
			String			nouveau = request.getParameter("NEW");
			if (request.getParameter("CREATE_GWDEF") != null) nouveau = "yes";
			String			name = request.getParameter("NAME");

			GatewayDefinition	gw;
			// Edit mode looks the name up among configured gateways first, then among HTTP
			// endpoints through HttpGwUtil. Everything below reads gw, so an exception raised by a
			// null result lands in the catch at the end of service.
			if (!"yes".equals(nouveau)) {
				gw = adm.getGatewayDefinition(name);
				if (gw == null) {
					gw = HttpGwUtil.getHttpEndpoint(name);
				}
			}
			else {
				gw = new GatewayDefinition();
				// The default is true; it is replaced only when an ENABLE value is submitted.
				gw.setAutoEnable(true);
				// A name the definition rejects is ignored here, leaving the definition's own
				// default name, so the form still redraws.
				try { gw.setName(name); } catch (Exception ex){}

				// The character set is passed on unchanged, including null when the field was not
				// sent. The work path, by contrast, is normalised to "".
				String		s = request.getParameter("CSET");
				gw.setCharSet(s);
				s = request.getParameter("WPATH");
				if (s == null) s="";
				gw.setWorkPath(s);
				if ((s = request.getParameter("ENABLE")) != null) {
					// new Boolean(String) is true only for "true" in any case; any other text
					// gives false.
					gw.setAutoEnable(new Boolean(s));
				}
				s = request.getParameter("STOPONERR");
				// A missing radio value gives new Boolean(null), which is false, so an absent
				// STOPONERR or DEBUG means off.
				gw.setStopOnNetworkError(new Boolean(s));
				s = request.getParameter("DEBUG");
				gw.setDebug(new Boolean(s));

				s = request.getParameter("POTO");
				// A blank polling timeout defaults to 5000. Unparsable or negative input becomes
				// 0. For example, "" gives 5000, "abc" gives 0 and "-5" gives 0.
				if ((s == null) || (s.length() == 0)) {
					gw.setPollingTimeout(5000);
				}
				else {
					int num;
					try { num = Integer.parseInt(s);}
					catch (Exception e){num=0;}
					if (num < 0) num=0;
					gw.setPollingTimeout(num);
				}
				s = request.getParameter("ALINT");
				// The alert interval uses -1 for a blank or unparsable value and clamps anything
				// below -1 up to -1. For example, "-7" gives -1 and "300" gives 300.
				if ((s == null) || (s.length() == 0)) {
					gw.setAlertInterval(-1);
				}
				else {
					try {
						long t;
						t = Long.parseLong(s);
						if (t < -1) t = -1;
						gw.setAlertInterval(t);
					}
					catch (Exception e) {
						gw.setAlertInterval(-1);
					}
				}

				s = request.getParameter("DISTO");
				// The disconnect timeout follows the polling-timeout rules except that a blank
				// value means 0 instead of 5000.
				if ((s == null) || (s.length() == 0)) {
					gw.setDisconnectTimeout(0);
				}
				else {
					int num;
					try { num = Integer.parseInt(s);}
					catch (Exception e){num=0;}
					if (num < 0) num=0;
					gw.setDisconnectTimeout(num);
				}

				EndpointDefinition	ep = null;
				// Pass 0 builds the read-from endpoint and pass 1 the write-to endpoint. Every
				// endpoint field carries the pass number as a suffix, for example TYPE_0 and
				// TYPE_1, matching the ePoint suffixes the form writes.
				for (int i = 0; i<2; i++) {
					s = request.getParameter("TYPE_"+ i);
					if ("ftp".equals(s)) {
						FtpEndpointDefinition ftp = new FtpEndpointDefinition();
						s = request.getParameter("TXMODE_" + i);
						ftp.setMode(s);
						s = request.getParameter("CNXTO_" + i);
						// CNXTO_i is read without a null check, so the FTP block relies on the
						// form always sending it; an empty value means 0 and a negative value is
						// raised to 0.
						if (s.length() == 0) ftp.setTimeout(0);
						else {
							int num;
							try { num = Integer.parseInt(s); }
							catch (Exception e) { num=0; }
							if (num < 0) num = 0;
							ftp.setTimeout(num);
						}
						s = request.getParameter("DELRD_" + i);
						// The submitted value is parsed with new Boolean, so a missing or
						// non-"true" value gives false.
						try { ftp.setDeleteOnRead (new Boolean(s).booleanValue()); }
						catch (Exception ex) { ftp.setDeleteOnRead (true); }

						s = request.getParameter("STB_MESS_" + i);
						// Empty optional text fields are stored as null rather than "".
						if ((s != null) && (s.length() == 0)) s = null;
						ftp.setStableMessage (s);

						s = request.getParameter("POSTCMD_" + i);
						if ((s != null) && (s.length() == 0)) s = null;
						ftp.setPostCommand (s);

						// Only the first filter row (index 0, the same for both passes) is read
						// here. Its condition and value are joined as "condition=value", for
						// example "ends" and ".csv" give "ends=.csv". An empty condition leaves
						// the filter array null.
						s = request.getParameter("FTP_FILTER_COND_0");
						if ((s != null) && (s.length() == 0)) s = null;
						if (s != null) s = s + "=" + request.getParameter("FTP_FILTER_VAL_0");
						String[]	filters = null;
						if (s != null){
							filters = new String[1];
							filters[0] = s;
						}
						ftp.setFilter(filters);

						s = request.getParameter("MESS_TYPE_" + i);
						ftp.setMessageType(s);

						s = request.getParameter("FLD_SEP_" + i);
						if ((s != null) && (s.length() == 0)) s = null;
						ftp.setFieldSeparator(s);

						s = request.getParameter("FTP_MINSIZE_"+i);
						// The thread-tuning numbers are applied only when present and parsable;
						// otherwise the definition keeps its own default.
						if ((s != null)&&(s.length() > 0)){
							try { ftp.setMinSizeBeforeLaunchThread (Long.parseLong(s)); }
							catch (Exception e){}
						}
						s = request.getParameter("FTP_MAXTHREAD_"+i);
						if ((s != null)&&(s.length() > 0)){
							try { ftp.setMaxTxThread(Integer.parseInt(s)); }
							catch (Exception e){}
						}

						ep = ftp;
					}
					else if ("smb".equals(s)) {
						// The SMB block mirrors the FTP one, with each field name carrying an SMB_
						// prefix, plus a domain field; it has no transfer mode or timeout.
						SmbEndpointDefinition smb = new SmbEndpointDefinition();
						s = request.getParameter("DOMAIN_" + i);
						smb.setDomain(s);
						s = request.getParameter("SMB_DELRD_" + i);
						try { smb.setDeleteOnRead (new Boolean(s).booleanValue()); }
						catch (Exception ex) { smb.setDeleteOnRead (true); }

						s = request.getParameter("SMB_STB_MESS_" + i);
						if ((s != null) && (s.length() == 0)) s = null;
						smb.setStableMessage (s);

						s = request.getParameter("SMB_POSTCMD_" + i);
						if ((s != null) && (s.length() == 0)) s = null;
						smb.setPostCommand (s);

						// As for FTP, only filter row 0 is read, and it is written as
						// "condition=value".
						s = request.getParameter("SMB_FILTER_COND_0");
						if ((s != null) && (s.length() == 0)) s = null;
						if (s != null) s = s + "=" + request.getParameter("SMB_FILTER_VAL_0");
						String[]	filters = null;
						if (s != null){
							filters = new String[1];
							filters[0] = s;
						}
						smb.setFilter(filters);

						s = request.getParameter("SMB_MESS_TYPE_" + i);
						smb.setMessageType(s);

						s = request.getParameter("SMB_FLD_SEP_" + i);
						if ((s != null) && (s.length() == 0)) s = null;
						smb.setFieldSeparator(s);

						s = request.getParameter("SMB_MINSIZE_"+i);
						if ((s != null)&&(s.length() > 0)){
							try { smb.setMinSizeBeforeLaunchThread (Long.parseLong(s)); }
							catch (Exception e){}
						}
						s = request.getParameter("SMB_MAXTHREAD_"+i);
						if ((s != null)&&(s.length() > 0)){
							try { smb.setMaxTxThread(Integer.parseInt(s)); }
							catch (Exception e){}
						}

						ep = smb;
					}

					else if ("queue".equals(s)) {
						QueueEndpointDefinition q = new QueueEndpointDefinition();
						s = request.getParameter("QNAME_" + i);
						q.setQueueName(s);
						s = request.getParameter("QSEL_" + i);
						q.setSelector (s);
						// Collects alternate connections row by row until ALT_URL_i_n is absent.
						// An empty URL still counts, because only null ends the loop. So two
						// filled rows plus the form's trailing blank row give three entries, the
						// last one with an empty URL.
						ArrayList	l = new ArrayList();
						int ii = 0;
						while (true) {
							s = request.getParameter("ALT_URL_" +i+"_"+ii);
							if (s == null) break;
							String[]	atab = new String[5];
							atab[0] = s;
							s =  request.getParameter("ALT_USER_" +i+"_"+ii);
							atab[1] = s;
							s =  request.getParameter("ALT_PASS_" +i+"_"+ii);
							// A non-empty password is stored as Cipher.crypt("WL", "WL" +
							// password). The renderer decrypts it and strips the "WL" prefix, so
							// the value survives a round trip through the form. An empty or
							// missing password is kept as it is.
							if ((s != null) && (s.length() > 0)) s = Cipher.crypt("WL", "WL" + s);
							atab[2] = s;
							s =  request.getParameter("ALT_QNAME_" +i+"_"+ii);
							atab[3] = s;
							s =  request.getParameter("ALT_QSEL_" +i+"_"+ii);
							atab[4] = s;
							l.add (atab);
							ii++;
						}
						// Splits the list of five-column rows into parallel arrays, so the same
						// index refers to one alternate in every array. The setters are called
						// only when at least one row was read.
						if (l.size() > 0) {
							String[]	aurl 	= new String[l.size()];
							String[]	auser 	= new String[l.size()];
							String[]	apass 	= new String[l.size()];
							String[]	aname 	= new String[l.size()];
							String[]	asel 	= new String[l.size()];
							for (int altIndex=0; altIndex<l.size(); altIndex++){
								String[]	atab = (String[])l.get(altIndex);
								aurl[altIndex] = atab[0];
								auser[altIndex] = atab[1];
								apass[altIndex] = atab[2];
								aname[altIndex] = atab[3];
								asel[altIndex] = atab[4];
							}
							q.setAlternateUrl (aurl);
							q.setAlternateUser (auser);
							q.setAlternatePassword (apass);
							q.setAlternateQueueName (aname);
							q.setAlternateSelector (asel);
						}
						ep = q;
					}
					else if ("topic".equals(s)) {
						TopicEndpointDefinition to = new TopicEndpointDefinition();
						s = request.getParameter("TNAME_" + i);
						to.setTopicName(s);
						s = request.getParameter("TSEL_" + i);
						to.setSelector(s);
						s = request.getParameter("TCID_" + i);
						to.setClientId(s);
						s = request.getParameter("TDSN_" + i);
						to.setDurableSubscribeName(s);
						// Topic alternates use the same ALT_ parameter names as queues, but have
						// four columns with no selector. The topic name arrives in the ALT_QNAME_
						// field.
						ArrayList	l = new ArrayList();
						int ii = 0;
						while (true) {
							s = request.getParameter("ALT_URL_" +i+"_"+ii);
							if (s == null) break;
							String[]	atab = new String[4];
							atab[0] = s;
							s =  request.getParameter("ALT_USER_" +i+"_"+ii);
							atab[1] = s;
							s =  request.getParameter("ALT_PASS_" +i+"_"+ii);
							if ((s != null) && (s.length() > 0)) s = Cipher.crypt("WL", "WL" + s);
							atab[2] = s;
							s =  request.getParameter("ALT_QNAME_" +i+"_"+ii);
							atab[3] = s;
							l.add (atab);
							ii++;
						}
						if (l.size() > 0) {
							String[]	aurl 	= new String[l.size()];
							String[]	auser 	= new String[l.size()];
							String[]	apass 	= new String[l.size()];
							String[]	aname 	= new String[l.size()];
							for (int altIndex=0; altIndex<l.size(); altIndex++){
								String[]	atab = (String[])l.get(altIndex);
								aurl[altIndex] = atab[0];
								auser[altIndex] = atab[1];
								apass[altIndex] = atab[2];
								aname[altIndex] = atab[3];
							}
							to.setAlternateUrl (aurl);
							to.setAlternateUser (auser);
							to.setAlternatePassword (apass);
							to.setAlternateTopicName (aname);
						}

						ep = to;
					}
					else if (("mail".equals(s)) && (i == 0)) {
						MailEndpointDefinition mail = new MailEndpointDefinition();
						// Delete-on-read starts as true but is overwritten from DELRD_i a few
						// lines below.
						mail.setDeleteOnRead(true);
						s = request.getParameter("HOST_" + i);
						mail.setHost(s);
						s = request.getParameter("PORT_" + i);
						// An unparsable or missing port leaves the definition's own default port.
						try {mail.setPort(Integer.parseInt(s));}catch (Exception ie){}
						s = request.getParameter("USER_" + i);
						mail.setUser(s);
						s = request.getParameter("PASS_" + i);
						// The mail reader's user and password are set here, and the common block
						// after the type branches sets them again from the same USER_i and PASS_i
						// parameters, encrypting the password the same way.
						if ((s != null) && (s.length() > 0)) s = Cipher.crypt("WL", "WL" + s);
						mail.setPassword(s);
						s = request.getParameter("PROTO_" + i);
						mail.setProto(s);
						s = request.getParameter("DELRD_" + i);
						try { mail.setDeleteOnRead (new Boolean(s).booleanValue()); }
						catch (Exception ex) { mail.setDeleteOnRead (true); }
						s = request.getParameter("MBOX_" + i);
						mail.setMbox(s);
						s = request.getParameter("MACCOUNT_CLASS_" + i);
						mail.setMailAccountClass(s);
						ep = mail;
					}
					else if (("mail".equals(s)) && (i==1)) {
						MailEndpointDefinition mail = new MailEndpointDefinition();
						s = request.getParameter("SMTP_" + i);
						mail.setSmtpHost(s);
						s = request.getParameter("PORT_" + i);
						try {mail.setPort(Integer.parseInt(s));}catch (Exception ie){}
						s = request.getParameter("FROM_" + i);
						mail.setFrom(s);
						s = request.getParameter("TO_" + i);
						mail.setTo(s);
						s = request.getParameter("SUBJECT_" + i);
						mail.setSubject(s);
						s = request.getParameter("TEXT_" + i);
						// Body text is applied only when non-empty. TEXT_1 is read without a null
						// check, so the form must send it.
						if (s.length() != 0) mail.setText(s);
						try {
							s = request.getParameter("INBODY_" + i);
							boolean b = new Boolean(s).booleanValue();
							mail.setInBody(b);
						}catch (Exception e){}
						ep = mail;
					}
					else if (("http".equals(s)) && (i == 0)) {
						// The HTTP read-side parameters have no pass suffix because the form
						// renders them only in the read-from block. Likewise HTTP_METHOD appears
						// only in the write-to block.
						HttpEndpointDefinition http = new HttpEndpointDefinition();
						s = request.getParameter("HTTP_TYPE");
						http.setMessageType(s);
						s = request.getParameter("HTTP_FILENAME");
						http.setFileName(s);
						s = request.getParameter("HTTP_SUFFIX");
						http.setSuffix(s);
						s = request.getParameter("HTTP_DATEFORMAT");
						http.setDateFormat(s);
						s = request.getParameter("HTTP_MAXNUMBER");
						try {
							// A max number that does not parse leaves the definition's own value.
							int mn = Integer.parseInt(s);
							http.setMaxNumber(mn);
						}catch (Exception ie){}
						s = request.getParameter("HTTP_ROOTNAME");
						http.setRootName(s);
						s = request.getParameter("HTTP_RESPONSE");
						http.setResponse(s);
						s = request.getParameter("HTTP_ERROR");
						http.setError(s);

						ep = http;
					}
					else if (("http".equals(s)) && (i==1)) {
						HttpEndpointDefinition http = new HttpEndpointDefinition();
						s = request.getParameter("HTTP_METHOD");
						http.setMethod(s);
						ep = http;
					}
					else if ("fs".equals(s)) {
						// The parser accepts a file-system endpoint on either side, though the
						// form only offers it on the write-to side.
						FSEndpointDefinition fs = new FSEndpointDefinition();
						s = request.getParameter("DIR_" + i);
						fs.setDirectory(s);
						s = request.getParameter("POLICY_" + i);
						fs.setPolicy(s);
						ep = fs;
					}
					else ep = null;

					if (ep != null) {
						s = request.getParameter("URL_" + i);
						// URL and user are applied only when they contain non-whitespace text. The
						// password is always set, to null when absent, after the same "WL" prefix
						// and encryption as above.
						if ((s != null) && (s.trim().length() != 0)) ep.setUrl(s);
						s = request.getParameter("USER_" + i);
						if ((s != null) && (s.trim().length() != 0)) ep.setUser(s);
						s = request.getParameter("PASS_" + i);
						if ((s != null) && (s.length() > 0)) s = Cipher.crypt("WL", "WL" + s);
						ep.setPassword(s);

						// Pass 0 fills the gateway's read-from slot and pass 1 its write-to slot.
						if (i == 0) gw.setReadFrom(ep);
						else gw.setWriteTo(ep);
					}
				}
			}

			// Title bar: "Create new Gateway" in create mode, or the escaped gateway name in edit
			// mode.
			out.print(	"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">"); out.print("<tr>\n    ");
			out.print(	"<td height=25 width=20>&nbsp;"); out.print("</td>\n    ");
			out.print(	"<td height=25 nowrap class=darkColor>");
			out.println(	"<div class=medium>");
			if ("yes".equals(nouveau)) out.print(" Create new Gateway");
			else out.print(" Edit Gateway " + escapeHtml(name));
			out.println("</div></td></tr>");
			out.print(	"<tr><td colspan=2 height=1 class=inverted></td></tr>");
			out.println("</table><br>");

			out.print("<center>");
			out.print("<table border=0 width=80% cellpadding=8 class=\"xSmall\">\n\t\t");
			// The form is submitted with GET to jeefsCommand.jsp. The hidden fields below tell
			// that page which mode it is in and which gateway is being edited.
			out.println("<form name=gwform method=get action=jeefsCommand.jsp>");
			out.print(	"<input type=hidden id=registryUrl name=registryUrl value=\""+escapeHtml(adm.getServerDefinition().getRegistryUrl())+"\"\">");

			// Create mode sends NEW=yes; edit mode sends FROM with the original name instead.
			if ("yes".equals(nouveau)) out.println("<input type=hidden name=NEW value=yes>");
			if (! "yes".equals(nouveau)) out.println("<input type=hidden name=FROM value=\"" + escapeHtml(name) + "\">");
			out.print(	"<input type=hidden name=FROMPAGE value=\"jeefsEditGW\">\n\t\t");
			/*
			 * 	GATEWAY DEF SPECIFIC
			 */
			out.print("<!-- GW def -->\n\t\t");
			out.println("<tr><td>");
			out.print(	"<table width=100% border=1 class=\"xSmall\">\n\t\t\t\t");
			out.print(	"<tr class=\"xSmallinverted\" height=40><th colspan=2>");

			// The link title comes from the inherited tips table, indexed by the inherited
			// langIndex; the help page opens through the page's openWindow script.
			out.println(	"<a href=\"javascript:void(0)\" onClick=\"javascript:corporateWindow=openWindow(corporateWindow,'_jeefs_help_','/resources/help_gw.html')\" title=\""+tips[2][langIndex]+"\" class=xSmallinverted >");
			out.print("Gateway Definition</a>");
			out.print(	"</th>");
			out.print(	"</tr>\n\t\t\t\t");

			// Name
			out.print(	"<tr>\n\t\t\t\t\t");out.println("<th align=right width=30%>Name</th>");
			String		s;
			// In create mode the name is an editable field. In edit mode it is shown as text and
			// sent back through a hidden NAME field, so the submitted name cannot change.
			s = escapeHtml(gw.getName());
			if (s == null) s = "";
			out.print(	"<td>&nbsp;");
			if ("yes".equals(nouveau)) {
				out.println(	"<input name=NAME value=\"" + s + "\" size=20>");
			}
			else out.println(s + " <input type=hidden name=NAME value=\"" + s + "\">");
			out.println(	"</td></tr>");
			// Auto Enable
			out.print(	"<tr>\n\t\t\t\t\t");
			out.print(	"<th align=right>Enable");
			out.print(	"</th>\n\t\t\t\t\t");
			out.print(	"<td>\n\t\t\t\t\t\tYes ");
			out.print(	"<input type=radio name=ENABLE value=\"true\" ");
			// The two radios test the same flag once each way, so exactly one of Yes and No is
			// checked. The same pattern is used for stop-on-error and debug.
			if (gw.getAutoEnable()) out.print ("checked");
			out.print(	">\n\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tNo ");
			out.print(	"<input type=radio name=ENABLE value=\"false\" ");
			if (! gw.getAutoEnable()) out.print ("checked");
			out.print(	">\n\t\t\t\t\t");
			out.print(	"</td>\n\t\t\t\t");		// end of <td>
			out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

			// Stop on network error
			out.print(	"<tr>\n\t\t\t\t\t");
			out.print(	"<th align=right>Stop on Network Error");
			out.print(	"</th>\n\t\t\t\t\t");
			out.print(	"<td>\n\t\t\t\t\t\tYes ");
			out.print(	"<input type=radio name=STOPONERR value=\"true\" ");
			if (gw.getStopOnNetworkError()) out.print ("checked");
			out.print(	">\n\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tNo ");
			out.print(	"<input type=radio name=STOPONERR value=\"false\" ");
			if (! gw.getStopOnNetworkError()) out.print ("checked");
			out.print(	">\n\t\t\t\t\t");
			out.print(	"</td>\n\t\t\t\t");		// end of <td>
			out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

			// Debug
			out.print(	"<tr>\n\t\t\t\t\t");
			out.print(	"<th align=right>Debug");
			out.print(	"</th>\n\t\t\t\t\t");
			out.print(	"<td>\n\t\t\t\t\t\tYes ");
			out.print(	"<input type=radio name=DEBUG value=\"true\" ");
			if (gw.getDebug()) out.print ("checked");
			out.print(	">\n\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tNo ");
			out.print(	"<input type=radio name=DEBUG value=\"false\" ");
			if (! gw.getDebug()) out.print ("checked");
			out.print(	">\n\t\t\t\t\t");
			out.print(	"</td>\n\t\t\t\t");		// end of <td>
			out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

			// CharSet
			out.print(	"<tr>\n\t\t\t\t\t");
			out.print(	"<th align=right>Character Set");
			out.print(	"</th>\n\t\t\t\t\t");
			s = escapeHtml(gw.getCharSet());
			if (s == null) s = "";
			out.print(	"\n\t\t\t\t\t");
			out.print(	"<td>&nbsp;");
			out.print(	"<input name=CSET value=\"");
			out.print(	s);
			out.print(	"\" size=20>");
			out.print(	"</td>\n\t\t\t\t");		// end of <td>
			out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

			// Polling timeout
			out.print(	"<tr>\n\t\t\t\t\t");
			out.print(	"<th align=right>Polling Timeout");
			out.print(	"</th>\n\t\t\t\t\t");

			// The numeric settings are written without escaping; their string form contains only
			// digits and at most a leading minus sign.
			s = "" + gw.getPollingTimeout();
			out.print(	"\n\t\t\t\t\t");
			out.print(	"<td>&nbsp;");
			out.print(	"<input name=POTO value=\"");
			out.print(	s);
			out.print(	"\" size=8>");
			out.print(	"</td>\n\t\t\t\t");		// end of <td>
			out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

			// Alert interval
			out.print(	"<tr>\n\t\t\t\t\t");
			out.print(	"<th align=right>Alert Interval");
			out.print(	"</th>\n\t\t\t\t\t");

			s = "" + gw.getAlertInterval();
			out.print(	"\n\t\t\t\t\t");
			out.print(	"<td>&nbsp;");
			out.print(	"<input name=ALINT value=\"");
			out.print(	s);
			out.print(	"\" size=8>");
			out.print(	"</td>\n\t\t\t\t");		// end of <td>
			out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

			out.print(	"<tr>\n\t\t\t\t\t");

			// Disconnect timeout
			out.print(	"<tr>\n\t\t\t\t\t");
			out.print(	"<th align=right>Disconnect Timeout");
			out.print(	"</th>\n\t\t\t\t\t");

			s = "" + gw.getDisconnectTimeout();
			out.print(	"\n\t\t\t\t\t");
			out.print(	"<td>&nbsp;");
			out.print(	"<input name=DISTO value=\"");
			out.print(	s);
			out.print(	"\" size=8>");
			out.print(	"</td>\n\t\t\t\t");		// end of <td>
			out.print(	"</tr>\n\t\t\t");
			out.print(	"</table>");
			out.print(	"</td>\n\t\t");
			out.print(	"</tr>\n\t\t");
			out.print("<!-- end of GW def -->\n\n");
			EndpointDefinition		ep = null;
			String					epType;

			// Renders one endpoint block per side, using the same 0/1 numbering as the parse loop.
			// Every type's parameter section is written for both sides whatever the current type;
			// only the div visibility differs.
			for (int ePoint=0; ePoint<2; ePoint++) {
				if (ePoint==0) ep = gw.getReadFrom();
				else ep = gw.getWriteTo();
				// epType stays "" when the endpoint is null or of none of the listed classes, and
				// then no type radio is checked.
				epType = "";
				if (ep instanceof FtpEndpointDefinition) epType = "ftp";
				else if (ep instanceof SmbEndpointDefinition) epType = "smb";
				else if (ep instanceof QueueEndpointDefinition) epType = "queue";
				else if (ep instanceof TopicEndpointDefinition) epType = "topic";
				else if (ep instanceof MailEndpointDefinition) epType = "mail";
				else if (ep instanceof FSEndpointDefinition) epType = "fs";
				else if (ep instanceof HttpEndpointDefinition) epType = "http";

				out.print("\n\t\t");
				out.print("<!-- endpoint def -->\n\t\t");
				out.print("<tr>\n\t\t\t");
				out.print("<td>\n\t\t\t");
				out.print("<table width=100% border=1 class=\"xSmall\">\n\t\t\t\t");
				out.print("<!-- EP common param -->\n\t\t\t\t");
				out.print("<tr class=\"xSmallinverted\">\n\t\t\t\t\t");
				out.print("<th colspan=2>\n\t\t\t\t\t\t");
				if (ePoint == 0) out.print (" Read From");
				else out.print ("Write To");
				out.print("\n\t\t\t\t\t");
				out.print("</th>\n\t\t\t\t");
				out.print("</tr>\n\t\t\t\t");
				out.print("<tr>\n\t\t\t\t\t");
				out.print("<th align=right>Type");
				out.print("</th>\n\t\t\t\t\t");
				out.print("<td nowrap>");
				out.print(	"<b>\n\t\t\t\t\t\tFtp ");
				// The radio group names TYPE_0 and TYPE_1 are what the parse loop reads. Each
				// radio calls the page's endPoints() script when clicked.
				out.print(	"<input type=radio name=\"TYPE_" + ePoint + "\" value=\"ftp\" ");
				if (epType.equals ("ftp")) out.print("checked");
				out.print(	" onClick=\"endPoints()\">\n");
				out.print(	"\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tSmb ");
				out.print(	"<input type=radio name=\"TYPE_" + ePoint + "\" value=\"smb\" ");
				if (epType.equals ("smb")) out.print("checked");
				out.print(	" onClick=\"endPoints()\">\n");
				out.print(	"\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tQueue ");
				out.print(	"<input type=radio name=\"TYPE_" + ePoint + "\" value=\"queue\" ");
				if (epType.equals ("queue")) out.print("checked");
				out.print(	" onClick=\"endPoints()\">\n");
				out.print(	"\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tTopic ");
				out.print(	"<input type=radio name=\"TYPE_" + ePoint + "\" value=\"topic\" ");
				if (epType.equals ("topic")) out.print("checked");
				out.print(	" onClick=\"endPoints()\">\n");
				out.print(	"\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tMail ");
				out.print(	"<input type=radio name=\"TYPE_" + ePoint + "\" value=\"mail\" ");
				if (epType.equals ("mail")) out.print("checked");
				out.print(	" onClick=\"endPoints()\">\n" +
							"\t\t\t\t\t");
				out.print(	"\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tHttp ");
				out.print(	"<input type=radio name=\"TYPE_" + ePoint + "\" value=\"http\" ");
				if (epType.equals ("http")) out.print("checked");
				out.print(	" onClick=\"endPoints()\">\n" +
							"\t\t\t\t\t");
				// The FileSystem choice is offered only on the write-to side.
				if (ePoint == 1) {
					out.print(	"\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tFileSystem ");
					out.print(	"<input type=radio name=\"TYPE_" + ePoint + "\" value=\"fs\" ");
					if (epType.equals ("fs")) out.print("checked");
					out.print(	" onClick=\"endPoints()\">\n" +
								"\t\t\t\t\t");
				}
				out.print("</b>");
				out.print("</td>\n\t\t\t\t");		// end of <td>
				out.print("</tr>\n\t\t\t\t");			// end of <tr>
				out.print("<!-- end of EP common param -->\n\n\t\t\t\t");

				out.print("<tr>");
				out.print("<th align=right nowrap>&nbsp;");
				// One title div per type, each hidden by default, with ids combining the type name
				// and the side number, for example ftpTitle_0.
				out.print("<div id=ftpTitle_" + ePoint + " style=\"display: none\">FTP param</div>");
				out.print("<div id=smbTitle_" + ePoint + " style=\"display: none\">SMB param</div>");
				out.print("<div id=queueTitle_" + ePoint + " style=\"display: none\">Queue param</div>");
				out.print("<div id=topicTitle_" + ePoint + " style=\"display: none\">Topic param</div>");
				out.print("<div id=mailTitle_" + ePoint + " style=\"display: none\">Mail param</div>");
				out.print("<div id=httpTitle_" + ePoint + " style=\"display: none\">Http param</div>");
				out.print("<div id=fsTitle_" + ePoint + " style=\"display: none\">FileSystem param</div>");
				out.print("</th>\n\t\t\t\t\t");			// end of <th>
				out.println("<td>&nbsp;");

				out.println("<div id=connectParam_" + ePoint + " style=\"display: none\">");
				// The mail reader renders its own USER_0 and PASS_0 fields in its section.
				// Skipping the shared URL, user and password table here keeps two inputs with the
				// same names out of one form.
				if (ePoint == 0 && "mail".equals(epType)){
					// the mail reader has its own connection fields
				}else{
					out.print("<table width=100% class=xSmall>");
					out.print("<tr valign=middle><th align=right width=30%>Url</th>");
					if (ep == null) s = null;
					else s = ep.getUrl();
					if (s == null) s = "";
					out.println("<script>");
					if (s.startsWith("rmi")){
						out.println("var jmsUrl_"+ePoint+"=\""+escapeJs(s)+"\";");
					}else{
						out.println("var jmsUrl_"+ePoint+"=\""+escapeJs(adm.getServerDefinition().getRegistryUrl())+"\";");
					}
					if (s.startsWith("ftp")){
						out.println("var ftpUrl_"+ePoint+"=\""+escapeJs(s)+"\";");
					}else{
						out.println("var ftpUrl_"+ePoint+"=\"ftp://localhost:21\";");
					}
					if (s.startsWith("http")){
						out.println("var httpUrl_"+ePoint+"=\""+escapeJs(s)+"\";");
					}else{
						String tomcatPort = "8080";
						try {
							// The Tomcat HTTP port comes from the running server's configuration;
							// any error or throwable during the lookup leaves "8080".
							tomcatPort = ""+Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort();
						} catch (Throwable t){}
						
						out.println("var httpUrl_"+ePoint+"=\"http://localhost:"+tomcatPort+"/HttpJeefs/servlet/\";");
					}
					if (s.startsWith("smb")){
						out.println("var smbUrl_"+ePoint+"=\""+escapeJs(s)+"\";");
					}else{
						out.println("var smbUrl_"+ePoint+"=\"smb://localhost/\";");
					}
					out.println("</script>");
					
					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>&nbsp;");
					// Changing the URL calls displayQueue_0() or displayQueue_1(), both defined by
					// the page's scripts.
					out.print(	"<input id=epurl_"+ePoint+" name=\"URL_" +  ePoint + "\" value=\"" + escapeHtml(s) + "\" size=50 onChange=\"displayQueue_"+ePoint+"()\">");
					out.print(	"</td>\n\t\t\t\t");		// end of <td>
					out.print(	"</tr>\n\t\t\t\t");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>User");
					out.print(	"</th>\n\t\t\t\t\t");
					// With no endpoint the user field starts as "anonymous"; a stored null user
					// shows as empty.
					if (ep == null) s = "anonymous";
					else s = ep.getUser();
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"USER_" + ePoint + "\" value=\"" + escapeHtml(s) + "\" size=10>");
					out.print(	"</td>\n\t\t\t\t");		// end of <td>
					out.print(	"</tr>\n\t\t\t\t");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Password");
					out.print(	"</th>\n\t\t\t\t\t");
					if (ep == null) s = null;
					else
					{
						s = ep.getPassword();
					}
					if (s == null) s = "";
					else {
						// The stored password is decrypted and shown without its "WL" prefix. For
						// example, a value that decrypts to "WLsecret" shows "secret". If
						// decryption throws UnsupportedOperationException, the stored text is
						// shown as it is. Other exceptions reach the handler at the end of
						// service.
						try{
							String p = Cipher.decrypt("WL", s);
							if (p.startsWith("WL")) s=p.substring(2);
						} catch (UnsupportedOperationException uoe) { }
					}

					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input type=password name=\"PASS_" + ePoint + "\" value=\"" + escapeHtml(s) + "\" size=10>");
					out.print(	"</td>\n\t\t\t\t");		// end of <td>
					out.print(	"</tr>\n\t\t\t\t");
					out.print(	"</table><br>");
				}
				out.println("</div>");

				// Begin of FTP param
				out.println("<div id=ftpParam_" + ePoint + " style=\"display: none\">");
				out.print(	"<table width=100%>");

				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<td>");
				out.print(	"<table class=xSmall width=100%>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<th align=right width=30%>Cnx mode</th>");
				// Each type-specific field casts ep inside a try. A ClassCastException for another
				// endpoint type, or a NullPointerException for no endpoint, sets s to null and the
				// field shows its default. That is how one code path can draw every type's section
				// for any endpoint.
				try {s = ((FtpEndpointDefinition)ep).getConnectMode ();}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print(	"<td>Passive ");
				out.print(	"<input type=radio name=\"CNXMODE_");
				out.print(	ePoint);
				out.print(	"\" value=\"pasv\" ");
				if (s.equalsIgnoreCase("pasv")) out.print("checked");
				out.print(	">&nbsp;&nbsp;&nbsp;Active ");
				out.print(	"<input type=radio name=\"CNXMODE_");
				out.print(	ePoint);
				out.print(	"\" value=\"active\" ");
				// Anything other than "pasv", including an empty value, checks Active, so exactly
				// one radio is checked. The transfer mode uses the same rule with "ascii" and
				// Binary.
				if (! s.equalsIgnoreCase("pasv")) out.print("checked");
				out.print(	"></td>");
				out.print(	"</tr>");
				out.print(	"</table>");
				out.print(	"</td>\n\t\t\t\t");			// end of <td>
				out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<td>");
				out.print(	"<table class=xSmall width=100%>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<th align=right width=30%>Tx mode</th>");
				try {s = ((FtpEndpointDefinition)ep).getMode ();}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print(	"<td>Ascii ");
				out.print(	"<input type=radio name=\"TXMODE_");
				out.print(	ePoint);
				out.print(	"\" value=\"ascii\" ");
				if (s.equalsIgnoreCase("ascii")) out.print("checked");
				out.print(	">&nbsp;&nbsp;&nbsp;Binary ");
				out.print(	"<input type=radio name=\"TXMODE_");
				out.print(	ePoint);
				out.print(	"\" value=\"binary\" ");
				if (! s.equalsIgnoreCase("ascii")) out.print("checked");
				out.print(	"></td>");
				out.print(	"</tr>");
				out.print(	"</table>");
				out.print(	"</td>\n\t\t\t\t");			// end of <td>
				out.print(	"</tr>\n\t\t\t\t");			// end of <tr>


				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<td>");
				out.print(	"<table class=xSmall width=100%>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<th align=right width=30%>AS400 mode</th>");
				// The AS400 flag is turned into "true" or "false" text so the radios can compare
				// it; a failed cast leaves neither value, which checks No.
				try {s = "" + ((FtpEndpointDefinition)ep).getAs400Mode ();}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print(	"<td>Yes ");
				out.print(	"<input type=radio name=\"AS400MODE_");
				out.print(	ePoint);
				out.print(	"\" value=\"true\" ");
				if (s.equalsIgnoreCase("true")) out.print("checked");
				out.print(	">&nbsp;&nbsp;&nbsp;No ");
				out.print(	"<input type=radio name=\"AS400MODE_");
				out.print(	ePoint);
				out.print(	"\" value=\"false\" ");
				if (! s.equalsIgnoreCase("true")) out.print("checked");
				out.print(	"></td>");
				out.print(	"</tr>");
				out.print(	"</table>");
				out.print(	"</td>\n\t\t\t\t");			// end of <td>
				out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

				out.print(	"<tr>");
				out.print(	"<td>");
				out.print(	"<table class=xSmall width=100%>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<th align=right width=30%>Socket Timeout");
				out.print(	"</th>\n");
				try {s = ""+((FtpEndpointDefinition)ep).getTimeout();}
				catch (Exception e) {s=null;}
				if (s == null) s = "";

				out.print(	"\n\t\t\t\t\t");
				out.print(	"<td>&nbsp;");
				out.print(	"<input name=\"CNXTO_");
				out.print(	ePoint);
				out.print(	"\" value=\"");
				out.print(	s);
				out.print(	"\" size=6>");
				out.print(	"</td>\n\t\t\t\t\t");
				out.print(	"</tr>");
				out.print(	"</table>");
				out.print(	"</td>\n\t\t\t\t");			// end of <td>
				out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

				out.print(	"<tr>");
				out.print(	"<td>");
				out.print(	"<table class=xSmall width=100%>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<th align=right width=30%>Post command");
				out.print(	"</th>\n");
				try {s = escapeHtml(((FtpEndpointDefinition)ep).getPostCommand());}
				catch (Exception e) {s=null;}
				if (s == null) s = "";

				out.print(	"\n\t\t\t\t\t");
				out.print(	"<td> ");
				out.print(	"<input size=50 name=\"POSTCMD_");
				out.print(	ePoint);
				out.print(	"\" value=\"");
				out.print(	s);
				out.print(	"\"> ");
				out.print(	"</td>\n\t\t\t\t\t");
				out.print(	"</tr>");
				out.print(	"</table>");
				out.print(	"</td>\n\t\t\t\t");			// end of <td>
				out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

				// Delete-on-read, thread tuning, filters, stable message, message type and field
				// separator are rendered for the read-from side only.
				if (ePoint == 0) {
					out.print(	"<tr>");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Delete on read");
					out.print(	"</th>\n");
					try {s = ""+((FtpEndpointDefinition)ep).getDeleteOnRead();}
					catch (Exception e) {s=null;}
					if (s == null) s = "";

					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>\n\t\t\t\t\t\tYes ");
					out.print(	"<input type=radio name=\"DELRD_");
					out.print(	ePoint);
					out.print(	"\" value=\"true\" ");
					if (s.equals ("true")) out.print("checked");
					out.print(   	">\n\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tNo ");
					out.print(	"<input type=radio name=\"DELRD_");
					out.print(	ePoint);
					out.print(	"\" value=\"false\" ");
					if (! s.equals ("true")) out.print("checked");
					out.print(   ">\n\t\t\t\t\t");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=50%>Minimum file size for TX thread");
					out.print(	"</th>\n");
					try {s = ""+((FtpEndpointDefinition)ep).getMinSizeBeforeLaunchThread();}
					catch (Exception e) {s=null;}
					// When the cast fails, the thread-tuning fields show 4096 bytes and 50 threads
					// as their defaults.
					if (s == null) s = "4096";

					out.print(	"<td><input name=\"FTP_MINSIZE_");
					out.print(	ePoint);
					out.print(	"\" size=6 value=\"");
					out.print(	s);
					out.print(	"\"> ");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=50%>Max number of TX thread");
					out.print(	"</th>\n");
					try {s = ""+((FtpEndpointDefinition)ep).getMaxTxThread();}
					catch (Exception e) {s=null;}
					if (s == null) s = "50";

					out.print(	"<td><input name=\"FTP_MAXTHREAD_");
					out.print(	ePoint);
					out.print(	"\" size=3 value=\"");
					out.print(	s);
					out.print(	"\"> ");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

					out.print(	"<tr>");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>FTP Filter");
					out.print(	"</th>\n");
					String[] tab = null;
					try {tab = ((FtpEndpointDefinition)ep).getFilter();}
					catch (Exception e) {}
					boolean[] suff = null;
					// The sufficient flags come from the base EndpointDefinition, so they are read
					// through ep directly rather than through a cast; a null ep leaves both arrays
					// null.
					try {suff = ep.getSufficient();}
					catch (Exception e) {}

					out.print(	"<td> ");
					out.print(	"<table class=\"xSmall\" width=100% border>");
					out.print(	"<tr class=xSmallinverted>");
					out.print(	"<th width=40%>Condition</th><th width=40%>Expresion</th><th width=20%>Sufficient</th>");
					out.print(	"</tr>\n");
					max = 0;
					// Writes one row per stored filter, numbering the rows with max. The selected
					// option also sets s to the part after "condition=". For example, "size=1024"
					// selects "size" and shows 1024.
					for (int i=0; (tab != null) && (i < tab.length); i++,max++) {
						out.print("<tr>");
						out.print("<td align=left>");
						out.print("<select name=\"FTP_FILTER_COND_");
						out.print(max);
						out.print("\">\n\t\t\t\t\t\t\t");
						out.print("<option value=''>\n");
						for (int j=0; j < filterType.length; j++) {
							out.print("\n\t\t\t\t\t\t\t");
							out.print("<option value='");
							out.print(filterType[j]);
							out.print("' ");
							if (tab[i].startsWith (filterType[j])) {
								s = tab[i].substring (filterType[j].length()+1);
								out.print("selected");
							}
							out.print(">");
							out.print(filterType[j]);
						}
						out.print("</select>");
						out.print("</td>");
						out.print("<td align=left>");
						out.print(	"<input name=\"FTP_FILTER_VAL_");
						out.print(	max);
						out.print(	"\" size=30 value=\"");
						// Only double quotes in the filter value are replaced, by &quot;, before
						// it goes into the attribute.
						out.print(	StringUtility.replace(s,"\"","&quot;"));
						out.print(	"\"> ");
						out.print(	"</td>");
						out.print(	"<td align=center>");
						out.print(	"<input type=checkbox name=\"FTP_FILTER_SUFF_");
						out.print(	max);
						out.print(	"\" value=\"true\"");
						// A null or shorter sufficient array throws here, and the exception just
						// leaves the box unchecked.
						try {
							if (suff[i]){
								out.print(" checked ");
							}
						}
						catch (Exception ignore) { }
						out.print(	">");
						out.print(	"</td>");
						out.print(	"</tr>\n");
					}
					// The trailing blank row takes index max, which equals the number of stored
					// filters. For example, two stored filters give rows 0 and 1 plus a blank row
					// 2.
					out.print("<tr>");
					out.print("<td align=left>");
					out.print("<select name=\"FTP_FILTER_COND_");
					out.print(max);
					out.print("\">");
					out.print("<option value=''>\n");
					for (int j=0; j < filterType.length; j++) {
						out.print("<option value='");
						out.print(filterType[j]);
						out.print("' ");
						out.print(">");
						out.print(filterType[j]);
					}
					out.print("</select>");
					out.print("</td>");
					out.print("<td align=left>");
					out.print(	"<input name=\"FTP_FILTER_VAL_");
					out.print(	max);
					out.print(	"\" size=30 value=\"");
					out.print(	"\">");
					out.print("</td>");
					out.print(	"<td align=center>");
					out.print(	"<input type=checkbox name=\"FTP_FILTER_SUFF_");
					out.print(	max);
					out.print(	"\" value=\"true\">");
					out.print(	"</td>");
					out.print(	"</tr>\n");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

					out.print(	"<tr>");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Stable Message");
					out.print(	"</th>\n");
					try {s = escapeHtml(((FtpEndpointDefinition)ep).getStableMessage());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";

					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td> ");
					out.print(	"<input size=50 name=\"STB_MESS_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\"> ");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

					out.print(	"<tr>");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Message Type");
					out.print(	"</th>\n");
					try {s = ((FtpEndpointDefinition)ep).getMessageType() ;}
					catch (Exception e) {s=null;}
					if (s == null) s = "";

					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>\n\t\t\t\t\t\t");
					// The choices come from the inherited msgType array. Changing the selection
					// calls the page's mapMessage() script, and the field-separator div below
					// starts hidden.
					out.println("<select id=messType_" + ePoint + " name=\"MESS_TYPE_" + ePoint + "\" onChange=\"mapMessage()\">");
					for  (int typeIndex =0; typeIndex < msgType.length; typeIndex++) {
						out.print("<option value='");
						out.print(msgType[typeIndex]);
						out.print("' ");
						if (msgType[typeIndex].equals(s)) {
							out.print("selected");
						}
						out.println(">"+msgType[typeIndex]);
					}
					out.print(	"</select>\n\t\t\t\t\t");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>


					out.print(	"<tr>");
					out.print(	"<td><div id=fdlSep_" + ePoint + " style=\"display: none\"><table class=xSmall width=100%><tr>");
					out.print(	"<th align=right width=30%>Field Separator</th>");
					try {s = escapeHtml(((FtpEndpointDefinition)ep).getFieldSeparator());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"<td>&nbsp;<input name=\"FLD_SEP_" + ePoint + "\" value=\"" + s );
					out.print(	"\" size=2> ");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr></table>");
					out.print(	"</div></td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>");			// end of <tr>
				}
				out.print(	"</table></div>");

				// Begin of SMB param
				out.println("<div id=smbParam_" + ePoint + " style=\"display: none\">");
				out.print(	"<table width=100%>");
				out.print(	"<tr>");
				out.print(	"<td>");
				out.print(	"<table class=xSmall width=100%>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<th align=right width=30%>Domain");
				out.print(	"</th>\n");
				try {s = escapeHtml(((SmbEndpointDefinition)ep).getDomain());}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print(	"\n\t\t\t\t\t");
				out.print(	"<td> ");
				out.print(	"<input name=\"DOMAIN_");
				out.print(	ePoint);
				out.print(	"\" value=\"");
				out.print(	s);
				out.print(	"\"> ");
				out.print(	"</td>\n\t\t\t\t\t");
				out.print(	"</tr>");
				out.print(	"</table>");
				out.print(	"</td>\n\t\t\t\t");			// end of <td>
				out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

				if (ePoint == 0) {
					out.print(	"<tr>");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Delete on read");
					out.print(	"</th>\n");
					try {s = ""+((SmbEndpointDefinition)ep).getDeleteOnRead();}
					catch (Exception e) {s=null;}
					if (s == null) s = "";

					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>\n\t\t\t\t\t\tYes ");
					out.print(	"<input type=radio name=\"SMB_DELRD_");
					out.print(	ePoint);
					out.print(	"\" value=\"true\" ");
					if (s.equals ("true")) out.print("checked");
					out.print(   	">\n\t\t\t\t\t\t&nbsp;&nbsp;&nbsp;\n\t\t\t\t\t\tNo ");
					out.print(	"<input type=radio name=\"SMB_DELRD_");
					out.print(	ePoint);
					out.print(	"\" value=\"false\" ");
					if (! s.equals ("true")) out.print("checked");
					out.print(   ">\n\t\t\t\t\t");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=50%>Minimum file size for TX thread");
					out.print(	"</th>\n");
					try {s = ""+((SmbEndpointDefinition)ep).getMinSizeBeforeLaunchThread();}
					catch (Exception e) {e.printStackTrace();s=null;}
					if (s == null) s = "4096";

					out.print(	"<td><input name=\"SMB_MINSIZE_");
					out.print(	ePoint);
					out.print(	"\" size=6 value=\"");
					out.print(	s);
					out.print(	"\"> ");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=50%>Max number of TX thread");
					out.print(	"</th>\n");
					try {s = ""+((SmbEndpointDefinition)ep).getMaxTxThread();}
					catch (Exception e) {e.printStackTrace();s=null;}
					if (s == null) s = "50";

					out.print(	"<td><input name=\"SMB_MAXTHREAD_");
					out.print(	ePoint);
					out.print(	"\" size=3 value=\"");
					out.print(	s);
					out.print(	"\"> ");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>
				}

				out.print(	"<tr>");
				out.print(	"<td>");
				out.print(	"<table class=xSmall width=100%>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<th align=right width=30%>Post command");
				out.print(	"</th>\n");
				try {s = escapeHtml(((SmbEndpointDefinition)ep).getPostCommand());}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print(	"\n\t\t\t\t\t");
				out.print(	"<td> ");
				out.print(	"<input size=50 name=\"SMB_POSTCMD_");
				out.print(	ePoint);
				out.print(	"\" value=\"");
				out.print(	s);
				out.print(	"\"> ");
				out.print(	"</td>\n\t\t\t\t\t");
				out.print(	"</tr>");
				out.print(	"</table>");
				out.print(	"</td>\n\t\t\t\t");			// end of <td>
				out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

				if (ePoint == 0) {
					out.print(	"<tr>");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>SMB Filter</th>");
					String[] tab = null;
					try {tab = ((SmbEndpointDefinition)ep).getFilter();}
					catch (Exception e) {}
					boolean[] suff = null;
					try {suff = ep.getSufficient();}
					catch (Exception e) {}

					out.print(	"<td> ");
					out.print(	"<table class=\"xSmall\" width=100% border=1>");
					out.print(	"<tr class=xSmallinverted>");
					out.println("<th width=33%>Condition</th><th width=33%>Expresion</th><th width=33%>Sufficient</th></tr>");
					max = 0;
					// SMB filter rows follow the FTP rules: prefix match on the condition, value
					// taken after "condition=", and a blank row at index max.
					for (int i=0; (tab != null) && (i < tab.length); i++,max++){
						out.print("<tr>");
						out.print("<td align=left>");
						out.print("<select name=\"SMB_FILTER_COND_");
						out.print(max);
						out.print("\">\n\t\t\t\t\t\t\t");
						out.print("<option value=''>\n");
						for (int j=0; j < filterType.length; j++) {
							out.print("\n\t\t\t\t\t\t\t");
							out.print("<option value='");
							out.print(filterType[j]);
							out.print("' ");
							if (tab[i].startsWith (filterType[j])) {
								s = tab[i].substring (filterType[j].length()+1);
								out.print("selected");
							}
							out.print(">");
							out.print(filterType[j]);
							out.print("\n");
						}
						out.print("</select>");
						out.print("</td>");
						out.print("<td align=left>");
						out.print(	"<input name=\"SMB_FILTER_VAL_");
						out.print(	max);
						out.print(	"\" size=30 value=\"");
						out.print(	StringUtility.replace(s,"\"","&quot;"));
						out.print(	"\"> ");
						out.print(	"</td>");
						out.print(	"<td align=center>");
						out.print(	"<input type=checkbox name=\"SMB_FILTER_SUFF_");
						out.print(	max);
						out.print(	"\" value=\"true\"");
						try {
							if (suff[i])
								out.print(" checked ");
						}
						catch (Exception ignore) { }
						out.print(	">");
						out.print(	"</td>");
						out.print(	"</tr>\n");
					}
					out.print("<tr>");
					out.print("<td align=left>");
					out.print("<select name=\"SMB_FILTER_COND_");
					out.print(max);
					out.print("\">");
					out.print("<option value=''>\n");
					for (int j=0; j < filterType.length; j++) {
						out.print("\n\t\t\t\t\t\t");
						out.print("<option value='");
						out.print( filterType[j] );
						out.print("'>");
						out.print( filterType[j] );
						out.print("\n");
					}
					out.print("</select>");
					out.print("</td>");
					out.print("<td align=left>");
					out.print(	"<input name=\"SMB_FILTER_VAL_");
					out.print(	max);
					out.print(	"\" size=30 value=\"");
					out.print(	"\">");
					out.print("</td>");
					out.print(	"<td align=center>");
					out.print(	"<input type=checkbox name=\"SMB_FILTER_SUFF_");
					out.print(	max);
					out.print(	"\" value=\"true\">");
					out.print(	"</td>");
					out.print(	"</tr>");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

					out.print(	"<tr>");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Stable Message");
					out.print(	"</th>\n");
					try {s = escapeHtml(((SmbEndpointDefinition)ep).getStableMessage());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td> ");
					out.print(	"<input size=50 name=\"SMB_STB_MESS_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\"> ");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>


					out.print(	"<tr>");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Message Type");
					out.print(	"</th>\n");
					try {s = ((SmbEndpointDefinition)ep).getMessageType() ;}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>\n\t\t\t\t\t\t");
					out.println("<select id=smbMessType_" + ePoint + " name=\"SMB_MESS_TYPE_" + ePoint + "\" onChange=\"mapMessage()\">");
					for  (int typeIndex =0; typeIndex < msgType.length; typeIndex++)
					{
						out.print("<option value='");
						out.print(msgType[typeIndex]);
						out.print("' ");
						if (msgType[typeIndex].equals(s))
						{
							out.print("selected");
						}
						out.println(">"+msgType[typeIndex]);
					}
					out.print(	"</select>\n\t\t\t\t\t");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr>");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>

					out.print(	"<tr>");
					out.print(	"<td><div id=smbFdlSep_" + ePoint + " style=\"display: none\"><table class=xSmall width=100%><tr>");
					out.print(	"<th align=right width=30%>Field Separator</th>");
					try {s = escapeHtml(((SmbEndpointDefinition)ep).getFieldSeparator());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"<td>&nbsp;<input name=\"SMB_FLD_SEP_" + ePoint + "\" value=\"" + s );
					out.print(	"\" size=2> ");
					out.print(	"</td>\n\t\t\t\t\t");
					out.print(	"</tr></table>");
					out.print(	"</div></td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>");			// end of <tr>
				}
				out.print(	"</table></div>");

				// Begin of queue param
				out.println("<div id=queueParam_" + ePoint + " style=\"display: none\">");
				out.print(	"<table width=100% class=xSmall>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<td>\n\t\t\t\t\t");
				out.print(	"<table width=100% class=xSmall><tr>");
				out.println(	"<th align=right width=30%>&nbsp;<div id=lqa_"+ePoint+">Queue Name</div></th>");
				try {s = ((QueueEndpointDefinition)ep).getQueueName ();}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print("\n\t\t\t\t\t\t");
				out.print("<td>&nbsp;<div id=lqb_"+ePoint+">");
				out.println("<select name=\"QNAME_" + ePoint + "\">");
				// we will add all queue defined in the server
				DestinationDefinition[]	dest = adm.listDestinationDefinition();
				// A TreeMap keyed by name lists the queues in sorted order and merges definitions
				// that share a name; a null destination list just yields no entries.
				TreeMap					tm = new TreeMap();
				boolean					hasQueue = false;
				for (int i=0; (dest != null) && (i<dest.length); i++)
				{
					if (dest[i] instanceof QueueDefinition) {
						tm.put (dest[i].getName(), dest[i]);
						hasQueue=true;
					}
				}
				Iterator	it = tm.keySet().iterator();
				while (it.hasNext()) {
					String	k = (String)it.next();
					out.print ("<option value=\"" + escapeHtml(k) + "\"");
					if (k.equals(s)) out.print (" selected ");
					out.println (">" + escapeHtml(k));
				}
				// With no queue definitions, a single empty NONE option keeps the select
				// non-empty.
				if (! hasQueue) out.println("<option value=\"\"> NONE");
				out.println("</select></div>");
				out.println("</td></tr>");
				out.println("<tr><th align=right width=30%>&nbsp;<div id=rqa_"+ePoint+">Queue Name</div></th>");
				out.println("<td>&nbsp;<div id=rqb_"+ePoint+"><input name=\"RQNAME_" + ePoint + "\" value=\"" + escapeHtml(s)+"\" size=20></div></td></tr>");
				out.println(	"</table></td></tr>");


				// A message selector is offered on the read-from side only.
				if (ePoint == 0) {
					out.print(	"<tr><td>");
					out.print(	"<table width=100% class=xSmall>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Selector</th>");
					try {s = escapeHtml(((QueueEndpointDefinition)ep).getSelector ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print("<td>&nbsp;");
					out.print(	"<input name=\"QSEL_" + ePoint + "\" value=\"" + s + "\" size=20>");
					out.println("</td></tr>");
					out.println(	"</table>");
					out.println("</td></tr>");
				}

				out.print(	"<tr><td>");
				out.print(	"<table width=100% class=xSmall>");
				out.print(	"<tr>\n\t\t\t\t\t");
				out.print(	"<th nowrap align=right width=30%>Alternate Queue</th>");
				out.print(	"<td>&nbsp;<table width=100% class=xSmall border=1>");
				out.print(	"<tr><th>URL</th><th>User</th><th>Password</th><th>QueueName</th>");
				if (ePoint == 0) out.print("<th>Selector</th>");
				out.println("</tr>");
				// Existing alternates are written with consecutive indices starting at 0, which is
				// what the parse loop needs, since it stops at the first missing ALT_URL index. A
				// blank row then follows at the next index.
				idx = 0;
				try {obj =  ((QueueEndpointDefinition)ep).getAlternateUrl();}
				catch (Exception e) {obj=null;}
				if (obj != null) {
					QueueEndpointDefinition		qed = (QueueEndpointDefinition)ep;
					// The user, password and name arrays are read at the same index as the URL
					// array, so they are taken to be at least as long.
					for (int i=0; i<qed.getAlternateUrl().length; i++) {
						out.print("<tr>");

						s = qed.getAlternateUrl()[i];
						if (s == null) s = "";
						out.print("<td><input value=\"" + escapeHtml(s) + "\" name=\"ALT_URL_" + ePoint + "_" + idx + "\"></td>");

						s = qed.getAlternateUser()[i];
						if (s == null) s = "";
						out.print("<td><input value=\"" + escapeHtml(s) + "\" size=10 name=\"ALT_USER_" + ePoint + "_" + idx + "\"></td>");

						s = qed.getAlternatePassword()[i];
						if (s == null) s = "";
						try{
							String p = Cipher.decrypt("WL", s);
							if (p.startsWith("WL")) s=p.substring(2);
						} catch (UnsupportedOperationException uoe) { }
						out.print("<td><input type=password value=\"" + escapeHtml(s) + "\" size=10 name=\"ALT_PASS_" + ePoint + "_" + idx + "\"></td>");

						s = qed.getAlternateQueueName()[i];
						if (s == null) s = "";
						out.print("<td><input value=\"" + escapeHtml(s) + "\" name=\"ALT_QNAME_" + ePoint + "_" + idx + "\"></td>");

						// The selector column is read-side only, and a null selector array shows
						// as empty cells.
						if (ePoint == 0) {
							if (qed.getAlternateSelector() != null) s = qed.getAlternateSelector()[i];
							else s = "";
							if (s == null) s = "";
							out.print("<td><input size=10 value=\"" + escapeHtml(s) + "\" name=\"ALT_QSEL_" + ePoint + "_" + idx + "\"></td>");
						}

						out.print("</tr>");
						idx++;
					}
				}
				out.print("<tr>");
				out.print("<td><input name=\"ALT_URL_" + ePoint + "_" + idx + "\"></td>");
				out.print("<td><input size=10 name=\"ALT_USER_" + ePoint + "_" + idx + "\"></td>");
				out.print("<td><input type=password size=10 name=\"ALT_PASS_" + ePoint + "_" + idx + "\"></td>");
				out.print("<td><input name=\"ALT_QNAME_" + ePoint + "_" + idx + "\"></td>");
				if (ePoint == 0) {
					out.print("<td><input size=10 name=\"ALT_QSEL_" + ePoint + "_" + idx + "\"></td>");
				}
				out.print("</tr>");
				out.print(	"</table>");
				out.println("</td></tr>");
				out.println(	"</table>");
				out.println("</td></tr>");
				out.println(	"</table></div>");
				// end of queue param

				// Topic parameter
				out.println("<div id=topicParam_" + ePoint + " style=\"display: none\">");
				out.println(	"<table width=100% class=xSmall><tr>");
				out.println("<th align=right width=30%>&nbsp;<div id=lta_"+ePoint+">Topic Name</div></th>");
				try {s = ((TopicEndpointDefinition)ep).getTopicName ();}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print("<td>&nbsp;<div id=ltb_"+ePoint+">");
				out.println("<select name=\"TNAME_" + ePoint + "\">");
				// we will add all topics defined in the server
				dest = adm.listDestinationDefinition();
				boolean hasTopic = false;
				tm = new TreeMap();
				for (int i=0; (dest != null) && (i<dest.length); i++)
				{
					if (dest[i] instanceof TopicDefinition) {
						tm.put (dest[i].getName(), dest[i]);
						hasTopic = true;
					}
				}
				Iterator itt = tm.keySet().iterator();
				while (itt.hasNext()) {
					String	k = (String)itt.next();
					out.print ("<option value=\"" + escapeHtml(k) + "\"");
					if (k.equals(s)) out.print (" selected ");
					out.println (">" + escapeHtml(k));
				}
				if (! hasTopic) out.println("<option value=\"\"> NONE");
				out.println("</select></div>");
				out.println("</td>");
				out.print(	"</tr> ");
				out.println("<tr><th align=right width=30%><div id=rta_"+ePoint+">Topic Name</div></th>");
				out.println("<td>&nbsp;<div id=rtb_"+ePoint+"><input name=\"RTNAME_" + ePoint + "\" value=\"" + escapeHtml(s) + "\" size=20></div></td></tr>");

				if (ePoint == 0) {
					out.println(	"<tr>");
					out.println(	"<th align=right width=30%>Selector</th>");
					try {s = escapeHtml(((TopicEndpointDefinition)ep).getSelector ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>&nbsp;<input name=\"TSEL_" + ePoint + "\" value=\"" + s + "\" size=20></td>");
					out.println(	"</tr>");
				}

				out.println(	"<tr><th align=right width=30%>Client ID</th>");
				try {s = escapeHtml(((TopicEndpointDefinition)ep).getClientId());}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print(	"\n\t\t\t\t\t");
				out.print(	"<td>&nbsp;");
				out.print(	"<input name=\"TCID_");
				out.print(	ePoint);
				out.print(	"\" value=\"");
				out.print(	s);
				out.print(	"\" size=20>");
				out.print(	"</td>\n\t\t\t\t");
				out.print(	"</tr> ");
				if (ePoint == 0) {
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Durable Subscribe Name");
					out.println(	"</th>");
					try {s = escapeHtml(((TopicEndpointDefinition)ep).getDurableSubscribeName());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"TDSN_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=20>");
					if (ePoint == 0) out.print(" *");
					out.println(	"</td></tr>");
				}
				// Alternate topics are edited only on the write-to side, and their names use the
				// ALT_QNAME_ field name that the topic parser reads.
				if (ePoint == 1) {
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th nowrap align=right width=30%>Alternate Topic</th>");
					out.print(	"<td>&nbsp;<table width=100% class=xSmall border=1>");
					out.println("<tr><th>URL</th><th>User</th><th>Password</th><th>TopicName</th></tr>");
					idx = 0;
					try {obj =  ((TopicEndpointDefinition)ep).getAlternateUrl();}
					catch (Exception e) {obj=null;}
					if (obj != null) {
						TopicEndpointDefinition		qed = (TopicEndpointDefinition)ep;

						for (int i=0; i<qed.getAlternateUrl().length; i++) {
							out.print("<tr>");

							s = qed.getAlternateUrl()[i];
							if (s == null) s = "";
							out.print("<td><input value=\"" + escapeHtml(s) + "\" name=\"ALT_URL_" + ePoint + "_" + idx + "\"></td>");

							s = qed.getAlternateUser()[i];
							if (s == null) s = "";
							out.print("<td><input value=\"" + escapeHtml(s) + "\" size=10 name=\"ALT_USER_" + ePoint + "_" + idx + "\"></td>");

							s = qed.getAlternatePassword()[i];
							if (s == null) s = "";
							try{
								String p = Cipher.decrypt("WL", s);
								if (p.startsWith("WL")) s=p.substring(2);
							} catch (UnsupportedOperationException uoe) { }
							out.print("<td><input type=password value=\"" + escapeHtml(s) + "\" size=10 " +
							"name=\"ALT_PASS_" + ePoint + "_" + idx + "\"></td>");

							s = qed.getAlternateTopicName()[i];
							if (s == null) s = "";
							out.print("<td><input value=\"" + escapeHtml(s) + "\" name=\"ALT_QNAME_" + ePoint + "_" + idx + "\"></td>");

							out.print("</tr>");
							idx++;
						}
					}
					out.print("<tr>");
					out.print("<td><input name=\"ALT_URL_" + ePoint + "_" + idx + "\"></td>");
					out.print("<td><input size=10 name=\"ALT_USER_" + ePoint + "_" + idx + "\"></td>");
					out.print("<td><input type=password size=10 name=\"ALT_PASS_" + ePoint + "_" + idx + "\"></td>");
					out.print("<td><input name=\"ALT_QNAME_" + ePoint + "_" + idx + "\"></td>");
					out.print("</tr>");
					out.print(	"</table>");
					out.println("</td></tr>");
				}
				out.println(	"</table></div>");

				// Mail parameter
				if (ePoint == 0) {
					out.println("<div id=mailParam_" + ePoint + " style=\"display: none\">");
					out.print(	"<table width=100% class=xSmall>");
					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30% nowrap>Host</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getHost ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"HOST_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=30>");
					out.print(	"</td>\n\t\t\t\t");
					out.println(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>Port</th>");
					try {s = ""+((MailEndpointDefinition)ep).getPort ();}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"PORT_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=5>");
					out.print(	"</td>\n\t\t\t\t");
					out.println(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>User</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getUser ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"USER_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=30>");
					out.print(	"</td>\n\t\t\t\t");
					out.println(	"</tr>");


					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>Password</th>");
					try {
						// Decryption and escaping both sit inside the outer try, so any failure
						// other than UnsupportedOperationException blanks the password field.
						s = ((MailEndpointDefinition)ep).getPassword ();
						try{
							String p = Cipher.decrypt("WL", s);
							if (p.startsWith("WL")) s=p.substring(2);
						} catch (UnsupportedOperationException uoe) { }
						s = escapeHtml(s);
					}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input type=password name=\"PASS_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=15>");
					out.print(	"</td>\n\t\t\t\t");
					out.println(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>MailBox</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getMbox ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"MBOX_");
					out.print(	ePoint);
					out.print(		"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.println(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Protocol</th>");
					try {s = ""+ ((MailEndpointDefinition)ep).getProto ();}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"<td>POP3 ");
					out.print(	"<input type=radio name=\"PROTO_");
					out.print(	ePoint);
					out.print(	"\" value=\"pop3\" ");
					// A protocol other than pop3 or imap leaves both radios unchecked.
					if (s.equalsIgnoreCase("pop3")) out.print("checked");
					out.print(	">&nbsp;&nbsp;&nbsp;IMAP ");
					out.print(	"<input type=radio name=\"PROTO_");
					out.print(	ePoint);
					out.print(	"\" value=\"imap\" ");
					if (s.equalsIgnoreCase("imap")) out.print("checked");
					out.print(	"></td>");
					out.println(	"</tr>");


					out.print(	"<tr>");
					// The labels are the inverse of the flag: "No" posts true (delete on read) and
					// "Yes" posts false, so leaving messages on the server means delete-on-read is
					// false.
					out.println(	"<th align=right width=30%>Leave message on server</th>");
					try {s = ""+ ((MailEndpointDefinition)ep).getDeleteOnRead();}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print("<td>No ");
					out.print(	"<input type=radio name=\"DELRD_");
					out.print(	ePoint);
					out.print(	"\" value=\"true\" ");
					if (s.equals("true")) out.print("checked");
					out.print(   ">&nbsp;&nbsp;&nbsp;Yes ");
					out.print(	"<input type=radio name=\"DELRD_");
					out.print(	ePoint);
					out.print(	"\" value=\"false\" ");
					if (! s.equals ("true")) out.print("checked");
					out.print(   ">");
					out.println(	"</td></tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>MailAccountClass</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getMailAccountClass());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input size=30 name=\"MACCOUNT_CLASS_");
					out.print(	ePoint);
					out.print(		"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");


					out.print(	"<tr>\n\t\t\t\t");
					out.print(	"<th align=right nowrap>Message filter");
					out.print(	"</th>");				// end of <th>
					out.print(	"<td>");
					out.print(	"<table class=\"xSmall\" width=100% border>\n\t\t\t\t\t");
					out.print(	"<tr class=xSmallinverted>\n\t\t\t\t\t\t");
					out.print(	"<th width=25%>Target</th>");
					out.print(	"<th width=25%>Condition</th>");
					out.print(	"<th width=25%>Expresion</th>");
					out.print(	"<th width=25%>Sufficient</th>");
					out.print(	"</tr>\n");
					MailFilter[]	mailFilter = null;
					try {mailFilter =((MailEndpointDefinition)ep).getMailFilter();}
					catch (Exception e) {}
					boolean[] suff=null;
					try {suff = ep.getSufficient();}
					catch (Exception e) {}
					max = 0;
					// One row per stored mail filter. The target is matched ignoring case. The
					// condition is the prefix of the expression, and the text after "condition="
					// becomes the value, so "content=invoice" selects "content" and shows
					// "invoice".
					for (int i=0; (mailFilter != null) && (i < mailFilter.length); i++,max++) {
						out.print("<tr>");
						out.print("<td align=center>");
						out.print("<select name=\"MAIL_FLT_TARGET_");
						out.print(max);
						out.print("\">");
						out.print("<option value=''>\n");
						for (int j=0; j < mailFilterTarget.length; j++) {
							out.print("<option value='");
							out.print(mailFilterTarget[j]);
							out.print("' ");
							if (mailFilter[i].getTarget().equalsIgnoreCase(mailFilterTarget[j]))
								out.print("selected");
							out.print(">");
							out.print(mailFilterTarget[j]);
							out.print("\n");
						}
						out.print("</select>");
						out.print("</td>");
						// condition
						out.print("<td align=center>");
						out.print("<select name=\"MAIL_FLT_COND_");
						out.print(max);
						out.print("\">");
						out.print("<option value=''>\n");
						for (int j=0; j < mailFilterType.length; j++) {
							out.print("<option value='");
							out.print(mailFilterType[j]);
							out.print("' ");
							if (mailFilter[i].getExpression().startsWith (mailFilterType[j])) {
								s = mailFilter[i].getExpression().substring (mailFilterType[j].length()+1);
								out.print("selected");
							}
							out.print(">");
							out.print(mailFilterType[j]);
							out.print("\n");
						}
						out.print("</select>");
						out.print("</td>");
						out.print("<td align=center>");
						out.print(	"<input name=\"MAIL_FLT_VAL_");
						out.print(	max);
						out.print(	"\" size=30 value=\"");
						out.print(	StringUtility.replace(s,"\"","&quot;"));
						out.print(	"\"> ");
						out.print(	"</td>");

						out.print(	"<td align=center>");			
						out.print(	"<input type=checkbox name=\"MAIL_FILTER_SUFF_");
						out.print(	max);
						out.print(	"\" value=\"true\"");
						try {
							if (suff[i])
								out.print(" checked ");
						}
						catch (Exception ignore) { }				
						out.print(">");
						out.print("</tr>\n");
					}
					// A blank mail-filter row at index max, the count of stored filters, lets the
					// user add one rule per save.
					out.print("<tr>");
					out.print("<td align=center>");
					out.print("<select name=\"MAIL_FLT_TARGET_");
					out.print(max);
					out.print("\">");
					out.print("<option value=''>\n");
					for (int j=0; j < mailFilterTarget.length; j++) {
						out.print("<option value='");
						out.print(mailFilterTarget[j]);
						out.print("'>");
						out.print(mailFilterTarget[j]);
						out.print("\n");
					}
					out.print("</select>");
					out.print("</td>");

					out.print("<td align=center>");
					out.print("<select name=\"MAIL_FLT_COND_");
					out.print(max);
					out.print("\">");
					out.print("<option value=''>\n");
					for (int j=0; j < mailFilterType.length; j++) {
						out.print("<option value='");
						out.print(mailFilterType[j]);
						out.print("'>");
						out.print(mailFilterType[j]);
						out.print("\n");
					}
					out.print("</select>");
					out.print("</td>");

					out.print("<td align=center>");
					out.print(	"<input name=\"MAIL_FLT_VAL_");
					out.print(	max);
					out.print(	"\" size=30 value=\"");
					out.print(	"\">");
					out.print("</td>");
					out.print(	"<td align=center>");			
					out.print(	"<input type=checkbox name=\"MAIL_FILTER_SUFF_");
					out.print(	max);
					out.print(	"\" value=\"true\">");
					out.print("</td>");
					out.print("</tr>\n\t\t\t\t\t");		// end of <tr>
					out.print("</table>\n\t\t\t\t");
					out.print("</td>");					// end of <td>
					out.print("</tr>");					// end of <tr>
					out.print(	"</table>\n\t\t\t\t");
					out.print(	"</div>\n\t\t\t\t");
				}else{
					out.println("<div id=mailParam_" + ePoint + " style=\"display: none\">");
					out.print(	"<table width=100% class=xSmall>");
					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30% nowrap>SMTP Host</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getSmtpHost ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"SMTP_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=40>");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>SMTP Port</th>");
					try {s = ""+((MailEndpointDefinition)ep).getPort ();}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"PORT_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=5>");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>To</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getTo ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"TO_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=40>");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>From</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getFrom ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"FROM_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=40>");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>Subject</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getSubject ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"SUBJECT_");
					out.print(	ePoint);
					out.print(	"\" value=\"");
					out.print(	s);
					out.print(	"\" size=50>");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>Text</th>");
					try {s = escapeHtml(((MailEndpointDefinition)ep).getText ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<textarea name=\"" + "TEXT_");
					out.print(	ePoint);
					out.print(	"\" cols=\"50\" rows=\"6\">");
					out.print(	s);
					out.print(	"</textarea>");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>In body</th>");
					try {s = ""+ ((MailEndpointDefinition)ep).getInBody();}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					// The radios compare the flag's text ignoring case; when the cast fails
					// neither radio is checked.
					out.print(	"<td>No ");
					out.print(	"<input type=radio name=\"INBODY_");
					out.print(	ePoint);
					out.print(	"\" value=\"false\" ");
					if (s.equalsIgnoreCase("false")) out.print("checked");
					out.print(	">&nbsp;&nbsp;&nbsp;Yes ");
					out.print(	"<input type=radio name=\"INBODY_");
					out.print(	ePoint);
					out.print(	"\" value=\"true\" ");
					if (s.equalsIgnoreCase("true")) out.print("checked");
					out.print(	"></td>");
					out.print(	"</tr>");
					out.print(	"</table>\n\t\t\t\t");
					out.print(	"</div>\n\t\t\t\t");
				}

				// Http parameter
				if (ePoint == 0) {
					out.println("<div id=httpParam_" + ePoint + " style=\"display: none\">");
					out.print(	"<table width=100% class=xSmall>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>Message Type</th>");
					try {s = ((HttpEndpointDefinition)ep).getMessageType ();}
					catch (Exception e) {s=null;}
					if (s == null || s.length() == 0) s = "TextMessage";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.println("<select name=\"HTTP_TYPE\">");
					for  (int ii =0; ii < httpMsgType.length; ii++)
					{
						out.print("<option value='" + httpMsgType[ii] + "'");
						if (httpMsgType[ii].equals(s))
						{
							out.print(" selected");
						}
						out.println(">"+httpMsgType[ii]);
					}
					out.println("</select>");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>File name</th>");
					try {s = escapeHtml(((HttpEndpointDefinition)ep).getFileName ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"HTTP_FILENAME");
					out.print(	"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>Suffix</th>");
					try {s = escapeHtml(((HttpEndpointDefinition)ep).getSuffix ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"HTTP_SUFFIX");
					out.print(	"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>Date format</th>");
					try {s = escapeHtml(((HttpEndpointDefinition)ep).getDateFormat ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"HTTP_DATEFORMAT");
					out.print(	"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");


					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>Max file number</th>");
					try {s = "" + ((HttpEndpointDefinition)ep).getMaxNumber();}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"HTTP_MAXNUMBER");
					out.print(	"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>XML root name</th>");
					try {s = escapeHtml(((HttpEndpointDefinition)ep).getRootName ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"HTTP_ROOTNAME");
					out.print(	"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"<tr>\n\t\t\t\t");
					out.println(	"<th align=right width=30%>HTML response</th>");
					try {s = escapeHtml(((HttpEndpointDefinition)ep).getResponse ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"HTTP_RESPONSE");
					out.print(	"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.println(	"<th align=right width=30%>HTML error</th>");
					try {s = escapeHtml(((HttpEndpointDefinition)ep).getError ());}
					catch (Exception e) {s=null;}
					if (s == null) s = "";
					out.print(	"\n\t\t\t\t");
					out.print(	"<td>&nbsp;");
					out.print(	"<input name=\"HTTP_ERROR");
					out.print(	"\" value=\"" + s + "\">");
					out.print(	"</td>\n\t\t\t\t");
					out.print(	"</tr>");

					out.print(	"</table>\n\t\t\t\t");
					out.print(	"</div>\n\t\t\t\t");
				}else{
					out.println("<div id=httpParam_" + ePoint + " style=\"display: none\">");
					out.print(	"<table width=100% class=xSmall>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<td>");
					out.print(	"<table class=xSmall width=100%>");
					out.print(	"<tr>\n\t\t\t\t\t");
					out.print(	"<th align=right width=30%>Method</th>");
					out.print(	"<td>");
					try {s = ((HttpEndpointDefinition)ep).getMethod ();}
					catch (Exception e) {s=null;}
					// An unset method shows POST as checked.
					if (s == null) s = "POST";
					out.print(	"GET ");
					out.print(	"<input type=radio name=\"HTTP_METHOD\" value=\"GET\" ");
					if (s.equals("GET")) out.print("checked");
					out.print(	">&nbsp;&nbsp;&nbsp;POST ");
					out.print(	"<input type=radio name=\"HTTP_METHOD\" value=\"POST\" ");
					if (s.equals("POST")) out.print("checked");
					out.print(	"></td>");
					out.print(	"</tr>");
					out.print(	"</table>");
					out.print(	"</td>\n\t\t\t\t");			// end of <td>
					out.print(	"</tr>\n\t\t\t\t");			// end of <tr>
					out.print(	"</table>\n\t\t\t\t");
					out.print(	"</div>\n\t\t\t\t");
				}

				// FileSystem parameter
				out.println("<div id=fsParam_" + ePoint + " style=\"display: none\">");
				out.print(	"<table width=100% class=xSmall>");

				out.print(	"<tr>\n\t\t\t\t");
				out.println(	"<th align=right width=30%>Directory</th>");
				try {s = escapeHtml(((FSEndpointDefinition)ep).getDirectory ());}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print(	"\n\t\t\t\t");
				out.print(	"<td>&nbsp;");
				out.print(	"<input name=\"DIR_");
				out.print(	ePoint);
				out.print(	"\" value=\"");
				out.print(	s);
				out.print(	"\" size=50>");
				// The hint lists the ${/} file separator and ${zenvizo.home} property placeholders
				// that may appear in the directory field.
				out.print("<br><font size=-1>File separator = ${/} - System Properties = ${zenvizo.home}</font>");
				out.print(	"</td>\n\t\t\t\t");
				out.print(	"</tr>");

				out.println("<tr><th colspan=2>&nbsp;</th></tr>");

				out.println(	"<tr><th align=right width=30%>Policy</th>");
				try {s = ((FSEndpointDefinition)ep).getPolicy ();}
				catch (Exception e) {s=null;}
				if (s == null) s = "";
				out.print(	"\n\t\t\t\t");
				out.print(	"<td>&nbsp;");
				out.println("<select name=\"POLICY_" + ePoint + "\">");
				out.println("<option value=\"replace\"> Overwrite");
				// Only "save" is marked selected; for any other stored policy the browser shows
				// the first option, Overwrite ("replace").
				out.println("<option value=\"save\"" + ("save".equals(s) ? " selected" : "") + "> Backup");
				out.println("</select>");
				out.print(	"</td>\n\t\t\t\t");
				out.print(	"</tr>");

				out.print(	"</table>\n\t\t\t\t");
				out.print(	"</div>\n\t\t\t\t");

				out.print(	"</td>\n\t\t\t");		// end of <td>
				out.print(	"</tr>\n\n\t\t\t");		// end of <tr>

				// WriteCompleteListener
				if (ePoint == 1) {
					out.println("<tr>");
					out.println("<th align=right>Write Complete</th>");
					out.println("<td><table class=xSmall width=100% border><tr>");
					out.println("<th align=right>Listener Class</th>");
					if (ep != null && ep.getWriteComplete() != null) s = escapeHtml(ep.getWriteComplete().getListenerClass());
					else s = null;
					if (s == null) s = "";
					out.println("<td><input name=LISTENER_CLASS value=\""+s+"\" size=50>");
					out.println("<br>( ie: zenvizo.jms.WriteCompleteImpl )</td></tr>");
					out.println("<tr><td colspan=2><table class=xSmall width=100% border>");
					out.println("<tr class=xSmallinverted><th colspan=3>Config Properties</th></tr>");
					out.println("<tr class=xSmallinverted><th>Name</th><th>Value</th><th>Type</th></tr>");
					idx = 0;
					if (ep != null && ep.getWriteComplete() != null && ep.getWriteComplete().getConfigProperty() != null) {
						// Stored properties get rows WC_NAME_i, WC_VALUE_i and WC_TYPE_i with i
						// from 0; the type chooser comes from the inherited displayCFType.
						for (int i=0; i<ep.getWriteComplete().getConfigProperty().length; i++) {
							out.print("<tr>");
							out.print("<td><input name=WC_NAME_"+i+" value=\"");
							out.print(escapeHtml(ep.getWriteComplete().getConfigProperty()[i].getConfigPropertyName()));
							out.println("\"></td>");
							out.print("<td><input name=WC_VALUE_"+i+" value=\"");
							out.print(escapeHtml(ep.getWriteComplete().getConfigProperty()[i].getConfigPropertyValue().toString()));
							out.println("\"></td>");
							out.print("<td>");
							displayCFType (out, "WC_TYPE_" + i,  ep.getWriteComplete().getConfigProperty()[i].getConfigPropertyType());
							out.println("</td></tr>");
							idx++;
						}
					}
					// Three blank property rows continue the numbering, each offering String as
					// its type. For example, two stored properties give rows 0 and 1 plus blank
					// rows 2, 3 and 4.
					for (int i=idx; i<idx+3; i++) {
						out.print("<tr>");
						out.print("<td><input name=WC_NAME_"+i+" value=\"");
						out.println("\"></td>");
						out.print("<td><input name=WC_VALUE_"+i+" value=\"");
						out.println("\"></td>");
						out.print("<td>");
						displayCFType (out, "WC_TYPE_" + i, "String");
						out.println( "</td></tr>");
					}
					out.println("</table></td>");
					out.println(	"</table></td>");
					out.println(	"</tr>");
				}
				// end of WriteCompleteListener

				out.print(	"</table>");
				out.print(	"</td>\n\t\t");		// end of <td>
				out.print(	"</tr>\n\n");			// end endpoint def
			} // end of endpoint definition

			out.print("\n\t\t");
			out.print(	"<tr>\n\t\t\t");
			out.print(	"<td>");
			out.print(	"<table border=0 width=100% class=\"xSmall\">\n\t\t\t\t");
			out.print(	"<td align=left>");
			// Save is always offered, Delete only when editing an existing gateway, and Cancel
			// always. The name of the button pressed is what reaches jeefsCommand.jsp.
			out.print(	"<input type=submit name=SAVE value=Save>");
			out.print(	"</td>\n\t\t\t\t");

			if (! "yes".equals(nouveau)) {
				out.print("\n\t\t\t\t\t");
				out.print(	"<td align=center>");
				out.print(	"<input type=submit name=DELETE value=Delete>");
				out.print(	"</td>\n\t\t\t\t");
			}
			out.print("\n\t\t\t\t");
			out.print(	"<td align=right>");
			out.print(	"<input type=submit name=ABORT value=Cancel>");
			out.print(	"</td>\n\t\t\t");
			out.print(	"</td>");
			out.print(	"</table>\n\t\t");
			out.print(	"</tr>\n\t\t");
			out.print(	"</table>\n\t\t");
			out.print(	"</form>\n\t\t");
			out.print(	"<br>");
			out.print(	"<br>");
			out.print(	"</center>\n");

		}
		catch (Exception e){
			// Any failure while loading or rendering is printed to standard error. The page then
			// stops wherever it had got to, and the footer below is still sent.
			e.printStackTrace();
		}
		// The footer goes out whether or not rendering finished, but only for requests that passed
		// the session check.
		server.sendFooter (out);
	}
}
