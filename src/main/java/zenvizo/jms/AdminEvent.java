/*
 * Serializable holder for a boolean state, a long time and a message string, each read and written
 * through a plain getter and setter with no checks.
 */
package zenvizo.jms;

import java.io.Serializable;

public class AdminEvent implements Serializable 
{
    /**
     * The fields have package access, so other classes in zenvizo.jms can read or set them
     * directly without the accessors.
     */
    boolean state;
    long    time;
    String  message;

    public boolean getState() 
    {
        return state;
    }
    public void setState(boolean state) 
    {
        this.state = state;
    }

    public long getTime() 
    {
        return time;
    }
    public void setTime(long time) 
    {
        this.time = time;
    }

    public String getMessage() 
    {
        return message;
    }
    public void setMessage(String message) 
    {
        this.message = message;
    }
}
