package ta.smestorageg.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local file helpers.
 */
public class FileUtils {

	/** Path of a sync folder named after the cloud folder, under the base folder. */
	public static String getSyncFolderPath(String baseFolderPath, boolean create, String folderName) {
		File f = new File(baseFolderPath, folderName.replace('/', '_'));
		if (create)
			f.mkdirs();
		return f.getAbsolutePath();
	}

	/**
	 * The File of a file:// Uri or of an external-storage document tree Uri
	 * ("primary:DCIM"); null when it has no local path.
	 */
	public static File fileFromUri(Uri u) {
		if (u == null)
			return null;
		if (ContentResolver.SCHEME_FILE.equals(u.getScheme()))
			return u.getPath() == null ? null : new File(u.getPath());
		if (ContentResolver.SCHEME_CONTENT.equals(u.getScheme()) && "com.android.externalstorage.documents".equals(u.getAuthority())) {
			String path = u.getPath();
			int colon = path == null ? -1 : path.lastIndexOf(':');
			if (colon >= 0 && path.startsWith("/tree/primary"))
				return new File(Environment.getExternalStorageDirectory(), path.substring(colon + 1));
		}
		return null;
	}

	/** Deletes a file or a whole folder tree. */
	public static void delete(File f) {
		if (f == null)
			return;
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** True if the file's text holds text (any case); false on read errors. */
	public static boolean searchInFile(File f, String text) {
		try {
			return readTextFile(f).toLowerCase().contains(text.toLowerCase());
		} catch (Exception e) {
			return false;
		}
	}

	public static String readTextFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return new String(readAll(in));
		} finally {
			in.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	/** Writes the stream to folderPath/fileName, replacing the file. */
	public static void saveAs(String folderPath, String fileName, InputStream in) throws Exception {
		new File(folderPath).mkdirs();
		OutputStream out = new FileOutputStream(new File(folderPath, fileName));
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	/** Deletes the app's cache folder contents (thumbnails, folder listings, temporary downloads). */
	public static void clearCache(Context c) {
		File[] children = c.getCacheDir().listFiles();
		if (children != null)
			for (File f : children)
				delete(f);
	}

	public static long getCacheSize(Context c) {
		return size(c.getCacheDir());
	}

	static long size(File f) {
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long s = 0;
		for (File c : children)
			s += size(c);
		return s;
	}

	/**
	 * A server time (fi_modified) in epoch ms: epoch seconds or ms, or "yyyy-MM-dd HH:mm:ss"
	 * (UTC); 0 when it can't be read.
	 */
	public static long getServerTime(String serverTime) {
		try {
			String t = serverTime.trim();
			if (t.matches("\\d+")) {
				long v = Long.parseLong(t);
				return v < 100000000000L ? v * 1000 : v;
			}
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			return fmt.parse(t.replace('T', ' ')).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
