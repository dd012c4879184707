package zenvizo.jms.gw;

/**
 * JeeFS JMS gateway shutdown hook - to be invoked if gateway is not closed properly
 *
 **/
class JmsGWShutdownHook extends Thread
{
  JmsGateway gw;

  JmsGWShutdownHook(JmsGateway g)
  {
    gw = g;
  }

  public void run()
  {
    try
    {
      // Closes the gateway at JVM exit; errors are ignored because shutdown continues regardless.
      gw.close();
    }
    catch (Exception e){}
  }
}
