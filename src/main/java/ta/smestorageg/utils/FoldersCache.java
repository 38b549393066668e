package ta.smestorageg.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Cloud folder listings (the server's XML) kept per folder id for ServerCalls.getCloudDir; dropped
 * per folder when its contents change, all at once, or when the cache setting is off.
 */
public class FoldersCache {

	public static File getAppCacheDir(Context c) {
		File dir = new File(c.getCacheDir(), "folders");
		dir.mkdirs();
		return dir;
	}

	static File getFile(Context c, String dirId) {
		return new File(getAppCacheDir(c), dirId.replaceAll("[^A-Za-z0-9_.-]", "_") + ".xml");
	}

	/** The cached listing of the folder; null if none or the cache is off. */
	public static synchronized String getListing(Context c, String dirId) {
		File f = getFile(c, dirId);
		if (!f.exists() || !new SettingsStore(c).useCache())
			return null;
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				return new String(FileUtils.readAll(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static synchronized void saveListing(Context c, String dirId, String xml) {
		try {
			FileOutputStream out = new FileOutputStream(getFile(c, dirId));
			try {
				out.write(xml.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			SMELogger.addLog(c, "saveListing", e);
		}
	}

	public static synchronized void removeListingByID(Context c, String dirId) {
		if (dirId != null)
			getFile(c, dirId).delete();
	}

	public static synchronized void clearCache(Context c) {
		FileUtils.delete(getAppCacheDir(c));
	}
}
