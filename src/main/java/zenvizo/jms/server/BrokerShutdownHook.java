package zenvizo.jms.server;

/**
 * JeeFS broker shutdown hook - stops the broker when the JVM exits
 *
 **/
class BrokerShutdownHook extends Thread
{
  /**
   * Set once by the constructor and read only when the hook runs.
   */
  FSBroker broker;

  BrokerShutdownHook(FSBroker b)
  {
    broker = b;
  }

  public void run()
  {
    try
    {
      // Stops the broker at JVM exit; errors are ignored because shutdown continues regardless.
      broker.shutdown();
    }
    catch (Throwable e){}
  }
}
