/*
 * Times three ways of ordering the files of the directory given as first argument: inserting them
 * one at a time through addOrderedFile, putting them into a TreeMap, and sorting a full ArrayList
 * once. The first pass orders by file date and the second by file name. Each line prints elapsed
 * milliseconds and the final size, so a TreeMap that keeps fewer entries because the comparator
 * calls two of them equal shows up.
 */
package zenvizo.jms.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

public class OrderedTest {
	public static void main(String[] args) throws Exception {
		System.err.println(args[0]);
		FileOperations fileOper = FileOperations.getInstance(args[0]);
		File[] list = fileOper.listFiles(args[0]);
		Comparator comparator = new EntryComparator(new FileDateComparator());
		for ( int loop=0; loop<2; loop++ ) {
			ArrayList files = new ArrayList();
			if ( loop==1 ) comparator = new EntryComparator(new FileNameComparator());
			long time = System.currentTimeMillis();
			for ( int i=0; i<list.length; i++ ) {
				// The control is null, so the entry's name stays null; each timing builds fresh
				// entries rather than reusing those of another timing.
				NamedEntry entry = new NamedEntry(list[i],null,"toto");
				fileOper.addOrderedFile(files,entry,comparator);
			}
			System.err.println("User "+(int)(System.currentTimeMillis()-time)+" size "+files.size());
			time = System.currentTimeMillis();
			TreeMap tree = new TreeMap(comparator);
			for ( int i=0; i<list.length; i++ ) {
				NamedEntry entry = new NamedEntry(list[i],null,"toto");
				tree.put(entry,entry);
			}
			System.err.println("Tree "+(int)(System.currentTimeMillis()-time)+" size "+tree.size());
			time = System.currentTimeMillis();
			ArrayList arr = new ArrayList();
			for ( int i=0; i<list.length; i++ ) {
				NamedEntry entry = new NamedEntry(list[i],null,"toto");
				arr.add(entry);
			}
			Collections.sort(arr, comparator);
			System.err.println("Array "+(int)(System.currentTimeMillis()-time)+" size "+arr.size());
		}
	}
}
