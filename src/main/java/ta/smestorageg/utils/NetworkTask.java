package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Work for NetworkService, carried in the start intent. Type ids (MainActivity routes
 * notification taps on them): 1 download, 2 upload, 6 upload from a Uri, 3 sync, 4 sync all, 5 photo upload.
 */
public abstract class NetworkTask implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int STATE_QUEUED = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_FAILED = 3;

	static final String TASK_TAG = "NetworkTask";

	public volatile int mState = STATE_QUEUED;

	public abstract int getType();

	public abstract String getTitle();

	/** Does the work, on the service's worker thread. */
	public abstract void run(Context ctx, SettingsStore s) throws Exception;

	/** TAG_FILE_DATA of the notification: local path of a download, cloud folder of an upload. */
	public String getFileData() {
		return null;
	}

	public static void toIntentData(Intent i, NetworkTask t) {
		i.putExtra(TASK_TAG, t);
	}

	public static NetworkTask fromIntentData(Intent i) {
		return i == null ? null : (NetworkTask) i.getSerializableExtra(TASK_TAG);
	}
}
