/*
 * Handles asynchronous delivery for receive-async actions: each message is printed through
 * Jms.printMessage and recorded under the receiver's id.
 */
package zenvizo.jms.client;

import java.util.Map;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Listener
 * Async listener
 *
 **/
public class Listener implements MessageListener {
  String  ident;
  Map     messages;
  String  fileName;
  
  Listener( String id, Map mes, String file ) {
    ident    = id;
    messages = mes;
    fileName = file;
  }

  @Override
  public void onMessage( Message msg ) {
    System.err.println( "LISTENER:" + ident );
    try {
      System.out.println( Jms.printMessage( msg, fileName ) );
    } catch( Exception x ) {
  	  x.printStackTrace();
    }
    // Stored even when printing failed, so a later ack can still find it.
    messages.put( ident, msg );
  }
}
