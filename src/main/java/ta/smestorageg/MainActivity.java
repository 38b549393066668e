/*
 * Serves as the home screen: onCreate checks the launching intent's boolean extras and action in a
 * fixed order to jump straight to a form, queue a full sync, open a file, or just show the menu
 * list. The list comes from getItems, whose entries depend on the offline flag, feature flags and
 * the simple/advanced mode setting. onItemClick dispatches on each entry's icon id rather than its
 * position. The quick-action menu and its handler share integer action ids. Provider and file box
 * lookups run on worker threads and post back to mHandler before starting activities.
 */
package ta.smestorageg;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.AddProviderWizardOne;
import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.BgTasksForm;
import ta.smestorageg.forms.CloudClipBoardForm;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FavoritesForm;
import ta.smestorageg.forms.GroupsForm;
import ta.smestorageg.forms.HelpForm;
import ta.smestorageg.forms.LocalFileBrowser2;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.LogsForm;
import ta.smestorageg.forms.NetActivtiesForm;
import ta.smestorageg.forms.ProvidersForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.forms.SharedFilesForm;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesBrowserForm;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.syncsex.SyncBrowserForm;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SyncAllTask;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.XmlPullParsing;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Screen on/off receiver; null means not registered, which is how doFinish and onDestroy avoid
	 * unregistering it twice.
	 */
	BroadcastReceiver mReceiver = null;

	BaseListAdapter mAdapter;
	ListView mList;
	/**
	 * Read from the OFF_LINE extra; when true the menu shows only local entries and the startup
	 * sync and picture upload are skipped.
	 */
	boolean mOffline;

	/**
	 * Static, so it is shared across instances; checkFreeAccount and onTaskFinished each write it
	 * just before opening SettingsForm.
	 */
	public static boolean mIsFreeAccount;

	/**
	 * A child activity that returns this result code makes onActivityResult close this screen as
	 * well.
	 */
	public static final int RESULT_CODE_EXIT = 120;

	/**
	 * Boolean extra keys checked first in onCreate: ADD_PROV shows the add-provider prompt, and
	 * DO_FULL_SYNC queues a full sync and closes without showing the menu.
	 */
	public static final String FORCE_ADD_PROVIDER = "ADD_PROV";
	public static final String FORCE_FULL_SYNC = "DO_FULL_SYNC";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mOffline = getIntent().getBooleanExtra("OFF_LINE", false);

		mList = (ListView) findViewById(R.id.listView);

		// The list is built from getItems; the same construction is repeated on a mode switch so
		// the entries are rebuilt.
		mAdapter = new BaseListAdapter(this, getItems(), false, false);

		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(this);

		IntentFilter filter  =  new IntentFilter(Intent.ACTION_SCREEN_ON);

		filter.addAction(Intent.ACTION_SCREEN_OFF);

		if (mReceiver == null) {
			mReceiver  =  new ScreenReceiver();
		}

		// Registered on every create. doFinish unregisters it, and onDestroy does for the exits
		// that skip doFinish (back, a recreate).
		registerReceiver(mReceiver, filter);

		// Only the first matching extra in this chain runs, so an intent carrying several flags
		// acts on the earliest one.
		if (getIntent().getBooleanExtra(FORCE_ADD_PROVIDER, false)) {
			addProvider();
		} else if (getIntent().getBooleanExtra(FORCE_FULL_SYNC, false)) {
			Intent msg = new Intent(this, NetworkService.class);

			SyncAllTask task = new SyncAllTask();

			// The task reaches NetworkService through the intent; the activity then finishes at
			// once, leaving the sync to the service.
			NetworkTask.toIntentData(msg, task);

			startService(msg);

			UiUtils.showSyncInfo(this);

			doFinish();

			// Returning skips the trailing showSyncInfo, which already ran just above.
			return;
		} else if (getIntent().getBooleanExtra("NetActivtiesForm", false)) {
			// Defaults to -1, which falls to the last branch and opens NetActivtiesForm. Type 1
			// opens a local file, and types 2 and 6 open a cloud folder.
			int taskType = getIntent().getIntExtra("TAG_TASK_TYPE", -1);

			if (taskType == 1) {
				String fInLocalPath = getIntent().getStringExtra("TAG_FILE_DATA");

				if (fInLocalPath != null) {
					try {
						// Any exception while building or starting the viewer intent shows a plain
						// alert instead of propagating.
						File file = new File(fInLocalPath);

						Intent target = Utils.getDefaultApp(this, file);
						target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(target);
					} catch (Exception e) {
						final AlertDialog dlgAlert  = new AlertDialog.Builder(this).create();

						dlgAlert.setMessage("Cannot open the file");

						dlgAlert.show();
					}
				}

				// Also reached when TAG_FILE_DATA is missing, in which case nothing is opened and
				// showSyncInfo is skipped.
				return;
			} else if ((taskType == 2) || (taskType == 6)) {
				String dir = getIntent().getStringExtra("TAG_FILE_DATA");

				Intent fExplorer = new Intent(this, CloudsFileExplorer.class);

				fExplorer.putExtra(CloudsFileExplorer.DIR_ID_TAG, dir);

				// Request code 112 is also used for shared files and the file box;
				// onActivityResult does not tell them apart by code.
				startActivityForResult(fExplorer, 112);
			} else {
				showForm(NetActivtiesForm.class);
			}
		} else if (getIntent().getBooleanExtra("ServerControlActivity", false) || getIntent().getBooleanExtra("HttpSettingsForm", false)) {
			// nothing to open for these callers
		} else if (getIntent().getBooleanExtra("SyncBrowserForm", false)) {
			showForm(SyncBrowserForm.class);
		} else if (getIntent().getBooleanExtra("TAG_FROM_NOTE_WIDGET", false)) {
			showFormEx(NotesBrowserForm.class, getIntent());
		} else if (Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
			// Share or pick requests open the explorer, and onActivityResult later hands its
			// result back to the calling app through doFinish(resultCode, intent).
			showFormEx(CloudsFileExplorer.class, getIntent());
		} else if (isForTextEdit()) {
			try {
				// Opens the intent's data in NotesEditor; request code 0 goes to the base handler
				// unless the result is RESULT_CODE_EXIT.
				Intent req = new Intent(Intent.ACTION_EDIT, getIntent().getData(), this, NotesEditor.class);

				startActivityForResult(req, 0);
			} catch (Exception e) {
				showErr(getString(R.string.error_title), e);
			}
		} else {
			// Normal launch: startup sync and picture upload run only when online and enabled in
			// settings.
			if (!mOffline) {
				if (getSettings().hasStartupSync()) {
					startFullSync();
				}

				if (getSettings().isPicUploadEnabled()) {
					doPicSync();
				}
			}

			if (hasFeature(R.string.HasUserOnly) && !mOffline) {
				// Cleared before the explorer opens here, just as onItemClick does before opening
				// it.
				CloudsFileExplorer.mHasUserInfoSOLR = null;

				showForm(CloudsFileExplorer.class);
			}
		}

		UiUtils.showSyncInfo(this);
	}

	@Override
	protected void showQuickAction(View anchorView) {
		QuickAction quickAction = new QuickAction(this);
		
		// No menu is shown without an anchor view.
		if (anchorView == null) {
			return;
		}

		if (mOffline) {
			// Offline, the same MENU_ITEM_LOGOUT id carries a log-in label, so the handler's
			// logout path clears the stored user and opens LoginForm in both cases.
			quickAction.addActionItem(makeItem(MENU_ITEM_LOGOUT, R.string.LogIn, R.drawable.ic_menu_log_in));
		} else {
			quickAction.addActionItem(makeItem(MENU_ITEM_LOGOUT, R.string.LogOut, R.drawable.ic_menu_log_out));

			if (hasFeature(R.string.HasAdvancedMode)) {
				boolean isSimple = getSettings().isSimpleModeOn();

				// Offers the opposite of the current mode, so the entry always toggles it.
				if (isSimple) {
					quickAction.addActionItem(makeItem(MENU_ITEM_ADVANCED_MODE, R.string.AdvancedMode, R.drawable.ic_menu_advanced_mode));
				} else {
					quickAction.addActionItem(makeItem(MENU_ITEM_SIMPLE_MODE, R.string.SimpleMode, R.drawable.ic_menu_simple_mode));
				}
			} else {
				// Without the advanced-mode feature the mode is forced to simple here and again in
				// getItems.
				getSettings().setSimpleMode(true);
			}

		}

		quickAction.addActionItem(makeItem(MENU_ITEM_LOGS, R.string.Diagnostics, R.drawable.ic_menu_diagnostics));

		if (hasFeature(R.string.HasFilebox)) {
			quickAction.addActionItem(makeItem(MENU_ITEM_FILEBOX, R.string.FileBox, R.drawable.ic_menu_filebox));
		}

		// onItemClick routes the Settings entry to checkFreeAccount.
		quickAction.addActionItem(makeItem(MENU_ITEM_SETTINGS, R.string.Settings, R.drawable.ic_menu_settings));

		if (hasFeature(R.string.HasHelp)) {
			// The literal 110 must match the case in onItemClick and stay distinct from every
			// MENU_ITEM_ value.
			quickAction.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));
		}

		quickAction.addActionItem(makeItem(MENU_ITEM_ABOUT, R.string.About, R.drawable.ic_menu_about));

		quickAction.show(anchorView);

		quickAction.setOnActionItemClickListener(this);
	}

	/**
	 * Action ids shared by showQuickAction and onItemClick(QuickAction...); they only need to be
	 * distinct from each other and from 110.
	 */
	static final int MENU_ITEM_ABOUT = 8;

	static final int MENU_ITEM_LOGOUT = 11;
	static final int MENU_ITEM_ADVANCED_MODE = 13;
	static final int MENU_ITEM_SIMPLE_MODE = 12;

	static final int MENU_ITEM_LOGS = 25;
	static final int MENU_ITEM_FILEBOX = 26;
	static final int MENU_ITEM_SETTINGS = 28;

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		switch (actionId) {
			case MENU_ITEM_LOGOUT:
				logout();

				break;
			case MENU_ITEM_ADVANCED_MODE:
				// The mode is saved before the adapter is rebuilt, because getItems reads it to
				// choose the entries.
				getSettings().setSimpleMode(false);

				mAdapter = new BaseListAdapter(this, getItems(), false, false);

				mList.setAdapter(mAdapter);

				break;
			case MENU_ITEM_SIMPLE_MODE:
				getSettings().setSimpleMode(true);

				mAdapter = new BaseListAdapter(this, getItems(), false, false);

				mList.setAdapter(mAdapter);

				break;
			case MENU_ITEM_SETTINGS:
				checkFreeAccount();

				break;
			case MENU_ITEM_LOGS:
				showForm(LogsForm.class);

				break;
			case MENU_ITEM_FILEBOX:
				showFileBox();

				break;
			case 110:
				showHelp();

				break;
			case MENU_ITEM_ABOUT:
				showForm(HelpForm.class);

				break;
		}
	}

	/**
	 * Sets the free-account flag from the configured server host and then opens settings. For
	 * example, a host equal to the free host with an "eu." prefix matches the second test and sets
	 * the flag. Any other host, or an address that fails to parse, clears it. Settings opens in
	 * every case.
	 */
	void checkFreeAccount() {
		try {
			String address = getSettings().getSrvAdr();

			URL url = new URL(address);

			String host = url.getHost();

			// Hosts are case-insensitive, so lowercasing lets an upper-case address still match.
			host = host.toLowerCase();

			String freeHost = new URL("https://cloudstore.example/").getHost();

			// free accounts live on the main host or its "eu." mirror
			if (host.equals(freeHost) || host.equals("eu." + freeHost)) {
				mIsFreeAccount = true;
			} else {
				mIsFreeAccount = false;
			}

			showForm(SettingsForm.class);

		} catch (Exception e) {
			mIsFreeAccount = false;

			showForm(SettingsForm.class);
		}
	}

	/**
	 * Clears the stored user, LoginForm's cached credentials and the OAuth token, then opens the
	 * login screen and closes through doFinish so the receiver is released.
	 */
	void logout() {
		getSettings().removeUser();

		LoginForm.mLastPass = null;
		LoginForm.mLastUser  = null;

		getSettings().setOauthToken(null, 0);

		getSettings().removeUser();

		Intent intent = new Intent(this, LoginForm.class);

		startActivity(intent);

		doFinish();
	}

	/**
	 * Entries in display order. Offline: local files plus optional sync and notes. Online simple
	 * mode: cloud files, local files, then optional sync, notes and providers; with all three
	 * features that makes five entries. Online advanced mode adds groups, favourites, both share
	 * lists, tasks, the optional entries and the clipboard.
	 */
	ListItem[] getItems() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		if (mOffline) {
			items.add(new ListItem(getString(R.string.local_files), R.drawable.ic_list_local_files));

			if (hasFeature(R.string.HasMySyncs)) {
				items.add(new ListItem(getString(R.string.sync), R.drawable.ic_list_sync));
			}

			if (hasFeature(R.string.HasCloudNotes)) {
				items.add(new ListItem(getString(R.string.notes), R.drawable.ic_list_notes));
			}
		} else {
			// Forcing simple mode before the mode is read means builds without the advanced
			// feature never list the advanced entries.
			if (!hasFeature(R.string.HasAdvancedMode)) {
				getSettings().setSimpleMode(true);
			}

			items.add(new ListItem(getString(R.string.cloud_files), R.drawable.ic_list_cloud_files));
			items.add(new ListItem(getString(R.string.local_files), R.drawable.ic_list_local_files));

			if (getSettings().isSimpleModeOn()) {
				if (hasFeature(R.string.HasMySyncs)) {
					items.add(new ListItem(getString(R.string.sync), R.drawable.ic_list_sync));
				}

				if (hasFeature(R.string.HasCloudNotes)) {
					items.add(new ListItem(getString(R.string.notes), R.drawable.ic_list_notes));
				}

				if (hasFeature(R.string.HasCloudProviders)) {
					items.add(new ListItem(getString(R.string.providers), R.drawable.ic_list_providers));
				}
			} else {
				items.add(new ListItem(getString(R.string.groups), R.drawable.ic_list_groups));
				items.add(new ListItem(getString(R.string.favourite), R.drawable.ic_list_favorites));
				items.add(new ListItem(getString(R.string.files_i_share), R.drawable.ic_list_share));
				items.add(new ListItem(getString(R.string.my_share), R.drawable.ic_list_my_share));
				items.add(new ListItem(getString(R.string.bg_tasks), R.drawable.ic_list_tasks));

				if (hasFeature(R.string.HasCloudProviders)) {
					items.add(new ListItem(getString(R.string.providers), R.drawable.ic_list_providers));
				}

				if (hasFeature(R.string.HasMySyncs)) {
					items.add(new ListItem(getString(R.string.sync), R.drawable.ic_list_sync));
				}

				if (hasFeature(R.string.HasCloudNotes)) {
					items.add(new ListItem(getString(R.string.notes), R.drawable.ic_list_notes));
				}

				items.add(new ListItem(getString(R.string.clipboard), R.drawable.ic_list_clipboard));
			}
		}

		ListItem[] res = new ListItem[items.size()];

		for (int i = 0; i < res.length; i++) {
			res[i] = items.get(i);
		}

		return res;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		// The folder cache is cleared on every menu tap, before any form opens.
		FoldersCache.clearCache(this);

		ListItem item = (ListItem) mAdapter.getItem(position);

		// Each icon id belongs to exactly one entry, so dispatching on it stays correct however
		// getItems filters or orders the list.
		int iconID = item.mIconID;

		if (iconID == R.drawable.ic_list_cloud_files) {
			CloudsFileExplorer.mHasUserInfoSOLR = null;

			showForm(CloudsFileExplorer.class);
		} else if (iconID == R.drawable.ic_list_local_files) {
			showForm(LocalFileBrowser2.class);
		} else if (iconID == R.drawable.ic_list_groups) {
			showForm(GroupsForm.class);
		} else if (iconID == R.drawable.ic_list_favorites) {
			showForm(FavoritesForm.class);
		} else if (iconID == R.drawable.ic_list_my_share) {
			// my_share passes false and files_i_share passes true as the who-shares flag.
			showSharedFiles(false);
		} else if (iconID == R.drawable.ic_list_share) {
			showSharedFiles(true);
		} else if (iconID == R.drawable.ic_list_tasks) {
			showForm(BgTasksForm.class);
		} else if (iconID == R.drawable.ic_list_providers) {
			Intent intent = new Intent(this, ProvidersForm.class);

			// Request code 5 is the same one the add-provider wizard uses.
			startActivityForResult(intent, 5);
		} else if (iconID == R.drawable.ic_list_sync) {
			showForm(SyncBrowserForm.class);
		} else if (iconID == R.drawable.ic_list_notes) {
			showForm(NotesBrowserForm.class);
		} else if (iconID == R.drawable.ic_list_clipboard) {
			showForm(CloudClipBoardForm.class);
		}
	}

	void showSharedFiles(boolean whoShares) {
		Intent intent = new Intent(this, SharedFilesForm.class);

		intent.putExtra(SharedFilesForm.USE_SERVER_TAG, true);
		intent.putExtra(SharedFilesForm.WHO_SHARES_TAG, whoShares);

		startActivityForResult(intent, 112);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Sets the inherited mJustStarted flag, then closes this screen too.
		if (resultCode == RESULT_CODE_EXIT) {
			mJustStarted.set(true);

			doFinish();
		} else if (Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
			doFinish(resultCode, intent);
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Fetches all providers on a worker thread and stores them in ProvidersForm.mAllProviders. The
	 * UI thread then closes the wait dialog and starts the wizard, so the list is stored before
	 * the wizard opens. If the fetch fails, showErrT reports it from the worker thread.
	 */
	void startProvidersWizard() {
		showWait();

		new Thread(new Runnable() {
			public void run() {
				try {
					ProvidersForm.mAllProviders = ServerCalls.getAllProviders(getSettings());

					mHandler.post(new Runnable() {
						public void run() {
							closeWaitDirect();

							Intent msg = new Intent(MainActivity.this, AddProviderWizardOne.class);

							startActivityForResult(msg, 5);
						}
					});
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
	}

	/**
	 * Prompt for the ADD_PROV launch: OK starts the provider fetch and wizard, while Cancel only
	 * dismisses it and leaves the menu showing.
	 */
	void addProvider() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(R.string.ProviderNeeded);

		alertDialog.setMessage(getString(R.string.NoProvidersWarning));

		alertDialog.setButton (DialogInterface.BUTTON_POSITIVE, getString(R.string.ui_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				startProvidersWizard();
			}
		});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Builds the file box address as filebox.S@H on a worker thread, where S is the name returned
	 * by the server and H is the configured server host. It then looks up the file box folder. An
	 * empty name, or a folder id shorter than two characters, reports an error instead of opening
	 * the explorer.
	 */
	void showFileBox() {
		showWait();

		new Thread(new Runnable() {
			public void run() {
				try {
					String sharemail = ServerCalls.getFileBoxMail(getSettings());

					if ((sharemail == null) || (sharemail.length() == 0)) {
						showErrT(getString(R.string.error_title), null);

						return;
					}

					String fileboxmail = getSettings().getSrvAdr();

					// If the server address does not parse as a URL, the raw setting string
					// becomes the part after @.
					try {
						URL url = new URL(fileboxmail);
						fileboxmail = url.getHost();
					} catch (Exception e) {

					}

					fileboxmail = "filebox." + sharemail + "@" + fileboxmail;

					// Looks up the folder named "My filebox" under parent id "0".
					String dirID = ServerCalls.getFileIdByName(getSettings(), "My filebox", "0");

					if ((dirID == null) || (dirID.length() <= 1)) {
						showErrT(getString(R.string.Box1) + " " + fileboxmail + " " + getString(R.string.Box3), null);

						return;
					}

					showFileBox(fileboxmail, dirID);
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
	}

	void showFileBox(final String fileboxmail, final String syncDirID) {
		// Called from the worker thread, so the explorer is started from a runnable posted to
		// mHandler.
		mHandler.post(new Runnable() {
			public void run() {
				closeWaitDirect();

				Intent msg = new Intent(MainActivity.this, CloudsFileExplorer.class);

				msg.putExtra(CloudsFileExplorer.DIR_ID_TAG, syncDirID);
				msg.putExtra(CloudsFileExplorer.FILE_BOX_MAIL_TAG, fileboxmail);

				startActivityForResult(msg, 112);
			}
		});
	}

	/**
	 * Exceptions from unregisterReceiver are swallowed. Nulling the field makes the later
	 * onDestroy skip unregistering.
	 */
	void doFinish() {
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception er) {
			}

			mReceiver = null;
		}

		finish();
	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception er) {
			}

			mReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public void onTaskFinished(int taskType, Object param, XmlPullParser parser, Exception error) {
		if (error != null) {
			showErr(getString(R.string.error_title), error);

			return;
		}

		try {
			mIsFreeAccount = XmlPullParsing.isFreeAccount(parser);

			showForm(SettingsForm.class);
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
		}
	}
}
