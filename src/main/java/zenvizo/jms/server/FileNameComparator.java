/*
 * Sorts files by their last name element in case-sensitive char order, ignoring the parent
 * directory.
 */
package zenvizo.jms.server;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their name.
 */
public class FileNameComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        return ((File)o1).getName().compareTo(((File)o2).getName());
    }
}
