/*
 * Exercises the local file browsers on real files under the settings base folder:
 * LocalFileBrowser2 from home, LocalFileBrowser opened on a start folder, and LocalFileBrowserEx
 * as the picker for copy-here. Tests tap and long-tap rows by label, pick actions by id, answer
 * the resulting dialogs, then check both the files on disk and the rows shown. Deletes are checked
 * against sync state, since a synced folder offers a second delete choice, and the sync browser
 * records deletes of synced files in a marks file in the folder.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import fr.xgouchet.xmleditor.AxelActivity;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.LocalFileBrowser2;
import ta.smestorageg.forms.LocalFileBrowserEx;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.synctools.DotSyncDB;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.synctools.SyncRecord;
import ta.smestorageg.utils.LocalFile;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.webarchives.WebArchiveViewer;

/** The local file browsers (home "Local files" and the one opened from Sync). */
public class LocalFilesTest extends FilesTestBase {

	/**
	 * Action ids for pickAction, used for both the long-tap menu and the selection overflow menu.
	 */
	static final int VIEW = 1, DELETE = 2, COPY_HERE = 6, SHARE = 7, RENAME = 9, DETAILS = 10, SELECT = 11;

	LocalFileBrowser2 browser() {
		return Robolectric.buildActivity(LocalFileBrowser2.class).setup().get();
	}

	@Test
	public void browsesAndOpensTextXmlAndWebArchives() throws Exception {
		File d = mkdir("Docs");
		write(new File(d, "note.txt"), "hello");
		write(new File(d, "data.xml"), "<a>x</a>");
		// Builds a minimal binary plist web archive whose main resource holds the HTML, its MIME
		// type, encoding and base URL, all of which the viewer must hand to its WebView.
		NSDictionary res = new NSDictionary(), root = new NSDictionary();
		res.put("WebResourceData", new NSData("<p>page</p>".getBytes("UTF-8")));
		res.put("WebResourceMIMEType", "text/html");
		res.put("WebResourceTextEncodingName", "UTF-8");
		res.put("WebResourceURL", "http://example.com/");
		root.put("WebMainResource", res);
		BinaryPropertyListWriter.write(new File(d, "page.webarchive"), root);

		LocalFileBrowser2 b = browser();
		tap(listOf(b), "Docs");
		// Inside a subfolder the parent entry is always row 0.
		assertEquals(0, row(listOf(b), "../"));

		tap(listOf(b), "note.txt");
		Intent edit = started(b, NotesEditor.class);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(new File(d, "note.txt").getPath(), edit.getData().getPath());

		tap(listOf(b), "data.xml");
		Activity xml = Robolectric.buildActivity(AxelActivity.class, started(b, AxelActivity.class)).setup().get();
		// The XML viewer's first content child must be a TextView holding the file text unchanged.
		TextView text = (TextView) ((ViewGroup) shadowOf(xml).getContentView()).getChildAt(0);
		assertEquals("<a>x</a>", text.getText().toString());

		tap(listOf(b), "page.webarchive");
		Activity web = Robolectric.buildActivity(WebArchiveViewer.class, started(b, WebArchiveViewer.class)).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		assertEquals("<p>page</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		assertEquals("http://example.com/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void detailsRenameAndDeleteAlsoInTheCloud() throws Exception {
		SettingsStore s = login();
		File d = mkdir("Docs");
		write(new File(d, "doc.txt"), "12345");
		write(new File(d, "old.txt"), "o");
		// One sync of this pair puts both files in a cloud folder named Docs, so the final sync
		// can show that local deletes and renames reach the cloud.
		SyncFolderData pair = new SyncFolderData(d.getPath(), ServerCalls.getSyncFolderID(s, "Docs", "0"));
		SyncManager.syncFolders(s, pair, null);

		LocalFileBrowser2 b = browser();
		tap(listOf(b), "Docs");
		longTap(listOf(b), "doc.txt");
		pickAction(DETAILS);
		// doc.txt holds five bytes, so the details must show its name and the 5.
		assertTrue(message(dlg()), message(dlg()).contains("doc.txt") && message(dlg()).contains("5"));

		longTap(listOf(b), "old.txt");
		pickAction(RENAME);
		typeOk(R.id.new_name, "new.txt");
		assertTrue(new File(d, "new.txt").exists());
		assertFalse(new File(d, "old.txt").exists());
		assertTrue(row(listOf(b), "new.txt") >= 0);

		longTap(listOf(b), "doc.txt");
		pickAction(DELETE);
		// In the synced folder the delete dialog offers two choices, and choice 1 deletes the file
		// so that the next sync also removes it from the cloud while keeping the renamed file.
		assertEquals(2, dlg().getListView().getAdapter().getCount());
		choose(1);
		assertFalse(new File(d, "doc.txt").exists());
		assertEquals(-1, row(listOf(b), "doc.txt"));
		SyncManager.syncFolders(s, pair, null);
		assertNull(cloudText(s, pair.mRemoteID, "doc.txt"));
		assertEquals("o", cloudText(s, pair.mRemoteID, "new.txt"));
	}

	@Test
	public void syncBrowserDeletesMarkOnlySyncedFiles() throws Exception {
		File d = mkdir("Docs");
		write(new File(d, "synced.txt"), "s");
		write(new File(d, "local.txt"), "l");
		// Only synced.txt has a sync record, so only it counts as synced.
		DotSyncDB.addRecord(d.getPath(), new SyncRecord("synced.txt", 1, 1));
		Intent start = new Intent(mApp, LocalFileBrowser.class).putExtra(LocalFileBrowser.START_DIR_TAG, d.getPath());
		LocalFileBrowser b = Robolectric.buildActivity(LocalFileBrowser.class, start).setup().get();
		File marks = new File(d, ".syncs_deletes_ten");

		longTap(listOf(b), "local.txt");
		pickAction(DELETE);
		// An unsynced file gets a one-choice dialog, and deleting it creates no marks file.
		assertEquals(1, dlg().getListView().getAdapter().getCount());
		choose(0);
		assertFalse(new File(d, "local.txt").exists());
		assertFalse(marks.exists());

		longTap(listOf(b), "synced.txt");
		pickAction(DELETE);
		choose(1);
		assertFalse(new File(d, "synced.txt").exists());
		// Choice 1 on a synced file deletes it and writes its name into the marks file.
		assertTrue(DotSyncDB.hasRecord(marks, "synced.txt"));
		assertEquals(-1, row(listOf(b), "synced.txt"));
	}

	@Test
	public void selectionMenuActsAndHomeEndsSelectMode() throws Exception {
		File d = mkdir("Docs");
		write(new File(d, "a.txt"), "abc");
		mkdir("Docs/Sub");
		LocalFileBrowser2 b = browser();
		tap(listOf(b), "Docs");
		longTap(listOf(b), "a.txt");
		pickAction(SELECT);
		openMore(b);
		pickAction(VIEW);
		assertEquals(new File(d, "a.txt").getPath(), started(b, NotesEditor.class).getData().getPath());
		openMore(b);
		pickAction(SHARE);
		assertEquals(Intent.ACTION_SEND, shadowOf(b).getNextStartedActivity().getAction());
		openMore(b);
		pickAction(DETAILS);
		assertTrue(message(dlg()), message(dlg()).contains("a.txt"));
		// the up arrow means done: folders open again
		shadowOf(b).clickMenuItem(android.R.id.home);
		tap(listOf(b), "Sub");
		// The subtitle names the opened folder, which shows that taps open folders again once
		// select mode has ended.
		assertEquals("Sub", b.getSupportActionBar().getSubtitle());
		// a granted storage tree has no parent folder to go up to
		assertNull(new LocalFile(DocumentFile.fromTreeUri(b, Uri.parse("content://media.docs/tree/card"))).getParent());
	}

	@Test
	public void syncBrowserGoesUpActsOnTheSelectionAndListsTheRoots() throws Exception {
		File d = mkdir("Docs");
		write(new File(d, "a.txt"), "abc");
		Intent start = new Intent(mApp, LocalFileBrowser.class).putExtra(LocalFileBrowser.START_DIR_TAG, mkdir("Docs/Sub").getPath());
		LocalFileBrowser b = Robolectric.buildActivity(LocalFileBrowser.class, start).setup().get();
		// Back in this browser moves up to the parent folder, as the Docs subtitle shows.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Docs", b.getSupportActionBar().getSubtitle());
		longTap(listOf(b), "a.txt");
		pickAction(SELECT);
		openMore(b);
		pickAction(DETAILS);
		assertTrue(message(dlg()), message(dlg()).contains("a.txt"));
		openMore(b);
		pickAction(COPY_HERE);
		shadowOf(b).receiveResult(started(b, LocalFileBrowserEx.class), Activity.RESULT_OK, null);
		// After the picker returns OK, the list must hold exactly one row.
		assertEquals(1, listOf(b).getAdapter().getCount());
	}

	@Test
	public void copiesFilesHere() throws Exception {
		File target = mkdir("Target");
		write(new File(mkdir("In"), "pic.txt"), "copy me");
		LocalFileBrowser2 b = browser();
		tap(listOf(b), "Target");
		openMore(b);
		pickAction(COPY_HERE);
		Intent pick = started(b, LocalFileBrowserEx.class);
		// The target folder reaches the picker as a Uri extra, not as a path string.
		assertTrue(pick.getExtras().get(LocalFileBrowser2.COPY_TO_DIR_TAG) instanceof Uri);

		final LocalFileBrowserEx ex = Robolectric.buildActivity(LocalFileBrowserEx.class, pick).setup().get();
		tap(listOf(ex), "In");
		tap(listOf(ex), "pic.txt");
		openMore(ex);
		pickAction(COPY_HERE);
		waitFor(() -> ex.isFinishing());
		assertEquals("copy me", read(new File(target, "pic.txt")));
		// The source file must still exist, so the action copies rather than moves.
		assertEquals("copy me", read(new File(base(), "In/pic.txt")));
		// back to the storage roots, without an error
		AlertDialog before = dlg();
		shadowOf(b).receiveResult(pick, Activity.RESULT_OK, null);
		// The latest dialog is the same object as before, so handling the result opened no new
		// dialog.
		assertSame(before, dlg());
		assertEquals(-1, row(listOf(b), "Target"));
	}
}
