/*
 * Orders cloud listings for display. SORT_BY_NAME, a null criterion or any other value falls
 * through to the name comparison alone.
 */
package ta.smestorageg.utils;

import java.util.Comparator;

import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Folders first, then by the criterion: name, newest first, largest first or extension; ties by
 * name.
 */
public class CloudFileComparator implements Comparator<CloudFileInfo> {

	SortCriteriaEnum mSort;

	public CloudFileComparator(SortCriteriaEnum sort) {
		mSort = sort;
	}

	public int compare(CloudFileInfo a, CloudFileInfo b) {
		if (a.isDirectory() != b.isDirectory())
			return a.isDirectory() ? -1 : 1;
		int res = 0;
		if (mSort == SortCriteriaEnum.SORT_BY_DATE)
			res = Long.compare(modified(b), modified(a));
		else if (mSort == SortCriteriaEnum.SORT_BY_SIZE)
			res = Long.compare(size(b), size(a));
		else if (mSort == SortCriteriaEnum.SORT_BY_TYPE)
			res = a.getFileExt().compareTo(b.getFileExt());
		// Upper-casing makes the name tie-break ignore case, and a missing name counts as empty,
		// so it sorts first.
		return res != 0 ? res : name(a).compareTo(name(b));
	}

	static String name(CloudFileInfo f) {
		return f.getFileName() == null ? "" : f.getFileName().toUpperCase();
	}

	static long modified(CloudFileInfo f) {
		// A value that cannot be read counts as 0, which places such files last in date and size
		// order.
		try {
			return f.getModified();
		} catch (Exception e) {
			return 0;
		}
	}

	static long size(CloudFileInfo f) {
		try {
			return f.getFileSize();
		} catch (Exception e) {
			return 0;
		}
	}
}
