/*
 * A list that, with tracing on, reports its adds and removes for the destination named in dest to
 * a writer, by default an auto-flushing stderr writer.
 */
package zenvizo.jms.server;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * ArrayList that, when debug is set, prints each add and remove with the zenvizo frames of the
 * calling stack.
 */
class TracedArrayList extends ArrayList
{
    boolean debug;
    PrintWriter debugWriter = new PrintWriter(System.err, true);
    String dest;

    TracedArrayList(boolean d, String n)
    {
        debug = d;
        dest = n;
    }

    void setDebugWriter(PrintWriter pw)
    {
        debugWriter = pw;
    }

    /**
     * Logs only when the removed element is not null, so removing a null element is silent.
     */
    public Object remove(int index)
    {
    Object o;
        o = super.remove(index);
        if(debug && o != null)
        {
            debugWriter.print("Remove entry for : " + dest + " entry : " + o);
            printStack();
        }
        return o;
    }

    /**
     * Logs whenever o is not null, even when the list did not contain it and ret is false.
     */
    public boolean remove(Object o)
    {
        boolean ret;
        ret = super.remove(o);
        if(debug && o != null)
        {
            debugWriter.print("Remove entry for : " + dest + " entry : " + o);
            printStack();
        }
        return ret;
    }


    /**
     * Every add is logged while debug is set, null elements included.
     */
    public boolean add(Object o)
    {
        boolean ret;
        ret = super.add(o);

        if(debug)
        {
            debugWriter.print("Add entry for : " + dest + " entry : " + o);
            printStack();
        }

        return ret;
    }

    /**
     * Only frames from zenvizo classes are printed, to keep traces short.
     */
    private void printStack()
    {
    StackTraceElement[] st;
    int i = 0;

        // A new exception captures the current stack; printStack and the traced method are zenvizo
        // frames themselves, so they head each trace. The header is written with print, so the
        // first frame lands on its line.
        st = (new Exception()).getStackTrace();
        for(i=0; i < st.length; i++)
        {
            if(st[i].getClassName().startsWith("zenvizo."))
                debugWriter.println(" at : " + st[i].toString());
        }
        debugWriter.println();
    }

}
