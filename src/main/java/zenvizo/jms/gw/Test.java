/*
 * Command-line check of the gateway XML configuration. With no argument it builds a sample gateway
 * that reads from FTP and writes to a JMS queue, then prints it as XML. With a file argument it
 * parses that XML back into a GatewayDefinition and prints "from ... to ..." on stderr, naming the
 * endpoint kinds.
 */
package zenvizo.jms.gw;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;

public class Test {
    
    public static void main(String[] args) throws Exception{
        if (args.length==0) buildCfg(); else readCfg(args[0]);
    }
    
    static void readCfg(String configFile) throws Exception{
        byte[] buff=FileContent.getContent(configFile);
        XMLJava xml2java=new XMLJava();
        // The XML bytes are converted onto a fresh GatewayDefinition passed in as the target type.
        GatewayDefinition config=(GatewayDefinition) xml2java.convert(buff,new GatewayDefinition());
        
        System.err.print("from ");
        EndpointDefinition ep=config.getReadFrom();
        // Only FTP and queue endpoints are named; any other kind prints nothing, so an SMB source
        // shows as "from  to jms".
        if (ep instanceof FtpEndpointDefinition) System.err.print("ftp");
        else if (ep instanceof QueueEndpointDefinition) System.err.print("jms");
        System.err.print(" to ");
        ep=config.getWriteTo();
        if (ep instanceof FtpEndpointDefinition) System.err.print("ftp");
        else if (ep instanceof QueueEndpointDefinition) System.err.print("jms");
        System.err.println();
    }
    
    static void buildCfg() throws Exception{
        GatewayDefinition cfg=new GatewayDefinition();
        cfg.setName("ftp_hawalla");
        cfg.setPollingTimeout(3000L);
        
        FtpEndpointDefinition ftp=new FtpEndpointDefinition();
        ftp.setUrl("ftp://localhost");
        ftp.setUser("guest");
        ftp.setPassword("guest");
        ftp.setMessageType("zenvizo.jms.FSTextMessage");
        cfg.setReadFrom(ftp);
        
        QueueEndpointDefinition jms=new QueueEndpointDefinition();
        jms.setUrl("rmi://localhost:11099/jeefs");
        jms.setUser("guest");
        jms.setPassword("guest");
        jms.setQueueName("QUEUE1");
        cfg.setWriteTo(jms);
        
        JavaXML jx=new JavaXML();
        // Format options are set one per call, and all are set before convert() runs.
        jx.setFormat("class-comments=false");
        jx.setFormat("indent=2");
        jx.setFormat("allow-java-encodings=false");
        String xml=(String) jx.convert(cfg,null);
        System.out.println(xml);
    }
}
