/*
 * Drives SettingsForm through its check boxes, cache clearing and folder pickers, and checks what
 * Save stores or refuses. The toggles rewrite the server address field at once, but the settings
 * store changes only when Save succeeds. Save refuses photo auto-upload unless both the local and
 * the server folder are chosen. The last test enables auto-upload, then starts MainActivity and
 * runs the service it queues, and checks the cloud folder for the uploaded pictures.
 */
package ta.smestorageg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.TextView;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.syncsex.DirPickerForm;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** Settings and Save, with the input Save refuses (the PIN: AccountTest), and photo auto-upload. */
public class SettingsTest extends AppTestBase {

	/**
	 * Reads the text shown in a TextView of the given activity.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void togglesAndSaveAreStored() throws Exception {
		// A plain http address on the default host gives the EU and SSL toggles a known value to
		// rewrite.
		settings().setSrvAdr("http://" + SettingsStore.DEF_HOST + "/");
		File cached = new File(mApp.getCacheDir(), "thumb.png");
		// 2048 bytes in the cache directory show as "2.0 KB" (2048 / 1024 = 2.0), given nothing
		// else is cached.
		Files.write(cached.toPath(), new byte[2048]);
		SettingsForm f = Robolectric.setupActivity(SettingsForm.class);
		assertEquals("2.0 KB", text(f, R.id.cacheSizeFld));

		// The EU toggle inserts "eu." before the host, and the SSL toggle then switches the scheme
		// to https while keeping that prefix.
		f.findViewById(R.id.euServerCB).performClick();
		assertEquals("http://eu." + SettingsStore.DEF_HOST + "/", text(f, R.id.srvAdrFld));
		f.findViewById(R.id.sslCB).performClick();
		assertEquals("https://eu." + SettingsStore.DEF_HOST + "/", text(f, R.id.srvAdrFld));
		// Each click flips a stored flag; the checks after Save show Wi-Fi only went from off to
		// on, and notifications and cache from on to off.
		f.findViewById(R.id.wifiOnlyCB).performClick();
		f.findViewById(R.id.notifCB).performClick();
		f.findViewById(R.id.cacheCB).performClick();
		// Clearing deletes the cached file and refreshes the size field to "0 B".
		f.findViewById(R.id.cleacrCacheBtn).performClick();
		assertFalse(cached.exists());
		assertEquals("0 B", text(f, R.id.cacheSizeFld));

		f.findViewById(R.id.pickFolderBtn).performClick();
		Intent pick = shadowOf(f).getNextStartedActivity();
		assertEquals(DirPickerForm.class.getName(), pick.getComponent().getClassName());
		File base = new File(mApp.getFilesDir(), "NewBase");
		base.mkdirs();
		// The directory picker answers with a file Uri, and the field shows its path.
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(base)));
		assertEquals(base.getPath(), text(f, R.id.folderAdrFld));

		f.findViewById(R.id.saveBtn).performClick();
		assertTrue(f.isFinishing());
		// A successful Save stores the settings, closes the form and returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());

		SettingsStore s = settings();
		assertEquals("https://eu." + SettingsStore.DEF_HOST + "/", s.getSrvAdr());
		assertTrue(s.isSSLModeOn() && s.isEUModeOn() && s.isOnWiFiOnly());
		assertFalse(s.hasNotifications() || s.useCache());
		assertEquals(base.getPath(), s.getBaseFolderPath());
	}

	/** Auto-upload needs both folders (an empty PIN: AccountTest). */
	@Test
	public void saveRefusesAutoUploadWithoutItsFolders() {
		SettingsForm f = Robolectric.setupActivity(SettingsForm.class);
		// Auto-upload is switched on with neither folder chosen.
		f.findViewById(R.id.enablePhotoUploadCB).performClick();
		f.findViewById(R.id.saveBtn).performClick();
		assertEquals(f.getString(R.string.PicautouploadWar), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		f.findViewById(R.id.pickServerFolderBtn).performClick();
		// the root folder comes back without a name
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("DIR_ID", "0"));
		// The root folder, returned without a name, is shown as "/".
		assertEquals("/", text(f, R.id.srvPhtoFolderFld));
		// Cleared so the next lookup finds the dialog from the second Save and not the first one
		// still on record.
		ShadowAlertDialog.reset();
		f.findViewById(R.id.saveBtn).performClick();
		assertEquals(f.getString(R.string.PicautouploadWar), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// With the local folder still missing, Save stays on the form and stores nothing.
		assertFalse(f.isFinishing());
		assertFalse(settings().isPicUploadEnabled());
	}

	@Test
	public void photoAutoUploadSendsThePicturesAtStart() throws Exception {
		SettingsStore s = login();
		String camera = ServerCalls.getSyncFolderID(s, "Camera", "0");
		// A name unique to this run keeps its pictures apart from other runs on the shared
		// external storage.
		String name = "DCIM" + System.nanoTime();
		File pics = new File(Environment.getExternalStorageDirectory(), name);
		pics.mkdirs();
		// The hidden .thumbs entry is written next to the two pictures.
		for (String p : new String[] {"a.jpg", "b.jpg", ".thumbs"})
			Files.write(new File(pics, p).toPath(), p.getBytes("UTF-8"));
		// b.jpg is already in the cloud folder before the upload runs.
		upload(s, camera, "b.jpg", "already there");

		MainActivity.mIsFreeAccount = false; // set as home opens Settings for this server
		SettingsForm f = Robolectric.setupActivity(SettingsForm.class);
		f.findViewById(R.id.enablePhotoUploadCB).performClick();
		f.findViewById(R.id.pickLocalFolderBtn).performClick();
		Intent pick = shadowOf(f).getNextStartedActivity();
		// The local folder comes from the system document-tree picker, not the app's own directory
		// picker.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + name)));
		f.findViewById(R.id.pickServerFolderBtn).performClick();
		pick = shadowOf(f).getNextStartedActivity();
		// The server folder, unlike the local one, is picked in the app's cloud explorer.
		assertEquals(CloudsFileExplorer.class.getName(), pick.getComponent().getClassName());
		shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("DIR_ID", camera).putExtra("DIR_NAME", "Camera"));
		assertEquals("Camera", text(f, R.id.srvPhtoFolderFld));
		f.findViewById(R.id.saveBtn).performClick();
		assertTrue(f.isFinishing());
		assertTrue(settings().isPicUploadEnabled());

		Robolectric.setupActivity(MainActivity.class);
		// Starting MainActivity queues a service, and running it performs the upload.
		ClipboardTest.runService(shadowOf(mApp).getNextStartedService());
		// The upload leaves no lock file behind in the pictures folder.
		assertFalse(new File(pics, ".sync_locs_ten").exists());
		CloudFileInfo[] up = list(s, camera);
		String[] names = {up[0].getFileName(), up[1].getFileName()};
		Arrays.sort(names);
		// The names are sorted because the cloud listing order is not checked; a.jpg and b.jpg are
		// expected as the first two entries.
		assertArrayEquals(new String[] {"a.jpg", "b.jpg"}, names);
	}
}
