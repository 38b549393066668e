package ta.smestorageg.utils;

import java.io.File;
import java.io.FileFilter;

/** Hides names starting with "." (the sync records and locks). */
public class SMEFileFilter implements FileFilter {

	public boolean accept(File f) {
		return !f.getName().startsWith(".");
	}
}
