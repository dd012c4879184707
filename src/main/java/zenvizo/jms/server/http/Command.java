/*
 * Handles the web console's admin commands for a messaging server. The action depends on which
 * request parameter is present: reload, create, abort, delete, save, toggle, or start or stop all.
 * The action runs through the inherited adm object, and the request then goes on to a JSP page or
 * to an HTML error page. Save forms send numbered parameter families (suffix _0, _1, ...), which
 * are read until the first missing index and turned into server, destination, gateway, permission
 * or role-map objects. service stores the query string and source page in fields that sendError
 * later reads to build its Back form. checkWriteComplete checks a listener class by instantiating
 * and configuring it.
 */
package zenvizo.jms.server.http;

import Acme.Serve.servlet.ServletException;
import Acme.Serve.servlet.ServletOutputStream;
import Acme.Serve.servlet.http.HttpServletRequest;
import Acme.Serve.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.jms.JMSException;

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
import zenvizo.jms.server.WriteCompleteListener;
import zenvizo.jms.server.conf.ActionPermission;
import zenvizo.jms.server.conf.AlternateConnection;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.license.LicenseException;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.RoleMap;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

import org.quartz.CronExpression;

@ClassVersion(
		date={"18/01/2008", "22/07/2008"},
		reason={"Feature : multiple inactivityTimeouts / jamWarningPoints by cron expression", "add Min size for launching 'GET' thread"}
)
public class Command extends JeefsServlet {
	
	// Both values are set at the start of service and read by sendError. query is the raw query
	// string and fromPage the page that submitted the form. sendError uses them to post the same
	// parameters back to that page, so they must be assigned before any sendError call.
	String query, fromPage;
	
	public Command(HttpServer http) {
		super(http);
	}
	
	public String getServletInfo() {
		return "Command";
	}
	
	@Override
	public void service(HttpServletRequest request, HttpServletResponse rep) throws IOException, ServletException {

        String cmd;
        // The reload shortcut is tested before the general session check. Because of the
        // short-circuit, validSession runs here only when RELOAD_SERVER is "yes". It answers with
        // the bare bytes OK instead of a page. Without a valid session it falls through to the
        // next check, which sends the user to the logon page.
        if ("yes".equals((cmd = request.getParameter("RELOAD_SERVER"))) && validSession(request, rep)) {
            adm.reconfigure();
            rep.getOutputStream().write("OK".getBytes());
            return;
        }
		
		if (!validSession(request, rep)) {
			forward(request, rep, "jeefsLogon.jsp");
			return;
		}

		rep.getOutputStream();
        query = request.getQueryString();

		String from=null;
		String owner;
		
		fromPage = request.getParameter("FROMPAGE");
		// A missing FROMPAGE becomes jeefsIndex, so the equals calls below and the action URL
		// built in sendError never see null.
		if (fromPage == null) fromPage = "jeefsIndex";
		
		try {

			from = request.getParameter("FROM");
			owner = request.getParameter("OWNER");
			
			// The CREATE_* buttons only open an empty editor page. Nothing is changed until that
			// editor posts back with SAVE.
			if (request.getParameter("CREATE_DDEF")!=null) {
				forward(request, rep, "jeefsEditDD.jsp");
				return;
			}
			
			if (request.getParameter("CREATE_GWDEF")!=null) {
				forward(request, rep, "jeefsEditGW.jsp");
				return;
			}
			
			if (request.getParameter("CREATE_RM")!=null) {
				forward(request, rep, "jeefsEditRM.jsp");
				return;
			}
			
			if (request.getParameter("CREATE_AP")!=null) {
				// When FROM is present, the permission editor receives it URL-encoded so it can
				// open on that entry.
				if (from==null) forward(request, rep, "jeefsEditAP.jsp");
				else forward(request, rep, "jeefsEditAP.jsp?FROM="+URLEncoder.encode(""+from,"UTF-8"));
				return;
			}
			
			if (request.getParameter("ABORT")!=null) {
				forward(request, rep, "jeefsIndex.jsp");
				return;
			}
			
			// Deleting takes two passes. Without CONFIRM_DELETE the request goes to the
			// confirmation page carrying FROMPAGE, FROM and OWNER when present, so the confirmed
			// request can select the same object again.
			if (request.getParameter("DELETE")!=null) {
				String confirm = request.getParameter("CONFIRM_DELETE");
				if (confirm==null) {
					if (owner==null)
					forward(request, rep, "jeefsConfirm.jsp?FROMPAGE="+URLEncoder.encode(""+fromPage,"UTF-8")+"&"+
							"FROM="+URLEncoder.encode(""+from,"UTF-8"));
					else
					forward(request, rep, "jeefsConfirm.jsp?FROMPAGE="+URLEncoder.encode(""+fromPage,"UTF-8")+"&"+
							 "FROM="+URLEncoder.encode(""+from,"UTF-8")+"&"+
							 "OWNER="+URLEncoder.encode(""+owner,"UTF-8"));
					return;
				}

				// Once confirmed, fromPage selects which kind of object to remove, and from holds
				// its name.
				if (fromPage.equals("jeefsEditDD")) {
                    adm.removeDestinationDefinition(from);
					forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
					return;
				}
				
				if (fromPage.equals("jeefsEditGW")) {

                    // Gateways live in one of two stores. HttpGwUtil keeps the list of gateways
                    // with an HTTP read side, and adm keeps the rest. The list is searched by
                    // name, and it is written back only when an entry was actually removed.
                    GatewayDefinition gw = HttpGwUtil.getHttpEndpoint(from);
                    if (gw != null) {
                        ArrayList l = HttpGwUtil.getHttpEndpoint();
                        boolean found = false;
                        for (int i = 0; i < l.size(); i++) {
                            GatewayDefinition ht = (GatewayDefinition) l.get(i);
                            if (ht.getName().equals(gw.getName())) {
                                l.remove(i);
                                found = true;
                                break;
                            }
                        }
                        if (found) HttpGwUtil.setHttpEndpoint(l);
                    } else {
                        adm.removeGatewayDefinition(from);
                    }

					forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
					return;
				}
				
				if (fromPage.equals("jeefsEditRM")) {
                    adm.removeRoleMap(from);
					forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
					return;
				}
				
				// With no owner, the permission is global and removed through adm. With an owner,
				// it is removed from that destination, the destination is saved again, and the
				// refresh page returns to that destination's editor with NAME set.
				if (fromPage.equals("jeefsEditAP")) {
					String url = "jeefsIndex.jsp"; 
					String param="";

					if (owner==null) {
                        adm.removeActionPermissions(from);
                    }
    				else {
						DestinationDefinition dest = adm.getDestinationDefinition(owner);
						dest.removeActionPermission(from);
                        adm.setDestinationDefinition(dest);
						url = "jeefsEditDD.jsp";
						param = "NAME="+owner;
					}
					
					forward(request, rep, "jeefsRefresh.jsp?URL="+
						URLEncoder.encode(url,"UTF-8")+"&PARAM="+
						URLEncoder.encode(param,"UTF-8"));
					
					return;
				}
				
				// A confirmed delete from any other page ends here without writing a response
				// page.
				return;
			}
			
			if (request.getParameter("SAVE")!=null) {
				
				// Saves the server-wide settings. Each numeric field follows the same pattern:
				// blank stores a default, non-numeric text shows an error page and returns before
				// setServerDefinition, and negatives are clamped. For ACK, an empty field gives
				// 3600000, -5 gives 0, and abc gives an error.
				if (fromPage.equals("jeefsIndex")) {
                    ServerDefinition srv = adm.getServerDefinition();
					
					String s;
					
					// A parameter absent from the request makes trim throw NullPointerException.
					// The outer catch then shows that exception's message as the error page.
					s = request.getParameter("CSET").trim();
					if (s.length()!=0) srv.setCharset(s);
					
					s = request.getParameter("PRINCIPAL").trim();
					if (s.length()!=0) srv.setPrincipalsFile(s);
					
					s = request.getParameter("ACK").trim();
					
					if (s.length()==0) {
						srv.setAckTimeout(3600000);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Ack must be numeric", rep);
							return;
						}
						if (num<0) num = 0;
						srv.setAckTimeout(num);
					}

					s = request.getParameter("SP").trim();

					if (s.length()==0) {
						srv.setSuperviserPeriod(5000);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Ack must be numeric", rep);
							return;
						}
						if (num<0) num = 0;
						srv.setSuperviserPeriod(num);
					}

					s = request.getParameter("PI").trim();
					
					if (s.length()==0) {
						srv.setPollInterval(5000);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Interval must be numeric", rep);
							return;
						}
						if (num<0) num = 0;
						srv.setPollInterval(num);
					}
					
					s = request.getParameter("AI").trim();
					
					if (s.length()==0) {
						// The default here is 5 * 60 * 1000 = 300000. Unlike the fields above, a
						// negative entry falls back to this default instead of 0.
						srv.setAlertInterval(5 * 60 * 1000);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Interval must be numeric", rep);
							return;
						}
						if (num<0) num = 5 * 60 * 1000;
						srv.setAlertInterval(num);
					}
					
					s = request.getParameter("LIC_SRV").trim();
					srv.setLicenseJndiName(s);

					s = request.getParameter("LIC_CAT").trim();
					srv.setLicenseCategory(s);
					
					s = request.getParameter("LIC_TO").trim();
					
					if (s.length()==0) {
						srv.setLicenseTimeout(100);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Ack must be numeric", rep);
							return;
						}
						// The license timeout has a floor of 100, so both an empty field and 50
						// end up as 100.
						if (num<100) num = 100;
						srv.setLicenseTimeout(num);
					}
					
					// Reads alternate connection rows GAT_URL_0, GAT_URL_1, ... and stops at the
					// first index that is absent. A row with a blank URL is skipped, but ii still
					// advances so later rows are read.
					int ii=0;
					AlternateConnection ac;
					ArrayList l = new ArrayList();
					
					for (;;) {
						
						s = request.getParameter("GAT_URL_"+ii);
						if (s==null) break;

						s = s.trim();
						if (s.length()!=0) {
							ac = new AlternateConnection();

							ac.setUrl(s);

							s = request.getParameter("GAT_USER_"+ii).trim();
							ac.setUser(s);

							s = request.getParameter("GAT_PASS_"+ii).trim();
							// the mask sent by the index page keeps the stored password of its row
							AlternateConnection[] stored = srv.getGatewayAlternateConnection();
							if (PASSWORD_MASK.equals(s) && stored != null && ii < stored.length) s = stored[ii].getPassword();
							else if (s!=null && s.length()>0) s = Cipher.crypt("WL", "WL"+s);
							ac.setPassword(s);

							l.add(ac);
						}
						ii++;
					}
					
					// With no rows, the list is cleared to null rather than set to an empty array.
					if (l.size()>0) srv.setGatewayAlternateConnection(
						(AlternateConnection[]) l.toArray(new AlternateConnection[l.size()])
					);
					else srv.setGatewayAlternateConnection(null);
					
                    adm.setServerDefinition(srv);
					forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
					return;
				}
				
				// Saves a destination definition. NAME, DTYPE and PATH must be present, and a
				// failed check returns an error before anything is stored.
				if (fromPage.equals("jeefsEditDD")) {
                    adm.getServerDefinition();
					DestinationDefinition dest = null;
					String s;
					boolean b;
					
					String upd = request.getParameter("NEW");
					String type = request.getParameter("DTYPE");
					String name = request.getParameter("NAME").trim();
					
					if (type==null) {
						sendError("Type is mandatory", rep);
						return;
					}
					
					if (name.length()==0) {
						sendError("Name is mandatory", rep);
						return;
					}
					
					String path = request.getParameter("PATH");
					if (path.length()==0) {
						sendError("Path is mandatory", rep);
						return;
					}
					
					// NEW marks a new destination. DTYPE queue builds a queue, and any other type
					// builds a topic. Only new destinations take NAME and PATH from the form and
					// start with auto-enable off. An existing destination is loaded by its
					// original name in FROM and keeps its stored name and path.
					if (upd!=null) {
						// nouveau objet destination
						if (type.equals("queue"))
							dest = new QueueDefinition();
						else
							dest = new TopicDefinition();
						dest.setName(name);
						dest.setPath(path);
						dest.setAutoEnable(false);
					} else {
						// destination existante
						dest = adm.getDestinationDefinition(from);
					}
					
					// A blank field stores -1, and anything below -1 is clamped to -1.
					s = request.getParameter("ACKTO").trim();
					
					if (s.length()==0) {
						dest.setAckTimeout(-1);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Ack TO must be numeric", rep);
							return;
						}
						if (num<-1) num = -1;
						dest.setAckTimeout(num);
					}
					
					int i;
					int t[];
					String ss[];
					ArrayList<String> ll1 = new ArrayList();
					ArrayList<String> ll2 = new ArrayList();
					
					// Reads pairs of jam warning points (JWP_i) and cron calendars (JWP_CAL_i)
					// until JWP_i is absent. Blank points are skipped. A blank calendar becomes
					// the Quartz expression "* * * * * ? *", which matches every second. Building
					// a CronExpression only validates the text; the object is discarded. For
					// example, JWP_0=100 with a blank calendar, a blank JWP_1 and JWP_2=500 with
					// "0 0 8 ? * MON-FRI" give points [100, 500] with calendars [every second,
					// weekdays at 8].
					for (i=0;;i++) {
						s = request.getParameter("JWP_"+i);
						if (s==null) break;
						s = s.trim();
						if (s.length()!=0) {
							
							int num = 0;
							try {
								num = Integer.parseInt(s);
							} catch (Exception e) {
								sendError("JamWarningPoint must be numeric", rep);
								return;
							}
							
							if ((s = request.getParameter("JWP_CAL_"+i).trim()).length()==0) s = "* * * * * ? *";
							try {
								new CronExpression(s);
							} catch (Exception e) {
								sendError("Bad cron expression", rep);
								return;
							}
							ll1.add(""+num);
							ll2.add(s);
						}
					}
					
					// The two lists grow together, so index p pairs each point with its calendar
					// in the parallel arrays. Re-parsing cannot fail because every entry came from
					// an int.
					if (ll1.size()==0) {
						
						dest.setJamWarningPoints(null);
						dest.setJamCalendar(null);
						
					} else {
						
						t  = new int[ll1.size()];
						ss = new String[ll1.size()];
						
						for (int p=0;p<ll1.size();p++) {
							t[p] = Integer.parseInt(ll1.get(p));
							ss[p] = ll2.get(p);
						}
						dest.setJamWarningPoints(t);
						dest.setJamCalendar(ss);
					}
					
					///////////// -- ITO --
					
					long[] tt;
					ll1 = new ArrayList();
					ll2 = new ArrayList();
										
					// Inactivity timeouts use the same pairing as jam points. Here the values are
					// longs and are clamped at -1.
					for (i=0;;i++) {
						s = request.getParameter("ITO_"+i);
						if (s==null) break;
						s = s.trim();
						if (s.length()!=0) {
							
							long t1 = 0;
							try {
								t1 = Long.parseLong(s);
							} catch (Exception e) {
								sendError("InactivityTimeout must be numeric", rep);
								return;
							}
							if (t1<-1) t1 = -1;
							
							s = request.getParameter("ITO_CAL_"+i).trim();
							if (s.length() == 0) s = "* * * * * ? *";
							try {
								new CronExpression(s);
							} catch (Exception e) {
								sendError("Bad cron expression", rep);
								return;
							}
							ll1.add(""+t1);
							ll2.add(s);
						}
					}
					
					if (ll1.size()==0) {
						
						dest.setInactivityTimeouts(null);
						dest.setInactivityCalendar(null);
						
					} else {
						
						tt  = new long[ll1.size()];
						ss = new String[ll1.size()];
						
						for (int q=0;q<ll1.size();q++) {
							tt[q] = Long.parseLong(ll1.get(q));
							ss[q] = ll2.get(q);
						}
						dest.setInactivityTimeouts(tt);
						dest.setInactivityCalendar(ss);
					}
					
					s = request.getParameter("ALINT").trim();
					
					if (s.length()==0) {
						dest.setAlertInterval(-1);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("AlertInterval must be numeric", rep);
							return;
						}
						if (num<-1) num = -1;
						dest.setAlertInterval(num);
					}
					
					s = request.getParameter("TTL").trim();
					
					if (s.length()==0) {
						dest.setTimeToLive(0);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("TTL must be numeric", rep);
							return;
						}
						if (num<0) num = 0;
						dest.setTimeToLive(num);
					}
					
					// Unlike the other fields, a negative poll interval is stored exactly as
					// entered.
					s = request.getParameter("PI").trim();
					
					if (s.length()==0) {
						dest.setPollInterval(0);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Poll Interval must be numeric", rep);
							return;
						}
						dest.setPollInterval(num);
					}
					
					s = request.getParameter("CSET").trim();

					if (s.length()!=0) dest.setCharset(s);
					
					s = request.getParameter("MESSCLASS");
					dest.setMessageClass(s);
					
					// The name/value separator is read only for the map message class.
					if (s.equals("zenvizo.jms.FSMapMessage")) {
						s = request.getParameter("NVSEP");
						dest.setNameValueSeparator(s);
					}
                    String v;

					// ONEX=1 means discard, 2 means keep, and any other value uses the file name
					// from ONEXFILE. A change is refused while the stored auto-enable flag is on.
					// That check uses the old flag, since ENABLE is applied further down. A new
					// destination always starts with auto-enable off, so it passes.
					s = request.getParameter("ONEX");
					if (s.equals("1"))
						v = "discard";
					else if (s.equals("2"))
						v = "keep";
					else
						v = request.getParameter("ONEXFILE");
					
					if (!v.equals(dest.getOnExpiration())) {
						if (dest.getAutoEnable()) {
							sendError("On expiration can be change only if AutoEnable is false", rep);
							return;
						}
						
						try {
							// Only option 3 gets the file: prefix, and it is added after the
							// comparison, just before the value is set.
							if ("3".equals(request.getParameter("ONEX")))
								v = "file:" + v;
							dest.setOnExpiration(v);
						} catch (IllegalArgumentException ia) {
							sendError("IllegalArgument: "+ia.getMessage(), rep);
							return;
						}
					} 
		
					// Choice 4 builds "class=Name" followed by ";param=value" for each
					// ONACKPn/ONACKVn pair, counting from 1. Pairs with an empty name or value are
					// left out. For example, class Foo with P1=dir, V1=/tmp and an empty P2 gives
					// "class=Foo;dir=/tmp".
					s = request.getParameter("ONACK");
					if (s.equals("1"))
						v = "discard";
					else if (s.equals("2"))
						v = "keep";
					else if (s.equals("3")) {
						v = request.getParameter("ONACKFILE");
					} else if (s.equals("4")) {
                        StringBuffer sb = new StringBuffer("class=");
                        sb.append(request.getParameter("ONACKCLASS"));
						int ii=1;
						for (;;) {
							s = request.getParameter("ONACKP"+ii);
							if (s==null) break;
							v = request.getParameter("ONACKV"+ii);
							if (s.length()>0 && v.length()>0) sb.append(";").append(s).append("=").append(v);
							ii++;
						}
						v = sb.toString();
					}
					
					if (!v.equals(dest.getOnAcknowledge())) {
						if (dest.getAutoEnable()) {
							sendError("On acknowledge can be change only if AutoEnable is false", rep);
							return;
						}
						
						try {
							if ("3".equals(request.getParameter("ONACK")))v = "file:" + v;
							dest.setOnAcknowledge(v);
						} catch (IllegalArgumentException ia) {
							sendError("IllegalArgument: "+ia.getMessage(), rep);
							return;
						}
					} 

					// Stable conditions stop at the first missing or blank STBCOND_i. Each value
					// has &quot; turned back into a double quote and is stored as
					// "condition=value".
					i = 0;
					ArrayList l = new ArrayList();

					for (;;) {
						if ((s = request.getParameter("STBCOND_"+i))==null) break;
						if ((s = s.trim()).length()==0) break;
						v = request.getParameter("STBVAL_"+i);
						
						v = StringUtility.replace(v, "&quot;", "\"");

						l.add(s+"="+v);
						
						i++;
					}
					
					if (l.size()==0)
						dest.setStableCondition(null);
					else
						dest.setStableCondition((String[]) l.toArray(new String[l.size()]));

					// Blank filter rows are skipped here rather than ending the loop. A row counts
					// as sufficient when its FLTSUF_i checkbox was sent. l and l2 grow together,
					// so su[ii] belongs to filter ii.
					i = 0;
					l = new ArrayList();
					ArrayList l2 = new ArrayList();

					for (;;) {
						if ((s = request.getParameter("FLTCOND_"+i))==null) break;
						if ((s = s.trim()).length()!=0) {
						
							v = request.getParameter("FLTVAL_"+i);

							v = StringUtility.replace(v, "&quot;", "\"");

							l.add(s+"="+v);
							s = request.getParameter("FLTSUF_"+i);
							l2.add(new Boolean(s!=null));
						}
						
						i++;
					}
					
					if (l.size()==0) {
						dest.setFileFilter(null);
						dest.setSufficient(null);
					} else { 
						dest.setFileFilter((String[]) l.toArray(new String[l.size()]));
						boolean[] su = new boolean[l.size()];
						for (int ii=0; ii<l.size(); ii++) {
							su[ii] = ((Boolean) l2.get(ii)).booleanValue();
						}
						dest.setSufficient(su);
					}
					
					// A write-complete listener is built only when LISTENER_CLASS is non-empty.
					// Otherwise null is stored, which clears any earlier listener. Properties stop
					// at the first blank name, and checkWriteComplete must accept the class before
					// the listener is stored.
					WriteComplete wc = null;
					ConfigProperty cf;
					s = request.getParameter("LISTENER_CLASS");
					if (s != null && s.length()>0) {
						wc = new WriteComplete();
						wc.setListenerClass(s);
						
						i = 0;
						l = new ArrayList();
		
						for (;;) {
							if ((s = request.getParameter("WC_NAME_"+i))==null) break;
							if ((s = s.trim()).length()==0) break;
							v = request.getParameter("WC_VALUE_"+i);
							String ty = request.getParameter("WC_TYPE_"+i);
							
							cf = new ConfigProperty();
							cf.setConfigPropertyName(s);
							cf.setConfigPropertyType(ty);
							cf.setConfigPropertyValue(v);
							l.add(cf);
								
							i++;
						}
						
						if (l.size()==0)
							wc.setConfigProperty(null);
						else
							wc.setConfigProperty((ConfigProperty[]) l.toArray(new ConfigProperty[l.size()]));
						
						if ((s = checkWriteComplete(wc))!= null) {
							sendError(s, rep);
							return;
						}
					}
					dest.setWriteComplete(wc);
					
					// new Boolean(s) is true only for the text "true" in any case, so an unchecked
					// box (null) gives false.
					s = request.getParameter("ENABLE");
					b = new Boolean(s).booleanValue();
					dest.setAutoEnable(b);
					
					s = request.getParameter("AUTOCREATE");
					b = new Boolean(s).booleanValue();
					dest.setCreate(b);
					
					s = request.getParameter("OUTPUT_ONLY");
					b = new Boolean(s).booleanValue();
					dest.setOutputOnly(b);
                    
                    s = request.getParameter("STRICT_ORDER");
                    b = new Boolean(s).booleanValue();
                    dest.setStrictOrder(b);
					
					s = request.getParameter("SOE");
					b = new Boolean(s).booleanValue();
					dest.setStopOnError(b);
					
					// The three debug selections are summed. A missing or non-numeric one counts
					// as 0. For example, DEBUG_RECEPTION=1, no DEBUG_FIRE and DEBUG_STATE=4 store
					// 5.
					int dr=0,df=0,ds=0;
					
					s = request.getParameter("DEBUG_RECEPTION");
					try {
						dr = Integer.parseInt(s);
					} catch (Exception npe) {}
					
					s = request.getParameter("DEBUG_FIRE");
					try {
						df = Integer.parseInt(s);
					} catch (Exception npe) {}
					
					s = request.getParameter("DEBUG_STATE");
					try {
						ds = Integer.parseInt(s);
					} catch (Exception npe) {}
					
					dest.setDebug(dr+df+ds);
					
					s = request.getParameter("SDT");
					b = new Boolean(s).booleanValue();
					dest.setSaveDataTypes(b);
					
					s = request.getParameter("SC");
					
					// The value class is replaced by the class name from SC_CLASS, which must not
					// be empty. Any other value is stored as sent.
					if ("class".equals(s)) {
						s = request.getParameter("SC_CLASS");
						if (s.length()==0) {
							sendError("No class name defined for Sort Comparator", rep);
							return;
						}
					}
					
					dest.setSortComparator(s);
					
					// ok, on essaie d'enregistrer le destinationDefinition
                    try {
                        // A new destination is added and an existing one replaced. A
                        // LicenseException from either call shows an error page instead of the
                        // refresh page.
                        if (upd!=null) {
                            adm.addDestinationDefinition(dest);
                        } else {
                            adm.setDestinationDefinition(dest);
                        }
                    } catch (LicenseException le) {
                        sendError("Can't start destination ("+le.getMessage()+")", rep);
                        return;
                    }

					forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
					return;
				}
				
				// Saves a gateway made of a read endpoint (index 0) and a write endpoint (index
				// 1). When editing, it is looked up first through adm and then in the HTTP gateway
				// list.
				if (fromPage.equals("jeefsEditGW")) {
                    ServerDefinition srv = adm.getServerDefinition();
					GatewayDefinition gw;
					EndpointDefinition ep;
					
					if (request.getParameter("TYPE_0")==null || request.getParameter("TYPE_1")==null) {
						sendError("Both Read and Write type are mandatory", rep);
						return;
					}
					
					if (from!=null) {
						gw = adm.getGatewayDefinition(from);
						if (gw==null)  gw = HttpGwUtil.getHttpEndpoint(from);
					} else
						gw = new GatewayDefinition();

					String s = request.getParameter("NAME");
					if (s==null || s.trim().length()==0) {
						sendError("Name is mandatory", rep);
						return;
					}
					
					gw.setName(s.trim());
					
					s = request.getParameter("CSET");
					gw.setCharSet(s);
					
					s = request.getParameter("WPATH");
					if (s==null) s="";
					gw.setWorkPath(s);

					s = request.getParameter("ENABLE");
					gw.setAutoEnable(new Boolean(s).booleanValue());
					
					s = request.getParameter("STOPONERR");
					gw.setStopOnNetworkError(new Boolean(s).booleanValue());

					s = request.getParameter("DEBUG");
					gw.setDebug(new Boolean(s).booleanValue());
					
					// Unlike most fields, these gateway timeouts are not trimmed. Blank polling
					// gives 5000, blank disconnect gives 0, and negatives become 0.
					s = request.getParameter("POTO");
					
					if (s.length()==0) {
						gw.setPollingTimeout(5000);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Polling timeout is numeric", rep);
							return;
						}
						if (num<0) num = 0;
						gw.setPollingTimeout(num);
					}

					// A blank alert interval stores -1, and values below -1 are clamped to -1.
					s = request.getParameter("ALINT");
					if (s.length()==0) {
					    gw.setAlertInterval(-1);
                    }
                    else {
                        try {
                            long ai = Long.parseLong(s);
                            if (ai<-1) ai = -1;
                            gw.setAlertInterval(ai);
                        } catch (Exception e) {
                            sendError("Alert interval is numeric", rep);
                            return;
                        }
                    }

					s = request.getParameter("DISTO");
					
					if (s.length()==0) {
						gw.setDisconnectTimeout(0);
					} else {
						int num = 0;
						try {
							num = Integer.parseInt(s);
						} catch (Exception e) {
							sendError("Disconnect timeout is numeric", rep);
							return;
						}
						if (num<0) num = 0;
						gw.setDisconnectTimeout(num);
					}

					// Each pass builds one side from TYPE_i: pass 0 is the read side and pass 1
					// the write side. Most fields carry the suffix _i. Filter rows, HTTP_* fields
					// and LISTENER_CLASS have no side suffix, so both sides read the same values.
					for (int i=0;i<2;i++) {
						
						s = request.getParameter("TYPE_"+i);

						if (s.equals("ftp")) {
							FtpEndpointDefinition ftp = new FtpEndpointDefinition();
							
							s = request.getParameter("TXMODE_"+i);
							ftp.setMode(s);
							
							s = request.getParameter("CNXMODE_"+i);
							ftp.setConnectMode(s);
							
							s = request.getParameter("AS400MODE_"+i);
							try {
								ftp.setAs400Mode(new Boolean(s).booleanValue());
							} catch (Exception ee) {}
							
							s = request.getParameter("CNXTO_"+i);
							
							// A blank field stores 0. A missing one reaches parseInt as null,
							// fails with NumberFormatException, and shows the numeric error.
							if (s!=null && s.length()==0) {
								ftp.setTimeout(0);
							} else {
							
								int num = 0;
								try {
									num = Integer.parseInt(s);
								} catch (Exception e) {
									sendError("Connection timeout is numeric", rep);
									return;
								}
							
								if (num<0) num = 0;
							
								ftp.setTimeout(num);
							}
							
							s = request.getParameter("DELRD_"+i);
							ftp.setDeleteOnRead(new Boolean(s).booleanValue());
							
							s = request.getParameter("STB_MESS_"+i);							
							if (s!=null && s.length()==0) s = null;
							ftp.setStableMessage(s);
							
							s = request.getParameter("POSTCMD_"+i);
							if (s!=null && s.length()==0) s = null;
							ftp.setPostCommand(s);

							ArrayList l = new ArrayList();
							ArrayList l2 = new ArrayList();
							String v;
							// Filter rows stop at the first missing or empty condition or value.
							// Each row is stored as "condition=value", and its suffix checkbox
							// sets the matching sufficient flag.
							for (int j=0;;j++) {
								s = request.getParameter("FTP_FILTER_COND_"+j);
								if (s==null || s.length()==0) break;
								
								v = request.getParameter("FTP_FILTER_VAL_"+j);
								if (v==null || v.length()==0) break;

								l.add(s+"="+v);
								
								s = request.getParameter("FTP_FILTER_SUFF_"+j);
								l2.add(new Boolean(s!=null));
							}
							
							if (l.size()>0) {
								ftp.setFilter((String[]) l.toArray(new String[l.size()]));
								boolean[] su = new boolean[l.size()];
								for (int ii=0; ii<l.size(); ii++) {
									su[ii] = ((Boolean) l2.get(ii)).booleanValue();
								}
								ftp.setSufficient(su);
							} else {
								ftp.setFilter(null);
								ftp.setSufficient(null);
							}
							
							s = request.getParameter("MESS_TYPE_"+i);
							ftp.setMessageType(s);
							
							s = request.getParameter("FLD_SEP_"+i);
							if (s!=null && s.length()==0) s = null;
							ftp.setFieldSeparator(s);

							// An unparseable min size or thread count is ignored, and the setter
							// is not called.
							s = request.getParameter("FTP_MINSIZE_"+i);
                            try {
							    ftp.setMinSizeBeforeLaunchThread(Long.parseLong(s));
                            } catch (Exception ee){}
							
							s = request.getParameter("FTP_MAXTHREAD_"+i);
                            try {
							    ftp.setMaxTxThread(Integer.parseInt(s));
                            } catch (Exception ee){}
	
							ep = ftp;
						} 
						else if (s.equals("smb")) {
							SmbEndpointDefinition smb = new SmbEndpointDefinition();
							
							s = request.getParameter("SMB_DELRD_"+i);
							smb.setDeleteOnRead(new Boolean(s).booleanValue());
							
							s = request.getParameter("DOMAIN_"+i);
							if (s!=null && s.length()==0) s = null;
							smb.setDomain(s);
							
							s = request.getParameter("SMB_STB_MESS_"+i);							
							if (s!=null && s.length()==0) s = null;
							smb.setStableMessage(s);
							
							s = request.getParameter("SMB_POSTCMD_"+i);
							if (s!=null && s.length()==0) s = null;
							smb.setPostCommand(s);

							ArrayList l = new ArrayList();
							ArrayList l2 = new ArrayList();
							String v;
							for (int j=0;;j++) {
								s = request.getParameter("SMB_FILTER_COND_"+j);
								if (s==null || s.length()==0) break;
								
								v = request.getParameter("SMB_FILTER_VAL_"+j);
								if (v==null || v.length()==0) break;

								l.add(s+"="+v);
								
								s = request.getParameter("SMB_FILTER_SUFF_"+j);
								l2.add(new Boolean(s!=null));
							}
							
							if (l.size()>0) {
								smb.setFilter((String[]) l.toArray(new String[l.size()]));
								boolean[] su = new boolean[l.size()];
								for (int ii=0; ii<l.size(); ii++) {
									su[ii] = ((Boolean) l2.get(ii)).booleanValue();
								}
								smb.setSufficient(su);
							} else {
								smb.setFilter(null);
								smb.setSufficient(null);
							}
							
							s = request.getParameter("SMB_MESS_TYPE_"+i);
							smb.setMessageType(s);
							
							s = request.getParameter("SMB_FLD_SEP_"+i);
							if (s!=null && s.length()==0) s = null;
							smb.setFieldSeparator(s);

							s = request.getParameter("SMB_MINSIZE_"+i);
                            try {
							    smb.setMinSizeBeforeLaunchThread(Long.parseLong(s));
                            } catch (Exception ee){}
							
							s = request.getParameter("SMB_MAXTHREAD_"+i);
                            try {
							    smb.setMaxTxThread(Integer.parseInt(s));
                            } catch (Exception ee){}
	
							ep = smb;
						} 
						else if (s.equals("queue")) 
						{
							QueueEndpointDefinition q = new QueueEndpointDefinition();
							
							// When the endpoint URL equals the server's registry URL, the queue
							// name comes from QNAME_i. Otherwise it comes from the remote field
							// RQNAME_i.
							s = request.getParameter("URL_"+i);
							if (s.equals(srv.getRegistryUrl())) {
								s = request.getParameter("QNAME_"+i);
							} else {
								s = request.getParameter("RQNAME_"+i);
							}
							q.setQueueName(s);
							
							s = request.getParameter("QSEL_"+i);
							q.setSelector(s);

							String[] aurl, auser, apass, aname, asel;
							String[] atab;

							// Alternate connections use ALT_URL_<side>_<row> and are read until a
							// row is absent. Blank URLs are skipped. Each kept row is a five-field
							// array that is later split into parallel arrays.
							int ii = 0;
							ArrayList l = new ArrayList();
							
							for (;;) {
								s = request.getParameter("ALT_URL_"+i+"_"+ii);
								if (s==null) break;
								s = s.trim();
								if (s.length()!=0) {
									
									// Slots are 0 URL, 1 user, 2 password after Cipher.crypt, 3
									// queue name, 4 selector. The same index k is used when they
									// are split back out.
									atab = new String[5];
									
									atab[0] = s;
									
									s = request.getParameter("ALT_USER_"+i+"_"+ii).trim();
									atab[1] = s;
									
									s = request.getParameter("ALT_PASS_"+i+"_"+ii).trim();
									if (s!=null && s.length()>0) s = Cipher.crypt("WL", "WL"+s);
									atab[2] = s;
									
									s = request.getParameter("ALT_QNAME_"+i+"_"+ii).trim();
									atab[3] = s;

									s = request.getParameter("ALT_QSEL_"+i+"_"+ii).trim();
									atab[4] = s;
									
									l.add(atab);
								}
								ii ++;
							}
							
							if (l.size()>0) {
								aurl = new String[l.size()];
								auser = new String[l.size()];
								apass = new String[l.size()];
								aname = new String[l.size()];
								asel = new String[l.size()];
								for (int k=0; k<l.size(); k++) {
									atab = (String[]) l.get(k);
									aurl[k] = atab[0];
									auser[k] = atab[1];
									apass[k] = atab[2];
									aname[k] = atab[3];
									asel[k] = atab[4];
								}
							
								q.setAlternateUrl(aurl);
								q.setAlternateUser(auser);
								q.setAlternatePassword(apass);
								q.setAlternateQueueName(aname);
								// Alternate selectors are stored only for the read side.
								if (i==0) {
									q.setAlternateSelector(asel);
								}
							}
							ep = q;
						}
						else if (s.equals("topic"))
						{
							TopicEndpointDefinition to = new TopicEndpointDefinition();
							
							s = request.getParameter("URL_"+i);
							if (s.equals(srv.getRegistryUrl())) {
								s = request.getParameter("TNAME_"+i);
							} else {
								s = request.getParameter("RTNAME_"+i);
							}
							to.setTopicName(s);
							
							s = request.getParameter("TSEL_"+i);
							to.setSelector(s);

							// Client ID and durable subscription name are mandatory only on the
							// read side, where the topic is subscribed. On the write side they are
							// stored as sent.
							s = request.getParameter("TCID_"+i);
							if (i==0 && s.length()==0) {
								sendError("Topic Client ID is mandatory", rep);
								return;
							}
							to.setClientId(s);

							s = request.getParameter("TDSN_"+i);
							if (i==0 && s.length()==0) {
								sendError("Topic Durable Subcribe Name is mandatory", rep);
								return;
							}
							to.setDurableSubscribeName(s);
									
							String[] aurl, auser, apass, aname;
							String[] atab;

							int ii = 0;
							ArrayList l = new ArrayList();
							
							for (;;) {
								s = request.getParameter("ALT_URL_"+i+"_"+ii);
								if (s==null) break;
								s = s.trim();
								if (s.length()!=0) {
									
									atab = new String[4];
									
									atab[0] = s;
									
									s = request.getParameter("ALT_USER_"+i+"_"+ii).trim();
									atab[1] = s;
									
									s = request.getParameter("ALT_PASS_"+i+"_"+ii).trim();
									if (s!=null && s.length()>0) s = Cipher.crypt("WL", "WL"+s);
									atab[2] = s;
									
									// Topic alternates reuse the ALT_QNAME field for the topic
									// name.
									s = request.getParameter("ALT_QNAME_"+i+"_"+ii).trim();
									atab[3] = s;
									
									l.add(atab);
								}
								ii ++;
							}
							
							if (l.size()>0) {
								aurl = new String[l.size()];
								auser = new String[l.size()];
								apass = new String[l.size()];
								aname = new String[l.size()];
								for (int k=0; k<l.size(); k++) {
									atab = (String[]) l.get(k);
									aurl[k] = atab[0];
									auser[k] = atab[1];
									apass[k] = atab[2];
									aname[k] = atab[3];
								}
							
								to.setAlternateUrl(aurl);
								to.setAlternateUser(auser);
								to.setAlternatePassword(apass);
								to.setAlternateTopicName(aname);
							}
							ep = to;
						}
						else if (i==0 && s.equals("mail")) 
						{
							MailEndpointDefinition mail = new MailEndpointDefinition();
							
							s = request.getParameter("HOST_"+i);
							mail.setHost(s);
							
							s = request.getParameter("PORT_"+i);
							try {
								mail.setPort(Integer.parseInt(s));
							} catch (Exception ie) {}
							
							s = request.getParameter("USER_"+i);
							mail.setUser(s);

							s = request.getParameter("PASS_"+i).trim();
							if (s.length()>0) s = Cipher.crypt("WL", "WL"+s);
							mail.setPassword(s);
							
							s = request.getParameter("PROTO_"+i);
							mail.setProto(s);
							
							s = request.getParameter("MBOX_"+i);
							mail.setMbox(s);
							
							s = request.getParameter("DELRD_"+i);
							mail.setDeleteOnRead(new Boolean(s).booleanValue());

							s = request.getParameter("MACCOUNT_CLASS_"+i);
							mail.setMailAccountClass(s);
							
							ArrayList l = new ArrayList();
							ArrayList l2 = new ArrayList();
							MailFilter mf;
							// A blank target or condition skips to the next row, while a missing
							// target, a missing condition or an empty value ends the loop. The
							// sufficient flag is added only with a kept filter, so both lists stay
							// aligned.
							for (int j=0;;j++) {
								s = request.getParameter("MAIL_FLT_TARGET_"+j);
								if (s==null) break;
								if (s.length()==0) continue;
								
								mf = new MailFilter();
								mf.setTarget(s);
								
								String cond = request.getParameter("MAIL_FLT_COND_"+j);
								if (cond==null) break;
								if (cond.length()==0) continue;
								
								String val = request.getParameter("MAIL_FLT_VAL_"+j);
								if (val==null || val.length()==0) break;

								mf.setExpression(cond+"="+val);

								l.add(mf);
								
								s = request.getParameter("MAIL_FILTER_SUFF_"+j);
								l2.add(new Boolean(s!=null));
							}
							
							if (l.size()>0) {
								mail.setMailFilter((MailFilter[]) l.toArray(new MailFilter[l.size()]));
								boolean[] su = new boolean[l.size()];
								for (int ii=0; ii<l.size(); ii++) {
									su[ii] = ((Boolean) l2.get(ii)).booleanValue();
								}
								mail.setSufficient(su);
							} else {
								mail.setFilter(null);
								mail.setSufficient(null);
							}

							ep = mail;
						}
						else if (i==1 && s.equals("mail")) {
							
							// A mail endpoint on the write side is an SMTP sender. TEXT is set
							// only when non-empty.
							MailEndpointDefinition mail = new MailEndpointDefinition();
							
							s = request.getParameter("SMTP_"+i);
							mail.setSmtpHost(s);
							
							s = request.getParameter("PORT_"+i);
							try {
								mail.setPort(Integer.parseInt(s));
							} catch (Exception ie) {}
							
							s = request.getParameter("FROM_"+i);
							mail.setFrom(s);
							
							s = request.getParameter("TO_"+i);
							mail.setTo(s);

							s = request.getParameter("SUBJECT_"+i);
							mail.setSubject(s);
							
							s = request.getParameter("TEXT_"+i);
							if (s.length()!=0) mail.setText(s);
							
							try {
								s = request.getParameter("INBODY_"+i);
								boolean b = new Boolean(s).booleanValue();
								mail.setInBody(b);
							} catch (Exception e) {}
							
							ep = mail;
						}
						else if (i==0 && s.equals("http"))
						{
							HttpEndpointDefinition http = new HttpEndpointDefinition();

							s = request.getParameter("HTTP_TYPE");
							http.setMessageType(s);
							
							s = request.getParameter("HTTP_FILENAME");
							http.setFileName(s);
							
							s = request.getParameter("HTTP_SUFFIX");
							http.setSuffix(s);

							s = request.getParameter("HTTP_DATEFORMAT");
							http.setDateFormat(s);

							// An unparseable HTTP_MAXNUMBER is ignored, and the setter is not
							// called.
							s = request.getParameter("HTTP_MAXNUMBER");
							try {
								int mn = Integer.parseInt(s);
								http.setMaxNumber(mn);
							} catch (Exception ignore) {}							
							
							s = request.getParameter("HTTP_ROOTNAME");
							http.setRootName(s);
							
							s = request.getParameter("HTTP_RESPONSE");
							http.setResponse(s);

							s = request.getParameter("HTTP_ERROR");
							http.setError(s);
							
							ep = http;
						}
						else if (i==1 && s.equals("http"))
						{
							HttpEndpointDefinition http = new HttpEndpointDefinition();
							
							s = request.getParameter("HTTP_METHOD");
							http.setMethod(s);
							
							ep = http;
						}
						else
						{
							// Every type not matched above, including an unknown one, becomes a
							// file-system endpoint reading DIR_i and POLICY_i.
							FSEndpointDefinition fs = new FSEndpointDefinition();
							
							s = request.getParameter("DIR_"+i);
							fs.setDirectory(s);

							s = request.getParameter("POLICY_"+i);
							fs.setPolicy(s);

							ep = fs;
						}

						// Network endpoints (ftp, smb, queue, topic, http) share URL, user and
						// password fields. File-system and mail endpoints skip this block. URL is
						// always required. USER is required except for HTTP and SMB. A non-empty
						// password passes through Cipher.crypt.
						if (!(ep instanceof FSEndpointDefinition) && !(ep instanceof MailEndpointDefinition)) {
							s = request.getParameter("URL_"+i);
							if (s.trim().length()==0) {
								sendError( (i==0? "Read from":"Write to") + " URL is mandatory", rep);
								return;
							}
							ep.setUrl(s);

							s = request.getParameter("USER_"+i);
							if (s.trim().length()==0 && !(ep instanceof HttpEndpointDefinition) && !(ep instanceof SmbEndpointDefinition)) {
								sendError( (i==0? "Read from":"Write to") + " USER is mandatory", rep);
								return;
							}
							ep.setUser(s);
	
							s = request.getParameter("PASS_"+i).trim();
							if (s.length()>0) s = Cipher.crypt("WL", "WL"+s);
							ep.setPassword(s);
						}
						
						// Only the write side gets a write-complete listener. It is built and
						// checked the same way as for destinations, and properties stop at the
						// first blank name.
						if (i==1) {
							WriteComplete wc = null;
							ConfigProperty cf;
							s = request.getParameter("LISTENER_CLASS");
							if (s != null && s.length()>0) {
								wc = new WriteComplete();
								wc.setListenerClass(s);
								
								ArrayList l = new ArrayList();
								for (int ii=0;;ii++) {
									if ((s = request.getParameter("WC_NAME_"+ii))==null) break;
									if ((s = s.trim()).length()==0) break;
									String v = request.getParameter("WC_VALUE_"+ii);
									String ty = request.getParameter("WC_TYPE_"+ii);
									
									cf = new ConfigProperty();
									cf.setConfigPropertyName(s);
									cf.setConfigPropertyType(ty);
									cf.setConfigPropertyValue(v);
									l.add(cf);
										
								}
								
								if (l.size()==0)
									wc.setConfigProperty(null);
								else
									wc.setConfigProperty((ConfigProperty[]) l.toArray(new ConfigProperty[l.size()]));
								
								if ((s = checkWriteComplete(wc))!= null) {
									sendError(s, rep);
									return;
								}
							}
							ep.setWriteComplete(wc);
						}
						
						if (i==0)
							gw.setReadFrom(ep);
						else
							gw.setWriteTo(ep);
					}
					
					// The store depends on the read side. A gateway that reads over HTTP goes into
					// HttpGwUtil's list, where an edit replaces the entry with the same current
					// name and a new one is appended. Other gateways go through adm.
					if (gw.getReadFrom() instanceof HttpEndpointDefinition) {
                        
                        ArrayList l = HttpGwUtil.getHttpEndpoint();
                        
                        if (from!=null) {	
                            
                            for (int i=0;i<l.size();i++) {
                                if (gw.getName().equals(((GatewayDefinition) l.get(i)).getName())) {
                                    l.set(i, gw);
                                    break;
                                }
                            }
                            
                        } else {	
				
                            l.add(gw);
                        }
                        
                        HttpGwUtil.setHttpEndpoint(l);
                        
					} else {
                        if (from==null) adm.addGatewayDefinition(gw);
                        else adm.setGatewayDefinition(gw);
                    }
                    
					forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
					return;
				}
				
				if (fromPage.equals("jeefsEditAP")) {
					String url = "jeefsIndex.jsp"; 
					String param="";

					ActionPermission ap = new ActionPermission();

					String s = request.getParameter("TYPE");
					ap.setType(s);
					
					// getParameterValues returns null when no ROLE was selected, and that null is
					// stored as the role list.
					String roles[] = request.getParameterValues("ROLE");
					ap.setRole(roles);

					s = request.getParameter("UNCHECKED");
					ap.setUnchecked(new Boolean(s).booleanValue());
					
					// ActionPermission complet, on peut l'ajouter dans l'objet destination ou dans le general
					
					if (owner==null) {
						
						if (from!=null) {
                            adm.setActionPermissions(ap);
                        } else {
                            try {
                                adm.addActionPermissions(ap);
                            } catch (JMSException je) {
                                sendError(je.getMessage(), rep);
                                return;
                            }
                        }
							
					} else {
						
						url = "jeefsEditDD.jsp";
						param = "NAME="+owner;

						DestinationDefinition dest = adm.getDestinationDefinition(owner);
						if (from!= null) dest.removeActionPermission(ap.getType());
						dest.addActionPermission(ap);
                        adm.setDestinationDefinition(dest);
					}
					
					forward(request, rep, "jeefsRefresh.jsp?URL="+
						URLEncoder.encode(""+url,"UTF-8")+"&PARAM="+
						URLEncoder.encode(""+param,"UTF-8"));
					
					return;
				}
				
				if (fromPage.equals("jeefsEditRM")) {
					RoleMap rm = new RoleMap();

					// NAME is required but not trimmed. USERS and GROUPS may be null when nothing
					// is selected.
					String s = request.getParameter("NAME");
					if (s==null || s.length()==0) {
						sendError("Name is mandatory", rep);
						return;
					}
					rm.setRoleName(s);
					
					String users[] = request.getParameterValues("USERS");
					rm.setUser(users);

					String groups[] = request.getParameterValues("GROUPS");
					rm.setGroup(groups);

					if (from!=null) {
                        adm.setRoleMap(rm);
                    } else {
                        try {
                            adm.addRoleMap(rm);
                        } catch (JMSException je) {
                            sendError(je.getMessage(), rep);
                            return;
                        }
                    }
						
					forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
					return;
				}
				
				return;
			}
			
			String s;
			// TOGGLE starts or stops a single destination or gateway named by NAME. A WAY of stop
			// in any case stops it, and any other value starts it. The response returns to the
			// monitor page when that was the source.
			if ((s = request.getParameter("TOGGLE"))!=null) {
				
				from = request.getParameter("NAME");
				
				if (s.equals("dest")) {

					s = request.getParameter("WAY");
					if (s.equalsIgnoreCase("stop")) {
						adm.stopDestination(from);
					} else {
						adm.startDestination(from);
					}

				} else if (s.equals("gw")) {

					s = request.getParameter("WAY");
					if (s.equalsIgnoreCase("stop")) {
                        adm.stopGateway(from);
					} else {
                        adm.startGateway(from);
                    }
				}
				
				if ("monitor".equals(fromPage))
					forward(request, rep, "monitor.jsp");
				else
					forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");

				return;
			}

			// Every running destination is tried even if some fail. Messages are joined with <br>,
			// which sendError keeps as real line breaks after escaping.
			if ((s = request.getParameter("STOP_ALLDD"))!=null) {
                DestinationDefinition[] dd = adm.listDestinationDefinition();
                StringBuffer sb = new StringBuffer();
                for (int i=0;dd!=null && i<dd.length; i++) {
                    if (adm.isDestinationRunning(dd[i].getName())) {
                        try {
                            adm.stopDestination(dd[i].getName());
                        } catch (Exception e) {
                            sb.append(e.getMessage()).append("<br>");
                        }
                    }
                }

                if (sb.length()!=0) {
                    sendError("Can't stop all destinations :<br>"+sb.toString(), rep);
                    return;
                }

                if ("monitor".equals(fromPage))
                    forward(request, rep, "monitor.jsp");
                else
                    forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");

				return;
			}
			
			// Only a LicenseException is caught per destination, and its name is collected in
			// quotes. Any other exception leaves the loop and reaches the outer catch.
			if ((s = request.getParameter("START_ALLDD"))!=null) {
                DestinationDefinition[] dd = adm.listDestinationDefinition();
                StringBuffer sb = new StringBuffer();
			    for (int i=0;dd!=null && i<dd.length; i++) {
					if (!adm.isDestinationRunning(dd[i].getName())) {
                        try {
                            adm.startDestination(dd[i].getName());
                        } catch (LicenseException e) {
                            sb.append("'").append(dd[i].getName()).append("' ");
                        }
                    }
				}

                if (sb.length()!=0) {
                    sendError("Can't start destinations ("+sb.toString()+") : license-overflow", rep);
                    return;
                }

                if ("monitor".equals(fromPage))
                    forward(request, rep, "monitor.jsp");
                else
                    forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");

				return;
			}
			
			// There is no catch inside these gateway loops, so the first failing gateway ends the
			// loop through the outer catch.
			if ((s = request.getParameter("STOP_ALLGW"))!=null) {
				GatewayDefinition[] gd = adm.listGatewayDefinition();
				for (int i=0;gd!=null && i<gd.length; i++) {
					if (adm.isGatewayRunning(gd[i].getName())) adm.stopGateway(gd[i].getName());
				}

                if ("monitor".equals(fromPage))
                    forward(request, rep, "monitor.jsp");
                else
                    forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
				return;
			}
			
			if ((s = request.getParameter("START_ALLGW"))!=null) {
				GatewayDefinition[] gd = adm.listGatewayDefinition();
				for (int i=0;gd!=null && i<gd.length; i++) {
					if (!adm.isGatewayRunning(gd[i].getName())) adm.startGateway(gd[i].getName());
				}
				
                if ("monitor".equals(fromPage))
                    forward(request, rep, "monitor.jsp");
                else
                    forward(request, rep, "jeefsRefresh.jsp?URL=jeefsIndex.jsp");
				return;
			}
				
		} catch (LicenseException e) {
			// After TOGGLE, from holds NAME, so the message names the object that was toggled.
			sendError("Can't start destination '"+from+"' : "+e.getMessage(), rep);
		} catch (Exception e) {
			sendError(e.getMessage(), rep);
		}
	}
	
	// Builds the error page between the server's header and footer. The message is escaped and
	// then <br> tags are restored. A Back form posts every name/value pair from the stored query
	// string to the page that sent the request. Only the query string is replayed, not a POST
	// body.
	void sendError(String err, HttpServletResponse rep) throws IOException {
		server.sendHeader(rep, "JeeFS Admin");
		ServletOutputStream out = rep.getOutputStream();
		out.print("<center>");
		out.print("<h2>"+escapeAttribute(""+err).replace("&lt;br&gt;", "<br>")+"</h2>");
		out.print("<br>");
		// Only a fromPage made of word characters is used as the action. Something like ../x falls
		// back to jeefsIndex.jsp.
		out.print("<form method=post action=\""+escapeAttribute(fromPage.matches("\\w+") ? fromPage : "jeefsIndex")+".jsp\">");

		StringParser sp = new StringParser(query,"&");

		String s, l, v;
		int pos;
		while (sp.hasMoreTokens()) {
			s = sp.nextToken();

			// Tokens with no = or with = first are dropped. For example,
			// FROMPAGE=jeefsEditDD&NAME=q1&X yields hidden fields FROMPAGE and NAME only.
			if ((pos=s.indexOf("="))>0) {

				l = decode(s.substring(0, pos)).trim();
				v = decode(s.substring(pos+1)).trim();
				out.println("<input type=hidden name=\""+escapeAttribute(l)+"\" value=\""+escapeAttribute(v)+"\">");

			} 
		}
		
		out.print("<input type=submit value=Back>");
		out.print("</form>");
		out.print("</center>");
		
		server.sendFooter(out);
	}

	// HTML-escapes a value echoed back into an attribute
	private static String escapeAttribute(String value) {
		// & is replaced first so the entities produced by later replacements are not escaped
		// again. For example, a<"b" becomes a&lt;&quot;b&quot;.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	// Returns null when the listener is usable, otherwise a message for the error page. The class
	// is loaded and created with its no-argument constructor, configured with the given
	// properties, and then discarded. A class that does not implement WriteCompleteListener fails
	// the cast, and a property with no matching setter surfaces as NoSuchMethodException.
	private String checkWriteComplete(WriteComplete wc) {
		String s = wc.getListenerClass();
		String m = null;
		try {
			WriteCompleteListener wcl = (WriteCompleteListener) Class.forName(s).newInstance();
			if (wc.getConfigProperty()!=null)
				ConfigProperty.configure(wcl,wc.getConfigProperty());
		} catch (ClassNotFoundException e) {
			return (s+": Listener Class not found");
		} catch (ClassCastException e) {
			return (s+" is not an implementation of the zenvizo.jms.server.WriteCompleteListener interface");
		} catch (NoSuchMethodException e) {
			return (e.getMessage()+": no such method");
		} catch (Exception e) {
			return (s+": "+e.getMessage());
		} 
		return null;
	}
}
