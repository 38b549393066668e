package ta.smestorageg.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The diagnostics log (shown by LogsForm): tag and stack trace of each logged error, appended to a
 * file in the app's files folder. Never throws.
 */
public class SMELogger {

	static final String LOG_FILE = "sme_log.txt";
	static final long MAX_SIZE = 256 * 1024;

	public static synchronized void addLog(Context ctx, String tag, Exception e) {
		Log.w("SMELogger", String.valueOf(tag), e);
		if (ctx == null)
			return;
		try {
			File f = new File(ctx.getFilesDir(), LOG_FILE);
			// start over rather than grow without end
			if (f.length() > MAX_SIZE)
				f.delete();
			PrintWriter w = new PrintWriter(new FileWriter(f, true));
			try {
				w.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag);
				if (e != null)
					e.printStackTrace(w);
				w.println();
			} finally {
				w.close();
			}
		} catch (Exception ex) {
		}
	}

	/** The whole log; "" when empty. */
	public static synchronized String getLog(Context ctx) {
		try {
			return FileUtils.readTextFile(new File(ctx.getFilesDir(), LOG_FILE));
		} catch (Exception e) {
			return "";
		}
	}
}
