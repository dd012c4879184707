package zenvizo.jms;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Makes an ExceptionListener into an rmi exported object.
 * Exceptions received through onException are passed to the wrapped listener.
 */
public class FSExceptionListenerImpl implements FSExceptionListener, Unreferenced {
  ExceptionListener listener;
  boolean exported;


  FSExceptionListenerImpl(ExceptionListener lst) {
    listener = lst;
  }


  public void onException(JMSException ex) throws RemoteException {
    // A null exception is dropped without reaching the wrapped listener.
    if (ex != null)
      listener.onException(ex);
  }


  /**
   * True exports and false unexports. The flag makes repeated calls in the same direction do
   * nothing.
   */
  synchronized void export(boolean how) throws RemoteException {
    if (how && ! exported) {
      UnicastRemoteObject.exportObject(this);
      exported = true;
    }
   else if (! how && exported) {
      // Force the unexport even if calls are in progress.
      UnicastRemoteObject.unexportObject(this, true);
      exported = false;
    }
  }


  ExceptionListener getListener() {
    return listener;
  }


  /**
   * Called by RMI once no remote client holds a reference; failures are ignored because there is
   * nobody to report them to.
   */
  public void unreferenced() {
    try {
      // No client holds a live reference anymore, so unexport.
      export(false);
    }
   catch (Exception x) {
    }
  }
}
