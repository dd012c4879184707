/*
 * Event that carries an integer state code for its source; toString appends the matching name from
 * idName.
 */
package zenvizo.jms;

import java.util.EventObject;

public class StateChangedEvent extends EventObject 
{
	static final long serialVersionUID = -585689269490943382L;
	public final static int STARTED = 1;
	public final static int STOPPED = 2;
	public final static int CLOSED = 3;
	public final static String[] idName = {"", "STARTED", "STOPPED", "CLOSED"};
	int state;

	public StateChangedEvent(int st, Object source) 
	{
		super(source);
		
		state = st;
	}
	
	public int getState()
	{
		return state;
	}
	
	public String toString()
	{
		// A state outside 0 to 3 throws ArrayIndexOutOfBoundsException here.
		return super.toString() + idName[state];
	}
}
