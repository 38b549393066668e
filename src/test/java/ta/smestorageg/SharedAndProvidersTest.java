/*
 * Covers the shared-files screen in its shared-by-me and shared-with-me modes, and the providers
 * screen with its add wizard and its row actions. Every screen loads its list from the stub cloud
 * server after login, and loaded waits until the expected number of rows is shown. Dialogs are
 * found through ShadowAlertDialog, and progress dialogs are skipped. One test writes a provider
 * entry straight into the server's store to check that a skipped entry does not shift the rows
 * onto the wrong providers.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.ClipboardTest.*;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import cloudstub.CloudServer;
import ta.smestorageg.forms.AddProviderWizardOne;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.ProvidersForm;
import ta.smestorageg.forms.SharedFilesForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.ProviderInfo;

/** Shared files and providers, with the provider rows' skip rule. */
public class SharedAndProvidersTest extends AppTestBase {

	/**
	 * Returns the text of the list row at the given position, taken from its ListItem.
	 */
	static String text(ListView l, int pos) {
		return ((ListItem) l.getAdapter().getItem(pos)).mTxt.toString();
	}

	/**
	 * Opens the shared-files screen on server data; true lists what the user shares, false what
	 * others share with the user.
	 */
	static SharedFilesForm shared(boolean byMe) {
		return start(SharedFilesForm.class, new Intent().putExtra("USE_SERVER_DATA", true).putExtra("WHO_SHARES_TAG", byMe));
	}

	/** The dialog showing now, once the wait dialog before it is gone. */
	static AlertDialog dialog() throws Exception {
		// ProgressDialog is itself an AlertDialog, so it is excluded by name; the loop waits for a
		// showing dialog that is not a wait dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listsMySharesAndOpensAFolderSharedWithMe() throws Exception {
		String peer = peer();
		SettingsStore s = login();
		// A group holding both users, so a share with it reaches the peer.
		String team = sServer.createGroup("team" + System.nanoTime(), mUser, peer);
		String dir = ServerCalls.getSyncFolderID(s, "Team docs", "0");
		upload(s, dir, "inside.txt", "in the folder");
		ServerCalls.shareWithGroup(s, dir, true, team);
		ServerCalls.shareWithGroup(s, upload(s, "0", "mine.txt", "mine").getID(), false, team);
		// A private file and a public file are added as well; only the shared and public ones
		// should appear in the owner's list.
		upload(s, "0", "private.txt", "not shared");
		XmlPullParsing.getResponseData(s, ServerCalls.makePublicFileReq(s, upload(s, "0", "public.txt", "for all").getID(), true));

		SharedFilesForm mine = shared(true);
		// Three rows: the shared folder, mine.txt and public.txt; private.txt is left out.
		ListView l = loaded(mine, 3);
		assertEquals("mine.txt", text(l, 1));
		assertEquals("public.txt", text(l, 2));
		// Tapping a folder the user shares opens the cloud explorer at that folder's id.
		tap(l, 0);
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(CloudsFileExplorer.class.getName(), open.getComponent().getClassName());
		assertEquals(dir, open.getStringExtra("DIR_ID"));

		loginAs(s, peer);
		SharedFilesForm withMe = shared(false);
		// The peer sees only the two items shared with the group, not the public file.
		l = loaded(withMe, 2);
		assertEquals("Team docs", text(l, 0));
		assertEquals("mine.txt", text(l, 1));
		tap(l, 0);
		// A folder shared with the user opens in another shared-files screen, not in the explorer.
		SharedFilesForm folder = start(SharedFilesForm.class, shadowOf(withMe).getNextStartedActivity());
		l = loaded(folder, 1);
		assertEquals("inside.txt", text(l, 0));
	}

	@Test
	public void addsAProviderThroughTheWizard() throws Exception {
		SettingsStore s = login();
		ProvidersForm pf = start(ProvidersForm.class, null);
		loaded(pf, 0);
		openMore(pf);
		pickAction(12);
		Intent add = shadowOf(pf).getNextStartedActivity();
		AddProviderWizardOne w = start(AddProviderWizardOne.class, add);
		// The wizard lists three provider types, FTP first.
		ListView l = loaded(w, 3);
		assertEquals("FTP", text(l, 0));
		// a field left empty: the server's refusal is shown, nothing is added
		for (String last : new String[] {"", "v2"}) {
			tap(l, 0);
			AlertDialog d = dialog();
			ViewGroup fields = (ViewGroup) shadowOf(d).getView();
			// The FTP form asks for three fields.
			assertEquals(3, fields.getChildCount());
			for (int i = 0; i < 3; i++)
				((EditText) fields.getChildAt(i)).setText(i < 2 ? "v" + i : last);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			if (last.isEmpty()) {
				// Waits for a dialog other than the form just submitted, which holds the server's
				// refusal.
				waitFor(() -> dialog().getButton(AlertDialog.BUTTON_POSITIVE) != null && dialog() != d);
				assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Please fill in"));
				assertFalse(w.isFinishing());
				assertEquals(0, ServerCalls.getAllProviders(s).getUsed().length);
			}
		}
		// The second pass fills every field, so the provider is added and the wizard closes.
		waitFor(() -> w.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		ProviderInfo[] used = ServerCalls.getAllProviders(s).getUsed();
		assertEquals(1, used.length);
		assertEquals("FTP", used[0].getName());

		// Handing the wizard's result back makes the providers screen start a fresh copy of
		// itself, which is read next.
		shadowOf(pf).receiveResult(add, Activity.RESULT_OK, null);
		l = loaded(start(ProvidersForm.class, shadowOf(pf).getNextStartedActivity()), 1);
		// The only provider carries the star icon, which the later test shows marks the default.
		assertEquals(R.drawable.ic_list_star, ((ListItem) l.getAdapter().getItem(0)).mMoreIconID);
	}

	/** An entry of provider type "0" first: it gets no row, and the rows still act on their own providers. */
	@Test
	public void setsDefaultSyncsAndRemovesAfterASkippedEntry() throws Exception {
		SettingsStore s = login();
		// Writes a provider entry straight into the stub server's store, holding the server's
		// monitor so the edit does not interleave with other code locked on the same object.
		Field db = CloudServer.class.getDeclaredField("mDb");
		db.setAccessible(true);
		synchronized (sServer) {
			Properties p = (Properties) db.get(sServer);
			p.setProperty("pv.0.own", mUser);
			p.setProperty("pv.0.prid", "0");
			p.setProperty("pv.0.name", "Internal");
		}
		// Types "1" and "2" add the FTP and WebDAV providers, after the entry written above.
		ServerCalls.addProvider(s, "1", new String[] {"host", "login", "pass"}, new String[] {"h", "l", "p"});
		ServerCalls.addProvider(s, "2", new String[] {"url", "login", "pass"}, new String[] {"u", "l", "p"});

		ProvidersForm pf = start(ProvidersForm.class, null);
		// Three entries but two rows: the type "0" entry gets no row, and FTP takes row 0.
		ListView l = loaded(pf, 2);
		assertEquals("FTP", text(l, 0));
		assertEquals(R.drawable.ic_list_star, ((ListItem) l.getAdapter().getItem(0)).mMoreIconID);
		// Row 1 is selected before action 11; the screen then closes, and WebDAV becomes the
		// default.
		tap(l, 1);
		openMore(pf);
		pickAction(11);
		final ProvidersForm first = pf;
		waitFor(() -> first.isFinishing());
		assertTrue(defaultNamed(s, "WebDAV"));

		pf = start(ProvidersForm.class, shadowOf(pf).getNextStartedActivity());
		l = loaded(pf, 2);
		// In the restarted screen the star has moved to WebDAV's row 1.
		assertEquals(R.drawable.ic_list_star, ((ListItem) l.getAdapter().getItem(1)).mMoreIconID);
		tap(l, 0);
		// Action 13, once confirmed, makes the server queue a background task titled "Sync FTP",
		// which the loop polls for.
		pickAction(13);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			for (ta.smestorageg.xml.dataobjects.BackgroundTask t : ServerCalls.getBackgroundTasks(s))
				if ("Sync FTP".equals(t.getTitle()))
					return true;
			return false;
		});

		// Removing row 1 must remove WebDAV; the two entries left are the skipped one and FTP, so
		// FTP sits at index 1.
		tap(l, 1);
		pickAction(14);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final ProvidersForm second = pf;
		waitFor(() -> second.isFinishing());
		ProviderInfo[] used = ServerCalls.getAllProviders(s).getUsed();
		assertEquals(2, used.length);
		assertEquals("FTP", used[1].getName());
	}

	/**
	 * Looks only at the first provider marked default and tells whether it has the given name;
	 * false when none is default.
	 */
	static boolean defaultNamed(SettingsStore s, String name) throws Exception {
		for (ProviderInfo p : ServerCalls.getAllProviders(s).getUsed())
			if (p.isDefault())
				return name.equals(p.getName());
		return false;
	}
}
