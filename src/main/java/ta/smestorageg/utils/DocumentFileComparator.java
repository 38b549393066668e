/*
 * Orders local folder listings.
 */
package ta.smestorageg.utils;

import java.util.Comparator;

/** Folders first, then by name; null entries last. */
public class DocumentFileComparator implements Comparator<LocalFile> {

	public int compare(LocalFile o1, LocalFile o2) {
		if (o1 == null || o2 == null)
			return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
		if (o1.isDirectory() != o2.isDirectory())
			return o1.isDirectory() ? -1 : 1;
		// String.valueOf turns a null name into "null", so it sorts as that word instead of
		// throwing.
		return String.valueOf(o1.getName()).compareToIgnoreCase(String.valueOf(o2.getName()));
	}
}
