/*
 * Drives the sync screen, the directory pickers it opens and the synced-folder viewer against a
 * signed-in session, then checks the pair store, the per-folder sync records, the local files and
 * the server contents. `form` builds the sync screen, `status` reads a row's status text, and
 * `pair` registers a folder pair directly through SyncManager, skipping the UI. Each test builds
 * its pairs under `base()` and expects them to be the only ones there, because `pair` and the
 * assertions read index 0 of the pair list.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import ta.smestorageg.forms.LocalFileBrowserEx;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.DotSyncDB;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.synctools.SyncRecord;
import ta.smestorageg.syncsex.DirPickerForm;
import ta.smestorageg.syncsex.SyncBrowserForm;
import ta.smestorageg.syncsex.SyncFolderViewer;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;

/** The sync pairs screen and the synced-folder viewer. */
public class SyncTest extends FilesTestBase {

	/**
	 * Menu positions handed to `pickAction`. `DELETE` and `COPY_HERE` index the viewer's and file
	 * browser's menus, so `DELETE` shares the value 2 with `ADD`, and `FULL + 1` reaches the
	 * action after `FULL`.
	 */
	static final int VIEW = 1, ADD = 2, REMOVE = 3, SYNC = 4, SYNC_ALL = 5, SCHEDULE = 7, CLEAR_LOCKS = 8,
			FULL = 9, DELETE = 2, COPY_HERE = 6;

	/**
	 * Each call builds a new activity and runs it through `setup()`, so its list reflects the pair
	 * store at that moment.
	 */
	SyncBrowserForm form() {
		return Robolectric.buildActivity(SyncBrowserForm.class).setup().get();
	}

	/**
	 * Inflates a row without a recycled view, so the text always comes from the adapter's current
	 * data for `row`.
	 */
	static String status(SyncBrowserForm f, int row) {
		return ((TextView) listOf(f).getAdapter().getView(row, null, listOf(f)).findViewById(R.id.status_txt)).getText().toString();
	}

	/**
	 * Returns element 0 of the pair list, which is the pair just added only while no other pair
	 * exists under `base()`.
	 */
	SyncFolderData pair(String local, String remoteId) throws Exception {
		SyncManager.addFolderForSync(base().getPath(), mkdir(local).getPath(), remoteId);
		return SyncManager.getSyncedFolders(base().getPath())[0];
	}

	@Test
	public void addsAFolderAndSyncsBothWays() throws Exception {
		final SettingsStore s = login();
		File docs = mkdir("Docs");
		File phone = write(new File(docs, "phone.txt"), "p1");
		// The cloud side chosen later is the server folder "Backup"; the pair's remote ID turns
		// out to be a "Docs" folder made inside it.
		String backup = ServerCalls.getSyncFolderID(s, "Backup", "0");
		final SyncBrowserForm f = form();
		openMore(f);
		pickAction(ADD);
		ok();
		// Choosing Add and confirming starts the local directory picker, whose result is fed back
		// to the form below.
		Intent pick = shadowOf(f).getNextStartedActivity();
		DirPickerForm picker = Robolectric.buildActivity(DirPickerForm.class, pick).setup().get();
		tap(listOf(picker), "Docs");
		openMore(picker);
		pickAction(8); // add the folder shown
		// Hands the picker's result intent to the form as if the picker had returned, which moves
		// the form on to the cloud folder step.
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		ok();
		Intent cloud = shadowOf(f).getNextStartedActivity();
		// The form asks for the cloud folder with request tag 115 and then receives the chosen
		// folder's ID and name as extras.
		assertEquals(115, cloud.getIntExtra("REQUEST_TAG", 0));
		shadowOf(f).receiveResult(cloud, Activity.RESULT_OK, new Intent().putExtra("DIR_ID", backup).putExtra("DIR_NAME", "Backup"));
		// The list fills asynchronously, so the test waits for the one row before reading its
		// status.
		waitFor(() -> listOf(f).getAdapter().getCount() == 1);
		assertEquals(mApp.getString(R.string.neversynced), status(f, 0));
		// The pair points at a new "Docs" folder under Backup, named after the local folder, and
		// not at Backup itself.
		String remote = ServerCalls.getFileIdByName(s, "Docs", backup);
		assertEquals(remote, SyncManager.getSyncedFolders(base().getPath())[0].mRemoteID);

		// Puts a file on the server before the first sync, so that one sync must both upload
		// phone.txt and download cloud.txt.
		upload(s, remote, "cloud.txt", "c1");
		longTap(listOf(f), "Docs");
		pickAction(SYNC);
		waitFor(() -> status(f, 0).startsWith(mApp.getString(R.string.lastsyncon)));
		assertEquals("p1", cloudText(s, remote, "phone.txt"));
		File cloudFile = new File(docs, "cloud.txt");
		assertEquals("c1", read(cloudFile));

		// changed on each side: the phone file locally, the cloud file on the server (since a sync put 10 s back)
		write(phone, "p2").setLastModified(phone.lastModified() + 60000);
		SyncRecord r = SyncManager.getSyncRecord(cloudFile);
		// Only the remote time is rewritten; the local time stays as recorded, so cloud.txt looks
		// unchanged on the phone.
		DotSyncDB.addRecord(docs.getPath(), new SyncRecord("cloud.txt", r.mLocalDTS, r.mRemoteDTS - 10000));
		upload(s, remote, "cloud.txt", "c2");
		openMore(f);
		pickAction(SYNC_ALL);
		// Waiting for the lock to be released as well ensures the upload of phone.txt is done
		// before the server copy is checked.
		waitFor(() -> "c2".equals(read(cloudFile)) && !SyncManager.isLocked(docs.getPath()));
		assertEquals("p2", cloudText(s, remote, "phone.txt"));
	}

	@Test
	public void scheduleModesLocksAndRemove() throws Exception {
		// The remote ID "42" is only stored here; this test never syncs.
		SyncFolderData p = pair("Docs", "42");
		// Seeds a sync record in the folder; after removal the test expects ".sync_ten" gone and
		// the folder itself kept.
		DotSyncDB.addRecord(p.mLocalPath, new SyncRecord("a.txt", 1, 1));
		SyncBrowserForm f = form();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

		openMore(f);
		pickAction(SCHEDULE);
		// The third choice schedules a repeating alarm every two hours whose intent opens
		// MainActivity with a forced full sync.
		choose(2);
		ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		assertEquals(2 * AlarmManager.INTERVAL_HOUR, a.getIntervalMs());
		Intent fire = shadowOf(a.operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), fire.getComponent().getClassName());
		assertTrue(fire.getBooleanExtra(MainActivity.FORCE_FULL_SYNC, false));
		openMore(f);
		pickAction(SCHEDULE);
		// The first choice cancels the alarm, leaving none scheduled.
		choose(0);
		assertNull(alarms.peekNextScheduledAlarm());

		openMore(f);
		// `FULL` turns deleting on sync on, and the next position turns it off again.
		pickAction(FULL);
		assertTrue(settings().doDelOnSync());
		openMore(f);
		pickAction(FULL + 1);
		assertFalse(settings().doDelOnSync());

		// The presence of this file alone makes the folder read as locked: the row shows a sync in
		// progress and a manual sync is refused with a toast.
		assertTrue(new File(p.mLocalPath, ".sync_locs_ten").createNewFile());
		assertEquals(mApp.getString(R.string.syncinprogress), status(f, 0));
		longTap(listOf(f), "Docs");
		pickAction(SYNC);
		assertEquals(mApp.getString(R.string.Folderissyncednow), ShadowToast.getTextOfLatestToast());
		openMore(f);
		// Clearing locks removes the lock, and the row falls back to its never-synced text.
		pickAction(CLEAR_LOCKS);
		assertFalse(SyncManager.isLocked(p.mLocalPath));
		assertEquals(mApp.getString(R.string.neversynced), status(f, 0));

		longTap(listOf(f), "Docs");
		// Remove asks for confirmation; afterwards the pair is gone from the list and the store
		// and its sync data is deleted, while the local folder stays.
		pickAction(REMOVE);
		ok();
		assertEquals(0, listOf(f).getAdapter().getCount());
		assertEquals(0, SyncManager.getSyncedFolders(base().getPath()).length);
		assertFalse(new File(p.mLocalPath, ".sync_ten").exists());
		assertTrue(new File(p.mLocalPath).exists());
	}

	@Test
	public void viewerBrowsesDeletesAndCopiesHere() throws Exception {
		SettingsStore s = login();
		File docs = mkdir("Docs");
		write(new File(docs, "a.txt"), "a");
		write(new File(docs, "sub/b.txt"), "b");
		write(new File(mkdir("In"), "new.txt"), "copied");
		SyncFolderData p = pair("Docs", ServerCalls.getSyncFolderID(s, "Docs", "0"));
		// Runs a sync directly so the server holds a.txt and sub/b.txt before the viewer opens.
		SyncManager.syncFolders(s, p, null);
		SyncBrowserForm f = form();
		longTap(listOf(f), "Docs");
		pickAction(VIEW);
		Intent view = shadowOf(f).getNextStartedActivity();
		SyncFolderViewer v = Robolectric.buildActivity(SyncFolderViewer.class, view).setup().get();
		// The top level lists the file a.txt and the folder sub.
		assertEquals(2, listOf(v).getAdapter().getCount());

		tap(listOf(v), "sub");
		// Inside a subfolder, the first row is a "../" entry that leads back up.
		assertEquals(0, row(listOf(v), "../"));
		longTap(listOf(v), "b.txt");
		pickAction(DELETE);
		choose(0); // on the phone only
		assertFalse(new File(docs, "sub/b.txt").exists());
		tap(listOf(v), "../");
		longTap(listOf(v), "a.txt");
		pickAction(DELETE);
		choose(1); // on the phone and on the server
		// Deleting on both sides drops the row at once; the server copy is removed only by the
		// next sync.
		assertEquals(-1, row(listOf(v), "a.txt"));
		SyncManager.syncFolders(s, p, null);
		assertNull(cloudText(s, p.mRemoteID, "a.txt"));
		// b.txt was deleted on the phone only, so the sync leaves the server copy in the sub
		// folder.
		assertEquals("b", cloudText(s, ServerCalls.getFileIdByName(s, "sub", p.mRemoteID), "b.txt"));

		openMore(v);
		pickAction(COPY_HERE);
		Intent pick = shadowOf(v).getNextStartedActivity();
		final LocalFileBrowserEx ex = Robolectric.buildActivity(LocalFileBrowserEx.class, pick).setup().get();
		tap(listOf(ex), "In");
		tap(listOf(ex), "new.txt");
		openMore(ex);
		pickAction(COPY_HERE);
		// The file browser copies the file and finishes itself; only then is its result given to
		// the viewer, which reloads and lists new.txt.
		waitFor(() -> ex.isFinishing());
		shadowOf(v).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("copied", read(new File(docs, "new.txt")));
		assertTrue(row(listOf(v), "new.txt") >= 0);

		// a folder gone from the phone shows an empty list
		view.setData(Uri.fromFile(new File(base(), "Gone")));
		// The same intent, pointed at a folder that does not exist, builds a viewer whose list has
		// no rows.
		assertEquals(0, listOf(Robolectric.buildActivity(SyncFolderViewer.class, view).setup().get()).getAdapter().getCount());
	}
}
