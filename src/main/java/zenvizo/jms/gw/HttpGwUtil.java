/*
 * Keeps the servlet entries of the HttpJeefs web application's web.xml, found under the directory
 * named by the system property zenvizo.base, in step with GatewayDefinition objects whose read
 * side is an HttpEndpointDefinition and whose write side is a JMS queue or topic.
 * getHttpEndpoint(name) turns one servlet's init params into a definition, and the no-argument
 * form walks the servlet list and rebuilds each entry by name. getServletConf does the reverse
 * mapping. setHttpEndpoint converts the HTTP definitions and passes them to setWebapp, which
 * rewrites the file and then asks the Tomcat manager to reload /HttpJeefs. Init param names must
 * match on both sides for a definition to survive a write and a read.
 */
package zenvizo.jms.gw;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.InitParam;
import zenvizo.server.deploy.ServletConf;
import zenvizo.server.deploy.ServletMapping;
import zenvizo.server.deploy.WebApp;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.JrmpServerConfig;
import zenvizo.server.deploy.runtime.User;
import zenvizo.tools.JakartaManager;
import zenvizo.util.FileUtility;
import zenvizo.util.URLParser;

/** utility class for managing HTTP gateway configuration
 */
public class HttpGwUtil
{
    /**
     * rebuild endpoints list from web.xml file
     * @return ArrayList of GatewayDefinition for each HttpEndpointDefinition found in the web.xml file
     * @throws IOException
     */
    public static ArrayList getHttpEndpoint()
    throws IOException
    {
        ArrayList l = new ArrayList();

        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("apps");
        sb.append(File.separatorChar).append("HttpJeefs");
        sb.append(File.separatorChar).append("WEB-INF");
        sb.append(File.separatorChar).append("web.xml");
        File fp = new File(sb.toString());
        // A missing web.xml gives an empty list rather than null, so callers can iterate without a
        // check.
        if (!fp.exists()) return l;
        WebApp httpgw = (WebApp) FileUtility.ReadFromXml(fp);
        // A web.xml with no servlet elements yields a null array, which is treated the same as an
        // empty one.
        if (httpgw.getServlet() == null) return l;
        for (int i=0;i<httpgw.getServlet().length;i++)
        {
            ServletConf s = httpgw.getServlet()[i];
            // Each lookup reads and parses web.xml again. Servlets that are not gateway servlets
            // come back as null and are left out of the list.
            GatewayDefinition gw = getHttpEndpoint(s.getServletName());
            if (gw != null) l.add(gw);
        }
        return l;
    }

    /**
     * rebuild an endpoint from the web.xml file
     * @param name of the servlet that represent the endpoint
     * @return a HttpEndPoint Definition
     * @throws IOException
     */
    public static GatewayDefinition getHttpEndpoint(String name)
    throws IOException
    {
        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("apps");
        sb.append(File.separatorChar).append("HttpJeefs");
        sb.append(File.separatorChar).append("WEB-INF");
        sb.append(File.separatorChar).append("web.xml");
        File fp = new File(sb.toString());
        if (!fp.exists()) return null;
        WebApp httpgw = (WebApp) FileUtility.ReadFromXml(fp);
        if (httpgw.getServlet() == null) return null;
        for (int i=0;i<httpgw.getServlet().length;i++)
        {
            ServletConf s = httpgw.getServlet()[i];
            // Only servlets of class zenvizo.jms.gw.HttpGateway are gateway endpoints; other
            // servlets in the same web.xml are ignored.
            if (!"zenvizo.jms.gw.HttpGateway".equals(s.getServletClass())) continue;
            // name must not be null, because equals is called on it. If several servlets share the
            // name, only the first match is used.
            if (!name.equals(s.getServletName())) continue;

            InitParam[] ip = s.getInitParam();
            GatewayDefinition gw = new GatewayDefinition();
            gw.setName(s.getServletName());
            try
            {
                // Boolean.parseBoolean gives false for a missing value or any text other than
                // "true" (case ignored).
                gw.setAutoEnable(Boolean.parseBoolean(InitParam.getParamValue(ip, "enable")));
            }
            catch (Exception ignore) {}
            try
            {
                gw.setDebug(Boolean.parseBoolean(InitParam.getParamValue(ip, "debug")));
            }
            catch (Exception ignore) {}
            HttpEndpointDefinition from = new HttpEndpointDefinition();
            // Stays "localhost" when the local host name cannot be resolved.
            String h = "localhost";
            try
            {
                h = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException ignore) {}
            from.setUrl("http://"+h+":"+Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort()+"/HttpJeefs/servlet/"+s.getServletName());
            // The HTTP side carries no credentials, and getServletConf never writes any for it.
            from.setUser(null);
            from.setPassword(null);
            from.setMessageType(InitParam.getParamValue(ip, "messageType"));
            from.setFileName(InitParam.getParamValue(ip, "fileName"));
            from.setSuffix(InitParam.getParamValue(ip, "suffix"));
            from.setDateFormat(InitParam.getParamValue(ip, "dateFormat"));
            from.setRootName(InitParam.getParamValue(ip, "rootName"));
            from.setResponse(InitParam.getParamValue(ip, "response"));
            from.setError(InitParam.getParamValue(ip, "error"));
            // A missing or non-numeric maxNumber leaves the definition's own default in place.
            try {from.setMaxNumber(Integer.parseInt(InitParam.getParamValue(ip, "maxNumber")));}catch (Exception ignore) {}
            gw.setReadFrom(from);

            EndpointDefinition to;
            // Any destinationType other than "topic", including a missing one, builds a queue
            // endpoint.
            if ("topic".equals(InitParam.getParamValue(ip, "destinationType")))
            {// we want a topic
                to = new TopicEndpointDefinition();
                ((TopicEndpointDefinition)to).setTopicName(InitParam.getParamValue(ip, "destinationName"));
                ((TopicEndpointDefinition)to).setClientId(InitParam.getParamValue(ip, "clientid"));
            }
            else
            {// we want a queue
                to = new QueueEndpointDefinition();
                ((QueueEndpointDefinition)to).setQueueName(InitParam.getParamValue(ip, "destinationName"));
            }
            to.setUrl("rmi://"+InitParam.getParamValue(ip, "host")+":"+InitParam.getParamValue(ip, "port")+"/jeefs/");
            to.setUser(InitParam.getParamValue(ip, "user"));
            to.setPassword(InitParam.getParamValue(ip, "password"));
            gw.setWriteTo(to);
            return gw;
        }
        return null;
    }


    /**
     * retrieve ServletConf object for the httpEndPoint embedded in gw
     * @param gw GatewayDefinition object
     * @return a ServletConf object
     */
    public static ServletConf getServletConf(GatewayDefinition gw)
    {
        // Precondition: gw.getReadFrom() must be an HttpEndpointDefinition, because every
        // read-side value below is taken through that cast. setHttpEndpoint filters its input to
        // ensure this.
        ServletConf srv = new ServletConf();
        srv.setServletName(gw.getName());
        srv.setServletClass("zenvizo.jms.gw.HttpGateway");

        ArrayList l = new ArrayList();
        InitParam ip = new InitParam();
        ip.setParamName("enable");
        ip.setParamValue(""+gw.getAutoEnable());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("debug");
        ip.setParamValue(""+gw.getDebug());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("messageType");
        ip.setParamValue(((HttpEndpointDefinition)gw.getReadFrom()).getMessageType());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("fileName");
        ip.setParamValue(((HttpEndpointDefinition)gw.getReadFrom()).getFileName());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("suffix");
        ip.setParamValue(((HttpEndpointDefinition)gw.getReadFrom()).getSuffix());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("dateFormat");
        ip.setParamValue(((HttpEndpointDefinition)gw.getReadFrom()).getDateFormat());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("maxNumber");
        // maxNumber is written as a decimal string so that Integer.parseInt in getHttpEndpoint can
        // read it back.
        ip.setParamValue(""+((HttpEndpointDefinition)gw.getReadFrom()).getMaxNumber());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("rootName");
        ip.setParamValue(((HttpEndpointDefinition)gw.getReadFrom()).getRootName());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("response");
        ip.setParamValue(((HttpEndpointDefinition)gw.getReadFrom()).getResponse());
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("error");
        ip.setParamValue(((HttpEndpointDefinition)gw.getReadFrom()).getError());
        l.add(ip);
        try
        {
            URLParser up = new URLParser(gw.getWriteTo().getUrl());
            ip = new InitParam();
            ip.setParamName("host");
            ip.setParamValue(up.getHost());
            l.add(ip);
            ip = new InitParam();
            ip.setParamName("port");
            ip.setParamValue(""+up.getPort());
            l.add(ip);
        }
        catch (Exception e)
        {
            // If the write-side URL cannot be parsed, the gateway points at localhost and at the
            // portNumber property of the server's JRMP configuration.
            ip = new InitParam();
            ip.setParamName("host");
            ip.setParamValue("localhost");
            l.add(ip);
            ip = new InitParam();
            ip.setParamName("port");
            ZenvizoServer zenvizoServer = Manager.getInstance().getZenvizoServer();
            JrmpServerConfig jrmp = zenvizoServer.getJrmpServerConfig();
            String ret = ConfigProperty.getValue("portNumber", jrmp.getConfigProperty()).toString();
            ip.setParamValue(ret);
            l.add(ip);
        }
        ip = new InitParam();
        ip.setParamName("user");
        // A null or empty user is stored as "anonymous", and a null or empty password as an empty
        // string, so both params are always present.
        if (gw.getWriteTo().getUser() != null && gw.getWriteTo().getUser().length()>0) ip.setParamValue(gw.getWriteTo().getUser());
        else ip.setParamValue("anonymous");
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("password");
        if (gw.getWriteTo().getPassword() != null && gw.getWriteTo().getPassword().length()>0) ip.setParamValue(gw.getWriteTo().getPassword());
        else ip.setParamValue("");
        l.add(ip);
        ip = new InitParam();
        ip.setParamName("destinationType");
        // Written as "queue" or "topic", the two values getHttpEndpoint checks when it reads
        // destinationType.
        ip.setParamValue(gw.getWriteTo() instanceof QueueEndpointDefinition?"queue":"topic");
        l.add(ip);
        if (gw.getWriteTo() instanceof TopicEndpointDefinition)
        {// topic
            ip = new InitParam();
            ip.setParamName("destinationName");
            ip.setParamValue(((TopicEndpointDefinition)gw.getWriteTo()).getTopicName());
            l.add(ip);
            ip = new InitParam();
            ip.setParamName("clientid");
            ip.setParamValue(((TopicEndpointDefinition)gw.getWriteTo()).getClientId());
            l.add(ip);
        }
        else
        {// queue
            ip = new InitParam();
            ip.setParamName("destinationName");
            ip.setParamValue(((QueueEndpointDefinition)gw.getWriteTo()).getQueueName());
            l.add(ip);
        }
        // The params stay in the order they were added.
        srv.setInitParam((InitParam[])l.toArray(new InitParam[l.size()]));
        return srv;
    }

    /**
     * build web.xml of the HttpJeefs web appliation
     * @param servletConfs ArrayList of ServletConf
     * @throws Exception
     */
    public static void setWebapp(ArrayList servletConfs)
    throws Exception
    {
        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("apps");
        sb.append(File.separatorChar).append("HttpJeefs");
        sb.append(File.separatorChar).append("WEB-INF");
        File jmsDir = new File(sb.toString());
        // Creates the whole WEB-INF path on first use so that web.xml can be written.
        if (!jmsDir.exists()) jmsDir.mkdirs();
        File fp = new File(jmsDir, "web.xml");
        WebApp webApp;
        // An existing file keeps its display name, mappings and other settings. Only the servlet
        // array is replaced at the next step.
        if (fp.exists()) webApp = (WebApp)FileUtility.ReadFromXml(fp);
        else
        {// create default web.xml
            webApp = new WebApp();
            webApp.setDisplayName("JeeFS HTTP gateway");
            ServletMapping[] sm = new ServletMapping[1];
            sm[0] = new ServletMapping();
            sm[0].setServletName("invoker");
            sm[0].setUrlPattern("/servlet/*");
            webApp.setServletMapping(sm);
        }
        // Replaces every servlet in the file with the given list, so any servlet not in
        // servletConfs is gone after the write.
        webApp.setServlet((ServletConf[])servletConfs.toArray(new ServletConf[servletConfs.size()]));
        FileUtility.WriteToStdXml(fp, webApp, true);

        // The file is written before the reload, so the restarted application reads the new
        // servlet configuration.
        JakartaManager jm = new JakartaManager();
        Group admgrp = Manager.getInstance().getPrincipals().getGroup("system");
        // Uses the first member of the "system" group as the manager account.
        User admin = Manager.getInstance().getPrincipals().getUser(admgrp.getMember()[0]);
        jm.setUser(admin.getName());
        String pass = admin.getEncryptedPassword();
        // An encrypted password is decrypted before use. Otherwise the plain stored password is
        // sent.
        if (pass != null) pass = admin.decrypt(pass); else pass = admin.getPassword();
        jm.setPassword(pass);
        jm.setUrl("http://localhost:"+Manager.getInstance().getZenvizoServer().getTomcatConfig().getHttpPort()+"/manager/");
        jm.setCommand("reload");
        jm.setPath("/HttpJeefs");
        jm.process();
    }

    /**
     * build web.xml of the HttpJeefs web appliation
     * @param list ArrayList of GatewayDefinition
     * @throws Exception
     */
    public static void setHttpEndpoint(ArrayList list)
    throws Exception
    {
        // Only gateways that read over HTTP become servlets. All others are left out, so they
        // disappear from the rewritten web.xml.
        ArrayList l = new ArrayList();
        for (int i=0;i<list.size();i++)
        {
            GatewayDefinition gw = (GatewayDefinition)list.get(i);
            if (gw.getReadFrom() instanceof HttpEndpointDefinition)
                l.add(getServletConf(gw));
        }

        // Any failure while writing the file or reloading the application propagates to the
        // caller.
        setWebapp(l);
    }
}
