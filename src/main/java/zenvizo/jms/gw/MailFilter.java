package zenvizo.jms.gw;

import java.io.Serializable;

/**
 * One filter rule for the mail reader: a target, expected to be one of authorizedTarget, and an
 * expression to match against it.
 */
public class MailFilter implements Serializable {
  static final long serialVersionUID = -961905938416306755L;

  public static final String SUBJECT = "subject";
  public static final String FROM = "from";
  public static final String CONTENT = "content";
  public static final String CLASS = "class";

  /**
   * The list of allowed target names. setTarget does not check a value against it.
   */
  public static final String[] authorizedTarget = new String[] { SUBJECT, FROM, CONTENT, CLASS };

  String target;
  String expression;

  public String getTarget() {
    return target;
  }

  public void setTarget(String s) {
    target = s;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String s) {
    expression = s;
  }

  @Override
  public Object clone() {
    MailFilter mf = new MailFilter();
    mf.setTarget(getTarget());
    mf.setExpression(getExpression());
    return mf;
  }
}
