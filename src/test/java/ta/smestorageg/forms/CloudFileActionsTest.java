/*
 * Runs the file actions of the cloud explorer against the test server and checks each one: what it
 * opened, the local file, the dialogs, the server state or the clipboard. `docs` creates a "Docs"
 * folder, fills it with files and opens the explorer on it, storing the folder ID in `mDocs` for
 * `find`. Most actions complete asynchronously, so the tests poll with `waitFor` on either the
 * explorer's rows or the server's copy, and `runService` runs queued downloads.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The file actions of the explorer's menus. */
public class CloudFileActionsTest extends CloudTestBase {

	/**
	 * ID of the Docs folder from the latest `docs` call; `find` uses it to check files on the
	 * server directly.
	 */
	String mDocs;

	/**
	 * The arguments come in name and contents pairs: ("a.txt", "hello") uploads one file. An odd
	 * count fails on `nameText[i + 1]` with an array index error.
	 */
	CloudsFileExplorer docs(String... nameText) throws Exception {
		mDocs = mkdir("0", "Docs");
		for (int i = 0; i < nameText.length; i += 2)
			upload(mS, mDocs, nameText[i], nameText[i + 1]);
		return openDir(mDocs, "Docs");
	}

	static ListItem item(ListView l, int pos) {
		return (ListItem) l.getAdapter().getItem(pos);
	}

	@Test
	public void viewsDownloadsAndShowsDetails() throws Exception {
		// The .htm file holds only a meta refresh, and View opens the URL it points to rather than
		// the page.
		final CloudsFileExplorer dir = docs("a.txt", "hello", "page.htm", "<meta http-equiv=\"refresh\" content=\"0;url=http://127.0.0.1/target\">",
				"r.pdf", "%PDF-1.4");
		act(dir, "page.htm", false, R.string.View);
		assertEquals("http://127.0.0.1/target", next(dir).getDataString());

		act(dir, "r.pdf", false, CloudBrowserMenuHelper.MENU_ITEM_GET_PDF_URL);
		// The PDF action opens a URL that serves the file's raw bytes.
		assertEquals("%PDF-1.4", raw(next(dir).getDataString()));

		// Downloads land in the base folder path under the file's own name.
		File local = new File(settings().getBaseFolderPath(), "a.txt");
		act(dir, "a.txt", false, R.string.Download);
		runService();
		assertEquals("hello", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
		// Deleting the copy makes Download and View fetch the file again before the app starts an
		// ACTION_VIEW on it.
		local.delete();
		act(dir, "a.txt", false, R.string.DownloadandView);
		runService();
		assertTrue(local.exists());
		Intent opened = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().endsWith("a.txt"));

		act(dir, "a.txt", false, CloudBrowserMenuHelper.MENU_ITEM_DETAILS);
		// The details text contains no-break spaces, which are turned into plain spaces so the
		// prefix can be compared.
		String details = shadowOf(dialog()).getMessage().toString().replace('\u00a0', ' ');
		// The size is 5 because the file holds "hello".
		assertTrue(details, details.startsWith("Name: a.txt\nFolder: Docs\nSize (bytes) : 5\n"));

		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_DETAILS_EX);
		ListView props = (ListView) child(dir, FileInfoForm.class).findViewById(R.id.listView);
		assertEquals("Name", item(props, 0).mTxt);
		assertEquals("a.txt", item(props, 0).mDetails);
		// The third property row holds the full server path of the file.
		assertEquals("/Docs/a.txt", item(props, 2).mDetails);
	}

	@Test
	public void changesFileStateOnTheServer() throws Exception {
		// Puts the user in an organization, which the lock and unlock steps below need.
		sServer.setOrg(mUser, "org" + mUser);
		final CloudsFileExplorer dir = docs("a.txt", "a", "b.txt", "b");
		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_MAKE_FAVORITE);
		waitFor(() -> ((CloudFileInfo) row(dir, "a.txt").mObject).isFavorite());
		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_UNMAKE_FAVORITE);
		waitFor(() -> !((CloudFileInfo) row(dir, "a.txt").mObject).isFavorite());
		// The list's row is checked first, then the server's own copy, to make sure the change was
		// saved there.
		assertFalse(find(mDocs, "a.txt").isFavorite());

		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_MAKE_PUBLIC);
		waitFor(() -> ((CloudFileInfo) row(dir, "a.txt").mObject).isPublic());
		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_UNMAKE_PUBLIC);
		waitFor(() -> !((CloudFileInfo) row(dir, "a.txt").mObject).isPublic());

		// org files: lock, then (the list refreshed) unlock
		act(dir, "a.txt", true, R.string.Lock);
		waitFor(() -> find(mDocs, "a.txt").isLocked());
		// The lock is confirmed on the server, but the row only shows it after a refresh reloads
		// the listing, which must happen before Unlock.
		more(dir, CloudBrowserMenuHelper.MENU_ITEM_REFRESH);
		waitFor(() -> ((CloudFileInfo) row(dir, "a.txt").mObject).isLocked());
		act(dir, "a.txt", true, R.string.Unlock);
		waitFor(() -> !find(mDocs, "a.txt").isLocked());

		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_ADD_TO_CLIPBOARD);
		waitFor(() -> ServerCalls.getClipboardFiles(mS, false).length == 1);

		act(dir, "b.txt", true, R.string.menu_rename);
		// The name is typed with spaces around it, and the file ends up as "c.txt", so the
		// surrounding spaces are trimmed.
		fill(R.id.new_name, " c.txt ");
		waitFor(() -> rows(dir).contains("c.txt"));
		act(dir, "c.txt", true, R.string.menu_delete);
		ok(dialog());
		waitFor(() -> !rows(dir).contains("c.txt"));
		// A deleted file lands in the trash, where it is the first entry.
		assertEquals("c.txt", ServerCalls.getTrashFiles(mS)[0].getFileName());
	}

	@Test
	public void showsCommentsAndEditsText() throws Exception {
		final CloudsFileExplorer dir = docs("a.txt", "old text");
		CloudFileInfo a = find(mDocs, "a.txt");
		// Adds the comment straight through the server's URL interface, with the token
		// URL-encoded, so that only the display is tested.
		raw(mS.getSrvAdr() + "index.php?p=addcomment&token=" + URLEncoder.encode(mS.getAuthToken(), "UTF-8") + "&id=" + a.getID() + "&text=Looks%20good");
		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_COMMENTS);
		ListView comments = (ListView) child(dir, FileCommnetsForm.class).findViewById(R.id.listView);
		assertEquals("Looks good", item(comments, 0).mTxt);
		// The details line starts with the author's user name and a comma.
		assertTrue(item(comments, 0).mDetails.startsWith(mUser + ", "));

		act(dir, "a.txt", false, R.string.Edit);
		// The controller is kept so the test can drive the editor's lifecycle by hand below.
		ActivityController<RemoteNotesEditor> c = Robolectric.buildActivity(RemoteNotesEditor.class, next(dir)).setup();
		final RemoteNotesEditor editor = c.get();
		EditText text = (EditText) editor.findViewById(R.id.note);
		assertEquals("old text", text.getText().toString());
		text.setText("new text");
		// the user switches to another app and back: the edit stays
		c.pause().stop().restart().start().resume();
		assertEquals("new text", text.getText().toString());
		// Menu item 4 of the editor saves and closes it here, as the finish wait and the server's
		// contents confirm.
		more(editor, 4);
		waitFor(() -> editor.isFinishing());
		assertEquals("new text", contents(a.getID(), null));
	}

	@Test
	public void sharesLinksMailsAndGroups() throws Exception {
		// A group to share with and a linked Twitter account must exist on the server before the
		// share menus can offer them.
		sServer.createGroup("team" + mUser, mUser);
		sServer.setTwitter(mUser, "@" + mUser);
		final CloudsFileExplorer dir = docs("a.txt", "a", "b.txt", "b", "c.txt", "c");
		// share with a group
		act(dir, "a.txt", true, R.string.Share___);
		pickAction(CloudBrowserMenuHelper.MENU_ITEM_SHARE);
		final GroupsForm groups = open(GroupsForm.class, shadowOf(dir).getNextStartedActivity());
		tap(groups, "team" + mUser);
		waitFor(() -> groups.isFinishing());
		result(dir, groups);
		assertEquals(dir.getString(R.string.Fileshared), ShadowToast.getTextOfLatestToast());
		assertEquals("a.txt", ServerCalls.getAllShared(mS, true).getFiles(true)[0].getFileName());

		// send a link by mail
		act(dir, "b.txt", true, CloudBrowserMenuHelper.MENU_ITEM_SEND_LINK);
		fill(R.id.mailToFld, "bob@example.org", R.id.descrFld, "see this");
		// Mailing a link creates a share, so the shared list grows to two files.
		waitFor(() -> ServerCalls.getAllShared(mS, true).getFiles(true).length == 2);

		// send a link to the linked Twitter account: the stand-in's outbox gets the tweet
		act(dir, "b.txt", true, CloudBrowserMenuHelper.MENU_ITEM_TWEETER);
		fill(R.id.descrFld, "have a look");
		// The expected message is the account, the typed text and the start of a link to the file.
		final String tweet = "Twitter: @" + mUser + "\n\nhave a look " + mS.getSrvAdr() + "index.php?p=get&c=";
		// Any file in the outbox that starts with the expected text passes, since other messages
		// may already be there.
		waitFor(() -> {
			for (File m : new File(sData, "outbox").listFiles())
				if (new String(Files.readAllBytes(m.toPath()), "UTF-8").startsWith(tweet))
					return true;
			return false;
		});

		// a link with a password and one download, copied to the clipboard
		act(dir, "c.txt", false, R.string.Share___);
		pickAction(CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL);
		// The share options dialog is built asynchronously; its fields exist only once this wait
		// ends.
		waitFor(() -> dialog().findViewById(R.id.passFld) != null);
		((Spinner) dialog().findViewById(R.id.spinerDownloads)).setSelection(1);
		fill(R.id.passFld, "pw", R.id.passReFld, "pw", R.id.share_exp_days_fld, "1", R.id.share_exp_hours_fld, "0", R.id.share_exp_min_fld, "0");
		final ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		waitFor(() -> clip.hasPrimaryClip());
		String url = clip.getPrimaryClip().getItemAt(0).getText().toString();
		// Without the password the link returns a page asking for it; with it, the file's
		// contents.
		assertTrue(raw(url).contains("Password"));
		assertEquals("c", raw(url + "&pwd=pw"));
		try {
			// The one allowed download is used up, so a second fetch must fail with an
			// IOException.
			raw(url + "&pwd=pw");
			fail("the download limit is 1");
		} catch (java.io.IOException e) {
		}
	}
}
