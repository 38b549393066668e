/*
 * Runs the folder actions of the cloud explorer against the test server: creating, renaming,
 * syncing and deleting folders, multi-select delete and copy, uploads from several sources,
 * pasting from the cloud clipboard, restoring from trash, and pick mode. Each test sets up server
 * folders with `mkdir`, opens explorers with `openDir` or `open`, triggers menu actions, and then
 * polls the rows or the server with `waitFor`, since the actions finish asynchronously. Child
 * screens hand their results back through `result`, as their real return would.
 */
package ta.smestorageg.forms;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The folder actions of the explorer. */
public class CloudFolderActionsTest extends CloudTestBase {

	/**
	 * Request tag that opens the explorer in folder-pick mode, where it finishes with the chosen
	 * folder as its result.
	 */
	static final int PICK = 113;

	@Test
	public void createsRenamesSyncsAndDeletesFolders() throws Exception {
		final CloudsFileExplorer root = openDir(null, null);
		more(root, CloudBrowserMenuHelper.MENU_ITEM_NEW_FOLDER);
		fill(R.id.nameFld, "Work", R.id.descrFld, "stuff");
		waitFor(() -> rows(root).contains("Work"));
		act(root, "Work", true, CloudBrowserMenuHelper.MENU_ITEM_RENAME);
		fill(R.id.new_name, "Jobs");
		waitFor(() -> rows(root).contains("Jobs"));
		// The ID is read after the rename, because the sync and delete steps refer to the folder
		// by it.
		String jobs = find("0", "Jobs").getID();

		act(root, "Jobs", true, CloudBrowserMenuHelper.MENU_ITEM_ADD_TO_SYNC);
		waitFor(() -> root.getString(R.string.Folderadded).equals(ShadowToast.getTextOfLatestToast()));
		String base = settings().getBaseFolderPath();
		// Adding to sync creates a pair whose remote ID is this folder and whose local side is a
		// directory created on the phone.
		assertEquals(jobs, SyncManager.getSyncedFolders(base)[0].mRemoteID);
		assertTrue(new File(SyncManager.getSyncedFolders(base)[0].mLocalPath).isDirectory());

		act(root, "Jobs", true, CloudBrowserMenuHelper.MENU_ITEM_DELETE);
		ok(dialog());
		waitFor(() -> !rows(root).contains("Jobs"));
		assertNull(find("0", "Jobs"));
	}

	@Test
	public void selectsDeletesAllCopiesAndPastes() throws Exception {
		String docs = mkdir("0", "Docs"), dest = mkdir("0", "Dest");
		for (String n : new String[] {"a.txt", "b.txt", "c.txt"})
			upload(mS, docs, n, n);
		final CloudsFileExplorer dir = openDir(docs, "Docs");
		// Select turns on selection mode; the taps that follow mark a.txt and b.txt.
		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_SELECT);
		tap(dir, "a.txt");
		tap(dir, "b.txt");
		more(dir, CloudBrowserMenuHelper.MENU_ITEM_DELETE_ALL);
		// The confirmation shows how many files are selected.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("2"));
		ok(dialog());
		waitFor(() -> rows(dir).equals(asList("c.txt")));
		// Both deleted files go to the trash.
		assertEquals(2, ServerCalls.getTrashFiles(mS).length);

		// Still in selection mode, this tap marks c.txt for copying.
		tap(dir, "c.txt");
		more(dir, CloudBrowserMenuHelper.MENU_ITEM_COPY);
		final CloudsFileExplorer target = openDir(dest, "Dest");
		more(target, CloudBrowserMenuHelper.MENU_ITEM_PASTE);
		waitFor(() -> rows(target).contains("c.txt"));
		// Copying leaves the original in Docs.
		assertNotNull(find(docs, "c.txt"));
	}

	@Test
	public void uploadsFilesAndMakesNewOnes() throws Exception {
		String docs = mkdir("0", "Docs");
		File local = new File(settings().getBaseFolderPath(), "up.txt");
		// The base folder may not exist yet, so it is created before the file is written.
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "uploaded".getBytes("UTF-8"));
		final CloudsFileExplorer dir = openDir(docs, "Docs");

		// a local file from the picker, encrypted with a password
		shadowOf(dir).clickMenuItem(R.id.upload_file);
		FilePickerForm picker = child(dir, FilePickerForm.class);
		// The picker's row is chosen by position, found from the name.
		picker.mList.performItemClick(picker.mList, rows(picker.mList).indexOf("up.txt"), 0);
		result(dir, picker);
		// The password is typed twice, and the file is stored encrypted with it, so reading it
		// back needs the same password.
		fill(R.id.passFld, "s3cret", R.id.passFld2, "s3cret");
		runService();
		CloudFileInfo up = find(docs, "up.txt");
		assertTrue(up.isEncrypted());
		assertEquals("uploaded", contents(up.getID(), "s3cret"));

		// from a URL: the server fetches a share link of a file
		String link = ServerCalls.getFileURL(mS, upload(mS, "0", "plain.txt", "plain").getID(), null, null, true);
		more(dir, CloudBrowserMenuHelper.MENU_UPLAOD_FROM_URL);
		fill(R.id.new_name, link);
		// The file fetched from the URL is stored under the name "download".
		waitFor(() -> find(docs, "download") != null);
		assertEquals("plain", contents(find(docs, "download").getID(), null));

		// a new text file
		more(dir, CloudBrowserMenuHelper.MENU_ITEM_NEW_FILE);
		final NewCloudFileForm form = child(dir, NewCloudFileForm.class);
		((EditText) form.findViewById(R.id.nameFld)).setText("todo");
		((EditText) form.findViewById(R.id.contentsFld)).setText("milk");
		form.findViewById(R.id.saveBtn).performClick();
		waitFor(() -> form.isFinishing());
		result(dir, form);
		waitFor(() -> rows(dir).contains("todo.txt"));
		assertEquals("milk", contents(find(docs, "todo.txt").getID(), null));

		// a picture from the user's photos, whose provider gives no file path: read by its URI
		more(dir, CloudBrowserMenuHelper.MENU_ITEM_UPLOAD_PIC);
		Intent pick = next(dir);
		// The picture picker is a pick on the media store's external images.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		File pic = new File(local.getParentFile(), "pic.jpg");
		Files.write(pic.toPath(), "jpeg".getBytes("UTF-8"));
		// A FileProvider URI has no file path, so the upload must read the picture through the
		// URI.
		shadowOf(dir).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(mApp, "ta.smestorageg.lib.provider", pic)));
		// The upload waits for this confirmation before the service runs it.
		ok(dialog());
		runService();
		assertEquals("jpeg", contents(find(docs, "pic.jpg").getID(), null));
	}

	@Test
	public void pastesFromCloudClipboardAndRestoresFromTrash() throws Exception {
		String docs = mkdir("0", "Docs");
		// Puts a file from the root on the cloud clipboard, ready to paste into Docs.
		ServerCalls.addFilesToClipboard(mS, upload(mS, "0", "a.txt", "a").getID(), true);
		// Uploads gone.txt and deletes it at once, so it waits in the trash and Docs starts empty.
		XmlPullParsing.getResponseData(mS, ServerCalls.makeDeleteFileReq(mS, upload(mS, docs, "gone.txt", "g").getID()));
		final CloudsFileExplorer dir = openDir(docs, "Docs");
		assertEquals(asList(), rows(dir));

		more(dir, CloudBrowserMenuHelper.MENU_ITEM_PASTE_FROM_CB);
		// The clipboard list loads asynchronously, so the test waits for its one entry before
		// picking it.
		waitFor(() -> dialog().getListView() != null && dialog().getListView().getCount() == 1);
		shadowOf(dialog()).clickOnItem(0);
		ok(dialog());
		waitFor(() -> rows(dir).contains("a.txt"));

		more(dir, CloudBrowserMenuHelper.MENU_ITEM_TRASH);
		final CloudTrashForm trash = open(CloudTrashForm.class, shadowOf(dir).getNextStartedActivity());
		assertEquals(asList("gone.txt"), rows(trash));
		// A tap on a trashed file asks to restore it, and confirming empties the trash list.
		tap(trash, "gone.txt");
		ok(dialog());
		waitFor(() -> rows(trash).isEmpty());
		// Passing the trash screen's result back makes the explorer reload and show the restored
		// file.
		result(dir, trash);
		waitFor(() -> rows(dir).contains("gone.txt"));
	}

	@Test
	public void folderPickerReturnsTheChosenFolder() throws Exception {
		String docs = mkdir("0", "Docs");
		mkdir(docs, "Inner");
		CloudsFileExplorer picker = open(CloudsFileExplorer.class, folder(null, null).putExtra(CloudsFileExplorer.REQUEST_TAG, PICK));
		// Selecting a row's folder finishes the picker at once with the folder's ID and name as
		// its result.
		act(picker, "Docs", true, CloudBrowserMenuHelper.MENU_ITEM_SELECT_DIR);
		assertTrue(picker.isFinishing());
		assertEquals(docs, shadowOf(picker).getResultIntent().getStringExtra("DIR_ID"));
		assertEquals("Docs", shadowOf(picker).getResultIntent().getStringExtra("DIR_NAME"));

		// the folder shown, chosen one level down, passes up through the parent screen
		picker = open(CloudsFileExplorer.class, folder(null, null).putExtra(CloudsFileExplorer.REQUEST_TAG, PICK));
		tap(picker, "Docs");
		CloudsFileExplorer inner = open(CloudsFileExplorer.class, shadowOf(picker).getNextStartedActivity());
		assertEquals(asList("Inner"), rows(inner));
		more(inner, CloudBrowserMenuHelper.MENU_ITEM_SELECT_CUR);
		// The inner explorer's result reaches the parent, which finishes with the same folder ID.
		result(picker, inner);
		assertTrue(picker.isFinishing());
		assertEquals(docs, shadowOf(picker).getResultIntent().getStringExtra("DIR_ID"));
	}
}
