package zenvizo.jms.gw;

import java.io.File;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import zenvizo.jms.Delegate;
import zenvizo.jms.MailMessage;
import zenvizo.jms.MessageLimiter;

/**
* Description: this generic class can be used for creating JMS client inside the JmsGateway.
* It implements MessageListener interface, to be invoked asynchronously when a new message is
* ready, and MessageLimiter interface to limit the number of messages read from the messaging
* provider at the same time.
*
**/
public abstract class JmsClient extends AbstractClient implements javax.jms.MessageListener, MessageLimiter
{
  // messages type known by JeeFS
  public static final String msgType[] = {"zenvizo.jms.FSTextMessage","zenvizo.jms.FSBytesMessage","zenvizo.jms.FSStreamMessage","zenvizo.jms.FSObjectMessage","zenvizo.jms.FSMapMessage"};
  /**
   * Reused for every transfer to format elapsed time; the Calendar instance is shared with any
   * concurrent onMessage calls.
   */
  Calendar c = Calendar.getInstance();
  // max number of message the JmsClient can handle at the same time
  int maxMessages = 16;


  /**
   * create a JmsClient for the gw gateway
   * @param gw GatewayDefinition object
   */
  public JmsClient(GatewayDefinition gw)
  {
    super(gw);
  }

  /**
   * return the JMS type of client
   * @return the message type
   */
  abstract String getMessageType();

  /**
   * return the client name if any
   * @return the client name
   */
  abstract String getClientName();

  /**
   * send a message to the Jee System, using protocol defined in the GatewayDefinition
   * @return return true if message has been sent (acknowledgement if required), false otherwise. If false is returned, this means
   *         that message has to be resent so no acknowledgement of the message is done in the JmsClient.onMessage() method.
   */
   abstract boolean sendMessage(javax.jms.Message msg) throws zenvizo.jms.gw.FatalException;

   abstract void log(String action, Exception e, String info, String cause);

  /**
   * MessageLimiter implementation
   */
  public int getMaxMessages() {return maxMessages;}

  /**
   * MessageListener implementation, called by the JMS provider when a message has been received
   * @param msg the Message
   */
  public void onMessage(final javax.jms.Message msg)
  {
    if (_debug_) debugWriter.println("==> JmsClient: '"+getClientName()+"' onMessage("+(msg!=null?msg.getClass().getName():"null")+")");
    long t = System.currentTimeMillis();
    // The transfer id combines this client's hash code with the receive time, e.g.
    // "12345-1700000000000".
    TxFile f = new TxFile(hashCode()+"-"+t);
    try
    {
      // Properties are copied as strings; a failure on any property silently stops the copy,
      // leaving the properties read so far.
      Enumeration en = msg.getPropertyNames();
      while (en.hasMoreElements())
      {
        String k = (String)en.nextElement();
        Object v = msg.getObjectProperty(k);
        f.getProperties().put(k, v.toString());
      }
    }
    catch (Exception ignore) {}
    try
    {
      // When the peer cannot connect, the listener is stopped so that the provider stops
      // delivering messages that could not be forwarded; the message is not acknowledged.
      if (!peer.connect(f))
      {// not connected, stop
        stopConnection(); // stop the client to stop receiving messages
        if (_debug_) debugWriter.println("JmsClient: stopConnection because peer didn't connect");
        return;
      }
    }
    catch (FatalException e)
    {
      if (_debug_) e.printStackTrace(debugWriter);
      stopConnection(); // stop the client to stop receiving messages
      return;
    }
    try
    {
      f.setName(msg.getStringProperty("FileName"));
      f.setRemoteDate(msg.getJMSTimestamp());
      f.setMsg(msg);
      if (_debug_) debugWriter.println("==> '"+getClientName()+"' received "+msg.getClass().getName()+" '"+f.getName()+"' - send using "+peer.getType().toUpperCase());
      // For JMS-to-JMS transfers, acknowledging only after sendMessage returns true leaves a false
      // result unacknowledged so that the message is redelivered.
      if (peer instanceof JmsClient)
      {
        if (((JmsClient)peer).sendMessage(msg))
        {
            msg.acknowledge();
            if (logTransfert)
            {
                t = System.currentTimeMillis()-t;
                c.setTimeInMillis(t);
                // HOUR_OF_DAY minus 1 treats the elapsed milliseconds as a time in a zone one hour
                // ahead of UTC, e.g. 1500 ms gives "0:0:1:500"; in other zones the hour field is
                // off.
                String time = (c.get(c.HOUR_OF_DAY)-1)+":"+c.get(c.MINUTE)+":"+c.get(c.SECOND)+":"+c.get(c.MILLISECOND);
                log(peer.getType(),null,"put",f.getName()+" ("+f.getSize()+" bytes) in "+time);
            }
        }
        return;
      }
      /*************************************************
      *   transfert to HTTP or FILE or MAIL protocol   *
      *************************************************/
      boolean sendDone = false;
      if (msg instanceof javax.jms.TextMessage)
      {// message properties travel in f, the body is sent as bytes
        String txtMsg = ((javax.jms.TextMessage)msg).getText();
        byte[] buff;
        String charset = null;
        try
        {// encoding set on the message ?
          charset = msg.getStringProperty("Charset");
        }
        catch (Exception ignore) {}
        // Without a Charset property the platform default encoding is used; an unknown charset
        // also falls back to it.
        if (charset == null) buff = txtMsg.getBytes();
        else
        {
          try
          {
            buff = txtMsg.getBytes(charset);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            buff = txtMsg.getBytes();
          }
        }
        f.setSize(buff.length);
        sendDone = peer.sendMessage(buff, f);
      }
      else if ((msg instanceof javax.jms.BytesMessage) || (msg instanceof javax.jms.StreamMessage))
      {// body content is available as a File
        // The body is spooled to a temporary file, which is deleted after the send whether or not
        // it succeeded.
        File path = (File)Delegate.getContent(msg);
        f.setSize(path.length());
        sendDone = peer.sendMessage(path, f);
        path.delete(); // deleting tmp file
      }
      else if (msg instanceof javax.jms.ObjectMessage)
      {// mail or other object
        Object o = ((javax.jms.ObjectMessage)msg).getObject();
        if (o instanceof zenvizo.jms.MailMessage)
        {
          ((MailMessage)o).setMsg(msg);
          sendDone = peer.sendMessage((MailMessage)o, (Properties)null);
        }
        else
        {// serialization
          byte[] buff = Delegate.getBodyBytes(msg);
          f.setSize(buff.length);
          sendDone = peer.sendMessage(buff, f);
        }
      }
      else if (msg instanceof javax.jms.MapMessage)
      {// map body as text
        String txt = Delegate.getBodyString(msg);
        byte[] buff;
        String charset = null;
        try
        {// encoding set on the message ?
          charset = msg.getStringProperty("Charset");
        }
        catch (Exception ignore) {}
        if (charset == null) buff = txt.getBytes();
        else
        {
          try
          {
            buff = txt.getBytes(charset);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            buff = txt.getBytes();
          }
        }
        f.setSize(buff.length);
        sendDone = peer.sendMessage(buff, f);
      }

      if (sendDone)
      {
        // Peers that acknowledge by themselves must not be acknowledged twice here.
        if (!peer.isSelfAcknowledge()) msg.acknowledge();
        if (logTransfert)
        {
            t = System.currentTimeMillis()-t;
            c.setTimeInMillis(t);
            String time = (c.get(c.HOUR_OF_DAY)-1)+":"+c.get(c.MINUTE)+":"+c.get(c.SECOND)+":"+c.get(c.MILLISECOND);
            logRecord.fill("info","JmsGateway."+peer.getType());
            logRecord.addField("put",f.getName()+" ("+f.getSize()+" bytes) in "+time);
            logWriter.print(logRecord);
            logWriter.flush();
        }
      }
      // Any successful pass, even one where the send returned false, clears the error state.
      inError = false;
    }
    catch (zenvizo.jms.gw.FatalException x)
    {
      // Only the first failure in a run records errorTime and errorCause, so they show when the
      // outage began.
      if (!inError)
      {
        inError = true;
        errorTime = System.currentTimeMillis();
        errorCause = x.getMessage();
      }
      if (_debug_) x.printStackTrace(debugWriter);
      log("jms",x,"receive",msg.getClass().getName());
    }
    catch (java.io.IOException x)
    {
      if (!inError)
      {
        inError = true;
        errorTime = System.currentTimeMillis();
        errorCause = x.getMessage();
      }
      if (_debug_) x.printStackTrace(debugWriter);
      log("jms",x,"receive",msg.getClass().getName());
    }
    catch (javax.jms.JMSException x)
    {
      if (!inError)
      {
        inError = true;
        errorTime = System.currentTimeMillis();
        errorCause = x.getMessage();
      }
      if (_debug_) x.printStackTrace(debugWriter);
      log("jms",x,"receive",msg.getClass().getName());
    }
    if (_debug_) debugWriter.println("==> END ON_MESSAGE "+Thread.currentThread().getName());
  }
}
