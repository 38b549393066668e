/*
 * Locates and creates the local folders that hold notes.
 */
package ta.smestorageg.notes;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import ta.smestorageg.utils.SettingsStore;

/**
 * Local notes storage: the "SMENotes" folder under the base folder, categories as subfolders.
 */
public class NotesTools {

	public static File getNotesDir(Context ctx) {
		File dir = new File(new SettingsStore(ctx).getBaseFolderPath(), "SMENotes");
		// The folder is created on each call, and the mkdirs result is ignored, so a folder that
		// cannot be created still returns its path.
		dir.mkdirs();
		return dir;
	}

	public static boolean isRoot(Context ctx, File dir) {
		try {
			// Canonical paths let relative forms and symbolic links of the notes root count as the
			// root, while a path that cannot be resolved counts as not root.
			return dir != null && dir.getCanonicalPath().equals(getNotesDir(ctx).getCanonicalPath());
		} catch (IOException e) {
			return false;
		}
	}

	public static void createNotesSubDir(File parent, String name) throws Exception {
		File dir = new File(parent, name);
		// mkdir fails when the parent is missing or the name already exists, and either case
		// becomes an IOException.
		if (!dir.mkdir())
			throw new IOException("Cannot create " + dir.getPath());
	}
}
