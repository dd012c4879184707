/*
 * A map tagged with a destination and a type label whose removals can be traced to a writer, by
 * default an auto-flushing stderr writer.
 */
package zenvizo.jms.server;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * HashMap that, when debug is set, logs each successful key removal with the zenvizo frames of the
 * calling stack; additions are not traced.
 */
class TracedMap extends HashMap
{
    boolean debug;
    String dest;
    String type;
    PrintWriter debugWriter = new PrintWriter(System.err, true);

    TracedMap(boolean d, String n, String t)
    {
        debug = d;
        dest = n;
        type = t;
    }

    void setDebugWriter(PrintWriter pw)
    {
        debugWriter = pw;
    }

    public Object remove(Object key)
    {
    Object o;
    int i = 0;

        // Nothing is logged when the key was absent or mapped to null, since super.remove then
        // returns null.
        o = super.remove(key);
        if(debug && o != null)
        {
            debugWriter.print("Remove entry in " + type + " for : " + dest + " key : " + key);
            // Each zenvizo frame goes on its own line after the header, the first one joining the
            // header line; no blank line follows a trace.
            StackTraceElement[] st = (new Exception()).getStackTrace();
            for(i=0; i < st.length; i++)
            {
                if(st[i].getClassName().startsWith("zenvizo."))
                {
                    if(i < st.length)
                        debugWriter.println(" at : " + st[i].toString());
                    else
                        debugWriter.println();
                }
            }
        }
        return o;
    }
}
