/*
 * Runs a scripted JMS point-to-point session. It reads an XML action file, converts it into an
 * ActionList and executes each action in order against a single queue connection. Actions that
 * build objects (session, queue, receiver, sender) store them in objects under the action's id.
 * Later actions find them again through their link and sub-link ids, so a script must connect and
 * create a session before it creates queues, receivers or senders. Received messages are kept per
 * receiver id in messages until an ack action removes and acknowledges them.
 */
package zenvizo.jms.client;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.rmi.Naming;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;

import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;

/**
 * JmsQueue
 * Client that connects to a Jms server and
 * send/receive messages.
 *
 **/
public class JmsQueue {
  // Test
  static int count = 1;

  /**
   * Set only by connect. Session, receive and close actions use it, so a script must run connect
   * before any of them.
   */
  QueueConnection connection;
  /**
   * Maps action ids to the sessions, queues, receivers and senders they created; reusing an id
   * replaces the earlier object.
   */
  HashMap     objects;
  /**
   * Receiver id mapped to the last message received on it. It is synchronized because Listener
   * callbacks write to it from the provider's delivery threads while the script thread reads and
   * removes entries.
   */
  Map         messages = Collections.synchronizedMap( new HashMap() );

  public JmsQueue( String[] args ) throws Exception {
    // The script defaults to queue.xml in the working directory when no argument names one.
    String file = "queue.xml";
    if( args.length > 0 ) {
      file   = args[0];
    }
    objects = new HashMap();
    try {
  	  process( file );
    } catch( Exception x ) {
      if( connection != null ) {
        try {
          connection.close();
        } catch( Exception xx ) {
        }
      }
    }
  }

  void process( String file ) throws Exception {
    XMLJava conv   = new XMLJava();
  	byte[] cont    = FileContent.getContent( file );
  	ActionList al  = new ActionList();
    // Fills al from the XML bytes; when the script defines no actions, getAction gives null and
    // nothing runs.
    conv.convert( cont, al );
    Action[] action = al.getAction();
    if( action == null )
      return;

    for( int i=0; i<action.length; i++ ) {
  		String type = action[i].getType();
      // Actions marked not to execute are logged and skipped without touching any state.
      if( action[i].getExecute() == false ) {
        System.err.println( "Skip:" + type );
        continue;
      }
      System.err.println( "Execute:" + type );
  		try {
  			if( "exit".equals( type ) ) {
          // Stops the script at once; later actions, including any close, are not run.
          break;
        } else if( "connect".equals( type ) ) {
          connect( action[i] );
        } else if( "queue".equals( type ) ) {
          queue( action[i] );
        } else if( "session".equals( type ) ) {
          session( action[i] );
        } else if( "receiver".equals( type ) ) {
          receiver( action[i] );
        } else if( "sender".equals( type ) ) {
          sender( action[i] );
        } else if( "send".equals( type ) ) {
          send( action[i] );
        } else if( "receive".equals( type ) ) {
          receive( action[i], false );
        } else if( "receive-async".equals( type ) ) {
  				receive( action[i], true );
        } else if( "ack".equals( type ) ) {
          acknowledge( action[i] );
        } else if( "commit".equals( type ) ) {
          commit( action[i] );
        } else if( "rollback".equals( type ) ) {
          rollback( action[i] );
        } else if( "recover".equals( type ) ) {
          recover( action[i] );
        } else if( "close".equals( type ) ) {
  				  close( action[i] );
        } else if( "sleep".equals( type ) ) {
          sleep( action[i] );
        } else if( "delete".equals( type ) ) {
          delete( action[i] );
        } else if( "browse".equals( type ) ) {
          browse( action[i] );
        } else {
          // Unknown types are logged but do not stop the script.
          System.err.println( "Bad Action : " + i  + " type:" + type );
        }
      } catch( Exception x ) {
        x.printStackTrace();
        // A failing action is printed and, unless it allows continuing on error, rethrown. That
        // ends the script and reaches the constructor's handler.
        if( action[i].getContinueOnError() == false )
          throw x;
  		}
    }
  }

  void connect( Action act ) throws Exception {
    String[] params = act.getParam();
    String url      = null;
    String user     = null;
    String pass     = null;
    String cliId    = null;

    System.err.println( "CONNECT:" + params.length );
    // Parameters are positional: 0 URL, 1 user, 2 password, 3 client id. Missing trailing ones
    // stay null, so two params give a user with a null password.
    for( int i=0; i<params.length; i++ ) {
      switch( i ) {
        case 0:
          url = params[i];
          break;
        case 1:
          user = params[i];
          break;
        case 2:
          pass = params[i];
          break;
        case 3 :	
      	  cliId = params[i];
      }
    }

    // The URL is resolved through the RMI registry, and the bound object must be a
    // QueueConnectionFactory or the cast fails.
    QueueConnectionFactory fact =
       (QueueConnectionFactory) Naming.lookup( url );
    if( user == null ) {
      connection = fact.createQueueConnection();
	} else {
      connection = fact.createQueueConnection( user, pass );
    }
    if( cliId != null ) {
      // JMS only accepts a client id before the connection is otherwise used, which is why it is
      // set right after creation.
      connection.setClientID( cliId );
    }
  }

  void session( Action act ) throws Exception {
    String[] params    = act.getParam();
  	boolean transacted = false;
  	int    ack         = QueueSession.AUTO_ACKNOWLEDGE;

    // Param 0 equal to transacted gives a transacted session, and param 1 equal to client switches
    // to client acknowledge. Other values keep the defaults, so {"x","client"} gives a
    // non-transacted client-acknowledge session.
    for( int i=0; i<params.length; i++ ) {
      switch( i ) {
        case 0:
          if( "transacted".equals( params[i] ) )
            transacted = true;
          break;
        case 1:
          if( "client".equals( params[i] ) ) {
            ack = QueueSession.CLIENT_ACKNOWLEDGE;
          }
          break;
      }
    }

    QueueSession ses = connection.createQueueSession( transacted, ack );
    objects.put( act.getId(), ses );
  }

  void queue( Action act ) throws Exception {
    String[] params = act.getParam();

    QueueSession ses = (QueueSession) objects.get( act.getLink() );
    Queue queue  = null;

    // Link must name a session created earlier. Param 0 tmp asks for a temporary queue; any other
    // value is used as the queue name.
    if( "tmp".equals( params[0] ) ) {
      queue = ses.createTemporaryQueue();
    } else {
      queue = ses.createQueue( params[0] );
    }
    objects.put( act.getId(), queue );
  }

  void browse( Action act ) throws Exception {
    String[] params = act.getParam();
	QueueSession ses = (QueueSession) objects.get( act.getLink() );
	Queue queue = (Queue) objects.get( act.getSubLink() );
	QueueBrowser brw = null;
	
	String sel = null;
	String fileName = null;
    // When params exist, param 0 is the message selector and param 1, if present, is the file name
    // handed to Jms.printMessage.
    if( params != null ) {
      sel      = params[0];
	  if( params.length > 1 )
        fileName = params[1];
	}

    if(  params != null ) {
    	brw = ses.createBrowser( queue, sel );
    } else {
    	brw = ses.createBrowser( queue );
    }
	Enumeration en = brw.getEnumeration();
	int i = 0;
	// Errors while walking the enumeration are printed and end the walk, but the count found so
	// far is still reported and the browser still closed.
	try {
		while( en.hasMoreElements() ) {
		    Message msg = (Message) en.nextElement();
		    System.out.println( Jms.printMessage( msg, fileName ) );
		    i++;
		}
	} catch( Exception x ) {
		x.printStackTrace();
	}
	System.err.println( "FOUND : " + i );
	brw.close();
  }

  void receiver( Action act ) throws Exception {
    String[] params = act.getParam();
    QueueSession   ses     = (QueueSession) objects.get( act.getLink() );
    Queue queue = (Queue) objects.get( act.getSubLink() );
    QueueReceiver sub = null;
    String sel = null;

    if( params != null ) {
      sel      = params[0];
	}

    // With params the receiver filters on the selector in param 0; without params it takes every
    // message.
    if( params != null ) {
    	sub = ses.createReceiver( queue, sel );
	} else {
    	sub = ses.createReceiver( queue );
    }
    objects.put( act.getId(), sub );
  }

  void sender( Action act ) throws Exception {
    QueueSession   ses    = (QueueSession) objects.get( act.getLink() );
    Queue queue = (Queue) objects.get( act.getSubLink() );
    QueueSender pub = ses.createSender( queue );
    objects.put( act.getId(), pub );
  }

  void receive( Action act, boolean async ) throws Exception {
    String[] params = act.getParam();
    QueueReceiver sub = (QueueReceiver) objects.get( act.getLink() );
    int          to = act.getTimeout();

    if( async == false ) {
      // Delivery only begins once the connection is started, so it is started before every
      // synchronous receive; JMS ignores a start on a running connection.
      connection.start();
      Message msg = null;
      // A timeout of 0 never blocks; any other value waits at most that many milliseconds. Either
      // way the result may be null, and it is still printed and stored.
      if( to == 0 ) {
        // Receive a message or return immediately
    	msg = sub.receiveNoWait();
      } else {
        msg = sub.receive( to );
      }
      String file = null;
      if( params != null ) {
        file = params[0];
      }
      System.out.println( Jms.printMessage( msg, file ) );    
      // Stored under the receiver's id so an ack action with the same link can acknowledge it; a
      // later receive on that receiver overwrites it.
      messages.put( act.getLink(), msg );
  	} else {
      String file = null;
  	  if( params != null ) {
  	    file = params[0];
      }
      // The listener is attached before the connection starts, so it gets messages from the first
      // delivery.
      sub.setMessageListener( new Listener( act.getLink(), messages, file ) );
      connection.start();
      // With a positive timeout the script thread waits that long. The listener stays attached
      // unless the action has a second param: {"out.txt","stop"} removes it after the wait, while
      // {"out.txt"} leaves it running.
      if( to > 0 ) {
        try {
          Thread.sleep( to );
        } catch( Exception x ) {
        }
        // Kill the asynch receive
        if( params != null && params.length > 1 ) {
          sub.setMessageListener( null );
        }
      }
    }
  }

  void sleep( Action act ) {
    int to = act.getTimeout();
    try {
      // Sleeps for the action's timeout in milliseconds; an interruption just ends the sleep
      // early.
      Thread.sleep( to );
    } catch( Exception x ) {
    }
  }

  void acknowledge( Action act ) throws Exception {
    // Removing the message lets it be acknowledged only once. In client-acknowledge mode JMS
    // acknowledges every message the session has consumed, not only this one.
    Message msg = (Message) messages.remove( act.getLink() );
    msg.acknowledge(); 
  }

  void commit( Action act ) throws Exception {
    QueueSession sess = (QueueSession) objects.get( act.getLink() );
    sess.commit();
  }

  void rollback( Action act ) throws Exception {
    QueueSession sess = (QueueSession) objects.get( act.getLink() );
    sess.rollback();
  }

  void recover( Action act ) throws Exception {
    QueueSession sess = (QueueSession) objects.get( act.getLink() );
    // Redelivers, from the first unacknowledged message, what the session consumed but did not
    // acknowledge.
    sess.recover();
  }

  void send( Action act ) throws Exception {
    String[] params   = act.getParam();
    String type       = null;
    QueueSession   sess  = (QueueSession) objects.get( act.getLink() );
    QueueSender    pub   = (QueueSender)  objects.get( act.getSubLink() );

    // Param 0 chooses the body. A one-character code T, B, M, O or S selects a generated body. Any
    // longer value is a file path whose bytes form a bytes message, so data.bin becomes type B
    // reading data.bin.
    type = params[0];
    String file = null;
    if( type.length() > 1 ) {
      type = "B";
      file = params[0];
    }

    Object o = null;
    if( "T".equals( type ) ) {
      // Generated bodies embed count, which is shared by all instances and grows once per T, M or
      // file-less B message.
      o = sess.createTextMessage( "Hello World! " + Integer.toString( count++ ) );
    } else if( "B".equals( type ) ) {
      BytesMessage bm = sess.createBytesMessage();
      if( file != null ) {
        BufferedInputStream in = new BufferedInputStream( new FileInputStream( file ) );
        int len = 0;
        byte[] buf = new byte[1024];
        // Copies the file in 1024-byte chunks until read returns -1; a 2500-byte file is written
        // as 1024, 1024 and 452 bytes.
        while( ( len = in.read( buf, 0, 1024 ) ) > 0 ) {
          bm.writeBytes( buf, 0, len );
        }
        in.close();
      } else {
        bm.writeBytes( new String( "Bytes Hello World! " + Integer.toString( count++ ) ).getBytes() );
      }
      o = bm;
    } else if( "M".equals( type ) ) {
      MapMessage bm = sess.createMapMessage();
      bm.setStringProperty( "NameValueSeparator", "\t" );
      bm.setString( "message", "Map Hello World!" );
      bm.setInt( "loop", count++ );
      o = bm;
    } else if( "O".equals( type ) ) {
      ObjectMessage bm = sess.createObjectMessage( new Date() );
      o = bm;
    } else if( "S".equals( type ) ) {
      StreamMessage bm = sess.createStreamMessage();
      bm.writeObject( new Date().toString() );
      o = bm;
    }

    String fileProp = "hello";
    // Param 1 sets the FileName property and param 2 sets MyProperty, with hello and dummy used
    // when they are absent.
    if( params.length > 1 ) {
      fileProp = params[1];
    }
    ((Message)o).setStringProperty( "FileName", fileProp );

    String myProp = "dummy";
    if( params.length > 2 ) {
      myProp = params[2];
    }
    ((Message)o).setStringProperty( "MyProperty", myProp );

    try {
      pub.send( (Message) o );
    } catch( Exception x ) {
      // In a transacted session a failed send rolls back the session's pending work before the
      // error is rethrown.
      if( sess.getTransacted() ) {
        sess.rollback();
      }
      throw x;
    }
  }

  void delete( Action act ) throws Exception {
    // Link must name a temporary queue made by a queue action with tmp.
    TemporaryQueue top = (TemporaryQueue) objects.get( act.getLink() );
    top.delete();
  }

  void close( Action act ) throws Exception {
    // A close without a link closes the whole connection, which in JMS also closes its sessions,
    // senders and receivers. The lookup below then runs with a null key.
    if( act.getLink() == null ) {
      System.err.println( "Close :" + connection );
      connection.close();
      // Should remove all others !!!!
    }
    Object target = objects.get( act.getLink() );
    System.err.println( "Close link :" + act.getLink() + " target:" + target );
    if( target == null )
      return;
    // Only receivers, senders and sessions are closed; a queue found under the id is just logged.
    if( target instanceof QueueReceiver ) {
      ((QueueReceiver)target).close();
    } else if( target instanceof QueueSender ) {
      ((QueueSender)target).close();
    } else if( target instanceof QueueSession ) {
      ((QueueSession)target).close();
    }
  }

  public static void main( String[] args ) throws Exception {
    new JmsQueue( args );
  }
}
