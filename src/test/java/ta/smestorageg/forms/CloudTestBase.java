package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import ta.smestorageg.AppTestBase;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** Steps shared by the cloud explorer tests: a fresh account, folder screens, their rows and dialogs. */
public abstract class CloudTestBase extends AppTestBase {
	protected SettingsStore mS;

	@Before
	public void account() throws Exception {
		mS = login();
		// the server's Twitter and full-text flags are read again, as when home opens the explorer
		CloudsFileExplorer.mHasUserInfoSOLR = null;
		CloudsFileExplorer.mClipBoardFiles.clear();
		CloudsFileExplorer.mSortType = SortCriteriaEnum.SORT_BY_NAME;
	}

	String mkdir(String parentId, String name) throws Exception {
		return XmlPullParsing.getFilesList(XmlPullParsing.getResponseData(mS, ServerCalls.makeNewFolderReq(mS, parentId, name, null)))[0].getID();
	}

	/** A request made past the app (as from another device): no cached listing is dropped. */
	static String raw(String url) throws Exception {
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	String contents(String fileId, String pwd) throws Exception {
		try (Scanner in = new Scanner(ServerCalls.getFileBytes(mS, fileId, pwd, null, null), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	CloudFileInfo find(String folderId, String name) throws Exception {
		for (CloudFileInfo f : list(mS, folderId))
			if (name.equals(f.getFileName()))
				return f;
		return null;
	}

	static Intent folder(String id, String name) {
		return new Intent().putExtra(CloudsFileExplorer.DIR_ID_TAG, id).putExtra(CloudsFileExplorer.DIR_NAME_TAG, name);
	}

	/** Starts the screen of the intent and waits for its first listing. */
	static <T extends GenericServerListForm> T open(Class<T> cls, Intent i) throws Exception {
		final T a = Robolectric.buildActivity(cls, i.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
		waitFor(() -> a.mWaitDlg == null && a.mList.getAdapter() != null);
		return a;
	}

	static CloudsFileExplorer openDir(String id, String name) throws Exception {
		return open(CloudsFileExplorer.class, folder(id, name));
	}

	static List<String> rows(GenericServerListForm a) {
		return rows(a.mList);
	}

	static List<String> rows(ListView list) {
		List<String> l = new ArrayList<String>();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			l.add(((ListItem) ad.getItem(i)).mTxt.toString());
		return l;
	}

	static ListItem row(GenericServerListForm a, String name) {
		return (ListItem) a.mList.getAdapter().getItem(rows(a).indexOf(name));
	}

	/** A tap on the row, through the list (checks it in select mode). */
	static void tap(GenericServerListForm a, String name) {
		a.mList.performItemClick(a.mList, rows(a).indexOf(name), 0);
	}

	/** A long press on the row. */
	static void press(GenericServerListForm a, String name) {
		a.onItemLongClick(a.mList, a.mList, rows(a).indexOf(name), 0);
	}

	/** Opens the row's menu (tap or long press) and picks the action. */
	static void act(CloudsFileExplorer a, String name, boolean longPress, int actionId) {
		if (longPress)
			press(a, name);
		else
			tap(a, name);
		pickAction(actionId);
	}

	static void more(Activity a, int actionId) {
		openMore(a);
		pickAction(actionId);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types the texts (id, text, id, text...) into the dialog showing and presses OK. */
	static void fill(Object... idText) {
		AlertDialog d = dialog();
		for (int i = 0; i < idText.length; i += 2)
			((EditText) d.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
		ok(d);
	}

	/** Presses OK (its listener runs from the main looper). */
	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen started (after the task that starts it is done). */
	static Intent next(final Activity a) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Runs the screen the parent started. */
	static <T extends Activity> T child(Activity parent, Class<T> cls) throws Exception {
		Intent i = next(parent);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Hands the child's result back to the parent. */
	static void result(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Runs the NetworkService task the screen queued (upload, download), to its end. */
	static void runService() throws Exception {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		NetworkService svc = Robolectric.buildService(NetworkService.class, i).create().get();
		svc.runTask(NetworkTask.fromIntentData(i));
	}
}
