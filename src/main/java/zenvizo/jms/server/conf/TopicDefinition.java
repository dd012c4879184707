package zenvizo.jms.server.conf;

/**
 * Copy by default destination configuration
 * @see DestinationDefinition
 */
public class TopicDefinition extends DestinationDefinition {
  
  static final long serialVersionUID = 2307188780617273578L;
  

  /**
   * Returns a TopicDefinition so the subclass type survives cloning; updateClone fills in the
   * shared destination settings.
   */
  public Object clone() {
    TopicDefinition dd = new TopicDefinition();
    updateClone(dd);
    return dd;
  }
}
