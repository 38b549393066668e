package ta.smestorageg.forms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import net.londatiga.android.ActionItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;

/** Rules under the explorer: dialogs refusing empty or invalid input, the rename preselection, select mode. */
public class CloudRulesTest extends CloudTestBase {

	/**
	 * Error text shown on that field of the latest dialog, or null when the field has none.
	 */
	static String error(int fieldId) {
		CharSequence e = ((EditText) dialog().findViewById(fieldId)).getError();
		return e == null ? null : e.toString();
	}

	/**
	 * Waits because the message dialog appears from the main looper after a background step.
	 */
	static void waitErr(final String msg) throws Exception {
		waitFor(() -> msg.equals(String.valueOf(shadowOf(dialog()).getMessage())));
	}

	@Test
	public void dialogsRefuseEmptyOrInvalidInput() throws Exception {
		String docs = mkdir("0", "Docs");
		upload(mS, docs, "report.txt", "r");
		CloudsFileExplorer dir = openDir(docs, "Docs");

		// rename: the name up to the dot is preselected; an empty name is refused
		act(dir, "report.txt", true, R.string.menu_rename);
		// "report" is six characters, so the selection runs from 0 to 6 and leaves ".txt"
		// unselected.
		EditText name = (EditText) dialog().findViewById(R.id.new_name);
		assertEquals(0, name.getSelectionStart());
		assertEquals(6, name.getSelectionEnd());
		// Whitespace alone counts as an empty name.
		fill(R.id.new_name, "  ");
		waitErr("Invalid name");
		assertNotNull(find(docs, "report.txt"));

		more(dir, CloudBrowserMenuHelper.MENU_ITEM_NEW_FOLDER);
		fill(R.id.nameFld, "");
		waitErr("Invalid name");
		more(dir, CloudBrowserMenuHelper.MENU_UPLAOD_FROM_URL);
		fill(R.id.new_name, "no url");
		waitErr("Invalid URL");
		// Docs still holds only report.txt, so neither the folder nor the URL upload was made.
		assertEquals(1, list(mS, docs).length);

		// the file password and its repeat differ: asked again, nothing uploaded
		shadowOf(dir).clickMenuItem(R.id.upload_file);
		// Answers the file picker the menu started with a file Uri, which leads on to the password
		// dialog.
		shadowOf(dir).receiveResult(next(dir), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir.getCacheDir(), "report.txt"))));
		fill(R.id.passFld, "one", R.id.passFld2, "two");
		assertEquals(dir.getString(R.string.RepeatedpasswordErr), error(R.id.passFld));
		// An accepted upload would queue a NetworkService task, so no started service means
		// nothing was sent.
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void getUrlDialogChecksPasswordsAndOrgFields() throws Exception {
		String org = "org" + mUser;
		sServer.setOrg(mUser, org);
		// The org rules make the share dialog require the recipient's name and mail.
		sServer.setOrgRule(org, "sharedinfofields", "name,email");
		sServer.setOrgRule(org, "shareddownloadlimit", "99");
		String docs = mkdir("0", "Docs");
		upload(mS, docs, "a.txt", "a");
		CloudsFileExplorer root = openDir(null, null);
		// a folder needs a password
		act(root, "Docs", true, CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL);
		waitFor(() -> dialog().findViewById(R.id.passFld) != null);
		fill(R.id.passFld, "", R.id.passReFld, "", R.id.nameFld, "Bob", R.id.mailFld, "bob@example.org");
		assertEquals(root.getString(R.string.password_required_err), error(R.id.passFld));

		// a file's password is optional; the org's name and mail are required
		CloudsFileExplorer dir = openDir(docs, "Docs");
		act(dir, "a.txt", false, R.string.Share___);
		pickAction(CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL);
		waitFor(() -> dialog().findViewById(R.id.passFld) != null);
		// the org's download limit past the last entry: the last one, fixed
		Spinner limit = (Spinner) dialog().findViewById(R.id.spinerDownloads);
		// A limit of 99 lies past every spinner entry, so the last entry is chosen and the spinner
		// is locked.
		assertEquals(limit.getCount() - 1, limit.getSelectedItemPosition());
		assertFalse(limit.isEnabled());
		fill(R.id.passFld, "", R.id.passReFld, "", R.id.nameFld, "", R.id.mailFld, "bob at example");
		assertNull(error(R.id.passFld));
		assertNotNull(error(R.id.nameFld));
		assertNotNull(error(R.id.mailFld));
		// None of the refused attempts created a share.
		assertEquals(0, ServerCalls.getAllShared(mS, true).getFiles(true).length);
		fill(R.id.passFld, "", R.id.passReFld, "", R.id.nameFld, "Bob", R.id.mailFld, "bob@example.org");
		final ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		waitFor(() -> clip.hasPrimaryClip());
		// The copied link is fetched past the app and serves the file's text "a".
		assertEquals("a", raw(clip.getPrimaryClip().getItemAt(0).getText().toString()));
	}

	/**
	 * Action ids of the "more" popup. It is dismissed afterwards so that dialog() then returns the
	 * next dialog.
	 */
	static List<Integer> moreActions(Activity a) {
		openMore(a);
		List<Integer> ids = new ArrayList<Integer>();
		ListAdapter items = dialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			ids.add(((ActionItem) items.getItem(i)).getActionId());
		dialog().dismiss();
		return ids;
	}

	@Test
	public void selectModeOnlyChecksRows() throws Exception {
		String docs = mkdir("0", "Docs");
		mkdir(docs, "Sub");
		upload(mS, docs, "a.txt", "a");
		CloudsFileExplorer dir = openDir(docs, "Docs");
		act(dir, "a.txt", true, CloudBrowserMenuHelper.MENU_ITEM_SELECT);
		AlertDialog menu = dialog();
		tap(dir, "Sub");
		tap(dir, "a.txt");
		press(dir, "a.txt");
		assertNull(shadowOf(dir).getNextStartedActivity());
		// Taps and the long press in select mode open neither a screen nor a new row menu.
		assertSame(menu, dialog());
		assertEquals(2, dir.getSelectedItems().size());
		assertTrue(moreActions(dir).contains(CloudBrowserMenuHelper.MENU_ITEM_DELETE_ALL));

		// Up leaves select mode and clears the checks; a tap opens again
		shadowOf(dir).clickMenuItem(android.R.id.home);
		// In select mode, Up leaves that mode instead of closing the screen.
		assertFalse(dir.isFinishing());
		assertFalse(moreActions(dir).contains(CloudBrowserMenuHelper.MENU_ITEM_DELETE_ALL));
		tap(dir, "Sub");
		assertNotNull(shadowOf(dir).getNextStartedActivity());
	}
}
