/*
 * Reads mail from a POP3 server over a plain or TLS socket, optionally remembering which messages
 * were already handled in a status file of UIDLs, one per line. The call order is: construct, then
 * init(), then any of the command methods and update(), then close(). init() locks a sibling
 * ".lck" file, loads the known UIDLs into map, connects, authenticates and opens the status file
 * for appending. uidlCmd() hides UIDLs found in map, and update() appends new ones for later runs.
 * All commands share one reader and writer pair through sendCommand(), read() and write(), and
 * pauseTrace silences their per-line logging during multi-line replies.
 */
package zenvizo.jms.gw;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.util.HexaBytes;
import zenvizo.util.MailAccount;
import zenvizo.util.StringParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Pop3Client {
    private static Log log4j = LogFactory.getLog(Pop3Client.class);
    private BufferedReader in;
    private PrintWriter out;
    /**
     * Append writer on the status file, opened at the end of init() only when a status file was
     * given; update() writes through it.
     */
    private PrintWriter outFile;
    private Socket socket;
    File statusFile;
    /**
     * UIDLs loaded from the status file, each stored as both key and value; stays null when there
     * is no status file or it does not exist yet, and then uidlCmd() filters nothing.
     */
    HashMap<String,String> map;
    /**
     * Exclusive lock on the ".lck" file, held from init() until close() releases it.
     */
    FileLock lock;
    SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
    FileChannel channel;
    MailAccount ma;

    /**
     * While true, read() and write() skip debug logging, so long LIST, UIDL and RETR replies are
     * not traced line by line.
     */
    boolean pauseTrace;
    /**
     * Each option that takes a value consumes the next argument only if one remains, so a trailing
     * "-h" is ignored; the port stays 110 unless "-port" is given. The demo then runs STAT, LIST,
     * UIDL, TOP of message 15 with no body lines, and RETR of message 15 into ./popol.eml.
     */
    public static void main(String[] args) throws Exception {
        MailAccount ma=new MailAccount();
        ma.setPort(110);
        String file=null;
        String cmd=null;
        for (int i=0;i<args.length;i++){
            if ("-o".equals(args[i])&&i<args.length-1) cmd=args[++i];
            else if ("-h".equals(args[i])&&i<args.length-1) ma.setHost(args[++i]); 
            else if ("-u".equals(args[i])&&i<args.length-1) ma.setUser(args[++i]); 
            else if ("-p".equals(args[i])&&i<args.length-1) ma.setPassword(args[++i]); 
            else if ("-f".equals(args[i])&&i<args.length-1) file=args[++i]; 
            else if ("-port".equals(args[i])&&i<args.length-1) ma.setPort(Integer.parseInt(args[++i])); 
            else if ("-d".equals(args[i])){ ma.setDebugLevel(1); } 
            else if ("-ssl".equals(args[i])){ ma.setSsl(true); } 
            else if ("-secured".equals(args[i])){ ma.setSecuredAuth(true); } 
        }
        Pop3Client pop=new Pop3Client(ma,file);
        pop.init();
        int[] stat=pop.statCmd();
        System.out.println("stat: "+stat[0]+" - "+stat[1]);
        int[][] list=pop.listCmd(null);
        for (int i=0;i<list.length;i++) System.out.println("list["+i+"] : "+list[i][0]+" - "+list[i][1]);
        Map<Integer,String> uidl=pop.uidlCmd();
        Iterator<Integer> it=uidl.keySet().iterator();
        while(it.hasNext()) {
            int num=it.next();
            String id=uidl.get(num);
            System.out.println("uidl: "+num+" : "+id);
        }
        ArrayList<String> top= pop.topCmd(15, 0);
        for (int i=0;i<top.size();i++){
            System.out.println(top.get(i));
        }
        File dir=new File(".");
        pop.retrCmd(15, dir, "popol.eml");
        
        pop.close();
    }
    
    /**
     * Only stores its arguments; no file or network I/O happens until init().
     */
    public Pop3Client(MailAccount ma, String file) throws IOException{
        this.ma=ma;
        if (file!=null) statusFile=new File(file);
    }
    
    public void init() throws IOException{
        if (statusFile!=null){
            // For a status file "seen.txt" the lock file is "seen.txt.lck" in the same directory.
            File lockfile=new File(statusFile.getParentFile(),statusFile.getName()+".lck");
            channel = new RandomAccessFile(lockfile, "rw").getChannel();
            long t0=System.currentTimeMillis();
            // Up to 50 attempts 100 ms apart, so roughly five seconds pass before giving up.
            for (int i=0;i<50;i++){
            try {
                // Obtenir le verrou exclusif
                lock = channel.tryLock();
                // tryLock returns null when another process holds the lock; turning that into the
                // same exception as an overlap inside this JVM sends both cases through one retry
                // path.
                if (lock==null) throw new OverlappingFileLockException();
                log4j.debug("file "+statusFile.getName()+" locked");
                break;
            } catch (OverlappingFileLockException e) {
                log4j.error("Pop3Client: "+Thread.currentThread().getName()+" "+sdf.format(new Date())+" : file "+statusFile.getName()+" is already locked");
                try { Thread.currentThread().sleep(100); } catch (InterruptedException e1) { e1.printStackTrace();  }
            }
            }
            if (lock==null)throw new IllegalStateException("file "+statusFile.getName()+" is still locked after "+(System.currentTimeMillis()-t0)+" ms");
            log4j.debug("lock "+statusFile.getName()+" acquired in "+(System.currentTimeMillis()-t0)+" ms");
            // Each line of the status file becomes one known UIDL.
            if (statusFile!=null && statusFile.exists()){
                this.map=new HashMap<String,String>();
                BufferedReader br=new BufferedReader(new FileReader(statusFile));
                String line;
                while((line=br.readLine())!=null){
                    map.put(line,line);
                }
                br.close();
            }
        }
        log4j.debug("connecting to "+ma.getHost()+","+ma.getPort());
        if (ma.isSsl()){
            SocketFactory socketFactory= SSLSocketFactory.getDefault();
            SSLSocket sslSocket=(SSLSocket)socketFactory.createSocket(ma.getHost(),ma.getPort());
            SSLParameters sslParams=sslSocket.getSSLParameters();
            // Setting the HTTPS identification algorithm makes the TLS handshake check that the
            // server certificate matches the host name.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParams);
            socket=sslSocket;
        } else {
            socket = new Socket(ma.getHost(), ma.getPort());
        }
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
        
        // authentication
        authenticate(ma);
        // Opened in append mode after authentication, so UIDLs from earlier runs are kept; if
        // authentication throws, outFile stays null.
        if (statusFile!=null) {
            outFile=new PrintWriter(new BufferedOutputStream(new FileOutputStream(statusFile,true)),true);
        }
    }
    
    /**
     * Appends one UIDL so that later runs, which load the file in init(), skip that message; needs
     * init() to have run with a status file.
     */
    public void update(String uidl) throws IOException{
        log4j.debug("update "+uidl);
        outFile.println(uidl);
    }
    
    /**
     * Each shutdown step is guarded on its own so that one failure does not stop the rest, and the
     * finally block releases the lock and closes the lock channel even if those steps throw.
     */
    public void close() throws IOException{
        log4j.debug("close");
        // close connection to server
        try {
        if (socket!=null)try{
            sendCommand("QUIT");
            in.close();
            out.close();
        } catch(Exception ignore){}
        try { socket.close(); } catch(Exception ignore){}
        try { outFile.close(); } catch(Exception ignore){}
        } finally{
        // release lock and close file
        if (lock!=null) try {
            lock.release(); lock=null; 
            log4j.debug("file "+statusFile.getName()+" unlocked");
        } catch (Exception e) {
            log4j.debug("unable to release lock for file "+statusFile.getName(),e);
            e.printStackTrace();
        }
        try { channel.close(); } catch(Exception ignore){}
        }
    }
    
    /**
     * The greeting must start with "+ok" in any case. A timestamp is taken when '<' appears after
     * index 0 and before '>': for "+OK ready <12.34@host>", open=10 and close=21, giving
     * "<12.34@host>". APOP then sends the MD5 of timestamp plus password. Without a timestamp, or
     * without secured auth, it sends USER and PASS, and a -ERR on USER throws before the password
     * is sent.
     */
    public void authenticate(MailAccount ma) throws IOException{
        String s=read();
        if (s == null || !s.toLowerCase().startsWith("+ok")) {
            throw new IOException("pop-server prompt error : wait for '+ok', received ["+s+"]");
        }
        String timestamp=null;
        int open=s.indexOf('<');
        int close=s.indexOf('>');
        if (open>0 && close>open){
            timestamp=s.substring(open,close+1);
        }
        
        if (ma.isSecuredAuth() && timestamp!=null){
            String msg=timestamp+ma.getPassword();
            sendCommand("APOP "+ma.getUser()+" "+HexaBytes.MD5Digest(msg));
        } else {
            sendCommand("USER "+ma.getUser());
            sendCommand("PASS "+ma.getPassword());
        }
    }
    
    /**
     * For the reply "+OK 3 1200" it skips "+OK" and returns {3, 1200}: message count, then total
     * size.
     */
    public int[] statCmd() throws IOException {
        String s = sendCommand("STAT");
        StringTokenizer st = new StringTokenizer(s);

        st.nextToken();
        String numberOfMessage = st.nextToken();
        String sizeOfAllMessage = st.nextToken();
        
        int[] ret=new int[2];
        ret[0]=Integer.parseInt(numberOfMessage);
        ret[1]=Integer.parseInt(sizeOfAllMessage);
        return ret;
    }

    /**
     * With a message number, the single-line reply "+OK 2 320" gives {{2, 320}}. Without one, it
     * reads "number size" lines until the lone "." terminator and returns one row per message in
     * server order, or an empty array for an empty mailbox.
     */
    public int[][] listCmd(String msg) throws IOException {
        if (msg != null && msg.length() > 0) {
            String s = sendCommand("LIST "+msg);
            StringTokenizer st = new StringTokenizer(s);
            st.nextToken();
            String numberOfMessage=st.nextToken();
            String sizeOfMessage=st.nextToken();
            int[][] ret=new int[1][2];
            ret[0][0]=Integer.parseInt(numberOfMessage);
            ret[0][1]=Integer.parseInt(sizeOfMessage);
            return ret;
        }
        else {
            String s = sendCommand("LIST");
            ArrayList<Integer> num=new ArrayList<Integer>();
            ArrayList<Integer> size=new ArrayList<Integer>();
            pauseTrace=true;
            while ((s = read()) != null) {
                if (".".equals(s)) break;
                //pass only messages lines.
                StringTokenizer st = new StringTokenizer(s);                
                String numberOfMessage=st.nextToken();
                String sizeOfMessage=st.nextToken();
                num.add(Integer.parseInt(numberOfMessage));
                size.add(Integer.parseInt(sizeOfMessage));
            }
            pauseTrace=false;
            int[][] ret=new int[num.size()][2];
            for (int i=0;i<ret.length;i++){
                ret[i][0]=num.get(i);
                ret[i][1]=size.get(i);
            }
            return ret;
        }
    }
    
    /**
     * Returns the headers plus nblines body lines, with the terminator removed and a leading
     * stuffed dot stripped ("..x" becomes ".x"); pauseTrace is not set here, so each line is
     * logged.
     */
    public ArrayList<String> topCmd(int num,int nblines) throws IOException {
        String s1 = sendCommand("TOP "+num+" "+nblines);
        ArrayList<String> l=new ArrayList<String>();
        while ((s1 = read()) != null) {
            if (".".equals(s1)) break;
            l.add(s1.startsWith(".")?s1.substring(1):s1);
        }
        return l;
    }
    
    /**
     * Reads "number uidl" lines straight from the socket until "."; nb counts every listed line,
     * including those skipped because their UIDL is already in map. The LinkedHashMap keeps the
     * server's order.
     */
    public Map<Integer,String> uidlCmd() throws IOException {
        LinkedHashMap<Integer,String> list=new LinkedHashMap<Integer,String>();
        String s1 = sendCommand("UIDL");
        ArrayList<String> l=new ArrayList<String>();
        int nb=0;
        pauseTrace=true;
        while ((s1 = in.readLine()) != null) {
            if (".".equals(s1)) break;
            nb++;
            StringParser sp=new StringParser(s1);
            String num=sp.nextToken();
            String uidl=sp.nextToken();
            if (map!=null && map.get(uidl)!=null) continue;
            list.put(Integer.parseInt(num),uidl);
        }
       pauseTrace=false;
        log4j.debug("[ "+nb+" lines read]");
        return list;
    }
    
    /**
     * Only marks the message; a POP3 server removes marked messages when the session ends with
     * QUIT, which close() sends.
     */
    public void deleteCmd(int num) throws IOException {
        sendCommand("DELE "+num);
    }

    // the retr command reads and store message locally.
    public void retrCmd(int num,File dir,String name) throws IOException {
        // write retr command
        // read positive ack received or throw IOException otherwise.
        String s = sendCommand("RETR "+num);
        StringTokenizer st = new StringTokenizer(s);
        // Skips "+OK"; the next token, when the server announces one, is the size, used only in
        // the debug log.
        st.nextToken();
        String sizeOfMessage=st.hasMoreTokens()?st.nextToken():"?";
        // start to read all lines and to write them to a local file.
        File file = new File(dir,name);
        // Not in append mode, so an existing file with this name is replaced.
        PrintWriter output = new PrintWriter(new FileOutputStream(file));
        int size = 0;
        int nbLines=0;
        pauseTrace=true;
        // read lines until "." is reached.
        while((s=read())!= null) {
            if (".".equals(s)) break;
            // Removes the dot that POP3 adds in front of body lines starting with ".".
            if (s.startsWith(".")) s=s.substring(1);
            // write line
            output.println(s);
            // Counts characters plus one per line rather than wire bytes; lines "ab" and "c" give
            // 3 + 2 = 5.
            size+=s.length()+1;
            nbLines++;
        }
        pauseTrace=false;
        log4j.debug("Message "+num+" : "+nbLines+" lines - "+size+" bytes read on "+sizeOfMessage);
        output.flush();
        output.close();
    }
    
    
    // POP3 utility methods : send Command and read method.
    private String sendCommand(String command) throws IOException {
        write(command);
        String s = read();
        if (s.toLowerCase().startsWith("-err"))
        throw new IOException(s);
        return s;
    }
    /**
     * Returns null at end of stream, which ends the read loops of the multi-line commands.
     */
    private String read() throws IOException{
        String s=in.readLine();
        if (!pauseTrace) log4j.debug("<-- ["+s+"]");
        return s;
    }
    
    private void write(String cmd) throws IOException{
        // never trace the password
        if (!pauseTrace) log4j.debug("--> ["+(cmd.startsWith("PASS ")?"PASS ****":cmd)+"]");
        // The CRLF is written by hand because println would use the platform line separator, while
        // POP3 requires CRLF.
        out.print(cmd + "\r\n");
        out.flush();
    }
}
