package zenvizo.jms.client;

import zenvizo.jms.FSAdmin;
import zenvizo.jms.server.conf.ServerDefinition;

/**
 * Fetches and prints the server definition through FSAdmin
 *
 **/
public class Jndi {

  /**
   * Fixed host, port and name are passed to FSAdmin.
   */
  public static void main( String[] args ) throws Exception {
    FSAdmin adm = new FSAdmin( "localhost", 11099, "jeefs" );
	ServerDefinition sd = adm.getServerDefinition();
	System.err.println( "ServerDefinition " + sd );
  }
}
