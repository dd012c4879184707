package zenvizo.jms.server.conf;

/** This class is used to load information 
 * about a queue
 */

public class QueueDefinition extends DestinationDefinition
{
	static final long serialVersionUID = 6014670193328181619L;

   public QueueDefinition() {}   

   /** clone definition */
   @Override
   public Object clone() {
      // Builds a new QueueDefinition so the clone keeps this type, then updateClone fills its
      // fields.
      QueueDefinition dd=new QueueDefinition();
      updateClone(dd);
      return dd;
   }   
}
