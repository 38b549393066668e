package ta.smestorageg.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import ta.smestorageg.synctools.SyncManager;

/**
 * Photo auto-upload (BaseActivity.doPicSync): SyncManager.syncPicturesFolder of the local photo
 * folder of the settings into their cloud folder.
 */
public class PicSyncTask extends NetworkTask implements PicUploadListener {
	private static final long serialVersionUID = 1L;

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public String getTitle() {
		return "Upload photos";
	}

	@Override
	public void run(Context ctx, SettingsStore s) throws Exception {
		String folderId = s.getPicUploadFolderID();
		String local = s.getLocalPicFolder();
		if (folderId == null || local == null)
			return;
		// the folder is a path or, picked with the system picker, a tree Uri
		File dir = local.contains("://") ? FileUtils.fileFromUri(Uri.parse(local)) : new File(local);
		if (dir != null && dir.isDirectory())
			SyncManager.syncPicturesFolder(s, dir, folderId, this);
	}

	public void uploadingFile(Context c, File f) {
	}

	public void fileUploaded(Context c, File f) {
	}

	public void onErr(Context c, File f, Exception err) {
		SMELogger.addLog(c, "PicSyncTask " + f, err);
	}
}
