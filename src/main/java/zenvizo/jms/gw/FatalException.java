package zenvizo.jms.gw;

/**
 * Checked exception, built from a message or a cause, that the gateway clients throw for failures.
 */
public class FatalException extends Exception {

  static final long serialVersionUID = -1395133927299652924L;

  public  FatalException(String msg) {
     super(msg);
  }

  public FatalException(Exception e) {
    super(e);
  }

}
