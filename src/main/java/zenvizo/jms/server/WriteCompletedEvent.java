/*
 * Event carrying its source and an optional destination path, which stays null until
 * setDestinationPath is called.
 */
package zenvizo.jms.server;

import java.util.EventObject;

public class WriteCompletedEvent extends EventObject
{
    static final long serialVersionUID = 7044004389988394455L;
    
    String destinationPath;

    public WriteCompletedEvent(Object source)
    {
       super(source);
    }

    public void setDestinationPath(String destination)
    {
        destinationPath = destination;
    }

    public String getDestinationPath()
    {
        return destinationPath;
    }
}
