/*
 * Drives the notes browser, its search results screen, the home-screen widget and the notes editor
 * as running activities, and checks the note files on disk, the list rows and, where a sync runs,
 * the cloud folder. Each test first writes its notes into the directory that NotesTools resolves,
 * then works the screens through their menus, dialogs and taps. State is shared only through the
 * settings store, the notes directory and the cloud server. Screens reach one another through
 * started intents, and each next screen is built from the intent its caller started.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.notes.NotesSearchResutsForm;
import ta.smestorageg.notes.NotesTools;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.widget.WidgetProvider;
import ta.smestorageg.widget.WidgetService;

/** The notes browser, its search and widget, and the notes editor. */
public class NotesTest extends FilesTestBase {

	/**
	 * Menu action id picked from the editor's options menu to delete the open note, where the
	 * browser tests use NotesBrowserForm's named MENU_ITEM constants.
	 */
	static final int EDITOR_DELETE = 3;

	/**
	 * Calls NotesTools on every use, so each check reads the notes directory the current settings
	 * lead to.
	 */
	File notes() {
		return NotesTools.getNotesDir(mApp);
	}

	/**
	 * setup() runs the activity through create, start and resume; a null intent gives a plain
	 * launch.
	 */
	NotesBrowserForm browser(Intent i) {
		return Robolectric.buildActivity(NotesBrowserForm.class, i).setup().get();
	}

	/**
	 * Local renames and deletes come first, and one later sync has to carry every one of them to
	 * the cloud folder chosen at the start.
	 */
	@Test
	public void choosesTheCloudFolderAndSyncsRenamesAndDeletes() throws Exception {
		SettingsStore s = login();
		// Creates or finds a cloud folder named Notes under the root id "0"; the note uploaded
		// into it exists only on the server.
		String cloud = ServerCalls.getSyncFolderID(s, "Notes", "0");
		upload(s, cloud, "From cloud.txt", "c");
		write(new File(notes(), "Gone.txt"), "g");
		write(new File(notes(), "Old.txt"), "o");
		write(new File(notes(), "Work/Plan.txt"), "p");
		write(new File(notes(), "Zoo/z.txt"), "z");
		final NotesBrowserForm f = browser(null);
		ok(); // no cloud folder yet: choose one
		Intent pick = started(f, ta.smestorageg.forms.CloudsFileExplorer.class);
		// The folder picker answers with DIR_ID and DIR_NAME extras; the id is what ends up stored
		// as the server notes folder.
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("DIR_ID", cloud).putExtra("DIR_NAME", "Notes"));
		// The first sync after the pick runs in the background; the cloud-only note showing up in
		// the list marks it as done.
		waitFor(() -> row(listOf(f), "From cloud") >= 0);
		assertEquals(cloud, s.getServerNotesFolderID());
		// From cloud sorts before Work by name, so Work at row 0 shows that categories are listed
		// ahead of notes.
		assertEquals(0, row(listOf(f), "Work"));
		// The category reached the cloud as a sub-folder of the notes folder, with its note
		// inside.
		assertEquals("p", cloudText(s, ServerCalls.getFileIdByName(s, "Work", cloud), "Plan.txt"));

		longTap(listOf(f), "Old");
		pickAction(NotesBrowserForm.MENU_ITEM_RENAME);
		typeOk(R.id.new_name, "New");
		assertTrue(new File(notes(), "New.txt").exists());
		assertTrue(row(listOf(f), "New") >= 0);
		longTap(listOf(f), "Work");
		pickAction(NotesBrowserForm.MENU_ITEM_RENAME);
		typeOk(R.id.new_name, "Plans");
		longTap(listOf(f), "Gone");
		pickAction(NotesBrowserForm.MENU_ITEM_DELETE);
		choose(1); // also on the server
		assertFalse(new File(notes(), "Gone.txt").exists());
		longTap(listOf(f), "Zoo"); // a category with a note in it
		pickAction(NotesBrowserForm.MENU_ITEM_DELETE);
		choose(1);
		assertFalse(new File(notes(), "Zoo").exists());

		// With a lock file present, the sync menu action asks for confirmation before it runs,
		// which the title check below expects.
		assertTrue(new File(notes(), ".sync_locs_ten").createNewFile()); // left by a broken sync
		openMore(f);
		pickAction(NotesBrowserForm.MENU_ITEM_SYNC);
		assertEquals(mApp.getString(R.string.Folderissyncednow), String.valueOf(shadowOf(dlg()).getTitle()));
		ok(); // clear the lock and sync
		// Both conditions are needed: the server delete alone can come before the sync has
		// released its lock on the notes directory.
		waitFor(() -> ServerCalls.getFileIdByName(s, "Gone.txt", cloud) == null && !SyncManager.isLocked(notes().getPath()));
		// A local rename reaches the server as the new name with the same body, and the old name
		// is removed.
		assertNull(cloudText(s, cloud, "Old.txt"));
		assertEquals("o", cloudText(s, cloud, "New.txt"));
		assertNull(ServerCalls.getFileIdByName(s, "Zoo", cloud));
		// a renamed category leaves the server under its old name
		assertNull(ServerCalls.getFileIdByName(s, "Work", cloud));
		assertEquals("p", cloudText(s, ServerCalls.getFileIdByName(s, "Plans", cloud), "Plan.txt"));
		assertEquals(-1, row(listOf(f), "Old"));
	}

	/**
	 * Creating notes and categories, moving in and out of a category, opening a note and searching
	 * note bodies all happen without any sync.
	 */
	@Test
	public void newNoteCategoriesOpenAndSearch() throws Exception {
		// A notes folder id is set in advance; the first test shows the browser asks for a cloud
		// folder when none is stored.
		settings().setServerNotesFolderID("1");
		write(new File(notes(), "Shop.txt"), "milk and NEEDLE");
		write(new File(notes(), "Todo.txt"), "call");
		final NotesBrowserForm f = browser(null);
		openMore(f);
		pickAction(NotesBrowserForm.MENU_ITEM_NEW_NOTE);
		Intent fresh = started(f, NotesEditor.class);
		// A new note is opened with no data Uri, unlike a note opened from the list.
		assertNull(fresh.getData());

		openMore(f);
		pickAction(NotesBrowserForm.MENU_ITEM_NEW_DIR);
		// An empty category name is refused with a message dialog, and no directory is made.
		typeOk(R.id.input_fld, "");
		assertEquals(mApp.getString(R.string.Pleaseprovidecategoryname), message(dlg()));
		openMore(f);
		pickAction(NotesBrowserForm.MENU_ITEM_NEW_DIR);
		typeOk(R.id.input_fld, "Ideas");
		assertTrue(new File(notes(), "Ideas").isDirectory());
		tap(listOf(f), "Ideas");
		// Tapping a category moves the list into it; the new category is empty.
		assertEquals(0, listOf(f).getAdapter().getCount());
		f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, listOf(f).getAdapter().getCount());

		tap(listOf(f), "Todo");
		// The editor receives the note as a File in the TAG_CUR_FILE extra.
		assertEquals(new File(notes(), "Todo.txt"), started(f, NotesEditor.class).getExtras().get("TAG_CUR_FILE"));

		openMore(f);
		pickAction(NotesBrowserForm.MENU_ITEM_SEARCH);
		// The lower-case query finds "NEEDLE" in Shop's body, so matching ignores case.
		typeOk(R.id.notes_filer, "needle");
		// The search finishes off the main thread; it is over once the results screen has been
		// started.
		waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		NotesSearchResutsForm found = Robolectric.buildActivity(NotesSearchResutsForm.class, started(f, NotesSearchResutsForm.class)).setup().get();
		assertEquals(1, listOf(found).getAdapter().getCount());
		tap(listOf(found), "Shop");
		tap(listOf(found), "Shop");
		assertEquals(new File(notes(), "Shop.txt"), started(found, NotesEditor.class).getExtras().get("TAG_CUR_FILE"));

		longTap(listOf(f), "Todo");
		pickAction(NotesBrowserForm.MENU_ITEM_DELETE);
		choose(0); // on the phone only
		assertEquals(-1, row(listOf(f), "Todo"));
		// Deleting on the phone only leaves no pending server-delete record in the notes
		// directory.
		assertFalse(new File(notes(), ".syncs_deletes_ten").exists());

		// renamed or deleted there, the note leaves the results under its old name
		longTap(listOf(found), "Shop");
		pickAction(NotesSearchResutsForm.MENU_ITEM_RENAME);
		typeOk(R.id.new_name, "Market");
		// The renamed note keeps its single row, now under the new name.
		assertEquals(0, row(listOf(found), "Market"));
		longTap(listOf(found), "Market");
		pickAction(NotesSearchResutsForm.MENU_ITEM_DELETE);
		choose(0);
		assertEquals(0, listOf(found).getAdapter().getCount());
	}

	/**
	 * The widget's row factory lists the notes, and a click on a row goes through MainActivity and
	 * the browser to the editor on that note.
	 */
	@Test
	public void widgetListsNotesAndATapOpensOne() throws Exception {
		settings().setServerNotesFolderID("1");
		write(new File(notes(), "Shop.txt"), "milk");
		AppWidgetManager m = AppWidgetManager.getInstance(mApp);
		// createWidget binds a widget of the given provider and layout; getViewFor returns its
		// inflated view.
		View widget = shadowOf(m).getViewFor(shadowOf(m).createWidget(WidgetProvider.class, R.layout.notes_widget));
		// The factory holds no rows until onDataSetChanged loads them, so getCount is read only
		// after that call.
		RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(new Intent());
		rows.onDataSetChanged();
		assertEquals(1, rows.getCount());
		// the home screen shows the row inside the widget's list (a collection child, flag 2)
		RemoteViews rv = rows.getViewAt(0);
		RemoteViews.class.getMethod("addFlags", int.class).invoke(rv, 2);
		// apply inflates the row; its root is the TextView that shows the note name.
		final View row = rv.apply(mApp, new FrameLayout(mApp));
		assertEquals("Shop", ((android.widget.TextView) row).getText().toString());
		ListView list = (ListView) widget.findViewById(R.id.listViewWidget);
		// A one-row adapter serving the applied row gives the widget's list a child at position 0
		// to click.
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return 1; }
			public Object getItem(int p) { return null; }
			public long getItemId(int p) { return p; }
			public View getView(int p, View c, ViewGroup g) { return row; }
		});
		// The list is measured and laid out at 400 by 400 pixels, so its row is placed before the
		// click reaches it.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 400);
		// The list's own click listener is called, so the pending intent set up by the widget does
		// the launching.
		list.getOnItemClickListener().onItemClick(list, row, 0, 0);

		Intent tap = shadowOf(mApp).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// The click opens MainActivity first, which starts the browser; the browser in turn starts
		// the editor on Shop.txt.
		NotesBrowserForm f = browser(started(main, NotesBrowserForm.class));
		assertEquals(new File(notes(), "Shop.txt"), started(f, NotesEditor.class).getExtras().get("TAG_CUR_FILE"));
	}

	/**
	 * The editor has no save step in this test: changes to the body or title reach disk as they
	 * are set.
	 */
	@Test
	public void editorSavesRenamesAndDeletes() throws Exception {
		settings().setServerNotesFolderID("1");
		write(new File(notes(), "Old.txt"), "old body");
		NotesBrowserForm f = browser(null);
		tap(listOf(f), "Old");
		NotesEditor e = Robolectric.buildActivity(NotesEditor.class, started(f, NotesEditor.class)).setup().get();
		EditText title = (EditText) e.findViewById(R.id.note_title), body = (EditText) e.findViewById(R.id.note);
		assertEquals("Old", title.getText().toString());
		assertEquals("old body", body.getText().toString());
		// The body is changed before the title, so the renamed file must carry the new body.
		body.setText("new body");
		title.setText("Renamed");
		File renamed = new File(notes(), "Renamed.txt");
		assertEquals("new body", read(renamed));
		assertFalse(new File(notes(), "Old.txt").exists());
		// An empty title is refused with a message, and the file keeps its last valid name.
		title.setText("");
		assertEquals(mApp.getString(R.string.Pleaseprovidevalidtitle), message(dlg()));
		assertTrue(renamed.exists());
		// Only Renamed.txt is left: the rename moved the note and made no copy.
		assertEquals(1, notes().list().length);
		// the title of another note, also one passed while typing, leaves both notes as they are
		File other = write(new File(notes(), "Other.txt"), "other");
		title.setText("Other");
		assertEquals("other", read(other));
		assertEquals("new body", read(renamed));
		// Deleting Other.txt returns the folder to the single note that the delete below expects.
		assertTrue(other.delete());

		openMore(e);
		pickAction(EDITOR_DELETE);
		// The delete asks for confirmation; once confirmed, the file is removed and the editor
		// closes.
		ok();
		assertFalse(renamed.exists());
		assertTrue(e.isFinishing());

		// a new note without a title leaves no file behind
		Robolectric.buildActivity(NotesEditor.class, fresh()).setup().destroy();
		assertEquals(0, notes().list().length);
		// The body is typed before the title, and the file is created only once the title is
		// given.
		NotesEditor n = Robolectric.buildActivity(NotesEditor.class, fresh()).setup().get();
		((EditText) n.findViewById(R.id.note)).setText("text");
		((EditText) n.findViewById(R.id.note_title)).setText("Fresh");
		assertEquals("text", read(new File(notes(), "Fresh.txt")));
	}

	/**
	 * Starts the editor on a new note: a target folder in TAG_CUR_FOLDER and no file or Uri.
	 */
	Intent fresh() {
		return new Intent(mApp, NotesEditor.class).putExtra("TAG_CUR_FOLDER", notes());
	}

	/**
	 * ACTION_EDIT with a Uri makes the editor read and write that Uri, whether it points at a file
	 * or at another app's content.
	 */
	@Test
	public void editorOpensTextGivenByUri() throws Exception {
		// The document lies outside the notes directory, and edits are written back to that same
		// file.
		File doc = write(new File(mkdir("Docs"), "readme.txt"), "v1");
		NotesEditor e = Robolectric.buildActivity(NotesEditor.class,
				new Intent(Intent.ACTION_EDIT, Uri.fromFile(doc), mApp, NotesEditor.class)).setup().get();
		((EditText) e.findViewById(R.id.note)).setText("v2");
		assertEquals("v2", read(doc));

		// another app's content: edits go back to its Uri, and a note of that name is left alone
		File note = write(new File(notes(), "shared.txt"), "my own note");
		File shared = write(new File(mApp.getCacheDir(), "shared.txt"), "from an app");
		// FileProvider needs a provider with this authority declared in the manifest; the Uri it
		// returns hides the file's path.
		Uri content = FileProvider.getUriForFile(mApp, mApp.getPackageName() + ".provider", shared);
		e = Robolectric.buildActivity(NotesEditor.class, new Intent(Intent.ACTION_EDIT, content, mApp, NotesEditor.class)).setup().get();
		assertEquals("from an app", ((EditText) e.findViewById(R.id.note)).getText().toString());
		((EditText) e.findViewById(R.id.note)).setText("edited");
		assertEquals("edited", read(shared));
		// A note with the shared file's name is left alone, so writes go to the Uri and not to a
		// note looked up by name.
		assertEquals("my own note", read(note));
	}
}
