/*
 * Shows a browsable list of the local folder tree that starts at the directory named by the
 * launching intent's data URI, and never lets the user climb above it. getDir lists a folder,
 * sorts it and rebuilds mPath so that each list position maps to a path. Clicks descend into
 * folders, while long clicks and quick actions act on mSelected, which setSelected fills from the
 * same position. Deleting goes through a dialog that can also mark the file through SyncManager.
 * "Copy here" launches LocalFileBrowserEx with the current folder and reloads the root when it
 * returns OK.
 */
package ta.smestorageg.syncsex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.LocalFileBrowserEx;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.Utils;

public class SyncFolderViewer extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener{
	ListView mList;
	/**
	 * Upper bound of navigation: in this folder getDir adds no parent row.
	 */
	String mRoot;
	String mCurDir;
	/**
	 * Index-aligned with the adapter rows and rebuilt on every getDir, so a row position looks up
	 * its path here.
	 */
	List<String> mPath = null;
	/**
	 * Null when nothing is selected or the position has no entry in mPath.
	 */
	protected File mSelected;
	
	/**
	 * Action ids for the quick-action menus; the Help action uses the literal id 110 in both
	 * menus.
	 */
	static final int MENU_ITEM_COPY_HERE = 6;
	/**
	 * Request code that onActivityResult matches to recognise the return from the copy browser.
	 */
	static final int REQ_COPY = 20;
	static final String COPY_TO_DIR_TAG = "COPY_TO_DIR_TAG";

	static final int MENU_ITEM_VIEW = 1;
	static final int MENU_ITEM_DELETE = 2;

	BaseListAdapter mAdapter;

	/**
	 * Any failure to turn the intent data into a file shows an error and returns null, so onCreate
	 * shows the SD card error instead of listing.
	 */
	public String getRoot() {
		try {
			return FileUtils.fileFromUri(this.getIntent().getData()).getPath();
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
			return null;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mList = (ListView) findViewById(R.id.listView);
		mList.setOnItemClickListener(this);

		this.mRoot = getRoot();
		if (this.mRoot == null)
			showErr(this.getString(R.string.SDCardError), null);
		else
			getDir(this.mRoot);
	}

	@Override
	public int getLayoutXML() {
		return R.layout.main;
	}

	ListItem[] getItems(File[] files) {
		// Below mRoot a "../" row comes first, matching mPath[0], the parent.
		File parent = mCurDir.equals(mRoot) ? null : new File(mCurDir).getParentFile();
		return Utils.getFileItems(this, files, false, parent);
	}

	void refersh() {
		getDir(mCurDir);
	}

	/**
	 * Example: with root /sd/a and dirPath /sd/a/b holding folder c and file x, mPath becomes
	 * [/sd/a, /sd/a/b/c, /sd/a/b/x], where position 0 is the parent row.
	 */
	void getDir(String dirPath) {
		this.mCurDir = dirPath;
		File f = new File(this.mCurDir);

		SMEFileFilter fileFilter = new SMEFileFilter();
		File[] files = f.listFiles(fileFilter);
		// a missing or unreadable folder lists as empty
		if (files == null)
			files = new File[0];

		Arrays.sort(files, new FileComparator());

		mPath = new ArrayList<String>();
		// At the root no parent entry is added, so position 0 is the first file.
		if (!dirPath.equals(mRoot))
			mPath.add(f.getParent());

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			mPath.add(file.getPath());
		}

		mAdapter = new BaseListAdapter(this, getItems(files), false, false);
		mList.setAdapter(mAdapter);

		// A fresh adapter is set on each call, and the listeners are attached again with it.
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
	}

	/**
	 * Positions outside mPath make get throw; the catch turns that into a null selection.
	 */
	void setSelected(int position) {
		try {
			mSelected = new File(mPath.get(position));
		} catch (Exception e) {
			mSelected = null;
		}
	}

	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		setSelected(position);
		showDirAction(view);
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		setSelected(position);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelected = null;

	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		try {
			v.setSelected(true);
			setSelected(position);

			if (mSelected == null) {
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setMessage(this.getString(R.string.ReadErr1));
				dialog.show();
			} else if (mSelected.isDirectory()) {
				if (mSelected.canRead())
					getDir(mPath.get(position));
				else {
					AlertDialog dialog = new AlertDialog.Builder(this).create();
					dialog.setMessage(this.getString(R.string.ReadErr1));
					dialog.show();
				}
			}
		} catch (Exception e) {
			showErr(this.getString(R.string.error_title), e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	// Directories first, then by name
	class FileComparator implements Comparator<File> {
		/**
		 * String.compareTo is case-sensitive, so "B" sorts before "a".
		 */
		public int compare(File o1, File o2) {
			if (o1.isDirectory()) {
				if (o2.isDirectory())
					return o1.getName().compareTo(o2.getName());
				else
					return -1;
			} else {
				if (o2.isDirectory())
					return 1;
				else
					return o1.getName().compareTo(o2.getName());
			}
		}

	}

	void showDleteDlg(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.Delete) + " " + file.getName());
		builder.setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// The index comes from R.array.local_delete_actions. Case 0 deletes only the local
				// copy, and the result of File.delete is not checked.
				switch (item) {
				case 0: {
					file.delete();
					refersh();
					break;
				}

				// Option 1 deletes locally and then marks the file for delete through SyncManager.
				// The list refreshes whether or not the marking succeeds.
				case 1: {
					file.delete();
					try {
						SyncManager.markFileForDelete(file);
						refersh();
					} catch (Exception e) {
						refersh();
						showErr(getString(R.string.error_title), e);
					}
					break;
				}

				}

			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The copy browser returns here; on RESULT_OK the list reloads from mRoot, not from
		// mCurDir.
		if (requestCode == REQ_COPY) {
			mJustStarted.set(true);

			if (resultCode == RESULT_OK)
				this.getDir(mRoot);

		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void showQuickAction(View itemView) {
		if (itemView == null)
			return;
		QuickAction quickAction = new QuickAction(this);

		if (this.mSelected != null && !this.mSelected.isDirectory()) {
			quickAction.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
		}

		quickAction.addActionItem(makeItem(MENU_ITEM_COPY_HERE, R.string.CopyFileHere, R.drawable.ic_menu_copy_here));

		if (hasFeature(R.string.HasHelp))
			quickAction.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
				case MENU_ITEM_VIEW: {
					Utils.showInDefApp(SyncFolderViewer.this, mSelected);
					break;
				}
				case MENU_ITEM_DELETE: {
					showDleteDlg(mSelected);
					break;
				}
				case 110: {
					showHelp();
					break;
				}
				case MENU_ITEM_COPY_HERE: {
					// The current folder goes along as the copy destination under COPY_TO_DIR_TAG.
					Intent intent = new Intent(SyncFolderViewer.this, LocalFileBrowserEx.class);
					intent.putExtra(COPY_TO_DIR_TAG, mCurDir);
					startActivityForResult(intent, REQ_COPY);
					break;
				}

				}

			}
		});
		quickAction.show(itemView);

	}

	/**
	 * Used by long click; it adds only View and Delete, and only when the selection is a file, so
	 * a folder gets a menu with no items.
	 */
	protected void showDirAction(View itemView) {
		if (itemView == null)
			return;
		QuickAction quickAction = new QuickAction(this);

		if (this.mSelected != null && !this.mSelected.isDirectory()) {
			quickAction.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
		}

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
				case MENU_ITEM_VIEW: {
					Utils.showInDefApp(SyncFolderViewer.this, mSelected);
					break;
				}
				case MENU_ITEM_DELETE: {
					showDleteDlg(mSelected);
					break;
				}
				case 110: {
					showHelp();
					break;
				}
				case MENU_ITEM_COPY_HERE: {
					Intent intent = new Intent(SyncFolderViewer.this, LocalFileBrowserEx.class);
					intent.putExtra(COPY_TO_DIR_TAG, mCurDir);
					startActivityForResult(intent, REQ_COPY);
					break;
				}

				}

			}
		});
		quickAction.show(itemView);

	}

}
