/*
 * Exercises the cloud clipboard screen against the test server: each test logs in a fresh account,
 * uploads files and puts them on the clipboard through ServerCalls, then opens CloudClipBoardForm
 * and drives its row popup and more menu by action id. Results are checked on the server by
 * listing the clipboard or a folder, in the intents the screen started, in the system clipboard,
 * or in the downloaded file. Robolectric only records started services, so work handed to
 * NetworkService is run by hand with runService.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import ta.smestorageg.forms.CloudClipBoardForm;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The cloud clipboard: list, remove, copy to / copy all to, download, share link, mail links. */
public class ClipboardTest extends AppTestBase {

	/** Taps list row pos as the user does (with a real row view for the popup's anchor). */
	static View tap(ListView l, int pos) {
		// getView with no recycled view inflates a fresh row; the position and the adapter's id
		// are passed as a real list would.
		View v = l.getAdapter().getView(pos, null, l);
		l.performItemClick(v, pos, l.getAdapter().getItemId(pos));
		return v;
	}

	/** Starts the screen in touch mode, as on a phone (rows get no selection until tapped). */
	static <T extends Activity> T start(Class<T> cls, Intent i) {
		// Set before the activity is built, so its list starts without a selected row.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The screen's list once its server load has shown n rows. */
	static ListView loaded(Activity a, final int n) throws Exception {
		final ListView l = (ListView) a.findViewById(R.id.listView);
		// The adapter is set once the server load is done; the row count is then checked exactly.
		waitFor(() -> l.getAdapter() != null);
		assertEquals(n, l.getAdapter().getCount());
		return l;
	}

	/** Runs the NetworkService start the screen queued, until the service has ended its task. */
	static void runService(Intent start) throws Exception {
		assertEquals(NetworkService.class.getName(), start.getComponent().getClassName());
		// create then startCommand (flags 0, start id 1) delivers the queued intent; the task runs
		// on its own thread and ends with stopSelf, which waitFor polls for.
		final NetworkService svc = Robolectric.buildService(NetworkService.class, start).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(svc).isStoppedBySelf());
	}

	/** Logs in as an account made earlier (the other account's token is replaced). */
	static SettingsStore loginAs(SettingsStore s, String user) throws Exception {
		// Uses the password "secret" that login() and peer() give every account.
		s.setOauthToken(XmlPullParsing.getLoginToken(XmlPullParsing.getResponseData(s, ServerCalls.makeLoginReq(s, user, "secret"))).getToken(), 0);
		s.setUserName(user);
		return s;
	}

	/** A second account on the stand-in. */
	static String peer() throws Exception {
		String peer = "peer" + System.nanoTime();
		sServer.createUser(peer, "secret", peer, peer + "@localhost", "1");
		return peer;
	}

	CloudClipBoardForm open(SettingsStore s, String... names) throws Exception {
		// Each name is uploaded to folder "0" with the text "text of " plus the name, then put on
		// the clipboard; the screen starts with no intent and loads the clipboard itself.
		for (String n : names)
			ServerCalls.addFilesToClipboard(s, upload(s, "0", n, "text of " + n).getID(), true);
		return start(CloudClipBoardForm.class, null);
	}

	@Test
	public void listsAndRemoves() throws Exception {
		SettingsStore s = login();
		final CloudClipBoardForm f = open(s, "a.txt", "b.txt");
		ListView l = loaded(f, 2);
		String removed = ((ListItem) l.getAdapter().getItem(0)).mTxt.toString();
		tap(l, 0);
		// Action 3 on the row popup removes the entry; the screen then finishes and restarts
		// itself.
		pickAction(3);
		waitFor(() -> f.isFinishing());
		CloudFileInfo[] left = ServerCalls.getClipboardFiles(s, false);
		assertEquals(1, left.length);
		assertNotEquals(removed, left[0].getFileName());
		// the list is shown again, fresh from the server
		assertEquals(CloudClipBoardForm.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void copiesOneAndAllToAFolder() throws Exception {
		SettingsStore s = login();
		final String dest = ServerCalls.getSyncFolderID(s, "dest", "0");
		CloudClipBoardForm f = open(s, "a.txt", "b.txt");
		tap(loaded(f, 2), 0);
		pickAction(4);
		// The folder picker is started with request tag 113; the test returns the chosen folder as
		// DIR_ID, as the picker would.
		Intent pick = shadowOf(f).getNextStartedActivity();
		assertEquals(CloudsFileExplorer.class.getName(), pick.getComponent().getClassName());
		assertEquals(113, pick.getIntExtra("REQUEST_TAG", 0));
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("DIR_ID", dest));
		// The copy runs in the background, so the destination is polled until one entry shows.
		waitFor(() -> list(s, dest).length == 1);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(f.getString(R.string.YourFileshavebeenscheduled), ShadowToast.getTextOfLatestToast());

		openMore(f);
		// Action 5 of the more menu acts on every clipboard entry, with request tag 114; the wait
		// ends once dest lists two entries.
		pickAction(5);
		pick = shadowOf(f).getNextStartedActivity();
		assertEquals(114, pick.getIntExtra("REQUEST_TAG", 0));
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("DIR_ID", dest));
		waitFor(() -> list(s, dest).length == 2);
	}

	@Test
	public void downloadsIntoTheBaseFolder() throws Exception {
		SettingsStore s = login();
		CloudClipBoardForm f = open(s, "a.txt");
		tap(loaded(f, 1), 0);
		// Action 14 only queues a NetworkService start; the file lands in the base folder under
		// its cloud name.
		pickAction(14);
		runService(shadowOf(mApp).getNextStartedService());
		File got = new File(s.getBaseFolderPath(), "a.txt");
		assertEquals("text of a.txt", new String(Files.readAllBytes(got.toPath()), "UTF-8"));
	}

	@Test
	public void mailsAllLinksAndSharesOne() throws Exception {
		SettingsStore s = login();
		CloudClipBoardForm f = open(s, "a.txt", "b.txt");
		loaded(f, 2);
		openMore(f);
		// Action 2 of the more menu mails the links of all entries.
		pickAction(2);
		waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
		Intent mail = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Splitting on "c=" gives three parts when it occurs twice, one per file: "a c=1 b c=2"
		// yields "a ", "1 b ", "2".
		assertTrue(text, text.contains("a.txt:") && text.contains("b.txt:") && text.split("c=").length == 3);

		tap(loaded(f, 2), 1);
		pickAction(1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_exp_days_fld) != null);
		// Confirms the share dialog with its defaults; the link is put on the system clipboard and
		// must serve the file's text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final ClipboardManager cm = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		waitFor(() -> cm.hasPrimaryClip());
		String url = cm.getPrimaryClip().getItemAt(0).getText().toString();
		assertEquals("text of b.txt", fetch(url));
	}

	/** The share dialog of a folder for an organisation that wants the recipient's mail: empty and bad input is sent back. */
	@Test
	public void shareDialogRefusesBadInput() throws Exception {
		SettingsStore s = login();
		String org = "org" + System.nanoTime();
		sServer.setOrg(mUser, org);
		// The organisation rules make the share dialog ask for the recipient's mail and set a
		// download limit of 99.
		sServer.setOrgRule(org, "sharedinfofields", "email");
		sServer.setOrgRule(org, "shareddownloadlimit", "99");
		ServerCalls.addFilesToClipboard(s, ServerCalls.getSyncFolderID(s, "Team", "0"), true);
		CloudClipBoardForm f = start(CloudClipBoardForm.class, null);
		tap(loaded(f, 1), 0);
		pickAction(1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mailFld) != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// the org's download limit past the last entry: the last one, fixed
		Spinner limit = (Spinner) d.findViewById(R.id.spinerDownloads);
		assertEquals(limit.getCount() - 1, limit.getSelectedItemPosition());
		assertFalse(limit.isEnabled());
		assertEquals(f.getString(R.string.password_required_folder), ((TextView) d.findViewById(R.id.passRequiredFld)).getText().toString());
		((EditText) d.findViewById(R.id.passFld)).setText("pw");
		((EditText) d.findViewById(R.id.passReFld)).setText("px");
		((EditText) d.findViewById(R.id.mailFld)).setText("bob");
		// Passwords differ and "bob" is no mail address, so the dialog is shown again as a new
		// instance holding the errors and the entered text.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f.getString(R.string.password_required_err), ((EditText) again.findViewById(R.id.passFld)).getError().toString());
		assertEquals(f.getString(R.string.RecipientemailRequired), ((EditText) again.findViewById(R.id.mailFld)).getError().toString());
		assertEquals("bob", ((EditText) again.findViewById(R.id.mailFld)).getText().toString());

		((EditText) again.findViewById(R.id.passReFld)).setText("pw");
		((EditText) again.findViewById(R.id.mailFld)).setText("bob@example.org");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final ClipboardManager cm = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		waitFor(() -> cm.hasPrimaryClip());
		// the link asks for the password
		assertTrue(fetch(cm.getPrimaryClip().getItemAt(0).getText().toString()).contains("Password"));
	}

	/** What a browser gets from the URL. */
	static String fetch(String url) throws Exception {
		try (java.util.Scanner sc = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
			// "\\A" matches only at the start of input, so next() returns the whole body as one
			// token; an empty body makes it throw NoSuchElementException.
			return sc.useDelimiter("\\A").next();
		}
	}
}
