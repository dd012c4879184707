/*
 * A command-line admin client for a JeeFS broker reached over RMI. main passes the arguments to
 * getopts, which stores them in fields. Unless printUsage has set doNotConnect, main then calls
 * connect and then process. connect settles the RMI URL and the credentials and looks up the
 * remote Admin object. process switches on operation, then on target, to print status, definitions
 * or lists, or to start, stop or reload. getStatus turns the encoded status strings into
 * AdminEvent arrays for printing.
 */
package zenvizo.jms;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.jms.JMSException;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.TopicEndpointDefinition;
import zenvizo.jms.server.conf.DestinationDefinition;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.jms.server.conf.ServerDefinition;
import zenvizo.jms.server.conf.TopicDefinition;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.User;
import zenvizo.transaction.TxContext;
import zenvizo.util.FileUtility;
import zenvizo.util.Formatter;
import zenvizo.util.StringParser;
import zenvizo.util.URLParser;

/**
 * JeefsAdmin is a small command line admin for JeeFS 
 * It supports the following commands : 
 * <PRE>
 *      -o status -t server
 *      -o status -t queue -n queueName
 *      -o status -t topic -n topicName
 *      -o status -t gw -n gwName
 *
 *      -o view -t server
 *      -o view -t queue -n queueName
 *      -o view -t topic -n topicName
 *      -o view -t gw -n gwName
 *
 *      -o list -t queue
 *      -o list -t gw
 *      -o list -t topic
 *
 *      -o start -t queue -n queueName
 *      -o start -t topic -n topicName
 *      -o start -t gw -n gwName
 *
 *      -o stop -t queue -n queueName
 *      -o stop -t topic -n topicName
 *      -o stop -t gw -n gwName
 *
 *      -o reload
 *
 * </PRE>
 */
public class JeefsAdmin 
{
	/**
	 * Turns the millisecond times carried by AdminEvent into readable timestamps, down to the
	 * millisecond, in the status output of process.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
	/**
	 * Each operation code is the index of its word in operationString, because getopts stores the
	 * matching array index. The constants and the array must keep the same order.
	 */
	public static final int STATUS=0;
	public static final int VIEW=1;
	public static final int LIST=2;
	public static final int START=3;
	public static final int STOP=4;
	public static final int RELOAD=5;
	public static final String operationString[] = {"status","view","list","start","stop","reload"};

	/**
	 * Target codes are indexes into targetString in the same way, so "-t server" selects JEEFS.
	 * The field defaults to 0, so an omitted -t means the server.
	 */
	public static final int JEEFS=0;
	public static final int QUEUE=1;
	public static final int TOPIC=2;
	public static final int GW=3;
	public static final String targetString[] = {"server","queue","topic","gw"};

	/**
	 * Holds null until connect succeeds; process calls connect itself when it finds this null.
	 */
	Admin admin;
	String url;
	String user;
	String password;
	int operation;
	int target;
	String name;
	/**
	 * Static, so it is shared by all instances. printUsage sets it (through -?), and main then
	 * skips connecting and processing.
	 */
	static boolean doNotConnect;
	
	/**
	 * setUrl.
	 */
	public void setUrl(String u)
	{
		url = u;
	}
	/**
	 * setUser.
	 */
	public void setUser(String u)
	{
		user = u;
	}
	/**
	 * setPassword.
	 */
	public void setPassword(String p)
	{
		password = p;
	}
	/**
	 * setOperation.
	 */
	public void setOperation(int i)
	{
		operation = i;
	}
	/**
	 * setTarget.
	 */
	public void setTarget(int i)
	{
		target = i;
	}
	/**
	 * setName.
	 */
	public void setName(String s)
	{
		name = s;
	}

	/**
	 * connect looks up for the Admin service running on remote zenvizo server.
	 */
	public void connect() throws Exception
	{
		// looks for zenvizo installation 
		String zenvizoBase = System.getProperty("zenvizo.base");

		// An explicit -U url wins; otherwise the URL is built from the local server.xml, and only
		// when zenvizo.base is set.
		if (url == null)
		{
			if (zenvizoBase != null)
			{
				StringBuffer sb = new StringBuffer(zenvizoBase);
				sb.append(File.separatorChar).append("conf");
				sb.append(File.separatorChar).append("server.xml");
				String path = sb.toString();
				// load zenvizo server definition
				ZenvizoServer server = new ZenvizoServer(path);
				// determine RMI port
				// default = 1099
				// zenvizo host = localhost
				sb = new StringBuffer("rmi://localhost:");
				RmiObjectRegistry registry = server.getRmiObjectRegistry();
				String portNumber = "1099";
				ConfigProperty cp[] = registry.getConfigProperty();
				for (int j=0;j<cp.length;j++)
				{
					String cpn = cp[j].getConfigPropertyName();	
					if ("portNumber".equals(cpn))
					{
						portNumber = (String)cp[j].getConfigPropertyValue();
						break;
					}
					else
					if ("url".equals(cpn))
					{
						URLParser url = new URLParser((String)cp[j].getConfigPropertyValue());
						portNumber = Integer.toString(url.getPort());
						break;
					}
				}
				// final url looks like rmi://localhost:1099
				sb.append(portNumber);
				url = sb.toString();
			}
		}

		// for validation
		new URLParser(url);

		// This runs when either value is missing. A successful read replaces both, so a user given
		// alone with -u is overwritten by the file's user.
		if (user == null ||
			password == null)
		{
			// tries to find user name and pwd in principals.xml file
			try
			{
				// With zenvizo.base unset this builds a path under "null", the read fails, and the
				// exception is only printed, so the connection goes ahead with whatever
				// credentials were already set.
				StringBuffer sb = new StringBuffer(zenvizoBase);
				sb.append(File.separatorChar).append("conf");
				sb.append(File.separatorChar).append("principals.xml");
				String path = sb.toString();
				// loads principals.xml
				Principals principals = (Principals)FileUtility.ReadFromXml(new File(path));
				// gets users from "system" group
				String admin[] = principals.getGroup("system").getMember();
				// takes first user
				User usr = principals.getUser(admin[0]);
				user = usr.getName();
				// first looks into encrypted password (if any)
				password = usr.getEncryptedPassword();
				// An encrypted password is preferred and is decrypted by the User object; the
				// plain password is used only when no encrypted one is set.
				if (password != null)
				{
					password = usr.decrypt(password);
				}
				else
				{
					// takes non encrypted password (if any)
					password = usr.getPassword();
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		TxContext ctx = new TxContext();
		ctx.setUser(user);
		ctx.setPassword(password);
		admin = (Admin)Naming.lookup(url+"/jeefs/FSBrokerAdmin");
	}

	/**
	 * Does nothing; main calls it after process.
	 */
	public void disconnect() {}

	/**
	 * process the command line.
	 */
	public void process() throws Exception
	{
		// main has already connected by this point, so this matters only when process is called
		// directly.
		if (admin == null)
			connect();
		switch(operation)
		{
			case STATUS:
				switch(target)
				{
					// Makes no remote call; reaching this line only requires that the registry
					// lookup in connect succeeded.
					case JEEFS:
						System.out.println("JeeFS server "+url+" is up and running");
						break;
					case QUEUE:
					case TOPIC:
					{	
						// Queue and topic share this branch. The name is checked against a
						// definition before the run state is asked for, and the break leaves only
						// the inner switch.
						DestinationDefinition dd = admin.getDestinationDefinition(name);
						if (dd == null)
						{
							System.err.println(name+": destination does not exists");
							break;
						}

						boolean b = admin.isDestinationRunning(name);
						System.out.println("Destination '"+name+"' is "+(b?"":"not ")+"running");
						if (b)
						{
							String status = admin.getDestinationStatus(name);
							System.out.println("Status: "+status);
							// The events are read by position, as the messages printed below show:
							// 0 is the start, 1 an error, 2 a jam with its cause in the message,
							// and 3 idle.
							AdminEvent ae[] = getStatus(status);
							if (ae[0].getState())
								System.out.println("  StartTime: "+sdf.format(new Date(ae[0].getTime())));
							if (ae[1].getState())
								System.out.println("  In error since "+sdf.format(new Date(ae[1].getTime()))+" : "+ae[1].getMessage());
							if (ae[2].getState())
								System.out.println("  Jammed since "+sdf.format(new Date(ae[2].getTime()))+" by "+ae[2].getMessage());
							if (ae[3].getState())
								System.out.println("  Idle since "+sdf.format(new Date(ae[3].getTime())));
						}
					}
						break;
					case GW:
					{	
						GatewayDefinition gw = admin.getGatewayDefinition(name);
						if (gw == null)
						{
							System.err.println(name+": gateway does not exists");
							break;
						}

						boolean b = admin.isGatewayRunning(name);
						System.out.println("Gateway '"+name+"' is "+(b?"":"not ")+"running");
						if (b)
						{
							String status = admin.getGatewayStatus(name);
							System.out.println("Status: "+status);
							AdminEvent ae[] = getStatus(status);
							// 0=start
							if (ae[0].getState())
								System.out.println("  StartTime: "+sdf.format(new Date(ae[0].getTime())));
							// 1=readFrom error
							if (ae[1].getState())
								System.out.println("  ReadFrom error at "+sdf.format(new Date(ae[1].getTime()))+" : "+ae[1].getMessage());
							else
								System.out.println("  ReadFrom OK");

							// 2=readFrom alternateServer
							if (ae[2].getState())
								System.out.println("  ReadFrom alternate server at "+sdf.format(new Date(ae[2].getTime()))+" : "+ae[2].getMessage());

							// 3=writeTo error
							if (ae[3].getState())
								System.out.println("  WriteTo error at "+sdf.format(new Date(ae[3].getTime()))+" : "+ae[3].getMessage());
							else
								System.out.println("  WriteTo OK");

							// 4=writeTo alternateServer
							if (ae[4].getState())
								System.out.println("  WriteTo alternate server at "+sdf.format(new Date(ae[4].getTime()))+" : "+ae[4].getMessage());

						}
					}
						break;
				}
				break;

			case VIEW:
				switch(target)
				{
					case JEEFS:
					{
						ServerDefinition sd = admin.getServerDefinition();
						displayServer(sd);
					}
						break;
					case QUEUE:
					case TOPIC:
					{	
						DestinationDefinition dd = admin.getDestinationDefinition(name);
						if (dd == null)
						{
							System.err.println(name+": destination does not exists");
							break;
						}
						displayDestination(dd);
					}
						break;
					case GW:
					{	
						GatewayDefinition gw = admin.getGatewayDefinition(name);
						if (gw == null)
						{
							System.err.println(name+": gateway does not exists");
							break;
						}
						displayGateway(gw);
					}
						break;
				}
				break;

			case LIST:
				switch(target)
				{
					// Listing the server target prints nothing.
					case JEEFS:
						break;
					case QUEUE:
					case TOPIC:
					{	
						// The first pass finds the longest name of the requested kind. For
						// example, the names "in" and "orders" give the format "%-6s", so each
						// path starts in the same column.
						DestinationDefinition dd[] = admin.listDestinationDefinition();
						String s = "";
						for (int i=0;dd != null && i < dd.length;i++)
						{
							// listDestinationDefinition returns both kinds together, so instanceof
							// keeps only queues or only topics according to the target.
							if ((target == QUEUE && dd[i] instanceof QueueDefinition) ||
								(target == TOPIC && dd[i] instanceof TopicDefinition))
							{
								if (dd[i].getName().length() > s.length())
									s = dd[i].getName();
							}
						}
						String format = "%-"+s.length()+"s";
						for (int i=0;dd != null && i < dd.length;i++)
						{
							if ((target == QUEUE && dd[i] instanceof QueueDefinition) ||
								(target == TOPIC && dd[i] instanceof TopicDefinition))
							{
								System.out.println("    "+Formatter.printf(dd[i].getName(),format)+"  "+dd[i].getPath());
							}
						}
					}
						break;
					case GW:
					{	
					
						GatewayDefinition gw[] = admin.listGatewayDefinition();
						for (int i=0;gw != null && i < gw.length;i++)
							System.out.println("    "+gw[i].getName());
					}
						break;
				}
				break;

			// For the server target, start and stop match no case and do nothing.
			case START:
				switch(target)
				{
					case QUEUE:
					case TOPIC:
						admin.startDestination(name);
						break;
					case GW:
						admin.startGateway(name);
						break;
				}
				break;

			case STOP:
				switch(target)
				{
					case QUEUE:
					case TOPIC:
						admin.stopDestination(name);
						break;
					case GW:
						admin.stopGateway(name);
						break;
				}
				break;

			// Reload ignores the target and the name.
			case RELOAD:
				admin.reconfigure();
				break;

			default:
				// getopts cannot produce this case, since it only stores valid indexes, but a
				// value out of range passed to setOperation reaches it.
				throw new UnsupportedOperationException();
		}
	}

	public void displayServer(ServerDefinition sd)
	{
		System.out.println("RegistryUrl: "+sd.getRegistryUrl());
		System.out.println("WorkPath:    "+sd.getWorkPath());
		System.out.println("HttpPort:    "+sd.getHttpPort());
		// The license and category lines are printed only when their values are non-blank.
		if (sd.getLicenseJndiName() != null && sd.getLicenseJndiName().trim().length() > 0)
			System.out.println("License:     "+sd.getLicenseJndiName());
		if (sd.getLicenseCategory() != null && sd.getLicenseCategory().trim().length() > 0)
			System.out.println("Category:    "+sd.getLicenseCategory());
	}

	public void displayDestination(DestinationDefinition dd)
	{
		System.out.println("Name: "+dd.getName());
		System.out.println("Path: "+dd.getPath());
		System.out.println("Enabled: "+dd.getAutoEnable());
		System.out.println("Polling: "+dd.getPollInterval());
		if (dd.getStableCondition() != null)
			System.out.println("Stable Cond: "+dd.getStableCondition());
		System.out.println("On ACK: "+dd.getOnAcknowledge());
		if (dd.getWriteComplete() != null)
			System.out.println("On Write: "+dd.getWriteComplete().getListenerClass());
	}

	public void displayGateway(GatewayDefinition gw)
	{
		System.out.println("Name:        "+gw.getName());
		// Each endpoint line is printed without a newline. The queue or topic name is added
		// according to the endpoint's subclass, then println ends the line. Any other endpoint
		// type shows only its URL.
		System.out.print("ReadFrom:    "+gw.getReadFrom().getUrl());
		if (gw.getReadFrom() instanceof QueueEndpointDefinition)
			System.out.print(" queue: "+((QueueEndpointDefinition)gw.getReadFrom()).getQueueName());
		else
		if (gw.getReadFrom() instanceof TopicEndpointDefinition)
			System.out.print(" topic: "+((TopicEndpointDefinition)gw.getReadFrom()).getTopicName());
		System.out.println();

		System.out.print("WriteTo:     "+gw.getWriteTo().getUrl());
		if (gw.getWriteTo() instanceof QueueEndpointDefinition)
			System.out.print(" queue: "+((QueueEndpointDefinition)gw.getWriteTo()).getQueueName());
		else
		if (gw.getWriteTo() instanceof TopicEndpointDefinition)
			System.out.print(" topic: "+((TopicEndpointDefinition)gw.getWriteTo()).getTopicName());
		System.out.println();

		System.out.println("Enabled:     "+gw.getAutoEnable());
		System.out.println("Polling:     "+gw.getPollingTimeout());
		System.out.println("StopOnError: "+gw.getStopOnNetworkError());
	}
	/**
	* Parse command line for options.
	*/
	public void getopts(String[] args)
	{
		// A flag that takes a value reads the next argument only when one remains, so a trailing
		// flag is ignored. Unknown arguments are skipped, and a repeated flag overwrites its
		// earlier value.
		for (int i=0; i<args.length; i++)
		{
			if ("-?".equals(args[i]))
			{
				// Parsing continues after -?, so later options are still read, but main will not
				// connect.
				printUsage();
			}
			else
			if ("-u".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					user = args[i];
				}
			}
			else
			if ("-p".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					password = args[i];
				}
			}
			else
			if ("-U".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					url = args[i];
				}
			}
			else
			if ("-o".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					String s = args[i];
					boolean found = false;
					// A linear match against the words; for example, "stop" stores index 4, which
					// is STOP. An unknown word throws, and main reports the exception.
					for (int ii=0;ii<operationString.length;ii++)
					{
						if (s.equals(operationString[ii]))
						{
							found = true;
							operation = ii;
							break;
						}
					}
					if (!found)
						throw new IllegalArgumentException(s+": operation not supported");
				}
			}
			else
			if ("-t".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					String s = args[i];
					boolean found = false;
					for (int ii=0;ii<targetString.length;ii++)
					{
						if (s.equals(targetString[ii]))
						{
							found = true;
							target = ii;
							break;
						}
					}
					if (!found)
						throw new IllegalArgumentException(s+": target not supported");
				}
			}
			else
			if ("-n".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					name = args[i];
				}
			}

		}
	}
	/**
	 * Print usage.
	 */
	public static void printUsage()
	{
			System.err.println("Usage : JeefsAdmin OPTIONS");
			System.err.println("\twhere OPTIONS are:");
			System.err.println("\t[-U(rl) url] : Zenvizo server URL (ie rmi://localhost:1099)");
			System.err.println("\t[-u(ser) userName] : Administration user name");
			System.err.println("\t[-p(assword) password] : Administration user password");
			System.err.print("\t-o(peration) oper : <");
			int i=0;
			// The loop prints the choices as "< status | view | list | start | stop | reload >",
			// with a bar between items but none after the last.
			for (i=0;i<operationString.length;i++)
			{
				System.err.print(" "+operationString[i]);
				if (i<operationString.length-1)
					System.err.print(" |");
			}
			System.err.println(" >");
			System.err.print("\t-t(arget) target : <");
			for (i=0;i<targetString.length;i++)
			{
				System.err.print(" "+targetString[i]);
				if (i<targetString.length-1)
					System.err.print(" |");
			}
			System.err.println(" >");
			System.err.println("\t-n(name) object name");
			System.err.println();

			// Makes main skip connect and process for this run.
			doNotConnect = true;
	}

	/**
	 * Main entry point.
	 */
	public static void main(String args[]) throws Exception
	{
		JeefsAdmin jeefsAdmin = new JeefsAdmin();
		try
		{
			jeefsAdmin.getopts(args);
			// The order connect, process, disconnect is required, since process relies on admin
			// and url being set by connect.
			if (!doNotConnect)
			{
				jeefsAdmin.connect();
				jeefsAdmin.process();
				jeefsAdmin.disconnect();
			}
		}
		catch(ConnectException x)
		{
			// The RMI ConnectException is a subclass of RemoteException, so it must be caught
			// first to give this message.
			System.err.println("JeeFS server "+jeefsAdmin.url+" is down");
		}
		catch(IllegalArgumentException e)
		{
			// Catches, among others, the unsupported -o or -t values rejected by getopts.
			System.err.println("Error: "+e.toString());
			e.printStackTrace();
		}
		catch(JMSException e)
		{
			System.err.println("Error: "+e.getMessage());
			e.printStackTrace();
		}
		catch(RemoteException rx)
		{
			System.err.println("Error: "+rx.getMessage());
			rx.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/*
	 *	parses a status string (1.xxx-0.xxx.yyy-1.xxx-0.xxxx.yyyy)
	 *	and returns an AdminEvent array
	 */
	public static AdminEvent[] getStatus(String status)
	{
		// Splits on "-" into events and each event on "." into state, time and message. State is
		// true only for "1", and time and message are optional. For example, "1.500-0.0" gives two
		// events: one true at 500, and one false at 0.
		ArrayList l = new ArrayList();
		String st[] = parse(status,"-");
		for (int i=0;i<st.length;i++)
		{
			String codes[] = parse(st[i],".");
			AdminEvent ae = new AdminEvent();
			ae.setState("1".equals(codes[0]));
			if (codes.length > 1)
				ae.setTime(Long.parseLong(codes[1]));
			if (codes.length > 2)
				ae.setMessage(codes[2]);
			l.add(ae);
		}
		return (AdminEvent[])l.toArray(new AdminEvent[l.size()]);
	}

	/**
	 * Collects every token from StringParser, in order, into an array.
	 */
	private static String[] parse(String str, String sep)
	{
		ArrayList l = new ArrayList();
		StringParser sp = new StringParser(str,sep);
		while (sp.hasMoreTokens())
		{
			l.add(sp.nextToken());
		}
		return (String[])l.toArray(new String[l.size()]);
	}
}
