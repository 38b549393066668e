/*
 * Starts MainActivity with various incoming intents and follows each one to the screens it opens,
 * using Robolectric shadows. start points a given intent at MainActivity, next pops the next
 * started activity and checks its class, explorer waits for a CloudsFileExplorer to load its
 * listing, and shared writes a cache file and exposes it as a FileProvider content Uri. Uploads
 * queued as service starts are run directly through NetworkService, and results from nested
 * screens are fed back by hand, innermost first.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import ta.smestorageg.forms.AddProviderWizardOne;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.NetActivtiesForm;
import ta.smestorageg.forms.ProvidersForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.notes.NotesTools;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SyncAllTask;

/** What MainActivity does with share, pick, text, sync, provider, notification and widget intents. */
public class IntentsTest extends FilesTestBase {

	MainActivity start(Intent i) {
		// setClass changes the passed intent in place, so each call needs its own Intent, which is
		// why the notification test copies with new Intent(tap).
		return Robolectric.buildActivity(MainActivity.class, i.setClass(mApp, MainActivity.class)).setup().get();
	}

	static Intent next(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** An explorer started with that intent, its listing loaded. */
	static CloudsFileExplorer explorer(Intent i) throws Exception {
		final CloudsFileExplorer e = Robolectric.buildActivity(CloudsFileExplorer.class, i).setup().get();
		// Rows are tapped only after the list has an adapter, which the test takes as a sign the
		// listing has loaded.
		waitFor(() -> listOf(e).getAdapter() != null);
		return e;
	}

	String read(Uri u) throws Exception {
		try (Scanner sc = new Scanner(mApp.getContentResolver().openInputStream(u), "UTF-8")) {
			// The \\A delimiter matches only at the start of input, so next() returns the whole
			// stream, and an empty stream makes it throw NoSuchElementException.
			return sc.useDelimiter("\\A").next();
		}
	}

	Uri shared(String name, String text) throws Exception {
		// The authority is the package name plus .provider, so MainActivity reads the file through
		// a content Uri, just as it would from another app's share.
		return FileProvider.getUriForFile(mApp, mApp.getPackageName() + ".provider", write(new File(mApp.getCacheDir(), name), text));
	}

	@Test
	public void sharedFileIsUploadedIntoThePickedFolder() throws Exception {
		SettingsStore s = login();
		MainActivity main = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, shared("shared.txt", "shared text")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		Intent rootReq = next(main, CloudsFileExplorer.class);
		CloudsFileExplorer root = explorer(rootReq);
		tap(listOf(root), "My filebox");
		Intent boxReq = next(root, CloudsFileExplorer.class);
		CloudsFileExplorer box = explorer(boxReq);
		shadowOf(box).clickMenuItem(R.id.upload_here);
		// no encryption password
		typeOk(R.id.passFld, "");
		// OK in the password dialog must end the folder picker with RESULT_OK and queue the upload
		// as a service start.
		assertTrue(box.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(box).getResultCode());
		Intent svc = shadowOf(mApp).getNextStartedService();
		// Robolectric does not run the started service, so the test builds NetworkService and runs
		// the decoded task itself, which makes the upload finish before the check.
		Robolectric.buildService(NetworkService.class, svc).create().get().runTask(NetworkTask.fromIntentData(svc));
		assertEquals("shared text", cloudText(s, boxReq.getStringExtra("DIR_ID"), "shared.txt"));
		// the result goes back to the sharing app
		shadowOf(root).receiveResult(boxReq, Activity.RESULT_OK, null);
		assertTrue(root.isFinishing());
		shadowOf(main).receiveResult(rootReq, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
	}

	@Test
	public void pickedCloudFileIsReturnedWithItsContents() throws Exception {
		SettingsStore s = login();
		upload(s, "0", "pick.txt", "picked text");
		MainActivity main = start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
		Intent req = next(main, CloudsFileExplorer.class);
		final CloudsFileExplorer cfe = explorer(req);
		tap(listOf(cfe), "pick.txt");
		shadowOf(cfe).clickMenuItem(R.id.select_file);
		// Selecting the file ends the explorer asynchronously, so the test polls isFinishing
		// before reading the result.
		waitFor(cfe::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(cfe).getResultCode());
		Intent res = shadowOf(cfe).getResultIntent();
		// another app reads it through a granted content Uri (file:// results are refused since Android 7)
		assertEquals("content", res.getData().getScheme());
		assertTrue((res.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("picked text", read(res.getData()));
		shadowOf(main).receiveResult(req, Activity.RESULT_OK, res);
		assertTrue(main.isFinishing());
		// MainActivity must pass the explorer's Uri on unchanged as its own result.
		assertEquals(res.getData(), shadowOf(main).getResultIntent().getData());
	}

	@Test
	public void textFileOpensInTheNotesEditor() throws Exception {
		MainActivity main = start(new Intent(Intent.ACTION_VIEW).setDataAndType(shared("todo.txt", "milk"), "text/plain"));
		NotesEditor ed = Robolectric.buildActivity(NotesEditor.class, next(main, NotesEditor.class)).setup().get();
		// The title is the file name without its .txt extension.
		assertEquals("todo", ((EditText) ed.findViewById(R.id.note_title)).getText().toString());
		assertEquals("milk", ((EditText) ed.findViewById(R.id.note)).getText().toString());
	}

	@Test
	public void fullSyncAndAddProviderExtras() throws Exception {
		login();
		MainActivity main = start(new Intent().putExtra(MainActivity.FORCE_FULL_SYNC, true));
		// A full-sync request opens no screen, finishes MainActivity and only queues a
		// SyncAllTask.
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(NetworkTask.fromIntentData(shadowOf(mApp).getNextStartedService()) instanceof SyncAllTask);
		// Clearing the static provider list lets the final assertNotNull show that this path
		// filled it.
		ProvidersForm.mAllProviders = null;
		final MainActivity prov = start(new Intent().putExtra(MainActivity.FORCE_ADD_PROVIDER, true));
		assertEquals(prov.getString(R.string.NoProvidersWarning), message(dlg()));
		dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(prov).peekNextStartedActivity() != null);
		next(prov, AddProviderWizardOne.class);
		assertNotNull(ProvidersForm.mAllProviders);
	}

	@Test
	public void notificationTapsOpenTheirTarget() throws Exception {
		File dl = write(new File(base(), "dl.txt"), "downloaded");
		Intent tap = new Intent().putExtra("NetActivtiesForm", true);
		// Task type 1 with a file path must start ACTION_VIEW as text/plain on a Uri that reads
		// back the file's text.
		MainActivity main = start(new Intent(tap).putExtra("TAG_TASK_TYPE", 1).putExtra("TAG_FILE_DATA", dl.getPath()));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("downloaded", read(view.getData()));
		// Type 6 passes the file data on as the explorer's DIR_ID, and type -1 opens
		// NetActivtiesForm.
		main = start(new Intent(tap).putExtra("TAG_TASK_TYPE", 6).putExtra("TAG_FILE_DATA", "123"));
		assertEquals("123", next(main, CloudsFileExplorer.class).getStringExtra("DIR_ID"));
		next(start(new Intent(tap).putExtra("TAG_TASK_TYPE", -1)), NetActivtiesForm.class);
	}

	@Test
	public void noteWidgetTapOpensTheNote() throws Exception {
		File note = write(new File(NotesTools.getNotesDir(mApp), "shopping.txt"), "bread");
		MainActivity main = start(new Intent().putExtra("TAG_FROM_NOTE_WIDGET", true).putExtra("TAG_NODE_ID", note.getPath()));
		// The widget tap goes through the notes browser, which then starts the editor for the
		// given note path.
		NotesBrowserForm notes = Robolectric.buildActivity(NotesBrowserForm.class, next(main, NotesBrowserForm.class)).setup().get();
		NotesEditor ed = Robolectric.buildActivity(NotesEditor.class, next(notes, NotesEditor.class)).setup().get();
		assertEquals("bread", ((EditText) ed.findViewById(R.id.note)).getText().toString());
	}
}
