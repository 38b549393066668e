/*
 * Drives MainActivity's home list and its overflow actions through Robolectric against the test
 * server. checkRows compares each row's label with a string resource and taps the row to see which
 * screen it starts, with the two tables giving the expected rows in simple and advanced mode.
 * Other tests cover how long the screen-off receiver stays registered, the file box, help and
 * about actions, and how a 401 reply from an expired token shows up as an exception, a dialog and
 * a log entry.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import ta.smestorageg.forms.BgTasksForm;
import ta.smestorageg.forms.CloudClipBoardForm;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FavoritesForm;
import ta.smestorageg.forms.GroupsForm;
import ta.smestorageg.forms.HelpForm;
import ta.smestorageg.forms.LocalFileBrowser2;
import ta.smestorageg.forms.LogsForm;
import ta.smestorageg.forms.ProvidersForm;
import ta.smestorageg.forms.SharedFilesForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.syncsex.SyncBrowserForm;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The home feature list in both modes, the home quick actions; a server error reply. */
public class HomeTest extends FilesTestBase {

	/**
	 * The order matters, because checkRows matches table entry i with adapter position i and needs
	 * the row count to equal the table length.
	 */
	static final Object[][] SIMPLE = {{R.string.cloud_files, CloudsFileExplorer.class}, {R.string.local_files, LocalFileBrowser2.class},
			{R.string.sync, SyncBrowserForm.class}, {R.string.notes, NotesBrowserForm.class}, {R.string.providers, ProvidersForm.class}};
	/**
	 * Two rows lead to SharedFilesForm, and checkRows tells them apart by the WHO_SHARES_TAG
	 * extra, which must be true only for files_i_share.
	 */
	static final Object[][] ADVANCED = {{R.string.cloud_files, CloudsFileExplorer.class}, {R.string.local_files, LocalFileBrowser2.class},
			{R.string.groups, GroupsForm.class}, {R.string.favourite, FavoritesForm.class}, {R.string.files_i_share, SharedFilesForm.class},
			{R.string.my_share, SharedFilesForm.class}, {R.string.bg_tasks, BgTasksForm.class}, {R.string.providers, ProvidersForm.class},
			{R.string.sync, SyncBrowserForm.class}, {R.string.notes, NotesBrowserForm.class}, {R.string.clipboard, CloudClipBoardForm.class}};

	/** Each row shows its label and a tap opens its screen. */
	static void checkRows(MainActivity main, Object[][] rows) {
		ListView list = listOf(main);
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			int label = (Integer) rows[i][0];
			assertEquals(main.getString(label), ((ListItem) list.getAdapter().getItem(i)).mTxt.toString());
			// Each tap queues one started intent, and getNextStartedActivity removes it, so the
			// check for row i never sees the intent of an earlier row.
			list.performItemClick(null, i, i);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) rows[i][1]).getName(), started.getComponent().getClassName());
			if (rows[i][1] == SharedFilesForm.class)
				assertEquals(label == R.string.files_i_share, started.getBooleanExtra("WHO_SHARES_TAG", false));
		}
	}

	/**
	 * Asserts that the intent targets cls, then runs the activity through setup's create-to-resume
	 * lifecycle and returns the live instance.
	 */
	static <T extends Activity> T open(Class<T> cls, Intent started) {
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	static String pageText(Activity a) {
		return ((TextView) a.findViewById(R.id.pageText)).getText().toString();
	}

	@Test
	public void featureListInSimpleAndAdvancedMode() throws Exception {
		login();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		checkRows(main, SIMPLE);
		openMore(main);
		pickAction(MainActivity.MENU_ITEM_ADVANCED_MODE);
		// The mode change is written to settings straight away, and the second setupActivity below
		// relies on that.
		assertFalse(settings().isSimpleModeOn());
		checkRows(main, ADVANCED);
		// the mode is kept for the next start
		main = Robolectric.setupActivity(MainActivity.class);
		checkRows(main, ADVANCED);
		openMore(main);
		pickAction(MainActivity.MENU_ITEM_SIMPLE_MODE);
		checkRows(main, SIMPLE);
	}

	@Test
	public void backTakesTheScreenReceiverWithTheActivity() throws Exception {
		login();
		Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The check is made on the application shadow, so it shows the receiver exists while the
		// activity lives and is gone once the activity is destroyed.
		assertTrue(shadowOf(mApp).hasReceiverForIntent(off));
		c.pause().stop().destroy();
		assertFalse(shadowOf(mApp).hasReceiverForIntent(off));
	}

	@Test
	public void quickActionsOpenFileBoxHelpAndAbout() throws Exception {
		SettingsStore s = login();
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		openMore(main);
		pickAction(MainActivity.MENU_ITEM_FILEBOX);
		// The file box action finishes asynchronously, so the test polls until a start is queued.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent box = shadowOf(main).getNextStartedActivity();
		String boxId = null;
		// The expected id comes from the root listing ("0"); boxId stays null if no entry is named
		// My filebox.
		for (CloudFileInfo f : list(s, "0"))
			if (f.getFileName().equals("My filebox"))
				boxId = f.getID();
		assertEquals(boxId, box.getStringExtra("DIR_ID"));
		assertEquals("filebox." + mUser.toLowerCase() + "@127.0.0.1", box.getStringExtra("FILE_BOX_MAIL_TAG"));
		open(CloudsFileExplorer.class, box);
		openMore(main);
		pickAction(110);
		assertTrue(pageText(open(HelpForm.class, shadowOf(main).getNextStartedActivity())).length() > 0);
		openMore(main);
		pickAction(MainActivity.MENU_ITEM_ABOUT);
		assertTrue(pageText(open(HelpForm.class, shadowOf(main).getNextStartedActivity())).length() > 0);
	}

	@Test
	public void serverErrorReplyIsShownAndInDiagnostics() throws Exception {
		SettingsStore s = login();
		// A bogus token makes the next server call fail with the 401 reply asserted below.
		s.setOauthToken("stale", 0);
		String url = ServerCalls.getUserInfo(s);
		try {
			XmlPullParsing.getResponseData(s, url);
			fail("no error");
		} catch (SMEServerError e) {
			assertEquals("Please log in again", e.getMessage());
			assertEquals("401", e.getStatus());
			assertEquals(url, e.getUrl());
		}
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		openMore(main);
		pickAction(MainActivity.MENU_ITEM_FILEBOX);
		// The same failure inside the app must show the server's message in a dialog and start no
		// screen.
		waitFor(() -> dlg().isShowing() && "Please log in again".equals(message(dlg())));
		assertNull(shadowOf(main).getNextStartedActivity());
		openMore(main);
		pickAction(MainActivity.MENU_ITEM_LOGS);
		assertTrue(pageText(open(LogsForm.class, shadowOf(main).getNextStartedActivity())).contains("Please log in again"));
	}
}
