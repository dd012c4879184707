package zenvizo.jms.server;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their date, the oldest first.
 */
public class FileDateComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        long d1 = ((File)o1).lastModified();
        long d2 = ((File)o2).lastModified();
        // Explicit comparison: an int cast of d1 - d2 could give the wrong sign.
        return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
    }
}
