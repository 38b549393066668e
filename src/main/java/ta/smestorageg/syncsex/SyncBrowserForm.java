/*
 * Shows the local folders paired with cloud folders for syncing, and lets the user view, sync,
 * remove or add pairs, set an auto-sync schedule and switch delete-on-sync mode. On each resume,
 * getDirs reads the pairs from SyncManager into mFolders, wraps each in a ListItem and hands them
 * to SyncFolderAdapter, which renders each folder's lock and last-sync status. List taps, long
 * taps and selection set mSelected, and the two quick-action menus act on it. Adding a pair is a
 * chained flow: showNext(1) opens the local picker, onActivityResult checks the result for
 * duplicates and calls showNext(2), the remote explorer returns a folder id, and addFolder
 * registers the pair. Server and sync work runs on plain threads that post list refreshes back
 * through mHandler.
 */
package ta.smestorageg.syncsex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SyncTask;
import ta.smestorageg.utils.UiUtils;

public class SyncBrowserForm extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Action ids shared by both quick-action menus; id 110 for the help entry is used alongside
	 * them without a constant.
	 */
	static final int MENU_ITEM_VIEW = 1;
	static final int MENU_ITEM_ADD = 2;
	static final int MENU_ITEM_REMOVE = 3;
	static final int MENU_ITEM_SYNC = 4;
	static final int MENU_ITEM_SYNC_ALL = 5;
	static final int MENU_ITEM_SYNC_BG = 6;
	static final int MENU_ITEM_SYNC_SCHED = 7;
	static final int MENU_ITEM_CLEAR_LOCKS = 8;
	static final int MENU_ITEM_DEL_ON_SYNC = 9;
	static final int MENU_ITEM_NO_DEL_ON_SYNC = 10;
	static final int MENU_ITEM_EXTRA_HELP = 11;
	
	ListView mList;
	/**
	 * Filled only by getDirs; array index matches list position, so setSelected can map a position
	 * straight to a folder.
	 */
	SyncFolderData[] mFolders;		
	/**
	 * Null when nothing is selected; getDirs resets it on every reload because positions may no
	 * longer match the new list.
	 */
	SyncFolderData mSelected;
	SyncFolderAdapter mAdapter;

	/**
	 * Request code for the local folder picker; 115 is the remote picker, and 112 (viewers) falls
	 * through to the superclass.
	 */
	static final int ADD_DIR_REQ = 128;
	/**
	 * Holds the chosen local folder between the two activity results, so that addFolder can use it
	 * when the remote picker returns.
	 */
	File mLocalSelected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);
		mList = (ListView)findViewById(R.id.listView);		
		mList.setOnItemClickListener(this);
		setTitleString(getString(R.string.SyncFolders));		
		// Any exception from enabling up-navigation is swallowed so the screen still opens.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) { }
	}	

	@Override	
	public int getLayoutXML() {
		return R.layout.sync_browser_form;
	}	
	
	/**
	 * Builds one list row per synced folder, labelled with the last path component, e.g.
	 * "/sdcard/Photos" gives "Photos"; mObject keeps the SyncFolderData so the adapter can read
	 * its status.
	 */
	ListItem[] getItems() {
		ListItem[] res = new ListItem[mFolders.length];
		for (int i=0; i<mFolders.length; i++) {
			File dir = new File(mFolders[i].mLocalPath);
			String folder_name = dir.getName();			
			res[i] = new ListItem(folder_name, null, R.drawable.ic_list_folder);
			res[i].mObject = mFolders[i];
		}
		return res;

	}
	
	/**
	 * Reloads pairs under the base folder, rebuilds the adapter, rewires the listeners and clears
	 * the next-sync text; msg, if not null, is shown as a long toast. Any failure is reported as a
	 * stack-trace dump.
	 */
	void getDirs(String msg) {
		try {
			mFolders = SyncManager.getSyncedFolders(getSettings().getBaseFolderPath());

			mAdapter = new SyncFolderAdapter(getItems());
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(this);
			mList.setOnItemLongClickListener(this);
			mList.setOnItemSelectedListener(this);
			mSelected = null;
			TextView txt = (TextView)findViewById(R.id.nextSyncInfo);
			txt.setText("");
			if (msg != null)
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			showDetailedError(ex);
		}
	}
	
	/**
	 * A position out of range, or a null mFolders, throws and is caught, leaving no selection.
	 */
	void setSelected(int position) {
		try {
			mSelected = mFolders[position];
		} catch (Exception ex) {
			mSelected = null;
		}		
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,	long id) {		
		setSelected(position);
		showDirAction(v);
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,	long id) {
		setSelected(position);
		showDirAction(v);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelected = null;
	}	
	
	/**
	 * The first tap only selects; tapping the same folder again (equal local path) opens it in the
	 * local file browser. Tapping A then B just selects B.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		SyncFolderData prevSelected = mSelected;
		v.setSelected(true);
		setSelected(position);
		if (prevSelected != null && mSelected != null) {
			if (prevSelected.mLocalPath.equals(mSelected.mLocalPath))
				showInFileBrowser(mSelected);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADD_DIR_REQ) {
			mJustStarted.set(true);
			if (resultCode == RESULT_OK) {
				try {
					// The picker returns a Uri; its file path is compared with every existing
					// pair, and a duplicate stops the flow with a toast.
					mLocalSelected = FileUtils.fileFromUri(data.getData());
					String path = mLocalSelected.getPath();
					if (mFolders != null) {
						for(int i=0; i<mFolders.length; i++) {
							if (path.equals(mFolders[i].mLocalPath)) {
								Toast.makeText(this, R.string.Folderisalreadyinsync, Toast.LENGTH_SHORT).show();
								return;
								}
							}
						}
					// The local folder is new, so prompt for the second step, choosing the remote
					// parent folder.
					showNext(2);
				} catch (Exception e) {
					showErr(getString(R.string.error_title), e);
				}
			}
		} else if (requestCode == 115) {
			if (resultCode == RESULT_OK) {
				// The remote folder id chosen in CloudsFileExplorer is paired with the local
				// folder stored earlier in mLocalSelected.
				String id = data.getStringExtra(CloudsFileExplorer.DIR_ID_TAG);
				addFolder(mLocalSelected, id);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// The second argument is not used
	void doSync(final SyncFolderData folderData, final boolean silence, final boolean inBg) {
		// A foreground sync shows a wait dialog and runs SyncManager.syncFolders on a worker
		// thread. A background sync only hands a SyncTask to NetworkService and does not refresh
		// the list here.
		if (!inBg)
			showWait();
		else
			Toast.makeText(this, R.string.Syncstarting, Toast.LENGTH_SHORT).show();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!inBg) {
						SyncManager.syncFolders(getSettings(), folderData, SyncBrowserForm.this);
						// The refresh touches views, so it is posted to the UI thread rather than
						// run on the worker.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								getDirs(null);
								closeWaitDirect();
							}
						});
					} else {
						Intent intent = new Intent(SyncBrowserForm.this, NetworkService.class);
						NetworkTask.toIntentData(intent, new SyncTask(folderData));
						startService(intent);						
					}
				} catch (Exception ex) {
					showErrT(getString(R.string.error_title), ex);
				}
			}
		});
		th.start();
	}
	
	class SyncFolderAdapter extends	BaseListAdapter {
		public SyncFolderAdapter(ListItem[] items) {
			super(SyncBrowserForm.this, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given, and inflates a new one only when it is
			// null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sync_folder_list_item, parent, false);
			}			
			// An icon resource id wins over a drawable; -1 means no resource id, and if both are
			// absent the recycled image is left unchanged.
			if (mItems[position].mIconID != -1) {
				ImageView img = (ImageView)convertView.findViewById(R.id.icon);
				img.setImageResource(mItems[position].mIconID);
			}
			else if (mItems[position].mIcon != null) {
				ImageView img = (ImageView)convertView.findViewById(R.id.icon);
				img.setImageDrawable(mItems[position].mIcon);
			}
			TextView txt = (TextView)convertView.findViewById(R.id.lbl_text);
			txt.setText(mItems[position].mTxt);
			SyncFolderData data = (SyncFolderData)mItems[position].mObject;			
			// Status precedence: a locked folder shows in-progress; mLastSyncDTS 0 shows never
			// synced; otherwise the time (epoch milliseconds for Date) is formatted in the short
			// date-time style, with a failed suffix when mLastSyncRes is 1 and a last-sync prefix
			// for any other value.
			if (SyncManager.isLocked(data.mLocalPath)) {
				txt = (TextView)convertView.findViewById(R.id.status_txt);
				txt.setText(R.string.syncinprogress);
			}
			else if (data.mLastSyncDTS == 0) {
				txt = (TextView)convertView.findViewById(R.id.status_txt);
				txt.setText(R.string.neversynced);
			} else {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);				
				String dt_str = df.format(new Date(data.mLastSyncDTS));
				
				if (data.mLastSyncRes == 1) {
					txt = (TextView)convertView.findViewById(R.id.status_txt);
					txt.setText(dt_str + " " + getString(R.string.pst_failed));
				} else {
					txt = (TextView)convertView.findViewById(R.id.status_txt);
					txt.setText(getString(R.string.lastsyncon) + " " + dt_str);
				}				
			}					
			return convertView;
		}
	}
	
	/**
	 * On a worker thread, asks the server for the sync folder id named after the local folder
	 * under remoteParentID, then records the pair locally. The isOrgUser result is not used.
	 */
	void addFolder(final File localSel, final String remoteParentID) {
		showWait();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ServerCalls.isOrgUser(getSettings());
					String id = ServerCalls.getSyncFolderID(getSettings(), localSel.getName(), remoteParentID);
					SyncManager.addFolderForSync(getSettings().getBaseFolderPath(), localSel.getPath(), id);
					// Audit log failures are ignored so they cannot undo or block a pair that is
					// already recorded.
					try {
						ServerCalls.sendAuditLogAddForSyn(getSettings(), id);
					} catch (Exception ex) {}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							getDirs(getString(R.string.SyncPairSet));
							closeWaitDirect();
						}
					});
				} catch (Exception ex) {
					// Any earlier failure skips the refresh; the error is reported through
					// showErrT and the wait dialog is not closed here.
					showErrT(getString(R.string.error_title), ex);
				}
			}
		});
		th.start();
	}

	/**
	 * Only the OK button removes the pair and reloads the list; cancel does nothing.
	 */
	void doRemove(final SyncFolderData data) {
		String path = data.mLocalPath;
		String msg = getString(R.string.sync_remove2) + " " + path + " " + getString(R.string.fromsyncfolders);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
		.setTitle(R.string.Pleaseconfirm)
		.setMessage(msg)		
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					SyncManager.removeFolderForSync(getSettings().getBaseFolderPath(), data);
					getDirs(null);
				} catch (Exception ex) {
					showErr(getString(R.string.error_title), ex);
				}
			}
		});
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlg.create().show();		
	}
	
	void setSycnShedule() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
		.setTitle(R.string.Autosyncfolders)
		.setItems(R.array.sync_schedule_actions, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Maps the chosen row to the value passed to setAlarm: 0→0, 1→-1, 2→2, 3→12,
					// 4→24; any other position sets nothing but still reloads.
					switch(which) {
						case 0: UiUtils.setAlarm(SyncBrowserForm.this, 0); break;
						case 1: UiUtils.setAlarm(SyncBrowserForm.this, -1); break;
						case 2: UiUtils.setAlarm(SyncBrowserForm.this, 2); break;
						case 3: UiUtils.setAlarm(SyncBrowserForm.this, 12); break;
						case 4: UiUtils.setAlarm(SyncBrowserForm.this, 24); break;						
					}
					getDirs(null);
				} catch (Exception ex) {
					showErr(getString(R.string.error_title), ex);
				}
			}
		});
		dlg.create().show();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the foreground so changes made on other screens show up. If
		// the load failed, mFolders may be null, which the null check covers.
		getDirs(null);
		if (mFolders != null && mFolders.length == 0)
			Toast.makeText(this, R.string.Nofoldersundersync, Toast.LENGTH_SHORT).show();
	}
	
	void showExtraHelp() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
		.setTitle(R.string.SyncHelp)
		.setMessage(R.string.SyncHelpMsg)
		.setNegativeButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlg.create().show();
	}

	void showInFileBrowser(SyncFolderData data) {
		Intent intent = new Intent(this, LocalFileBrowser.class);
		intent.putExtra(LocalFileBrowser.START_DIR_TAG, data.mLocalPath);
		// Request code 112 is not handled here, so its result goes to the superclass.
		startActivityForResult(intent, 112);				
	}
	
	/**
	 * Builds one line per stack frame from class, method, file and line, and shows it as the error
	 * text with no exception attached.
	 */
	void showDetailedError(Exception ex) {
		StringBuilder res = new StringBuilder();
		StackTraceElement[] elements = ex.getStackTrace();
		if (elements != null) {
			for(int i=0; i<elements.length; i++) {
				res.append("\n");
				res.append(elements[i].getClassName());
				res.append(elements[i].getMethodName());
				res.append(elements[i].getFileName());
				res.append(elements[i].getLineNumber());
			}			
		}
		showErrT(res.toString(), null);
	}
	
	@Override
	protected void showQuickAction(View v) {
		if (v == null)
			return;
		QuickAction ca = new QuickAction(this);
		if (mSelected != null) {
			ca.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			ca.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow, R.drawable.ic_menu_sync));
			ca.addActionItem(makeItem(MENU_ITEM_SYNC_BG, R.string.BackgroundSync, R.drawable.ic_menu_background_sync));
			ca.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));
		}
		ca.addActionItem(makeItem(MENU_ITEM_ADD, R.string.AddFolder, R.drawable.ic_menu_add_to_sync));
		if (mFolders != null && mFolders.length > 0)
			ca.addActionItem(makeItem(MENU_ITEM_SYNC_ALL, R.string.SyncAll, R.drawable.ic_menu_sync_now));
		ca.addActionItem(makeItem(MENU_ITEM_SYNC_SCHED, R.string.Autosyncfolders, R.drawable.ic_menu_background_sync));
		if (getSettings().doDelOnSync())
			ca.addActionItem(makeItem(MENU_ITEM_NO_DEL_ON_SYNC, R.string.SetSafeSync, R.drawable.ic_menu_set_safe_sync));
		else
			ca.addActionItem(makeItem(MENU_ITEM_DEL_ON_SYNC,  R.string.SetFullSync, R.drawable.ic_menu_set_full_sync));
		ca.addActionItem(makeItem(MENU_ITEM_EXTRA_HELP, R.string.SyncHelp, R.drawable.ic_menu_sync_help));
		ca.addActionItem(makeItem(MENU_ITEM_CLEAR_LOCKS, R.string.ClearSyncLocks, R.drawable.ic_menu_clear_sync_locks));
		if (hasFeature(R.string.HasHelp))
			ca.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));
		ca.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch(actionId) {

					case MENU_ITEM_VIEW: {
						Intent intent = new Intent(SyncBrowserForm.this, SyncFolderViewer.class);
						String path = mSelected.mLocalPath;
						intent.setData(Uri.fromFile(new File(path)));
						startActivityForResult(intent, 112);
						break;
					}

					case MENU_ITEM_SYNC:
						if (mSelected != null) {
							if (SyncManager.isLocked(mSelected.mLocalPath))
								Toast.makeText(SyncBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
							else
								doSync(mSelected, true, false);
						}
						break;

					case MENU_ITEM_SYNC_BG:
						if (mSelected != null) {
							if (SyncManager.isLocked(mSelected.mLocalPath))
								Toast.makeText(SyncBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
							else
								doSync(mSelected, true, true);
						}
						break;
						
					case MENU_ITEM_SYNC_ALL:
						// Starts one foreground doSync per folder, each on its own thread; the
						// second argument is true only for the last folder.
						for(int i=0; i<mFolders.length; i++)
							doSync(mFolders[i], i == mFolders.length - 1, false);
						break;
						
					case MENU_ITEM_ADD:
						// This menu goes through the explanatory step-1 prompt first, while
						// showDirAction opens the picker directly.
						showNext(1);		
						break;						

					case MENU_ITEM_SYNC_SCHED:
						setSycnShedule();
						break;	
						
					case MENU_ITEM_CLEAR_LOCKS:
						try {
							SyncManager.clearLocks(SyncBrowserForm.this, getSettings().getBaseFolderPath());
						} catch (Exception ex) {
							showErr(getString(R.string.error_title), ex);
						}
						break;
						
					case MENU_ITEM_REMOVE:
						if (mSelected != null)
							doRemove(mSelected);
						break;
						
					case MENU_ITEM_DEL_ON_SYNC:
						getSettings().setDoDelOnSync(true);
						break;
						
					case MENU_ITEM_NO_DEL_ON_SYNC:
						getSettings().setDoDelOnSync(false);
						break;						
						
					case 110:
						showHelp();
						break;
						
					case MENU_ITEM_EXTRA_HELP:
						showExtraHelp();
						break;
				}				
			}
		});
		ca.show(v);
	}	

	/**
	 * Per-folder menu: only the four folder actions are added, and only with a selection, though
	 * the listener handles every id.
	 */
	protected void showDirAction(View v) {
		if (v == null)
			return;
		QuickAction ca = new QuickAction(this);
		if (mSelected != null) {
			ca.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			ca.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.SyncNow, R.drawable.ic_menu_sync));
			ca.addActionItem(makeItem(MENU_ITEM_SYNC_BG, R.string.BackgroundSync, R.drawable.ic_menu_background_sync));
			ca.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));
		}
		ca.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch(actionId) {

					case MENU_ITEM_VIEW: {
						Intent intent = new Intent(SyncBrowserForm.this, SyncFolderViewer.class);
						String path = mSelected.mLocalPath;
						intent.setData(Uri.fromFile(new File(path)));
						startActivityForResult(intent, 112);
						break;
					}
					
					case MENU_ITEM_SYNC:
						if (mSelected != null) {
							if (SyncManager.isLocked(mSelected.mLocalPath))
								Toast.makeText(SyncBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
							else
								doSync(mSelected, true, false);
						}
						break;
					
					case MENU_ITEM_SYNC_BG:
						if (mSelected != null) {
							if (SyncManager.isLocked(mSelected.mLocalPath))
								Toast.makeText(SyncBrowserForm.this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
							else
								doSync(mSelected, true, true);
						}
						break;						

					case MENU_ITEM_SYNC_ALL:
						for(int i=0; i<mFolders.length; i++)
							doSync(mFolders[i], i == mFolders.length - 1, false);
						break;
						
					case MENU_ITEM_ADD:
						Intent intent = new Intent(SyncBrowserForm.this, DirPickerForm.class);
						startActivityForResult(intent, ADD_DIR_REQ);
						break;
						
					case MENU_ITEM_SYNC_SCHED:
						setSycnShedule();
						break;	
						
					case MENU_ITEM_CLEAR_LOCKS:
						try {
							SyncManager.clearLocks(SyncBrowserForm.this, getSettings().getBaseFolderPath());
						} catch (Exception ex) {
							showErr(getString(R.string.error_title), ex);
						}
						break;						
						
					case MENU_ITEM_REMOVE:
						if (mSelected != null)
							doRemove(mSelected);
						break;
						
					case MENU_ITEM_DEL_ON_SYNC:
						getSettings().setDoDelOnSync(true);
						break;
						
					case MENU_ITEM_NO_DEL_ON_SYNC:
						getSettings().setDoDelOnSync(false);
						break;						
						
					case 110:
						showHelp();
						break;
						
					case MENU_ITEM_EXTRA_HELP:
						showExtraHelp();
						break;						
				}				
			}
		});
		ca.show(v);
	}
	
	void selectRemoteFolder() {
		Intent intent = new Intent(this, CloudsFileExplorer.class);
		// 115 is passed both as an extra and as the request code; onActivityResult's 115 branch
		// reads DIR_ID_TAG from the result.
		intent.putExtra(CloudsFileExplorer.REQUEST_TAG, 115);
		startActivityForResult(intent, 115);
	}
	
	/**
	 * Step 1 explains and opens the local folder picker; any other step opens the remote explorer.
	 * The steps are linked through onActivityResult, not called from each other.
	 */
	void showNext(final int step) {
		String msg = getString(R.string.Nextselectthephonefoldertosync);
		String msg2 = getString(R.string.Next2);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this)
		.setTitle(R.string.NewFolderToSync)
		.setMessage(step == 1 ? msg : msg2)		
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (step == 1) {
						Intent intent = new Intent(SyncBrowserForm.this, DirPickerForm.class);
						startActivityForResult(intent, ADD_DIR_REQ);
					} else {
						selectRemoteFolder();
					}
				} catch (Exception ex) {
					showErr(getString(R.string.error_title), ex);
				}
			}
		});
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlg.create().show();		
	}
}
