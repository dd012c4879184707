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
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

import javax.mail.internet.MailDateFormat;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.util.ClassVersion;
import zenvizo.util.HexaBytes;
import zenvizo.util.MailAccount;
import zenvizo.util.StringParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The POP gateway client. Instances of PopClient connect to POP servers, read mail and shutdown connection.
 * PopClient instances also keep track of the uidls already read for a mail account.
 * 
 * <p>
 * See {@link #main(String[])} for an unique instance which connects and lists the emails of a
 * POP server
 */
@ClassVersion(date = { "04/10/2008", "10/10/2008", "19/01/2008" }, //
reason = { "brand new POP client", //
        "pop maintenance operations", //
        "readAgainFromTime maintenance operation" //
})
public class PopClient extends Pop3Checker
{

    /**
     * a magic word written into the status file to indicate that the status file is no longer used and uidl
     * management is stored in base. parsing of uidls ends when this word is encountered
     */
    public static final String DB_MESSAGE = "UIDLS_ARE_STORED_IN_DATABASE";

    static int DEFAULT_TIMEOUT = 120000;

    private static Log log4j = LogFactory.getLog(MailReader.class);

    private static Log swlog = LogFactory.getLog("smtp");

    /**
     * server response when connection is open
     */
    private BufferedReader in;

    /**
     * commands sent to server
     */
    private PrintWriter out;

    /**
     * appends read uidls to the status file when no database is used
     */
    private PrintWriter outFile;

    /**
     * the connection
     */
    private Socket socket;

    private boolean debug;

    /**
     * stores uidls cached in a lst file...
     */
    File statusFile;

    /**
     * Map of uidls already read, used as a lookup against the uidls listed by the server.
     */
    HashMap<String, String> map = new HashMap<String, String>();

    /**
     * receives lock diagnostics in debug mode
     */
    PrintWriter debugWriter = new PrintWriter(System.err, true);

    /**
     * acquired on the lock file whenever openning the status file...
     */
    java.nio.channels.FileLock lock;

    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    /**
     * wrapper to lock file..
     */
    FileChannel channel;

    MailAccount ma;

    /**
     * when set, uidls are stored in database instead of the status file
     */
    MailAccounts mailAccounts;

    /**
     * the map of uidls to fetch - uidl=string/number=integer. integer is listed number.
     */
    HashMap<String, Integer> uidlMap;

    boolean pauseTrace;

    PrintStream trace;

    String currentSubject;

    String currentFrom;

    String currentDate;

    /**
     * greeting line sent by the server on connect
     */
    String serverSignature;

    public PopClient(MailAccounts mailAccounts, MailAccount ma)
    {
        this.mailAccounts = mailAccounts;
        this.ma = ma;
    }

    public PopClient(MailAccounts mailAccounts, MailAccount ma, String file, boolean debug, PrintWriter pw)
    {
        this.mailAccounts = mailAccounts;
        this.ma = ma;
        this.debug = debug;
        debugWriter = pw;
        if (file != null)
        {
            statusFile = new File(file);
        }
    }

    @Override
    public void finalize()
    {
        close();
        if (map != null)
        {
            try
            {
                map.clear();
                map = null;
            }
            catch (Exception ignore)
            {
            }
        }
        if (uidlMap != null)
        {
            try
            {
                uidlMap.clear();
                uidlMap = null;
            }
            catch (Exception ignore)
            {
            }
        }
    }

    /**
     * Since this class is mainly using command/response dialogs, it is good to be able to trace the dynamics
     * of the connection through a stream
     * 
     * @param ps
     *            PrintStream
     */
    public void setDebugOut(PrintStream ps)
    {
        trace = ps;
    }

    public void setDebug(boolean b)
    {
        debug = b;
    }

    public void setStatusFile(File file)
    {
        statusFile = file;
    }

    public HashMap<String, Integer> getUidlMap()
    {
        return uidlMap;
    }

    @Override
    public void initialize() throws java.io.IOException
    {
        log4j.debug("POPClient.initialize() : mailAccounts=" + mailAccounts);
        // database handling : when mailAccounts is set, uidls are
        // stored in database.
        if (mailAccounts != null)
        {
            // if necessary populate database with .lst file
            boolean process = true;
            ArrayList<String> uidls = new ArrayList<String>();
            BufferedReader br = new BufferedReader(new FileReader(statusFile));
            String line;
            while ((line = br.readLine()) != null)
            {
                if (DB_MESSAGE.equals(line))
                {
                    process = false;
                    break;
                }
                uidls.add(line);
            }
            br.close();
            if (process)
            {
                mailAccounts.populateDatabaseMailList(ma.getEmail(), uidls);
                PrintWriter pw = new PrintWriter(new FileOutputStream(statusFile), true);
                pw.println(DB_MESSAGE);
                pw.flush();
                pw.close();
            }

        }
        else
        {
            if (statusFile != null)
            {
                // lock the statusFile w/a .lck file
                File lockfile = new File(statusFile.getParentFile(), statusFile.getName() + ".lck");
                channel = new RandomAccessFile(lockfile, "rw").getChannel();
                long t0 = System.currentTimeMillis();
                //
                // this loop is used to handle locked files that cannot be
                // acquired immediatelly.
                //
                for (int i = 0; i < 50; i++)
                {
                    try
                    {
                        lock = channel.tryLock();
                        if (lock == null)
                        {
                            throw new OverlappingFileLockException();
                        }
                        log4j.debug("file " + statusFile.getName() + " locked");
                        break;
                    }
                    catch (OverlappingFileLockException e1)
                    {
                        if (debug)
                        {
                            debugWriter
                                    .println("Pop3Checker: " + Thread.currentThread().getName() + " " + sdf.format(new Date())
                                            + " : file " + statusFile.getName() + " is already locked");
                        }
                    }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (lock == null)
                {
                    throw new IllegalStateException("file " + statusFile.getName() + " is still locked after "
                            + (System.currentTimeMillis() - t0) + " ms");
                }
                log4j.debug("lock " + statusFile.getName() + " acquired in " + (System.currentTimeMillis() - t0) + " ms");

                if (statusFile.exists())
                {
                    BufferedReader br = new BufferedReader(new FileReader(statusFile));
                    String uidl;
                    while ((uidl = br.readLine()) != null)
                    {
                        this.map.put(uidl, uidl);
                    }
                    br.close();
                }
            }
        }
        // first get the uidls list
        uidlMap = uidlCmd();
        log4j.debug("uidlMap=" + uidlMap.size());
        if (mailAccounts != null)
        {
            // purge database from emails removed at server side
            mailAccounts.cleanupUidls(ma.getEmail(), uidlMap);
            mailAccounts.deleteMails(this, ma);
            // rebuild the viewed uidls list
            map = mailAccounts.buildUildList(ma);
        }

        if (mailAccounts == null && statusFile != null)
        {
            // SAVE mode, write uidls into .lst file
            outFile = new PrintWriter(new BufferedOutputStream(new FileOutputStream(statusFile, true)), true);
        }
    }

    /**
     * Returns the messages not read yet, as a map of message number to uidl.
     * 
     * @throws IOException
     * 
     * @return Map
     */
    @Override
    public Map<Integer, String> process() throws IOException
    {
        log4j.debug("POPClient.process() : uidlMap=" + uidlMap.size());
        LinkedHashMap<Integer, String> unreadMap = new LinkedHashMap<Integer, String>();

        Iterator<String> it = uidlMap.keySet().iterator();
        while (it.hasNext())
        {
            // the uidl is the unique id of the message given by the server
            String uidl = (String) it.next();
            // the 'number' is just the sequence number amongst a given pop
            // session
            Integer i = (Integer) uidlMap.get(uidl);

            // uidls are checked against map of uidls archived. if map has no mapping,
            // unread map entries is used
            if (map.get(uidl) == null)
            {
                unreadMap.put(i, uidl);
            }
        }
        return unreadMap;
    }

    /**
     * Records a uidl as read, in the database or in the status file.
     * 
     * @param email
     *            String
     * @param uidl
     *            String
     * @throws IOException
     *             on I/O exceptions
     */
    public void update(String email, String uidl) throws IOException
    {
        if (outFile == null)
        {
            mailAccounts.addUidl(email, uidl);
        }
        else
        {
            outFile.println(uidl);
        }
    }

    public void maintenance()
    {
        if (mailAccounts != null)
        {
            mailAccounts.performMaintenanceOperation(this, ma);
        }
    }

    @Override
    public void close()
    {
        log4j.debug("close called - socket=" + socket);
        // normal behaviour when closing :
        // QUIT and closing in/out and sockets
        if (trace != null && socket != null)
        {
            trace.println("closing connection");
        }
        try
        {
            if (socket != null)
            {
                try
                {
                    sendCommand("QUIT");
                    out.close();
                }
                catch (Exception ignore)
                {
                }
                try
                {
                    in.close();
                }
                catch (Exception ignore)
                {
                }
                try
                {
                    socket.close();
                }
                catch (Exception ignore)
                {
                }
            }
            try
            {
                if (outFile != null)
                {
                    outFile.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
        finally
        {
            if (trace != null)
            {
                try
                {
                    trace.flush();
                    trace.close();
                }
                catch (Exception ignore)
                {
                }
            }
            socket = null;
            // release any lock aquired on the statusfile
            if (lock != null)
            {
                try
                {
                    lock.release();
                    lock = null;
                    log4j.debug("file " + statusFile.getName() + " unlocked");
                }
                catch (Exception e)
                {
                    log4j.debug("unable to release lock for file " + statusFile.getName(), e);
                }
            }
            try
            {
                if (channel != null)
                {
                    channel.close();
                }
            }
            catch (Exception ignore)
            {
            }
        }
        // lookup map / uidmap are not used after close
        try
        {
            map.clear();
            map = null;
        }
        catch (Exception ignore)
        {
        }
        try
        {
            uidlMap.clear();
            uidlMap = null;
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * writes a command, read the server response, and if the operation succeeds, notify the mail accounts;
     * an -err or missing response throws an IOException
     * 
     * @param command
     *            String
     * @throws IOException
     * @return String
     */

    public String sendCommand(String command) throws IOException
    {
        write(command);
        String s = read();
        // no notification when command fails
        if (s != null && !s.toLowerCase().startsWith("-err"))
        {
            if (mailAccounts != null)
            {
                mailAccounts.notifyRead();
            }
            return s;
        }
        throw new IOException(s != null ? s : "server not responding");
    }

    private String read() throws java.io.IOException
    {
        String s = in.readLine();
        if (trace != null && !pauseTrace)
        {
            trace.println("<- [" + s + "]");
        }
        return s;
    }

    private void write(String cmd) throws java.io.IOException
    {
        if (debug && trace != null && !pauseTrace)
        {
            trace.println("-> [" + cmd + "]");
        }
        out.print(cmd + "\r\n");
        out.flush();
    }

    /**
     * Returns the current subject.
     * 
     * @return String
     */
    public String getSubject()
    {
        return currentSubject;
    }

    /**
     * Gets the from
     * 
     * @return Returns a String
     */
    public String getFrom()
    {
        return currentFrom;
    }

    /**
     * Returns the date.
     * 
     * @return String
     */
    public String getDate()
    {
        return currentDate;
    }

    public void connect() throws IOException
    {
        int timeout = ma.getTimeout();
        if (timeout == 0)
        {
            timeout = DEFAULT_TIMEOUT;
        }
        log4j.debug("connecting to " + ma.getHost() + ":" + ma.getPort() + " - timeout=" + timeout);
        int port = ma.getPort();
        if (port == -1)
        {
            port = 110;
        }
        if (trace != null)
        {
            trace.println("connecting to " + ma.getHost() + ":" + port + " - timeout=" + timeout);
        }
        if (timeout < 1)
        {
            // Creates a stream socket and connects it to the specified port number
            // on the named host.
            if (!ma.isSsl())
            {
                socket = new Socket(ma.getHost(), port);
            }
            else
            {
                socket = SSLSocketFactory.getDefault().createSocket(ma.getHost(), port);
            }
        }
        else
        {
            // with timeout, the socket is created unconnected then connected
            // with the timeout
            InetAddress addr = InetAddress.getByName(ma.getHost());
            InetSocketAddress iaddr = new InetSocketAddress(addr, port);
            if (ma.isSsl())
            {
                SocketFactory socketFactory = SSLSocketFactory.getDefault();
                socket = socketFactory.createSocket();
            }
            else
            {
                socket = new Socket();
            }
            socket.connect(iaddr, timeout);
            socket.setSoTimeout(timeout);
        }

        if (socket instanceof SSLSocket)
        {
            // the server's certificate must name the host
            SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(sslParams);
        }
        // initialize the resources required by the POP dialog
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
        serverSignature = read();
        // On a successful TCP connection, the server sends a one-line
        // POP3 welcome greeting upon entering the AUTHORIZATION state.
        // The first three characters of the one-line POP3 response MUST
        // be "+OK" (in any combination of upper and lower case letters).
        if (serverSignature != null && serverSignature.toLowerCase().startsWith("+ok"))
        {
            return;
        }
        throw new IOException("pop server signature error : wait for '+ok', received [" + serverSignature + "]");
    }

    public void logon() throws IOException
    {
        log4j.debug("logon as user '" + ma.getUser() + "'");
        String timestamp = null;
        // According to RFC 1939, the server greeting may contain a timestamp
        // enclosed in < >, used as the APOP challenge
        int open = serverSignature.indexOf('<');
        int close = serverSignature.indexOf('>');
        if (open > 0 && close > open)
        {
            timestamp = serverSignature.substring(open, close + 1);
        }
        // Auto negociate APOP/USER/PASS
        // Without a tagged signature, no other choice :
        // fall back to USER/PASS
        if (!ma.isSecuredAuth())
        {
            sendCommand("USER " + ma.getUser());
            sendCommand("PASS " + ma.getPassword());
        }
        else
        {
            if (timestamp == null)
            {
                if (trace != null)
                {
                    trace.println("APOP challenge is null...");
                }
                sendCommand("USER " + ma.getUser());
                sendCommand("PASS " + ma.getPassword());
            }
            else
            {
                String msg = timestamp + ma.getPassword();
                sendCommand("APOP " + ma.getUser() + " " + HexaBytes.MD5Digest(msg));
            }
        }
    }

    public HashMap<String, Integer> uidlCmd() throws IOException
    {
        sendCommand("UIDL");
        int nb = 0;
        pauseTrace = true;
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        for (String s1; (s1 = in.readLine()) != null;)
        {
            if (".".equals(s1))
            {
                break;
            }
            nb++;
            StringParser sp = new StringParser(s1);
            String num = sp.nextToken();
            String uidl = sp.nextToken();
            map.put(uidl, Integer.parseInt(num));
        }
        pauseTrace = false;
        if (trace != null)
        {
            trace.println("[ " + nb + " UIDL read]");
        }
        return map;
    }

    public int[] statCmd() throws java.io.IOException
    {
        String s = sendCommand("STAT");
        StringTokenizer st = new StringTokenizer(s);
        st.nextToken();// consume +OK
        String numberOfMessage = st.nextToken();
        String sizeOfAllMessage = st.nextToken();
        int ret[] = new int[2];
        ret[0] = Integer.parseInt(numberOfMessage);
        ret[1] = Integer.parseInt(sizeOfAllMessage);
        return ret;
    }

    public int[][] listCmd(String msg) throws java.io.IOException
    {
        String s;
        // single message requested
        if (msg != null && msg.length() > 0)
        {
            s = sendCommand("LIST " + msg);
            StringTokenizer st = new StringTokenizer(s);
            st.nextToken();// consume +OK
            String numberOfMessage = st.nextToken();
            String sizeOfMessage = st.nextToken();
            int ret[][] = new int[1][2];
            ret[0][0] = Integer.parseInt(numberOfMessage);
            ret[0][1] = Integer.parseInt(sizeOfMessage);
            return ret;
        }
        // ... otherwise, the full list is returned...
        s = sendCommand("LIST");
        ArrayList<Integer> num = new ArrayList<Integer>();
        ArrayList<Integer> size = new ArrayList<Integer>();
        pauseTrace = true;
        while ((s = read()) != null)
        {
            if (".".equals(s))
            {
                break;
            }
            StringTokenizer st = new StringTokenizer(s);
            String numberOfMessage = st.nextToken();
            String sizeOfMessage = st.nextToken();
            num.add(Integer.valueOf(Integer.parseInt(numberOfMessage)));
            size.add(Integer.valueOf(Integer.parseInt(sizeOfMessage)));
        }
        pauseTrace = false;
        int ret[][] = new int[num.size()][2];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i][0] = ((Integer) num.get(i)).intValue();
            ret[i][1] = ((Integer) size.get(i)).intValue();
        }
        return ret;
    }

    public java.util.ArrayList<String> topCmd(int num, int nblines) throws java.io.IOException
    {
        sendCommand("TOP " + num + " " + nblines);
        ArrayList<String> l = new ArrayList<String>();
        boolean inHeader = true;
        for (String s1; (s1 = read()) != null;)
        {
            if (".".equals(s1))
            {
                break;
            }
            if (inHeader)
            {
                if (s1.trim().length() == 0)
                {
                    inHeader = false;
                }
                else if (s1.startsWith("Subject: "))
                {
                    currentSubject = s1.substring(9);
                }
                else if (s1.startsWith("From: "))
                {
                    currentFrom = s1.substring(6);
                }
                else if (s1.startsWith("Date: "))
                {
                    currentDate = s1.substring(6);
                }
            }
            l.add(s1);
        }
        return l;
    }

    /**
     * reads the headers of a message and returns its subject, from, to, date and SPAMWARS-WM-ID values.
     * 
     * @param num
     *            int
     * @throws java.io.IOException
     */
    public HashMap<String, String> topCmd(int num) throws java.io.IOException
    {
        sendCommand("TOP " + num + " 0");
        HashMap<String, String> map = new HashMap<String, String>();

        String rinject = "SPAMWARS-WM-ID:";

        for (String s1; (s1 = read()) != null;)
        {
            if (".".equals(s1))
            {
                break;
            }
            if (s1.startsWith("Subject: "))
            {
                map.put("subject", s1.substring(9));
            }
            else if (s1.startsWith("From: "))
            {
                map.put("from", s1.substring(6));
            }
            else if (s1.startsWith("To: "))
            {
                map.put("to", s1.substring(4));
            }
            else if (s1.startsWith("Date: "))
            {
                map.put("date", s1.substring(6));
            }
            else if (s1.startsWith(rinject))
            {
                map.put("SPAMWARS-WM-ID", s1.substring(rinject.length()).trim());
            }
        }
        return map;
    }

    /**
     * use this method to extract only headers.
     * 
     * 
     * @param num
     *            int
     * @param file
     *            File
     * @throws java.io.IOException
     */
    public void topCmd(int num, File file) throws java.io.IOException
    {
        sendCommand("TOP " + num + " 0");
        PrintWriter output = new PrintWriter(new FileOutputStream(file));
        boolean inHeader = true;
        int size = 0;
        int nbLines = 0;

        for (String s1; (s1 = read()) != null;)
        {
            if (".".equals(s1))
            {
                break;
            }
            if (inHeader)
            {
                if (s1.trim().length() == 0)
                {
                    inHeader = false;
                }
                else if (s1.startsWith("Subject: "))
                {
                    currentSubject = s1.substring(9);
                }
                else if (s1.startsWith("From: "))
                {
                    currentFrom = s1.substring(6);
                }
                else if (s1.startsWith("Date: "))
                {
                    currentDate = s1.substring(6);
                }
            }
            output.println(s1);
            size += s1.length() + 1;
            nbLines++;
        }
        output.flush();
        output.close();
        if (trace != null)
        {
            trace.println("Message " + num + " : header " + nbLines + " lines (" + size + " bytes)");
        }
    }

    /**
     * return a list of the header lines read, continuation lines being appended to their header...
     * 
     * @param num
     *            int
     * @throws java.io.IOException
     */
    public java.util.ArrayList<String> topCmdList(int num) throws java.io.IOException
    {
        sendCommand("TOP " + num + " 0");
        ArrayList<String> list = new ArrayList<String>();

        StringBuilder sb = null;
        for (String s1; (s1 = read()) != null;)
        {
            if (".".equals(s1))
            {
                break;
            }
            if (sb == null)
            {
                sb = new StringBuilder(s1);
            }
            else if (s1.startsWith(" ") || s1.startsWith("\t"))
            {
                sb.append(s1);
            }
            else
            {
                if (sb != null && sb.length() > 0)
                {
                    list.add(sb.toString());
                }
                sb = new StringBuilder(s1);
            }
        }
        if (sb != null && sb.length() > 0)
        {
            list.add(sb.toString());
        }
        return list;
    }

    /**
     * retrieves a message and saves it into the given file...
     * 
     * @param num
     * @param file
     * @throws IOException
     */
    public void retrCmd(int num, File file) throws java.io.IOException
    {
        // reseting user information for mail being processed
        currentDate = null;
        currentFrom = null;
        currentSubject = null;
        String s = sendCommand("RETR " + num);
        PrintWriter output = new PrintWriter(new FileOutputStream(file));
        int size = 0;
        int nbLines = 0;
        int pages = 0;
        pauseTrace = true;
        boolean inHeader = true;
        for (; (s = read()) != null;)
        {
            if (".".equals(s))
            {
                break;
            }
            if (s.startsWith("."))
            {
                s = s.substring(1);
            }
            if (inHeader)
            {
                if (s.trim().length() == 0)
                {
                    inHeader = false;
                }
                else if (s.startsWith("Subject: "))
                {
                    currentSubject = s.substring(9);
                }
                else if (s.startsWith("From: "))
                {
                    currentFrom = s.substring(6);
                }
                else if (s.startsWith("Date: "))
                {
                    currentDate = s.substring(6);
                }
            }
            output.println(s);
            size += s.length() + 1;
            nbLines++;
            pages++;
            // notify the mail accounts periodically while reading long messages
            if (mailAccounts != null && pages > 1000)
            {
                mailAccounts.notifyRead();
                pages = 0;
            }
        }
        pauseTrace = false;
        output.flush();
        output.close();
        if (trace != null)
        {
            trace.println("Message " + num + " : " + nbLines + " lines (" + size + " bytes)");
        }
    }

    /**
     * marks the given message as deleted on the server...
     * 
     * @throws IOException
     */
    public void deleteCmd(int num) throws java.io.IOException
    {
        sendCommand("DELE " + num);
    }

    public void purgeAll(ArrayList<String> uid) throws IOException
    {
        Iterator<String> it = uidlMap.keySet().iterator();
        while (it.hasNext())
        {
            String uidl = (String) it.next();
            // the 'number' is just the sequence number amongst a given pop
            // session
            int num = uidlMap.get(uidl).intValue();
            deleteCmd(num);
            uid.add(uidl);
            swlog.info("delete msg " + num + " (" + uidl + ") received at " + ma.getEmail());
        }
    }

    public void purgeMailerDaemon(ArrayList<String> uid) throws IOException
    {
        Iterator<String> it = uidlMap.keySet().iterator();
        while (it.hasNext())
        {
            String uidl = (String) it.next();
            // the 'number' is just the sequence number amongst a given pop
            // session
            int num = uidlMap.get(uidl).intValue();
            HashMap<String, String> map = topCmd(num);
            if (mailAccounts.isFromMailerDaemon(map.get("from")))
            {
                deleteCmd(num);
                uid.add(uidl);
                swlog.info("delete msg " + num + " (" + uidl + ") from: " + (String) map.get("from") + " ["
                        + (String) map.get("subject") + "] received on " + (String) map.get("date") + " at " + ma.getEmail());
            }
        }
    }

    public void purgeList(HashMap<String, String> deleteAddresses, ArrayList<String> uid) throws IOException
    {
        Iterator<String> it = uidlMap.keySet().iterator();
        while (it.hasNext())
        {
            String uidl = (String) it.next();

            // the 'number' is just the sequence number amongst a given pop
            // session
            int num = uidlMap.get(uidl).intValue();
            HashMap<String, String> map = topCmd(num);

            // if from address is in the delete list then remove message
            if (deleteAddresses.get(map.get("from")) != null)
            {
                deleteCmd(num);
                uid.add(uidl);
                swlog.info("delete msg " + num + " (" + uidl + ") from: " + (String) map.get("from") + " ["
                        + (String) map.get("subject") + "] received on " + (String) map.get("date") + " at " + ma.getEmail());
            }
        }
    }

    /**
     * entry point used to read again messages newer than a given instant...
     * 
     * @param minTime
     *            the instant used as minimum range. messages prior to this date are not affected by this
     *            method.
     * 
     * @throws IOException
     * 
     * @return the number of messages re-queued
     */
    public int readAgainFromTime(long minTime) throws java.io.IOException
    {
        SimpleDateFormat sdf = new MailDateFormat();
        Date d = new Date(minTime);
        swlog.info("readAgainFromTime: " + sdf.format(d));
        ArrayList<String> uidlToReadAgain = new ArrayList<String>();
        Iterator<String> it = uidlMap.keySet().iterator();
        while (it.hasNext())
        {
            String uidl = (String) it.next();
            // the 'number' is just the sequence number amongst a given pop
            // session
            int num = uidlMap.get(uidl).intValue();
            HashMap<String, String> map = topCmd(num);
            String dateHeader = (String) map.get("date");
            if (dateHeader == null) // Preventing Null Pointer Exception
            {
                continue;
            }
            boolean re_read = false;
            try
            {
                Date date = sdf.parse(dateHeader);
                if (date == null)
                {
                    swlog.info("date " + num + " ( " + dateHeader + " ) unparsable...");
                    // could be better to read again...
                    re_read = true;
                }
                else if (date.getTime() > minTime)
                {
                    re_read = true;
                    swlog.info(num + " is newer : " + dateHeader);
                }

                if (re_read)
                {
                    uidlToReadAgain.add(uidl);
                }

            }
            catch (Exception e)
            {
                swlog.error("on message " + num + " (" + uidl + ")", e);
            }
        }
        for (int i = 0; i < uidlToReadAgain.size(); i++)
        {
            String uidl = (String) uidlToReadAgain.get(i);
            map.remove(uidl);
        }
        // purge table for these messages and give processor a chance to
        // process them again..
        mailAccounts.removeUidls(ma.getEmail(), uidlToReadAgain);
        return uidlToReadAgain.size();
    }

    /**
     * used to test POP functionnalities
     */
    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            syntax();
            return;
        }
        File popTrace = null;
        FileOutputStream osTrace = null;
        MailAccount ma = new MailAccount();
        ma.setPort(110);
        String file = null;
        boolean debug = false;
        boolean quiet = false;
        boolean checkOnly = false;

        String from = null;
        // harvest arguments
        for (int i = 0; i < args.length; i++)
        {
            if ("-h".equals(args[i]) && i < args.length - 1)
            {
                ma.setHost(args[++i]);
            }
            else if ("-u".equals(args[i]) && i < args.length - 1)
            {
                ma.setUser(args[++i]);
            }
            else if ("-p".equals(args[i]) && i < args.length - 1)
            {
                ma.setPassword(args[++i]);
            }
            else if ("-f".equals(args[i]) && i < args.length - 1)
            {
                file = args[++i];
            }
            else if ("-from".equals(args[i]) && i < args.length - 1)
            {
                from = args[++i];
            }
            else if ("-port".equals(args[i]) && i < args.length - 1)
            {
                ma.setPort(Integer.parseInt(args[++i]));
            }
            else if ("-d".equals(args[i]))
            {
                debug = true;
                ma.setDebugLevel(1);
            }
            else if ("-ssl".equals(args[i]))
            {
                ma.setSsl(true);
            }
            else if ("-q".equals(args[i]))
            {
                quiet = true;
            }
            else if ("-c".equals(args[i]))
            {
                checkOnly = true;
            }
            else if ("-secured".equals(args[i]))
            {
                ma.setSecuredAuth(true);
            }
            else if ("-?".equals(args[i]))
            {
                syntax();
                return;
            }
        }
        if (file == null)
        {
            file = ma.getUser() + "@" + ma.getHost() + ".lst";
        }
        else if ("-".equals(file))
        {
            file = null;
        }

        try
        {
            PopClient pop = new PopClient(null, ma, file, debug, new PrintWriter(System.err, true));
            if (debug)
            {
                popTrace = File.createTempFile("dbg-popgw", ".eml");
                popTrace.deleteOnExit();
                osTrace = new FileOutputStream(popTrace);
                pop.setDebugOut(new java.io.PrintStream(osTrace));
                pop.setDebug(true);
            }
            pop.connect();
            pop.logon();

            System.out.println(ma.toStringClear() + " connected");

            if (checkOnly)
            {
                int[] st = pop.statCmd();
                System.out.println(st[0] + " message on server");
                pop.close();
                return;
            }
            int[][] list = pop.listCmd(null);
            for (int i = 0; i < list.length; i++)
            {
                System.out.println("Message " + list[i][0] + " (" + list[i][1] + " bytes)");
            }
            pop.close();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            if (debug)
            {
                try
                {
                    osTrace.flush();
                    osTrace.close();
                    BufferedReader br = new BufferedReader(new FileReader(popTrace));
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        System.err.println(line);
                    }
                    popTrace.delete();
                }
                catch (Exception ignore)
                {
                    ignore.printStackTrace();
                }
            }
        }
    }

    private static void syntax()
    {
        System.err
                .println("<-h host>[-port port]<-u user><-p password>[-ssl][-secured][-c (check)][-q (quiet)][-d (debug)]");
    }
}
