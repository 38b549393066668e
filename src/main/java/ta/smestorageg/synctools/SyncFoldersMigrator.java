package ta.smestorageg.synctools;

import java.io.File;
import java.util.Hashtable;

import ta.smestorageg.syncsex.FileLogData;
import ta.smestorageg.syncsex.OldSyncFolderData;

/**
 * Turns the old journals (.sync_dirs9 in the base folder, .syncs9 in the synced folders) into the
 * new records once. The old folder list is then renamed, so later calls only test for it.
 */
public class SyncFoldersMigrator {

	public static synchronized void doMigrate(String baseFolderPath) throws Exception {
		File oldDirs = new File(baseFolderPath, SyncManager.OLD_DIRS_FILE_NAME);
		if (!oldDirs.exists())
			return;
		File dirsFile = new File(baseFolderPath, SyncManager.DIRS_FILE_NAME);
		for (OldSyncFolderData old : OldSyncFolderData.getOldSyncedFolders(baseFolderPath)) {
			if (!DotSyncDB.hasRecord(dirsFile, old.mLocalPath)) {
				SyncFolderData d = new SyncFolderData(old.mLocalPath, old.mRemoteID);
				d.mLastSyncDTS = old.mLastSyncDTS;
				d.mLastSyncRes = old.mLastSyncResult;
				DotSyncDB.addRecord(dirsFile, d.toDataString(), d.mLocalPath);
			}
			migrateFiles(new File(old.mLocalPath));
		}
		oldDirs.renameTo(new File(baseFolderPath, SyncManager.OLD_DIRS_FILE_NAME + ".migrated"));
	}

	// the per-file journal of the folder and of its subfolders
	static void migrateFiles(File folder) throws Exception {
		if (new File(folder, SyncManager.OLD_SYNC_FILE_NAME).exists()) {
			Hashtable<String, FileLogData> state = FileLogData.getLocalState(folder.getPath());
			for (FileLogData f : state.values()) {
				if (DotSyncDB.getRecord(folder.getPath(), f.mName) == null)
					DotSyncDB.addRecord(folder.getPath(), new SyncRecord(f.mName, f.mLocalDTS, f.mRemoteDTS));
			}
		}
		File[] subs = folder.listFiles();
		if (subs != null)
			for (File s : subs)
				if (s.isDirectory())
					migrateFiles(s);
	}
}
