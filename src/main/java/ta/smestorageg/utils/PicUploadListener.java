/*
 * Per-file callbacks for photo auto-upload; PicSyncTask ignores both progress calls and logs each
 * onErr to SMELogger.
 */
package ta.smestorageg.utils;

import android.content.Context;

import java.io.File;

/**
 * Progress of SyncManager.syncPicturesFolder (photo auto-upload).
 */
public interface PicUploadListener {
	void uploadingFile(Context c, File f);

	void fileUploaded(Context c, File f);

	void onErr(Context c, File f, Exception err);
}
