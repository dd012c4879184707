/*
 * Runs a scripted JMS publish/subscribe session. It reads an XML action file into an ActionList
 * and executes each action in turn against one topic connection. Created sessions, topics,
 * subscribers and publishers are stored in objects by action id, and later actions reach them
 * through link and sub-link ids, so connect and session must precede topics, subscribers and
 * publishers. Received messages wait in messages, keyed by subscriber id, until an ack action
 * removes and acknowledges them.
 */
package zenvizo.jms.client;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.rmi.Naming;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import zenvizo.convert.XMLJava;
import zenvizo.util.FileContent;

/**
 * Client that connects to a Jms server and
 * send/receive messages.
 **/
public class JmsTop {
  // Test
  static int count = 1;

  /**
   * Created only by connect; session, receive and close actions all depend on it.
   */
  TopicConnection connection;
  /**
   * Action id to the session, topic, subscriber or publisher it produced; a reused id overwrites
   * the earlier entry.
   */
  HashMap     objects;
  /**
   * Subscriber id mapped to its last received message. It is synchronized because Listener
   * callbacks put into it from provider threads while the script thread also uses it.
   */
  Map         messages = Collections.synchronizedMap( new HashMap() );

  public JmsTop( String[] args ) throws Exception {
    // Without an argument the script is read from topic.xml in the working directory.
    String file = "topic.xml";
    if( args.length > 0 ) {
      file   = args[0];
    }
    objects = new HashMap();
  	// Unlike a guarded start, an exception here leaves the constructor and main, with any
  	// connection still open.
  	process( file );
  }

  void process( String file ) throws Exception {
    XMLJava conv   = new XMLJava();
  	byte[] cont    = FileContent.getContent( file );
  	ActionList al  = new ActionList();
    // Populates al from the XML bytes; a null action array means an empty script and an immediate
    // return.
    conv.convert( cont, al );
    Action[] action = al.getAction();
    if( action == null )
      return;

    for( int i=0; i<action.length; i++ ) {
  		String type = action[i].getType();
      // Disabled actions are only logged; they create and change nothing.
      if( action[i].getExecute() == false ) {
        System.err.println( "Skip:" + type );
        continue;
      }
      System.err.println( "Execute:" + type );
  		try {
  			if( "exit".equals( type ) ) {
          // Ends the loop, so actions after exit never run.
          break;
        } else if( "connect".equals( type ) ) {
          connect( action[i] );
        } else if( "topic".equals( type ) ) {
          topic( action[i] );
        } else if( "session".equals( type ) ) {
          session( action[i] );
        } else if( "subscriber".equals( type ) ) {
          subscriber( action[i], false );
        } else if( "durable-subscriber".equals( type ) ) {
          subscriber( action[i], true );
        } else if( "publisher".equals( type ) ) {
          publisher( action[i] );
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
        } else if( "unsubscribe".equals( type ) ) {
          unsubscribe( action[i] );
        } else if( "delete".equals( type ) ) {
          delete( action[i] );
        } else {
          System.err.println( "Bad Action : " + i  + " type:" + type );
        }
      } catch( Exception x ) {
        // Failures are rethrown, without being printed, unless the action allows continuing on
        // error, in which case the next action runs.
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
    // Positional params: 0 URL, 1 user, 2 password, 3 client id. With only a URL, the default
    // credentials are used.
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

    // The URL is looked up in the RMI registry; the object found there must be a
    // TopicConnectionFactory.
    TopicConnectionFactory fact =
       (TopicConnectionFactory) Naming.lookup( url );
    if( user == null ) {
      connection = fact.createTopicConnection();
	} else {
      connection = fact.createTopicConnection( user, pass );
    }
    // Durable subscriptions are named within a client id, so a durable-subscriber script needs
    // param 3 here. JMS accepts it only before any other use of the connection.
    if( cliId != null ) {
      connection.setClientID( cliId );
      System.err.println( "CLI-ID:" + cliId );
    }
  }

  void session( Action act ) throws Exception {
    String[] params    = act.getParam();
  	boolean transacted = false;
  	int    ack         = TopicSession.AUTO_ACKNOWLEDGE;

    // transacted as param 0 makes the session transacted, and client as param 1 selects client
    // acknowledge. So {"plain","client"} yields a non-transacted client-acknowledge session.
    for( int i=0; i<params.length; i++ ) {
      switch( i ) {
        case 0:
          if( "transacted".equals( params[i] ) )
            transacted = true;
          break;
        case 1:
          if( "client".equals( params[i] ) ) {
            ack = TopicSession.CLIENT_ACKNOWLEDGE;
          }
          break;
      }
    }

    TopicSession ses = connection.createTopicSession( transacted, ack );
    objects.put( act.getId(), ses );
  }

  void topic( Action act ) throws Exception {
    String[] params = act.getParam();

    TopicSession ses = (TopicSession) objects.get( act.getLink() );
    Topic        topic  = null;

    Object o;
    // Param 0 tmp creates a temporary topic bound to the connection; anything else is taken as a
    // topic name.
    if( "tmp".equals( params[0] ) ) {
      o = ses.createTemporaryTopic();
    } else {
      o = ses.createTopic( params[0] );
    }
    System.err.println( "Topic=" + o );
    objects.put( act.getId(), o );
  }

  void subscriber( Action act, boolean durable ) throws Exception {
    String[] params = act.getParam();
    TopicSession   ses     = (TopicSession) objects.get( act.getLink() );
    Topic topic = (Topic) objects.get( act.getSubLink() );
    TopicSubscriber sub = null;

    // For durable subscribers, param 0 is the subscription name, param 1 the selector and param 2
    // true sets noLocal. {"sub1","color='red'","true"} subscribes as sub1, filters on color and
    // skips this connection's own messages.
    if( durable ) {
      String sel = null;
      boolean noLocal = false;
      if( params.length > 1 ) {
        sel = params[1];
      }
      if( params.length > 2 && "true".equals( params[2] ) ) {
        noLocal = true;
      }
      // With only a name, the two-argument form uses no selector and noLocal false.
      if( params.length > 1 ) {
        sub = ses.createDurableSubscriber( topic, params[0], sel, noLocal );
      } else {
        sub = ses.createDurableSubscriber( topic, params[0] );
      }
    } else {
      String sel = null;
      boolean noLocal = false;
      // For plain subscribers, param 0 is the selector and param 1 true enables noLocal; without
      // params every message is taken.
      if( params != null ) {
        sel = params[0];
      }
      if( params != null && params.length > 1 && "true".equals( params[1] ) ) {
        noLocal = true;
      }
      if( params != null ) {
    	sub = ses.createSubscriber( topic, sel, noLocal );
      } else {
    	sub = ses.createSubscriber( topic );
      }
    }
    objects.put( act.getId(), sub );
  }

  void publisher( Action act ) throws Exception {
    TopicSession   ses    = (TopicSession) objects.get( act.getLink() );
    Topic topic = (Topic) objects.get( act.getSubLink() );
    TopicPublisher pub = ses.createPublisher( topic );
    objects.put( act.getId(), pub );
  }

  void receive( Action act, boolean async ) throws Exception {
    String[] params = act.getParam();
    TopicSubscriber sub = (TopicSubscriber) objects.get( act.getLink() );
    int          to = act.getTimeout();

    if( async == false ) {
      // Delivery starts only once the connection is started, so it is started before each
      // synchronous receive; restarting a running connection has no effect.
      connection.start();
      Message msg = null;
      // A timeout of 0 polls without blocking; otherwise the call waits up to that many
      // milliseconds. A null result is still printed and stored.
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
      // Kept under the subscriber's id for a later ack with the same link; the next receive on
      // that subscriber replaces it.
      messages.put( act.getLink(), msg );
  	} else {
      String file = null;
  	  if( params != null ) {
  	    file = params[0];
      }
      // Attaching the listener before starting the connection means no message arrives before it
      // is in place.
      sub.setMessageListener( new Listener( act.getLink(), messages, file ) );
      connection.start();
      // A positive timeout keeps the script thread waiting that long. Only when a second param
      // exists is the listener detached afterwards, so {"log.txt"} keeps it attached and
      // {"log.txt","x"} removes it.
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
      // Waits for the action's timeout in milliseconds; an interrupt ends the wait silently.
      Thread.sleep( to );
    } catch( Exception x ) {
    }
  }

  void acknowledge( Action act ) throws Exception {
    // Removing first means the same stored message cannot be acknowledged twice. In
    // client-acknowledge mode the call acknowledges everything the session has consumed so far.
    Message msg = (Message) messages.remove( act.getLink() );
    msg.acknowledge(); 
  }

  void commit( Action act ) throws Exception {
    TopicSession sess = (TopicSession) objects.get( act.getLink() );
    sess.commit();
  }

  void rollback( Action act ) throws Exception {
    TopicSession sess = (TopicSession) objects.get( act.getLink() );
    sess.rollback();
  }

  void recover( Action act ) throws Exception {
    TopicSession sess = (TopicSession) objects.get( act.getLink() );
    // Makes the session redeliver its consumed but unacknowledged messages.
    sess.recover();
  }

  void send( Action act ) throws Exception {
    String[] params   = act.getParam();
    String type       = null;
    TopicSession   sess  = (TopicSession) objects.get( act.getLink() );
    TopicPublisher    pub   = (TopicPublisher)  objects.get( act.getSubLink() );

    // A one-character param 0 (T, B, M, O, S) picks a generated body. A longer value is a file
    // path sent as a bytes message, e.g. report.xml becomes B reading report.xml.
    type = params[0];
    String file = null;
    if( type.length() > 1 ) {
      type = "B";
      file = params[0];
    }

    Object o = null;
    if( "T".equals( type ) ) {
      // count is static, so the numbering continues across messages and instances; it rises for
      // each T, M or file-less B body.
      o = sess.createTextMessage( "Hello World! " + Integer.toString( count++ ) );
      System.err.println( "TextMessage " + ((TextMessage)o).getText() );
    } else if( "B".equals( type ) ) {
      BytesMessage bm = sess.createBytesMessage();
      if( file != null ) {
        BufferedInputStream in = new BufferedInputStream( new FileInputStream( file ) );
        int len = 0;
        byte[] buf = new byte[1024];
        // Reads 1024-byte chunks until the stream reports -1; a 3000-byte file goes out as 1024,
        // 1024 and 952 bytes.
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
    // Param 1 fills the FileName property and param 2 MyProperty, falling back to hello and dummy.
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
      pub.publish( (Message) o );
    } catch( Exception x ) {
      // If publishing fails in a transacted session, the session is rolled back before the
      // exception propagates.
      if( sess.getTransacted() ) {
        sess.rollback();
      }
      throw x;
    }
  }

  void unsubscribe( Action act ) throws Exception {
    TopicSession sess = (TopicSession) objects.get( act.getLink() );
    String[]   params = act.getParam();
    // Param 0 names the durable subscription to remove. JMS refuses this while a subscriber for it
    // is still open, so close that subscriber first.
    sess.unsubscribe( params[0] );
  }

  void delete( Action act ) throws Exception {
    // Link must name a temporary topic created by a topic action with tmp.
    TemporaryTopic top = (TemporaryTopic) objects.get( act.getLink() );
    top.delete();
  }

  void close( Action act ) throws Exception {
    // Without a link the connection, and with it every session, publisher and subscriber, is
    // closed; the map lookup below then uses a null key.
    if( act.getLink() == null ) {
      System.err.println( "Close :" + connection );
      connection.close();
      // Should remove all others !!!!
    }
    Object target = objects.get( act.getLink() );
    System.err.println( "Close link :" + act.getLink() + " target:" + target );
    if( target == null )
      return;
    // Only subscribers, publishers and sessions are closed; a topic stored under the id is only
    // logged.
    if( target instanceof TopicSubscriber ) {
      ((TopicSubscriber)target).close();
    } else if( target instanceof TopicPublisher ) {
      ((TopicPublisher)target).close();
    } else if( target instanceof TopicSession ) {
      ((TopicSession)target).close();
    }
  }

  public static void main( String[] args ) throws Exception {
    new JmsTop( args );
  }
}
