/*
 * Checks the sync rules by calling SyncManager, DotSyncDB and SyncAllTask directly against the
 * stub server, with no screens. Each pair links a folder under the base folder to a cloud folder
 * of the same name under the root. Sync records hold the local and remote times of a file's last
 * sync, and the tests change or backdate them to create conflicts. Further tests cover delete
 * modes, lock files, record-file upserts, the media-store camera-folder guess and migration from
 * older journal files.
 */
package ta.smestorageg;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;

import ta.smestorageg.synctools.DotSyncDB;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.synctools.SyncRecord;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SyncAllTask;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The sync rules under the Sync and Notes screens: conflicts, delete modes, locks, record files, migration; the camera folder. */
public class SyncRulesTest extends FilesTestBase {

	/**
	 * Makes a local folder and a cloud folder of the same name under the root id "0", and pairs
	 * them.
	 */
	SyncFolderData pair(SettingsStore s, String name) throws Exception {
		return new SyncFolderData(mkdir(name).getPath(), ServerCalls.getSyncFolderID(s, name, "0"));
	}

	/**
	 * Deletes every entry of that name in the cloud folder; nothing happens when none matches.
	 */
	void deleteInCloud(SettingsStore s, String folderId, String name) throws Exception {
		for (CloudFileInfo f : list(s, folderId))
			if (name.equals(f.getFileName()))
				XmlPullParsing.getResponseData(s, ServerCalls.makeDeleteFileReq(s, f.getID()));
	}

	@Test
	public void conflictGoesToTheSideThatMovedFurther() throws Exception {
		// Worked case: after backdating, a's local copy is 310 s newer than its record, against
		// roughly 10 s for the fresh cloud copy, so local wins; b's local copy is only 5 s newer,
		// so the cloud copy wins.
		SettingsStore s = login();
		SyncFolderData p = pair(s, "Pair");
		File a = write(new File(p.mLocalPath, "a.txt"), "a0"), b = write(new File(p.mLocalPath, "b.txt"), "b0");
		SyncManager.syncFolders(s, p, null);
		assertEquals("a0", cloudText(s, p.mRemoteID, "a.txt"));
		// both sides change both files; the last sync is put 10 s back (server times are whole seconds)
		for (File f : new File[] { a, b }) {
			SyncRecord r = SyncManager.getSyncRecord(f);
			DotSyncDB.addRecord(p.mLocalPath, new SyncRecord(f.getName(), r.mLocalDTS - 10000, r.mRemoteDTS - 10000));
			write(f, f.getName() + " local").setLastModified(r.mLocalDTS + (f == a ? 300000 : -5000));
			upload(s, p.mRemoteID, f.getName(), f.getName() + " cloud");
		}
		SyncManager.syncFolders(s, p, null);
		assertEquals("a.txt local", cloudText(s, p.mRemoteID, "a.txt"));
		assertEquals("a.txt local", read(a));
		assertEquals("b.txt cloud", read(b));
		assertEquals("b.txt cloud", cloudText(s, p.mRemoteID, "b.txt"));
	}

	@Test
	public void safeSyncReuploadsFullSyncDeletes() throws Exception {
		SettingsStore s = login();
		SyncFolderData p = pair(s, "Pair");
		File x = write(new File(p.mLocalPath, "x.txt"), "x");
		SyncManager.syncFolders(s, p, null);
		deleteInCloud(s, p.mRemoteID, "x.txt");
		// By default a file missing in the cloud is uploaded again, and the local copy is kept.
		assertFalse(s.doDelOnSync());
		SyncManager.syncFolders(s, p, null);
		assertTrue(x.exists());
		assertEquals("x", cloudText(s, p.mRemoteID, "x.txt"));

		deleteInCloud(s, p.mRemoteID, "x.txt");
		// With deletes on, the same cloud-side delete removes the local copy.
		s.setDoDelOnSync(true);
		File fresh = write(new File(p.mLocalPath, "new.txt"), "n");
		SyncManager.syncFolders(s, p, null);
		assertFalse(x.exists());
		assertNull(cloudText(s, p.mRemoteID, "x.txt"));
		// never synced before: uploaded, not deleted
		assertTrue(fresh.exists());
		assertEquals("n", cloudText(s, p.mRemoteID, "new.txt"));

		// a new file of a name deleted before, in the cloud or on the phone, is uploaded, not deleted
		write(x, "x2");
		SyncManager.syncFolders(s, p, null);
		assertEquals("x2", cloudText(s, p.mRemoteID, "x.txt"));
		assertTrue(x.delete());
		// Marking the deleted local file lets the next sync delete it in the cloud.
		SyncManager.markFileForDelete(x);
		SyncManager.syncFolders(s, p, null);
		assertNull(cloudText(s, p.mRemoteID, "x.txt"));
		write(x, "x3");
		SyncManager.syncFolders(s, p, null);
		assertEquals("x3", cloudText(s, p.mRemoteID, "x.txt"));
	}

	@Test
	public void lockedFolderIsSkippedUntilLocksAreCleared() throws Exception {
		SettingsStore s = login();
		SyncFolderData locked = pair(s, "Locked"), free = pair(s, "Free");
		for (SyncFolderData p : new SyncFolderData[] { locked, free }) {
			// Both pairs are registered, so the sync-all task covers them.
			SyncManager.addFolderForSync(s.getBaseFolderPath(), p.mLocalPath, p.mRemoteID);
			write(new File(p.mLocalPath, "f.txt"), p.mLocalPath);
		}
		// The lock file makes the folder count as locked, and every sync of it throws IOException.
		assertTrue(new File(locked.mLocalPath, ".sync_locs_ten").createNewFile());
		try {
			SyncManager.syncFolders(s, locked, null);
			fail("a locked folder synced");
		} catch (IOException expected) {
		}
		try {
			SyncManager.syncPicturesFolder(s, new File(locked.mLocalPath), locked.mRemoteID, null);
			fail("a locked picture folder synced");
		} catch (IOException expected) {
		}
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		// A failed sync must not leave a wake lock held.
		assertTrue("wake lock left held", wl == null || !wl.isHeld());
		try {
			// Sync-all still uploads the free folder, yet throws for the locked one instead of
			// passing over it.
			new SyncAllTask().run(mApp, s);
			fail("sync all hid the locked folder");
		} catch (IOException expected) {
		}
		assertNull(cloudText(s, locked.mRemoteID, "f.txt"));
		assertEquals(free.mLocalPath, cloudText(s, free.mRemoteID, "f.txt"));
		assertTrue(SyncManager.isLocked(locked.mLocalPath));

		// Clearing locks under the base folder unlocks the folder, and a later sync leaves no
		// lock.
		SyncManager.clearLocks(mApp, s.getBaseFolderPath());
		assertFalse(SyncManager.isLocked(locked.mLocalPath));
		SyncManager.syncFolders(s, locked, null);
		assertEquals(locked.mLocalPath, cloudText(s, locked.mRemoteID, "f.txt"));
		assertFalse(SyncManager.isLocked(locked.mLocalPath));
	}

	/** A media store with two pictures in the camera folder and one screenshot. */
	public static class Media extends ContentProvider {
		/**
		 * Ignores the selection and builds each row by position as id, path and bucket, so it
		 * works only when the caller asks for three columns in that order.
		 */
		public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[] { 1, "/sd/DCIM/Camera/a.jpg", "Camera" });
			c.addRow(new Object[] { 2, "/sd/Pictures/Screenshots/s.png", "Screenshots" });
			c.addRow(new Object[] { 3, "/sd/DCIM/Camera/b.jpg", "Camera" });
			return c;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String sel, String[] args) { return 0; }
		public int update(Uri u, ContentValues v, String sel, String[] args) { return 0; }
	}

	@Test
	public void cameraFolderIsTheBucketWithMostPictures() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Camera holds 2 of the 3 pictures, so the guess is the folder holding a.jpg and b.jpg.
		assertEquals(Uri.fromFile(new File("/sd/DCIM/Camera")), SyncManager.getCameraFolderSuggestion(mApp));
	}

	@Test
	public void recordFilesUpsertRemoveKeepOrder() throws Exception {
		File dir = mkdir("db"), recs = new File(dir, "recs");
		// A missing record file reads as an empty list, and a missing record as null.
		assertTrue(DotSyncDB.getRecords(recs).isEmpty());
		assertNull(DotSyncDB.getRecord(dir.getPath(), "a.txt"));
		DotSyncDB.addRecord(recs, "A", "a");
		DotSyncDB.addRecord(recs, "B", "b");
		DotSyncDB.addRecord(recs, "C", "c");
		// Key "b" already exists, so B2 replaces B in its place: A, B2, C.
		DotSyncDB.addRecord(recs, "B2", "b");
		assertEquals(Arrays.asList("A", "B2", "C"), DotSyncDB.getRecords(recs));
		DotSyncDB.removeRecord(recs, "a");
		// Removing an unknown key does nothing.
		DotSyncDB.removeRecord(recs, "none");
		assertFalse(DotSyncDB.hasRecord(recs, "a"));
		assertEquals(Arrays.asList("B2", "C"), DotSyncDB.getRecords(recs));

		// A name with spaces and dots and a remote time of -1 survive the text round trip.
		DotSyncDB.addRecord(dir.getPath(), new SyncRecord("my notes v1.2.txt", 1234567890123L, -1));
		SyncRecord r = SyncRecord.fromDataString(DotSyncDB.getRecord(dir.getPath(), "my notes v1.2.txt"));
		assertEquals("my notes v1.2.txt", r.mFileName);
		assertEquals(1234567890123L, r.mLocalDTS);
		assertEquals(-1, r.mRemoteDTS);
		try {
			// Text that is not a record throws IOException.
			SyncRecord.fromDataString("garbage");
			fail();
		} catch (IOException expected) {
		}

		SyncFolderData d = new SyncFolderData("/sd/My Docs", "f42");
		d.mLastSyncDTS = 1700000000000L;
		d.mLastSyncRes = 1;
		// A folder pair survives the round trip with path, id, last sync time and last result.
		SyncFolderData back = SyncFolderData.fromDataString(d.toDataString());
		assertEquals("/sd/My Docs", back.mLocalPath);
		assertEquals("f42", back.mRemoteID);
		assertEquals(1700000000000L, back.mLastSyncDTS);
		assertEquals(1, back.mLastSyncRes);
	}

	@Test
	public void oldJournalsAreMigratedOnce() throws Exception {
		File old = mkdir("Old"), sub = mkdir("Old/sub");
		// Old journals: the pair line has path, id, last sync time and result; each record line
		// has name, local time and remote time.
		write(new File(base(), ".sync_dirs9"), old.getPath() + "\r42\t1000\b2\n");
		write(new File(old, ".syncs9"), "a.txt\r100\r200\nb.txt\r300\r400\n");
		write(new File(sub, ".syncs9"), "c.txt\r5\r6\n");
		SyncFolderData[] f = SyncManager.getSyncedFolders(base().getPath());
		assertEquals(1, f.length);
		assertEquals(old.getPath(), f[0].mLocalPath);
		assertEquals("42", f[0].mRemoteID);
		assertEquals(1000, f[0].mLastSyncDTS);
		assertEquals(2, f[0].mLastSyncRes);
		// Records of the pair folder and of its sub-folder are both carried over.
		assertEquals(400, SyncManager.getSyncRecord(new File(old, "b.txt")).mRemoteDTS);
		assertEquals(5, SyncManager.getSyncRecord(new File(sub, "c.txt")).mLocalDTS);

		// a pair removed after the migration stays removed
		SyncManager.removeFolderForSync(base().getPath(), f[0]);
		// After removal the pair stays gone, and its records are cleared too.
		assertEquals(0, SyncManager.getSyncedFolders(base().getPath()).length);
		assertNull(DotSyncDB.getRecord(old.getPath(), "a.txt"));
	}
}
