/*
 * Orders NamedEntry objects by passing their files to a wrapped File comparator; both arguments
 * must be NamedEntry.
 */
package zenvizo.jms.server;

import java.io.File;
import java.util.Comparator;

class EntryComparator implements Comparator {
    Comparator comparator;

    EntryComparator(Comparator comp) {
        this.comparator = comp;
    }

    public int compare(Object o1, Object o2) {
        File f1 = ((NamedEntry)o1).getFile();
        File f2 = ((NamedEntry)o2).getFile();
        return comparator.compare(f1, f2);
    }

};
