/*
 * Syncs each folder pair found under the base folder path in turn and keeps going after a failure;
 * each error is logged with that pair's local path.
 */
package ta.smestorageg.utils;

import android.content.Context;

import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;

/**
 * Syncs every pair of SyncManager.getSyncedFolders, one after another; fails if any pair failed.
 */
public class SyncAllTask extends NetworkTask {
	private static final long serialVersionUID = 1L;

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public String getTitle() {
		return "Sync all folders";
	}

	@Override
	public void run(Context ctx, SettingsStore s) throws Exception {
		Exception err = null;
		for (SyncFolderData f : SyncManager.getSyncedFolders(s.getBaseFolderPath())) {
			try {
				SyncManager.syncFolders(s, f, null);
			} catch (Exception e) {
				// A later failure replaces an earlier one, so only the last is rethrown and the
				// others survive only in the log.
				err = e;
				SMELogger.addLog(ctx, "SyncAllTask " + f.mLocalPath, e);
			}
		}
		if (err != null)
			throw err;
	}
}
