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
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zenvizo.util.HexaBytes;
import zenvizo.util.MailAccount;
import zenvizo.util.StringParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// pop3 checker with file of handled uids
// cf. MailReader
//
public class Pop3Checker {
  private static Log log4j = LogFactory.getLog(zenvizo.jms.gw.MailReader.class);


  private BufferedReader in;
  private PrintWriter out;
  private PrintWriter outFile;
  private Socket socket;
  private boolean debug;
  
  // Fichier pour memoriser les messages deja traite (identifies par leur ids)
  File statusFile;
  HashMap<String, String> map = new HashMap<String, String>();

  PrintWriter debugWriter = new PrintWriter(System.err, true);
  FileLock lock; 
  SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
  FileChannel channel;

  MailAccount ma;

  public Pop3Checker() {
  }
  
  public Pop3Checker(MailAccount ma, String file, boolean debug, PrintWriter pw) throws IOException {
    this.ma = ma;
    this.debug = debug;
    this.debugWriter = pw;
    statusFile = new File(file);
  }

  public void initialize() throws IOException {
    File lockfile = new File(statusFile.getParentFile(), statusFile.getName() + ".lck");
    channel = new RandomAccessFile(lockfile, "rw").getChannel(); 
    long t0 = System.currentTimeMillis();
    // Up to 50 tries with 100 ms pauses, about 5 s in all, to get the lock file. Another process
    // holding it makes tryLock return null, which is then handled the same way as a lock held in
    // this JVM.
    for (int i=0; i < 50; i++) {
      try {
	      lock = channel.tryLock();
	      if (lock == null) {
            throw new OverlappingFileLockException();
        }
	      log4j.debug("file " + statusFile.getName() + " locked");
	      break;
      }
	    catch (OverlappingFileLockException e) {
        if (debug) {
            debugWriter.println("Pop3Checker: " + Thread.currentThread().getName() + " " + sdf.format(new Date())
                + " : file " + statusFile.getName() + " is already locked");
        }
        try {
          Thread.currentThread().sleep(100);
        }
        catch (InterruptedException e1) {
          e1.printStackTrace();
        }
	    }
    }
    // verrou toujours pris apres 50 essais : on abandonne
    if (lock == null) {
      throw new IllegalStateException("file " + statusFile.getName() +
                                      " is still locked after " +
                                      (System.currentTimeMillis() - t0) + " ms");
    }
    log4j.debug("lock " + statusFile.getName() + " acquired in " + (System.currentTimeMillis() - t0) + " ms");

    if (statusFile.exists()) {
      BufferedReader br = new BufferedReader(new FileReader(statusFile));
      String line;
      // Each line of the status file is the uid of a message already handled. The map is used only
      // to test whether a uid is present.
      while ((line = br.readLine()) != null) {
        map.put(line, line);
      }
      br.close();
    }

    // connection pop
    log4j.debug("connecting to " + ma.getHost() + "," + ma.getPort());
    if (ma.isSsl()) {
      SocketFactory socketFactory = SSLSocketFactory.getDefault();
      socket = socketFactory.createSocket(ma.getHost(), ma.getPort());
      SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
      sslParams.setEndpointIdentificationAlgorithm("HTTPS");
      ((SSLSocket) socket).setSSLParameters(sslParams);
    }
    else {
      socket = new Socket(ma.getHost(), ma.getPort());
    }
    // Without a read timeout, a server that stops answering would block readLine forever while the
    // lock is still held.
    socket.setSoTimeout(4 * 60 * 1000);  // 4 minutes

    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

    popAuth(ma);

    // Opened in append mode with auto-flush, so each uid written by update reaches the file at
    // once and survives a later failure.
    outFile = new PrintWriter(new BufferedOutputStream(new FileOutputStream(statusFile, true)), true);

  }

  // retourne les messages non encore traites (numero -> uid)
  //
  public Map<Integer, String> process() throws IOException {
    LinkedHashMap<Integer, String> list = new LinkedHashMap<Integer, String>();
    // The UIDL listing has one "number uid" line per message and ends with a line holding only
    // ".".
    sendCommand("UIDL", true); // uidl
    List v = new ArrayList();
    int nb = 0;
    for (String s; (s = in.readLine()) != null && !".".equals(s);) {
      nb++;
      StringParser sp = new StringParser(s);
      String num = sp.nextToken();
      String uidl = sp.nextToken();
      // Only uids not present in the status file are returned. The LinkedHashMap keeps the
      // server's order.
      if (map.get(uidl) == null) {
        list.put(Integer.parseInt(num), uidl);
      }
    }
    log4j.debug("[ " + nb + " uidl read]");
    // process ends the POP session itself, and socket is set to null so that close does not send
    // QUIT a second time.
    sendCommand("QUIT");
    in.close();
    out.close();
    socket.close();
    socket = null;
    return list;
  }

  /**
   * Records a uid as handled, so later runs skip it. It needs initialize to have been called
   * first.
   */
  public void update(String uidl) throws IOException {
    log4j.debug("update " + uidl);
    outFile.println(uidl);
  }

  public void close() throws IOException {
    log4j.debug("close");
    try {
      if (socket != null) {
        try {
          sendCommand("QUIT");
          in.close();
          out.close();
        }
        catch (Exception ignore) {}
        try {
          socket.close();
        }
       catch (Exception ignore) {}
      }
      try {
        outFile.close();
      }
      catch (Exception ignore) {}
    }
    finally {
      if (lock != null) {
        try {
          lock.release();
          lock = null;
          log4j.debug("file " + statusFile.getName() + " unlocked");
        }
        catch (Exception e) {
          log4j.debug("unable to release lock for file " + statusFile.getName(), e);
          e.printStackTrace();
        }
      }
      try {
        channel.close();
      }
      catch (Exception e) {}
    }
  }

  /**
   * Send a command to the POP server followed by a CR/LF sequence.
   *
   * @param   command    The command to send.
   */
  private void sendCommand(String command)
      throws IOException {
    sendCommand(command, true);
  }

  /**
   * Send a command; if showAnswer, read the reply and fail on "-ERR".
   */
  private void sendCommand(String command, boolean showAnswer)
      throws IOException {
    if (debug) {
      // In the debug trace the password is hidden by one star per character after "PASS ".
      if (command.startsWith("PASS ")) {
        int nbstar = 0;
        for (int i = 5; i < command.length(); i++) {
          nbstar++;
        }
        String s = "PASS ";
        for (int i = 0; i < nbstar; i++) {
          s += "*";
        }
        log4j.debug("p3c: --> " + s);
      }
      else {
        log4j.debug("p3c: --> " + command);
      }
    }
    out.print(command + "\r\n");
    out.flush();

    if (showAnswer) {
      String answer = in.readLine();
      if (debug) {
        log4j.debug("p3c: <-- " + answer);
      }
      // A null reply means the server closed the connection. Both that and "-ERR" stop the command
      // with an IOException.
      if (answer == null || answer.toLowerCase().startsWith("-err")) {
        throw new IOException(answer != null ? answer : "read null");
      }
    }
  }

  public static void main(String args[])
      throws Exception {
    MailAccount ma = new MailAccount();
    ma.setPort(110);
    String file = null;
    boolean debug = false;
    for (int i = 0; i < args.length; i++) {
      if ("-h".equals(args[i]) && i < args.length - 1) {
        ma.setHost(args[++i]);
      }
      else if ("-u".equals(args[i]) && i < args.length - 1) {
        ma.setUser(args[++i]);
      }
      else if ("-p".equals(args[i]) && i < args.length - 1) {
        ma.setPassword(args[++i]);
      }
      else if ("-f".equals(args[i]) && i < args.length - 1) {
        file = args[++i];
      }
      else if ("-port".equals(args[i]) && i < args.length - 1) {
        ma.setPort(Integer.parseInt(args[++i]));
      }
      else if ("-d".equals(args[i])) {
        debug = true;
      }
      else if ("-ssl".equals(args[i])) {
        ma.setSsl(true);
      }
      else if ("-secured".equals(args[i])) {
        ma.setSecuredAuth(true);
      }
    }
    if (file == null) {
      file =  ma.getUser() + "@" + ma.getHost() + ".lst";
    }

    long t0 = System.currentTimeMillis();
    Pop3Checker pop = new Pop3Checker(ma, file, debug, new PrintWriter(System.err, true));
    pop.initialize();
    Map<Integer, String> map = pop.process();
    pop.close();

    for (Iterator<Integer> it = map.keySet().iterator(); it.hasNext(); ) {
      Integer in = it.next();
      System.out.println("Read message " + in.intValue() + " (uid " + map.get(in) + ")");
    }

    System.out.println("Make messages list (" + map.size() + ") in " + (System.currentTimeMillis() - t0) + " ms.");

  }

  ////////////////////////////////////////////////////////////////////////////////

  private void popAuth(MailAccount ma) throws IOException {
    String s = in.readLine();
    if (debug) {
      log4j.debug("p3c: <-- " + s);
    }
    if (s == null || !s.toLowerCase().startsWith("+ok")) {
      throw new IOException("pop-server prompt error : wait for '+ok', received [" + s + "]");
    }
    String timestamp = null;
    // An APOP challenge is the "<...>" part of the greeting, taken with its brackets, for example
    // "<1.2@h>". It is used only when '<' is not the first character.
    int open = s.indexOf('<');
    int close = s.indexOf('>');
    if (open > 0 && close > open) {
      timestamp = s.substring(open, close + 1);
    }
    if (!ma.isSecuredAuth()) {
      sendCommand("USER " + ma.getUser());
      sendCommand("PASS " + ma.getPassword());
    }
    else if (timestamp == null){
      log4j.debug("APOP challenge is null");
      if (!ma.isSsl()) {
        throw new IOException("pop-server does not offer APOP authentication, received [" + s + "]");
      }
      sendCommand("USER " + ma.getUser());
      sendCommand("PASS " + ma.getPassword());
    }
    else {
      // APOP sends the MD5 of the challenge followed by the password, so the password itself never
      // goes over the connection.
      String msg = timestamp + ma.getPassword();
      sendCommand("APOP " + ma.getUser() + " " +
                  HexaBytes.MD5Digest(msg));
    }
  }
}
