/*
 * Names compare with case-sensitive String.compareTo, so "Zip" sorts before "apple" within each
 * group.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.util.Comparator;

/** Folders first, then by name. */
public class FileComparator implements Comparator<File> {

	public int compare(File o1, File o2) {
		if (o1.isDirectory() != o2.isDirectory())
			return o1.isDirectory() ? -1 : 1;
		return o1.getName().compareTo(o2.getName());
	}
}
