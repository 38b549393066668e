/*
 * Runs an upload through NetworkService and checks the server, the transfers list, the
 * notification and the intent behind it; then a failing upload and a run with notifications off;
 * then the replacement of the auto-sync alarm. `upload` builds the service intent, `runService`
 * from ClipboardTest runs it, and `notification` and `tap` read what the service posted.
 * `notification` looks the notification up by the size of `NetworkService.getTasks()`, so it must
 * be called right after the task it checks.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.ClipboardTest.runService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import ta.smestorageg.forms.NetActivtiesForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.UploadTask;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * NetworkService runs an upload (a download: ClipboardTest), notifies, broadcasts, and the
 * transfers list shows it; a failing task; notifications off; the auto-sync alarm's other mode.
 */
public class TransfersTest extends AppTestBase {

	/**
	 * Writes note.txt containing "uploaded" to the app's files folder and packs an UploadTask for
	 * it into a service intent. The folder name serves only as a label and may be null, as the
	 * notifications-off case shows.
	 */
	Intent upload(String folderName, String folderId) throws Exception {
		File local = new File(mApp.getFilesDir(), "note.txt");
		Files.write(local.toPath(), "uploaded".getBytes("UTF-8"));
		Intent i = new Intent(mApp, NetworkService.class);
		NetworkTask.toIntentData(i, new UploadTask(folderName, folderId, local.getPath(), null));
		return i;
	}

	/** The notification of the last task the service ran. */
	Notification notification() {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification ID equals the current task count, so after a run this finds the
		// notification posted for the newest task, or null if none was posted.
		return shadowOf(nm).getNotification(NetworkService.getTasks().size());
	}

	/** What a tap on the notification hands to MainActivity (which routes it: IntentsTest). */
	Intent tap(Notification n) {
		// The content intent must open MainActivity with the "NetActivtiesForm" flag set, or the
		// asserts fail the test.
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("NetActivtiesForm", false));
		return i;
	}

	@Test
	public void uploadRunsInTheBackgroundAndIsReported() throws Exception {
		SettingsStore s = login();
		String dir = ServerCalls.getSyncFolderID(s, "up", "0");
		// The transfers screen is open before the service runs, so its list is updated only by the
		// service's broadcast.
		NetActivtiesForm transfers = Robolectric.setupActivity(NetActivtiesForm.class);
		runService(upload("up", dir));
		CloudFileInfo[] files = list(s, dir);
		assertEquals(1, files.length);
		assertEquals("note.txt", files[0].getFileName());

		// the service's broadcast refreshes the list
		final ListView l = (ListView) transfers.findViewById(R.id.listView);
		// Each task state indexes this string array, so the "done" label is the one at
		// `STATE_DONE`.
		final String done = mApp.getResources().getStringArray(R.array.net_task_states)[NetworkTask.STATE_DONE];
		// Waits for one row per task and for the last row to show the done label, because the
		// refresh arrives asynchronously.
		waitFor(() -> l.getAdapter().getCount() == NetworkService.getTasks().size()
				&& done.equals(((ListItem) l.getAdapter().getItem(l.getAdapter().getCount() - 1)).mDetails));
		assertEquals("Upload note.txt to up", ((ListItem) l.getAdapter().getItem(l.getAdapter().getCount() - 1)).mTxt);

		Intent tap = tap(notification());
		// After a successful upload, the notification's intent carries task type 2 and the target
		// folder's ID.
		assertEquals(2, tap.getIntExtra("TAG_TASK_TYPE", 0));
		assertEquals(dir, tap.getStringExtra("TAG_FILE_DATA"));
	}

	@Test
	public void aFailedTaskOpensTheTransfersAndNotificationsCanBeOff() throws Exception {
		SettingsStore s = login();
		// Folder ID "999999" does not exist on the server, so the upload ends in `STATE_FAILED`.
		runService(upload("gone", "999999"));
		assertEquals(NetworkTask.STATE_FAILED, NetworkService.getTasks().get(NetworkService.getTasks().size() - 1).mState);
		Notification n = notification();
		assertTrue(shadowOf(n).getContentText().toString().startsWith(mApp.getString(R.string.TaskFailed)));
		// For a failed task the tap intent carries type -1, as this test expects.
		assertEquals(-1, tap(n).getIntExtra("TAG_TASK_TYPE", 0));

		s.enableNotifications(false);
		// With notifications off, even a successful upload to folder "0" without a name posts
		// nothing.
		runService(upload(null, "0"));
		assertEquals(NetworkTask.STATE_DONE, NetworkService.getTasks().get(NetworkService.getTasks().size() - 1).mState);
		assertNull(notification());
	}

	/** "Other" mode (-1) repeats every 15 minutes; a new choice replaces it (hours, 0, the alarm's intent: SyncTest). */
	@Test
	public void syncAlarmOtherModeAndReplacement() {
		ShadowAlarmManager am = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		UiUtils.setAlarm(mApp, -1);
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, am.peekNextScheduledAlarm().getIntervalMs());
		UiUtils.setAlarm(mApp, 24);
		// The second call replaces the alarm, so exactly one remains scheduled, now repeating
		// every 24 hours.
		assertEquals(1, am.getScheduledAlarms().size());
		assertEquals(24 * AlarmManager.INTERVAL_HOUR, am.peekNextScheduledAlarm().getIntervalMs());
	}
}
