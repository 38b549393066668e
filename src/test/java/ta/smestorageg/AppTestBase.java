package ta.smestorageg;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListAdapter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.widget.PopupMenu;
import cloudstub.CloudServer;
import net.londatiga.android.ActionItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** Starts the cloud stand-in once per test JVM on 127.0.0.1 and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static CloudServer sServer;
	/** The stand-in's data folder (its outbox/ holds the mails and tweets it sent). */
	protected static File sData;
	static int sUsers;
	protected Application mApp;
	protected String mUser;

	@Before
	public void startServer() throws Exception {
		if (sServer == null)
			sServer = CloudServer.start(0, sData = Files.createTempDirectory("cloud").toFile());
		mApp = RuntimeEnvironment.getApplication();
		settings().setSrvAdr("http://127.0.0.1:" + sServer.getPort() + "/");
		settings().setBaseFolder(new File(mApp.getFilesDir(), "SmeStorage"));
		// FileProvider caches its roots statically, but each test gets a new app data folder.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	protected SettingsStore settings() {
		return new SettingsStore(mApp);
	}

	/** A new account on the stand-in, logged in through the app's own login request. */
	protected SettingsStore login() throws Exception {
		mUser = "user" + System.nanoTime() + "_" + (sUsers++);
		sServer.createUser(mUser, "secret", mUser, mUser + "@localhost", "1");
		SettingsStore s = settings();
		s.setOauthToken(XmlPullParsing.getLoginToken(XmlPullParsing.getResponseData(s, ServerCalls.makeLoginReq(s, mUser, "secret"))).getToken(), 0);
		s.setUserName(mUser);
		return s;
	}

	/** Runs the main looper until the condition holds (background threads run for real). */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Puts a text file into a cloud folder through the app's own upload call. */
	protected CloudFileInfo upload(SettingsStore s, String folderId, String name, String text) throws Exception {
		File f = new File(mApp.getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return ServerCalls.doSimpleUpload(s, folderId, f.getPath(), name, null, null);
	}

	/** The cloud folder's entries, fresh from the server. */
	protected static CloudFileInfo[] list(SettingsStore s, String folderId) throws Exception {
		return ServerCalls.getCloudDir(s, folderId, false, false, true).mCloudFiles;
	}

	/** Taps the screen's "more" item as the action bar does: its click listener, else onOptionsItemSelected. */
	protected static void openMore(Activity a) {
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		if (!m.performIdentifierAction(R.id.menu_more, 0))
			a.onOptionsItemSelected(m.findItem(R.id.menu_more));
	}

	/** Taps the item with that action id in the popup menu now showing. */
	protected static void pickAction(int actionId) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dlg.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((ActionItem) items.getItem(i)).getActionId() == actionId) {
				shadowOf(dlg).clickOnItem(i);
				return;
			}
		}
		fail("no action " + actionId);
	}
}
