/*
 * Shows a browser over local storage that lists a folder's files and subfolders and offers view,
 * share, details, delete, rename, multi-select and copy-here actions. Navigation goes through
 * getDir, which lists a folder, sorts it and installs a new BaseListAdapter on the list. A null
 * mCurDir stands for the storage-roots view, which getRootDocs builds from mRootDocs. mRootDocs is
 * filled by enumStorages once permissions are granted in onResume or onRequestPermissionsResult,
 * and volumes granted later are added in onActivityResult. Long presses and the quick-action menu
 * act on the checked items read from the ListView.
 */
package ta.smestorageg.forms;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.app.ActivityCompat;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.DotSyncDB;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.DocumentFileComparator;
import ta.smestorageg.utils.LocalFile;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.Utils;

/**
 * Browses through local file system
 */
public class LocalFileBrowser2
		extends BaseActivity
		implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		AdapterView.OnItemSelectedListener
{

	/**
	 * Intent extra holding a folder path to open first instead of the configured base folder.
	 */
	public static final String START_DIR_TAG = "START_DIR_TAG";
	/**
	 * Intent extra passed to LocalFileBrowserEx, holding the Uri of the current folder as the copy
	 * target.
	 */
	public static final String COPY_TO_DIR_TAG = "COPY_TO_DIR_TAG";

	protected ListView mList;
	/**
	 * Root volumes. A slot stays null until access to that volume is granted in onActivityResult.
	 */
	protected LocalFile[] mRootDocs; // doesn't have to be DocumentFile
	/**
	 * Folder being listed. Null means the list shows the storage roots.
	 */
	protected LocalFile mCurDir;
	protected BaseListAdapter mAdapter;
	static final String BASE_FOLDER_NAME = "SmeStorage";
	/**
	 * The MENU_ITEM values double as QuickAction action ids, so each menu's listener switches on
	 * them.
	 */
	static final int MENU_ITEM_VIEW = 1;
	static final int MENU_ITEM_DELETE = 2;
	/**
	 * Request code for the per-volume access intents started in enumStorages.
	 */
	static final int REQUEST_CODE_STORAGE_ACCESS = 5;
	static final int MENU_ITEM_COPY_HERE = 6;
	static final int MENU_ITEM_SHARE = 7;
	static final int MENU_ITEM_RENAME = 9;
	static final int MENU_ITEM_DETAILS = 10;

	static final int MENU_ITEM_SELECT = 11;

	/**
	 * Request code for the copy activity started from the quick-action menu.
	 */
	static final int REQ_COPY = 20;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mList = (ListView) findViewById(R.id.listView);

		// Multiple choice mode makes isItemChecked report every checked row, which
		// getSelectedItems and the menus rely on.
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mList.setOnItemClickListener(this);

		// Any failure in the first listing is shown to the user and does not abort onCreate.
		try
		{
			doInitialNav();
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setPageTitleString(getPageTitle());

	}

	public void doInitialNav() throws IOException
	{
		// An absolute folder path, or null when the caller passed no START_DIR_TAG extra.
		String startFolder = getIntent().getStringExtra(START_DIR_TAG);

		if (startFolder == null)
		{
			String baseFolder = getSettings().getBaseFolderPath();
			// With no extra, the listing starts at the base folder path from settings.
			getDir(new LocalFile(new File(baseFolder)));
		}
		else
		{
			getDir(new LocalFile(new File(startFolder)));
		}

	}

	/**
	 * local_files if we are in sme base folder, basefoldername otherwise
	 *
	 * @return
	 */
	protected String getPageTitle()
	{
		// Matches by suffix, so a folder named "MySmeStorage" also gets the local_files title, as
		// does the roots view.
		if (mCurDir == null || mCurDir.getName().endsWith(BASE_FOLDER_NAME))
		{
			return getString(R.string.local_files);
		}
		else
		{
			return getShortDirName(mCurDir.getName());
		}
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.main;
	}

	ListItem[] getItems(LocalFile[] allFiles)
	{
		// The parent is handed to Utils.getFileItems so the list can offer a way up. It is null at
		// the roots.
		LocalFile parent = mCurDir == null ? null : mCurDir.getParent();

		if (parent != null && !parent.canRead())
		{
			parent = null; // can't allow user to go to parent he can't see!
		}

		return Utils.getFileItems(this, allFiles, true, parent);
	}

	void refresh()
	{
		// Lists the same folder again, picking up renames and deletes. With mCurDir null it lists
		// the roots.
		getDir(mCurDir);
	}

	void getDir(LocalFile dir)
	{
		try
		{
			// Set before listing so getItems and getPageTitle see the new folder even if listing
			// fails.
			mCurDir = dir;

			LocalFile[] allFiles;

			if (mCurDir == null)
			{
				allFiles = getRootDocs();
			}
			else
			{
				try
				{
					long start = System.currentTimeMillis();
					// The listing is timed and the elapsed milliseconds are printed to standard
					// output.
					allFiles = mCurDir.listFiles(this);
					long t = System.currentTimeMillis() - start;
					System.out.print("time " + t);
				}
				catch (Exception e)
				{
					// An unreadable or failing folder shows as an empty list instead of an error.
					allFiles = new LocalFile[0];
				}
			}

			// sort it just to make sure
			Arrays.sort(allFiles, new DocumentFileComparator());

			// get listitems for alldocs
			ListItem[] items = getItems(allFiles);

			// now display the local file system
			mAdapter = new BaseListAdapter(this, items, false, false);
			// A new adapter replaces the old one on each navigation, which also resets row
			// positions for getFileFromList.
			mList.setAdapter(mAdapter);

			mList.setOnItemClickListener(this);
			mList.setOnItemLongClickListener(this);
			mList.setOnItemSelectedListener(this);

			setPageTitleString(getPageTitle());
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	/**
	 * Does the same as getDir(null), except that it leaves the page title unchanged.
	 */
	void getRootDir()
	{
		try
		{
			mCurDir = null;

			LocalFile[] alldocs = getRootDocs();

			// sort it just to make sure
			Arrays.sort(alldocs, new DocumentFileComparator());

			// get listitems for alldocs
			ListItem[] items = getItems(alldocs);

			mAdapter = new BaseListAdapter(this, items, false, false);
			mList.setAdapter(mAdapter);

			mList.setOnItemClickListener(this);
			mList.setOnItemLongClickListener(this);
			mList.setOnItemSelectedListener(this);

		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (mInSelectMode)
		{
			// In select mode a tap does not navigate or open anything. It only reapplies the row's
			// current check state.
			boolean checked = mList.isItemChecked(position);
			mList.setItemChecked(position, checked);
		}
		else
		{
			LocalFile file = getFileFromList(position);

			// A row with no LocalFile behind it, or an index that could not be mapped, sends the
			// user to the roots view, because getDir(null) lists getRootDocs.
			if (file == null)
			{
				getDir(file);
				return;
			}

			if (file.isDirectory())
			{
				if (file.canRead())
				{
					getDir(file);
					setPageTitleString(getPageTitle());
				}
				else
				{
					AlertDialog alertDialog = new AlertDialog.Builder(LocalFileBrowser2.this).create();
					String msg = getString(R.string.ReadErr1);
					alertDialog.setMessage(msg);
					alertDialog.show();
				}
			}
			else
			{
				// Opens a plain file with whatever app handles it on the device.
				Utils.showInDefApp(this, file);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		boolean wasChecked = mList.isItemChecked(position);
		// Toggles the row first, so a long press both checks or unchecks the row and opens the
		// matching menu.
		mList.setItemChecked(position, !wasChecked);

		if (mInSelectMode)
			return true; // nothing else to do!

		LocalFile file = getFileFromList(position);

		if (file == null)
			return true;

		if (file.isDirectory())
		{
			showFolderOptionsMenu(view, file);
		}
		else
			showFileOptionsMenu(view, file);

		return true;
	}

	/**
	 * Maps a list position to the LocalFile stored in the adapter's ListItem. A bad index or an
	 * item that is not a LocalFile is logged and yields null.
	 */
	LocalFile getFileFromList(int index)
	{
		try
		{
			ListItem item = (ListItem) mAdapter.getItem(index);
			return (LocalFile) item.mObject;
		}
		catch (Exception e)
		{
			SMELogger.addLog(getThis(), "", e);
			return null;
		}
	}


	/**
	 * Wraps one file in a list so single and batch deletes share the same dialog.
	 */
	void showDeleteDlg(LocalFile file)
	{
		ArrayList<LocalFile> list = new ArrayList<LocalFile>();
		list.add(file);
		showDeleteDlg(list);
	}

	void showDeleteDlg(final ArrayList<LocalFile> files)
	{
		boolean linked;

		try
		{
			// super simplistic check
			// doesn't recurse into folders
			String record = null;

			// Only the first file is looked up, by its parent folder path and its own name. A
			// non-null record marks the whole batch as linked.
			for (LocalFile file : files)
			{
				LocalFile parent = file.getParent();
				String parentPath = parent != null ? parent.getPath() : "";
				String name = file.getName();
				record = DotSyncDB.getRecord(parentPath, name);
				break; // do simple check on first one only
			}

			// An exception while looking up the record also counts as not linked.
			linked = record != null;
		}
		catch (Exception e)
		{
			linked = false;
		}

		// if file is uploaded, give user options

		final boolean single = files.size() == 1;
		final boolean isLinked = linked;
		// The linked and unlinked cases use different option arrays. The switch below acts on
		// positions 0 and 1 of whichever array is shown.
		int options = R.array.local_delete_actions;

		if (!linked)
		{
			options = R.array.local_delete_actions2;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(LocalFileBrowser2.this);
		String title;

		if (single)
		{
			title = getString(R.string.Delete) + " " + files.get(0).getName();
		}
		else
		{
			title = getString(R.string.Delete) + " " + files.size() + " " + getString(R.string.items);
		}

		AlertDialog alert = builder
				.setTitle(title)
				.setItems(options, new DialogInterface.OnClickListener()
				{
					// Position 0 only deletes locally. Position 1 deletes locally and, for linked
					// files, also marks them for cloud deletion. Any choice ends with a refresh.
					public void onClick(DialogInterface dialog, int item)
					{
						switch (item)
						{
							case 0:
							{
								for (LocalFile file : files)
								{
									deleteDir(file);
								}
							}
							break;

							case 1:
							{
								for (LocalFile file : files)
								{
									deleteDir(file);
									// also marked for deletion in the cloud at the next sync
									try
									{
										// Marking for cloud deletion uses the file's path. Files
										// without a path, or an unlinked batch, are only deleted
										// locally.
										if (isLinked && file.getPath() != null)
											SyncManager.markFileForDelete(new File(file.getPath()));
									}
									catch (Exception e)
									{
										showErr(getString(R.string.error_title), e);
									}
								}
							}
							break;

						}

						// delete was clicked ok
						refresh();
					}
				}).create();
		alert.show();
	}

	void confirmClear()
	{
		// Both buttons only dismiss the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.ClearSyncCache)
				.setMessage
						(
								R.string.ClearSyncCacheConfirm
						)
				.setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		// Handles the reply to a volume access request from enumStorages.
		if (requestCode == REQUEST_CODE_STORAGE_ACCESS && resultCode == RESULT_OK)
		{
			Uri uri = resultData.getData();

			if (uri == null)
				return;

			int takeFlags = resultData.getFlags();
			// Masking keeps only the read and write grant bits. For example, a result carrying
			// READ plus unrelated flags keeps only READ.
			takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// contentResolver.takePersistableUriPermission(uri, takeFlags) may throw java.lang.SecurityException:
			//
			// UID {} does not have permission to URI {}
			// Permission Denial: reading com.android.providers.media.MediaDocumentsProvider
			// uri content://com.android.providers.media.documents/tree/... from pid=... uid=... requires
			// the provider be exported, or grantUriPermission()
			try
			{
				// Persisting the grant lets the tree Uri be reused after restart. If this fails,
				// the grant is still used for this session.
				getContentResolver().takePersistableUriPermission(uri, takeFlags);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Wraps the granted tree Uri as a DocumentFile-backed LocalFile.
			LocalFile docFile = new LocalFile(DocumentFile.fromTreeUri(this, uri));

			// put the granted volume into the first free root slot
			for (int i = 0; i < mRootDocs.length; i++)
			{
				// If every slot is already filled, the granted volume is not stored.
				if (mRootDocs[i] == null)
				{
					mRootDocs[i] = docFile;
					break;
				}
			}
		}
		else if (requestCode == REQ_COPY)
		{
			// mJustStarted is set whatever the result of the copy activity.
			mJustStarted.set(true);

			if (resultCode == RESULT_OK)
			{
				// A successful copy returns the browser to the roots view.
				getRootDir(); // go back to root
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, resultData);
		}
	}

	/**
	 * Deletes depth first: children are removed before their folder. It stops and returns false at
	 * the first child that fails, so earlier siblings stay deleted and later ones remain.
	 */
	public boolean deleteDir(LocalFile dir)
	{
		if (dir.isDirectory())
		{
			LocalFile[] children = dir.listFiles(this);

			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(children[i]);
				if (!success)
				{
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	void showRenameDlg(final LocalFile file)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		// The inflated view is captured by the OK listener, which reads the new name from it when
		// the button is pressed.
		final View dlgView = inflater.inflate(R.layout.rename_dlg, null);

		final AlertDialog dlg = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						try
						{
							EditText newText = (EditText) dlgView.findViewById(R.id.new_name);
							String newNameOnly = newText.getText().toString();
							// Only a name is passed, not a path. A false result shows an error
							// with no exception, and the list is refreshed either way.
							if (!file.renameTo(newNameOnly))
								showErr(getString(R.string.error_title), null);
							refresh();
						}
						catch (Exception e)
						{
							showErr(getString(R.string.error_title), e);
						}
					}

				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.create();

		dlg.setTitle(R.string.Rename);
		dlg.setView(dlgView);

		TextView oldName = (TextView) dlgView.findViewById(R.id.old_name);
		// Shows the current name next to the input field.
		oldName.setText(file.getName());

		dlg.show();
	}

	/** Sends the file with the share text (its own menu and the "more" menu). */
	void shareFile(LocalFile file)
	{
		// share file
		Utils.sendFile(LocalFileBrowser2.this,
				getString(R.string.Filessharedwithyouby) + " " + getSettings().getUserName(),
				getString(R.string.Filessharedwithyouby) + " " + getString(R.string.app_name)
						+ getString(R.string.forAndroid) + "\nhttp://www.filebox.example/?p=static&page=Android",
				file);
	}

	void showDetails(LocalFile file)
	{
		String name = file.getName();
		LocalFile parent = file.getParent();
		// A file with no parent shows an empty folder name.
		String parentName = parent != null ? parent.getName() : "";
		String size = "" + file.getSize();
		// The last-modified value is read as milliseconds since the epoch and formatted for the
		// device locale.
		String modifiedStr = new Date(file.getLastModified()).toLocaleString();

		SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append("<b>" + getString(R.string.Name) + ":&nbsp" + "</b>");
		// User-controlled names are HTML-escaped, because the text is parsed by Html.fromHtml
		// below while the labels keep their bold tags.
		builder.append(Html.escapeHtml(name));

		builder.append("<br/><b>" + getString(R.string.Folder) + ":&nbsp" + "</b>");
		builder.append(Html.escapeHtml(parentName));

		builder.append("<br/><b>" + getString(R.string.SizeBytes) + " :&nbsp" + "</b>");
		// Size is the raw byte count as returned by getSize.
		builder.append(size);

		builder.append("<br/><b>" + getString(R.string.Modified) + ":&nbsp" + "</b>");
		builder.append(modifiedStr);

		// The builder is only used to assemble a string. The styling comes from parsing it as
		// HTML.
		String html = builder.toString();
		Spanned spanned = Html.fromHtml(html);

		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(R.string.Details);
		dlg.setMessage(spanned);
		dlg.show();
	}

	@Override
	protected void showQuickAction(View view)
	{
		if (view == null)
			return;

		QuickAction quickAction = new QuickAction(this);
		// Action id 110 is the help item, shown only when the feature flag is set.
		if (hasFeature(R.string.HasHelp))
			quickAction.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));

		ArrayList<LocalFile> selection = getSelectedItems();

		// Items are built from the checked rows. For example, one checked file gets view, share,
		// details, delete and rename, while two checked items get only delete. Copy-here is always
		// added.
		int selCount = selection.size();

		if (selCount == 1)
		{
			// does selection have a file?
			if (!selection.get(0).isDirectory())
			{
				quickAction.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
				quickAction.addActionItem(makeItem(MENU_ITEM_SHARE, R.string.Share, R.drawable.ic_menu_share));
				quickAction.addActionItem(makeItem(MENU_ITEM_DETAILS, R.string.Details, R.drawable.ic_menu_details));
			}

			quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
			quickAction.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
		}
		else if (selCount > 1)
		{
			quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
		}
		// Copy-here does not depend on the selection and is offered even with nothing checked.
		quickAction.addActionItem(makeItem(MENU_ITEM_COPY_HERE, R.string.CopyFileHere, R.drawable.ic_menu_copy_here));

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
				switch (actionId)
				{
					case 110:
						showHelp();
						break;

					// view, share and details act on the single selected file, as in its own menu
					case MENU_ITEM_VIEW:
						// Index 0 is valid here, because these items are only added when exactly
						// one item is selected.
						Utils.showInDefApp(LocalFileBrowser2.this, selection.get(0));
						break;

					case MENU_ITEM_SHARE:
						shareFile(selection.get(0));
						break;

					case MENU_ITEM_DETAILS:
						showDetails(selection.get(0));
						break;

					case MENU_ITEM_DELETE:
					{
						// The whole checked list goes to the batch delete dialog.
						showDeleteDlg(selection);
					}
					break;

					case MENU_ITEM_RENAME:
					{
						showRenameDlg(selection.get(0));
					}
					break;

					case MENU_ITEM_COPY_HERE:
					{
						Intent intent = new Intent(LocalFileBrowser2.this, LocalFileBrowserEx.class);
						// At the roots view no target folder is passed.
						if (mCurDir != null)
							intent.putExtra(COPY_TO_DIR_TAG, mCurDir.getUri(LocalFileBrowser2.this));
						// The result comes back in onActivityResult under REQ_COPY.
						startActivityForResult(intent, REQ_COPY);
					}
					break;

				}

			}
		});

		quickAction.show(view);
	}

	/**
		 * shows quick action for a file
		 */
		protected void showFileOptionsMenu(View view, final LocalFile file)
		{
			if (view == null)
				return;

			QuickAction quickAction = new QuickAction(this);
			// View, share, details, delete and rename are always offered for a file. Select is
			// added only when select mode is off.
			quickAction.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
			quickAction.addActionItem(makeItem(MENU_ITEM_SHARE, R.string.Share, R.drawable.ic_menu_share));
			quickAction.addActionItem(makeItem(MENU_ITEM_DETAILS, R.string.Details, R.drawable.ic_menu_details));
			quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
			quickAction.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));

			if (!mInSelectMode)
			{
				quickAction.addActionItem(makeItem(MENU_ITEM_SELECT, R.string.Select, R.drawable.ic_menu_save));
			}

			quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
			{
				@Override
				public void onItemClick(QuickAction source, int pos, int actionId)
				{
					switch (actionId)
					{
						case MENU_ITEM_DELETE:
						{
							showDeleteDlg(file);
						}
						break;

						case MENU_ITEM_RENAME:
						{
							showRenameDlg(file);
						}
						break;

						case MENU_ITEM_DETAILS:
						{
							showDetails(file);
						}
						break;

						case MENU_ITEM_SELECT:
						{
							// Once select mode is on, taps only check rows and long presses only
							// toggle them.
							enableSelectMode();
						}
						break;

						case MENU_ITEM_VIEW:
						{
							Utils.showInDefApp(LocalFileBrowser2.this, file);
						}
						break;

						case MENU_ITEM_SHARE:
						{
							shareFile(file);

						}
						break;

					}
				}
			});

			quickAction.show(view);
		}

	/**
	 * shows quick action for a folder
	 */
	protected void showFolderOptionsMenu(View view, final LocalFile file)
	{
		if (view == null)
			return;

		QuickAction quickAction = new QuickAction(this);
		// Folders get delete, rename and select only. View, share and details are not offered.
		quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
		quickAction.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));

		if (!mInSelectMode)
			quickAction.addActionItem(makeItem(MENU_ITEM_SELECT, R.string.Select, R.drawable.ic_menu_save));

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
				switch (actionId)
				{
					case MENU_ITEM_DELETE:
					{
						showDeleteDlg(file);
					}
					break;

					case MENU_ITEM_RENAME:
					{
						showRenameDlg(file);
					}
					break;

					case MENU_ITEM_SELECT:
					{
						enableSelectMode();
					}
					break;
				}
			}
		});

		quickAction.show(view);
	}

	// back button goes back to parent folder
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back climbs to the parent while it exists and is readable. At the roots, or below an
		// unreadable parent, the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mCurDir != null)
			{
				LocalFile parent = mCurDir.getParent();
				if (parent != null && parent.canRead())
				{
					getDir(parent);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// In select mode the home arrow ends selection, clearing the checks, and does not
		// navigate.
		if (id == android.R.id.home && mInSelectMode)
		{
			// in select mode the up arrow means done
			disableSelectMode();
			return true;
		}
		if (id == android.R.id.home)
		{
			// Otherwise home climbs to a readable parent, and when there is none the activity
			// finishes.
			if (mCurDir != null)
			{
			LocalFile parent = mCurDir.getParent();
			if (parent != null && parent.canRead())
			{
				getDir(parent);
				return true;
			}
		}

		finish();
		return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected ArrayList<LocalFile> getSelectedItems()
	{
		ArrayList<LocalFile> selectedList = new ArrayList<LocalFile>();
		// Scans every position and skips checked rows that cannot be mapped to a file.
		int itemCount = mList.getAdapter().getCount();

		for (int i = 0; i < itemCount; i++)
		{
			if (mList.isItemChecked(i))
			{
				LocalFile item = getFileFromList(i);
				if (item != null)
				{
					selectedList.add(item);
				}
			}
		}

		return selectedList;
	}

	/**
	 * Set by the Select menu items and cleared by the home arrow. It changes what taps and long
	 * presses do.
	 */
	boolean mInSelectMode;

	void enableSelectMode()
	{
		mInSelectMode = true;

		// show home button as ok-done
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	void disableSelectMode()
	{
		mInSelectMode = false;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// Clears all checks. requestLayout makes the rows redraw without their checked state.
		mList.clearChoices();
		mList.requestLayout();
	}

	/**
	 * The root volumes without the slots still waiting for an access grant (null). Storage
	 * permissions are refused from API 33 on, so the volumes may not be enumerated yet.
	 */
	LocalFile[] getRootDocs()
	{
		// Volumes are enumerated lazily on first use. Null slots are dropped, so only granted
		// volumes are listed.
		if (mRootDocs == null)
			enumStorages();
		ArrayList<LocalFile> docs = new ArrayList<LocalFile>();
		for (LocalFile doc : mRootDocs)
			if (doc != null)
				docs.add(doc);
		return docs.toArray(new LocalFile[docs.size()]);
	}

	// FOR ACCESSING EXTENDED CARDS
	void enumStorages()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			List<StorageVolume> volumes = ((StorageManager) getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes();

			// One slot per volume. The primary volume takes slot 0, and the other slots are filled
			// in order as grants arrive.
			mRootDocs = new LocalFile[volumes.size()];

			for (StorageVolume vol : volumes)
			{
				try
				{
					if (vol.isPrimary())
					{
						File file = Environment.getExternalStorageDirectory();
						mRootDocs[0] = new LocalFile(file);
						break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// ask for access to every other volume; granted ones arrive in onActivityResult
			for (StorageVolume vol : volumes)
			{
				try
				{
					if (!vol.isPrimary())
					{
						Intent intent = vol.createAccessIntent(null);
						// Each non-primary volume starts its own access request, so several
						// results can return under REQUEST_CODE_STORAGE_ACCESS.
						startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// This branch returns early, so the LOLLIPOP branch below runs only on API 21 to 23.
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// One app-specific directory per mounted volume, where an entry can be null for a
			// volume that is unavailable.
			File[] files = getExternalFilesDirs(null);

			if (files != null)
			{
				mRootDocs = new LocalFile[files.length];

				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];

					if (file != null)
					{
						// walks up the parent chain while write access holds; the topmost writable
						// folder is the volume's root
						for (File parentFile = file.getParentFile(); parentFile != null && parentFile.canWrite(); parentFile = parentFile.getParentFile())
						{
							file = parentFile;
						}
						// For example, a files folder three levels under a writable volume root
						// whose own parent is not writable climbs three times and stores that root
						// at index i.
						mRootDocs[i] = new LocalFile(file);
					}
				}
			}
		}
		else
		{
			mRootDocs = new LocalFile[1];
			// Before LOLLIPOP a single root, the system root directory, is listed.
			File file = Environment.getRootDirectory();
			mRootDocs[0] = new LocalFile(file);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id)
	{
	}

	@Override
	public void onNothingSelected(AdapterView<?> view)
	{

	}

	void onPermissionsGranted()
	{
		// Enumeration runs only while no root array exists yet or the array is empty. Otherwise
		// nothing is done beyond a console print.
		if (mRootDocs != null && mRootDocs.length > 0)
		{
			System.out.print("all done");
		}
		else
		{
			enumStorages();
		}
	}

	/**
	 * Set when any requested permission is denied. After that, onResume stops prompting for this
	 * activity instance.
	 */
	boolean mRejected = false;

	@Override
	public void onResume()
	{
		super.onResume();

		if (mRejected)
		{
			return; // do this only once
		}

		// On each resume the app either asks for storage permissions or goes on to enumerate the
		// volumes.
		if (!hasPermissions())
		{
			requestPermissions();
		}
		else
		{
			onPermissionsGranted();
		}
	}

	void requestPermissions()
	{
		// Below API M nothing is requested, and hasPermissions returns true there, so this path is
		// not taken.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
		}

	}

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	static final int REQUEST_PERMISSIONS = 9;

	boolean hasPermissions()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Write and read storage must both be granted. Failing either one returns false.
			int write_external_storage = ActivityCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (write_external_storage != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}

			int read_external_storage = ActivityCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE);

			if (read_external_storage != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}

		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSIONS:
			{
				// One denied result marks the request rejected. An empty result array passes the
				// loop and counts as granted.
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						mRejected = true;
						return;
					}
				}

				onPermissionsGranted();
				return;
			}
		}
	}

}
