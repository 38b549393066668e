/*
 * Runs SyncManager.syncFolders for the single folder pair it was built with; that pair's local
 * path also supplies the title and the file data.
 */
package ta.smestorageg.utils;

import android.content.Context;

import java.io.File;

import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;

/**
 * Two-way sync of one local/cloud folder pair.
 */
public class SyncTask extends NetworkTask {
	private static final long serialVersionUID = 1L;

	SyncFolderData mFolder;

	public SyncTask(SyncFolderData f) {
		mFolder = f;
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public String getTitle() {
		// Only the last path segment is shown, e.g. /sdcard/SmeStorage/Docs gives "Sync Docs".
		return "Sync " + new File(mFolder.mLocalPath).getName();
	}

	@Override
	public String getFileData() {
		return mFolder.mLocalPath;
	}

	@Override
	public void run(Context ctx, SettingsStore s) throws Exception {
		SyncManager.syncFolders(s, mFolder, null);
	}
}
