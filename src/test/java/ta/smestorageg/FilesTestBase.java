package ta.smestorageg;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Local-file, sync and notes helpers: files under the base folder, list rows, dialogs. */
public abstract class FilesTestBase extends AppTestBase {

	protected File base() {
		return new File(settings().getBaseFolderPath());
	}

	protected File mkdir(String rel) {
		File d = new File(base(), rel);
		d.mkdirs();
		return d;
	}

	protected static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	protected static String read(File f) throws Exception {
		return FileUtils.readTextFile(f);
	}

	/** Text of the cloud file name in the folder, null when it is not there. */
	protected static String cloudText(SettingsStore s, String folderId, String name) throws Exception {
		for (CloudFileInfo f : list(s, folderId))
			if (name.equals(f.getFileName()))
				try (Scanner in = new Scanner(ServerCalls.getFileBytes(s, f.getID(), null, null, null), "UTF-8")) {
					return in.useDelimiter("\\A").next();
				}
		return null;
	}

	protected static ListView listOf(Activity a) {
		return (ListView) a.findViewById(R.id.listView);
	}

	/** Position of the row labelled text (-1 if none). */
	protected static int row(ListView l, String text) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(((ListItem) l.getAdapter().getItem(i)).mTxt)))
				return i;
		return -1;
	}

	protected static void tap(ListView l, String text) {
		int p = row(l, text);
		l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
	}

	protected static void longTap(ListView l, String text) {
		int p = row(l, text);
		l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(p, null, l), p, p);
	}

	protected static AlertDialog dlg() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses OK in the latest dialog. */
	protected static void ok() {
		dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen a started, which must be cls. */
	protected static Intent started(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Types into the field of the latest dialog and presses OK. */
	protected static void typeOk(int fieldId, String text) {
		((EditText) dlg().findViewById(fieldId)).setText(text);
		ok();
	}

	/** Picks entry i of the latest list dialog. */
	protected static void choose(int i) {
		shadowOf(dlg()).clickOnItem(i);
	}

	protected static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}
}
