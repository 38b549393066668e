/*
 * Builds the quick-action popups and dialogs of a cloud file browser screen and carries out the
 * action the user picks. Each display method fills a QuickAction with ActionItems chosen by the
 * activity's feature flags and by the item's state, tags the popup with the file or folder, and
 * attaches one of three listeners that dispatch on the action id. Those ids mix the integer
 * constants below with R.string and R.id values, all tested in the same if-chains. Most actions
 * build a request URL through ServerCalls and run it in a ServerCallTask that also gets one of the
 * menu constants, while a few quick calls run on bare threads and only log failures. State is
 * shared through the owning activity (current folder id and name, read-only flag, selection) and
 * through the static clipboard list on CloudsFileExplorer.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.DownloadTextFileTask;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.MulitplDeleteTask;
import ta.smestorageg.utils.MultiplePasteTask;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;

public class CloudBrowserMenuHelper {

	/**
	 * Action ids given to ActionItems and matched by the listeners, and also handed to
	 * ServerCallTask and the other tasks with each request. The listeners test these together with
	 * R.string and R.id values in one chain, so a new value must not equal any other id tested
	 * earlier in the same chain, or the earlier branch would take it.
	 */
	static final int MENU_ITEM_SEND_LINK = 1;
	static final int MENU_ITEM_MAKE_FAVORITE = 2;
	static final int MENU_ITEM_UNMAKE_FAVORITE = 3;
	static final int MENU_ITEM_MAKE_PUBLIC = 4;
	static final int MENU_ITEM_UNMAKE_PUBLIC = 5;
	static final int MENU_ITEM_ADD_TO_CLIPBOARD = 6;
	static final int MENU_ITEM_DELETE = 7;
	static final int MENU_ITEM_GET_TINYURL = 8;
	static final int ACTION_DLG = 9;
	static final int MENU_ITEM_RENAME = 10;
	static final int MENU_ITEM_NEW_FOLDER = 11;
	static final int MENU_ITEM_TWEETER = 12;
	static final int MENU_ITEM_BROWSER = 13;
	static final int MENU_ITEM_DOWNLOAD = 14;
	static final int MENU_ITEM_SHARE = 16;
	static final int MENU_ITEM_UPLOAD_PIC = 17;
	static final int MENU_ITEM_ADD_TO_SYNC = 18;
	static final int MENU_ITEM_ADD_CUR_TO_SYNC = 19;
	static final int MENU_ITEM_UPLOAD_FILE = 20;
	static final int MENU_ITEM_DETAILS = 21;
	static final int MENU_ITEM_DETAILS_EX = 26;
	static final int MENU_FILE_BOX_ADDRES = 24;
	static final int MENU_ITEM_SEARCH = 25;
	
	/**
	 * Values 27 to 48 continue the sequence; MENU_SORT (30) and MENU_CLOUD_VIEW (23) are declared
	 * out of order but are not reused by any other constant here, and 110 is used as a literal for
	 * help.
	 */
	static final int MENU_ITEM_LOCK_FILE = 27;
	static final int MENU_ITEM_UNLOCK_FILE = 28;
	static final int MENU_UPLAOD_FROM_URL = 29;
	static final int MENU_ITEM_COMMENTS = 31;
	static final int MENU_ITEM_NEW_FILE = 32;
	static final int MENU_ITEM_EDIT_FILE = 33;
	static final int MENU_ITEM_VIEW_HTML = 34;
	static final int MENU_ITEM_REFRESH = 35;
	static final int MENU_ITEM_SELECT_CUR = 36;
	static final int MENU_ITEM_SELECT_DIR = 37;
	static final int MENU_ITEM_GET_TINYURL_WITH_LIN = 38;
	static final int MENU_ITEM_PASTE_FROM_CB = 39;
	static final int MENU_ITEM_PASTE_FROM_CB2 = 40;
	static final int MENU_ITEM_CLIPBOARD_LIST = 41;
	static final int MENU_ITEM_GET_PDF_URL = 42;
	static final int MENU_ITEM_TRASH = 43;
	static final int MENU_ITEM_SELECT = 45;
	static final int MENU_ITEM_DELETE_ALL = 46;
	static final int MENU_ITEM_COPY = 47;
	static final int MENU_ITEM_PASTE = 48;
	static final int MENU_SORT = 30;
	static final int MENU_CLOUD_VIEW = 23;

	/**
	 * Activity request codes, a separate number space from the menu ids. 11 here does not clash
	 * with MENU_ITEM_NEW_FOLDER.
	 */
	static final int REQ_PIC_UPLOAD = 11;
	/**
	 * Request code for the new-file form opened from the background menu.
	 */
	static final int REQ_NEW_FILE = 13;
	/**
	 * Request code for GroupsForm, opened by both the file and the folder listener.
	 */
	static final int REQ_SHARE = 21;

	/**
	 * The owning browser activity: Context for every dialog and popup, source of settings and
	 * feature flags, and holder of the browsing state that several actions read.
	 */
	CloudsFileExplorer mCFE;

	/**
	 * The helper keeps only this reference, so all its actions act on this one activity's state.
	 */
	public CloudBrowserMenuHelper(CloudsFileExplorer CFE) {
		super();
		this.mCFE = CFE;
	}

	/**
	 * Static, so it is filled once by the first hasCloudView call and then shared by every
	 * instance.
	 */
	static ArrayList<String> mCloudViewExts;

	/**
	 * Shows a dialog with recipient and description fields; on OK the link is sent for curFileID
	 * on a background thread, and a failure is only written to the log, with nothing shown to the
	 * user.
	 */
	void displaySendLinkDlg(final String curFileID) {

		final View dlgView = LayoutInflater.from(mCFE).inflate(
				R.layout.send_link_dlg, null);

		Builder builder = new AlertDialog.Builder(mCFE);
		builder.setTitle(R.string.SendLink);
		builder.setView(dlgView);

		builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						EditText editText = (EditText) dlgView
								.findViewById(R.id.mailToFld);
						EditText descrFldEditText = (EditText) dlgView
								.findViewById(R.id.descrFld);

						// The field text is read here on the UI thread, and only these final
						// copies are captured by the thread below.
						final String mail = editText.getText().toString();
						final String descr = descrFldEditText.getText()
								.toString();

						// A plain thread rather than a ServerCallTask, so no progress or result
						// comes back to the screen.
						new Thread(new Runnable() {
							public void run() {
								try {
									ServerCalls.sendLink(mCFE
											.getSettings(), mCFE.getSettings()
											.getUserName(), curFileID, mail,
											descr);

								} catch (Exception e) {
									SMELogger.addLog(mCFE,
											"ServerCalls.sendLink", e);
								}
							}
						}).start();

					}
				});

		// The dialog closes itself on any button, so cancel needs no action.
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Setting and clearing both pass MENU_ITEM_MAKE_FAVORITE to the task; the direction lives only
	 * in the request URL built from setFavourite.
	 */
	void doFavouriteFile(boolean setFavourite, String fileId) {

		String url = ServerCalls.makeFavouriteFileReq(mCFE.getSettings(),
				fileId, setFavourite);
		final ServerCallTask task = new ServerCallTask(mCFE,
				MENU_ITEM_MAKE_FAVORITE, null, url);
		task.execute();
	}

	/**
	 * As with favourites, both directions share MENU_ITEM_MAKE_PUBLIC and differ only in the URL.
	 */
	void doPublicFile(boolean setPublic, String fileId) {

		String url = ServerCalls.makePublicFileReq(mCFE.getSettings(), fileId,
				setPublic);
		final ServerCallTask task = new ServerCallTask(mCFE,
				MENU_ITEM_MAKE_PUBLIC, null, url);
		task.execute();
	}

	/**
	 * Asks the server for a PDF request for the file; the MENU_ITEM_GET_PDF_URL id goes with it to
	 * the task.
	 */
	void showInPDFViewer(String fileId) {

		String url = ServerCalls.makePdfFileReq(mCFE.getSettings(), fileId);
		final ServerCallTask task = new ServerCallTask(mCFE,
				MENU_ITEM_GET_PDF_URL, null, url);
		task.execute();
	}

	/**
	 * Adds the file to the server-side clipboard on a background thread; errors are only logged
	 * and the user gets no confirmation.
	 */
	void addToCB(final String fileId) {
		new Thread(new Runnable() {
			public void run() {
				try {
					ServerCalls.addFilesToClipboard(mCFE
							.getSettings(), fileId, true);

				} catch (Exception e) {
					SMELogger.addLog(mCFE, "addToCB", e);
				}
			}
		}).start();
	}

	/**
	 * Chooses the folder or file delete request by isDirectory; both kinds go out under
	 * MENU_ITEM_DELETE.
	 */
	void delete(CloudFileInfo selItem) {

		String url;
		if (selItem.isDirectory())
			url = ServerCalls.makeDeleteFolderReq(mCFE.getSettings(),
					selItem.getID());
		else
			url = ServerCalls.makeDeleteFileReq(mCFE.getSettings(), selItem
					.getID());
		final ServerCallTask task = new ServerCallTask(mCFE, MENU_ITEM_DELETE,
				null, url);
		task.execute();
	}

	
	/**
	 * Confirms deleting every file in the list with one dialog; with three items the message is
	 * the DeleteConfirm text, a space, then "3 " and the items string. The background menu offers
	 * this only when the selection is not empty.
	 */
	void displayConfirmDelDlgAll(
			final ArrayList<CloudFileInfo> files) {
		String countofFILES = files.size() + " " + mCFE.getString(R.string.items);
		Builder builder = new AlertDialog.Builder(mCFE);
		builder.setTitle(R.string.Delete);
		builder.setMessage(mCFE.getString(R.string.DeleteConfirm) + " " + countofFILES);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// One MulitplDeleteTask receives the whole list, rather than one request
						// per file as in delete.
						MulitplDeleteTask mulitplDeleteTask = new MulitplDeleteTask (mCFE,MENU_ITEM_DELETE_ALL, files);
						mulitplDeleteTask.execute();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Folders are named by their path in the message and files by their file name; OK goes to
	 * delete.
	 */
	void displayConfirmDelDlg(final CloudFileInfo file) {

		String strtoDisplay;
		if (file.isDirectory()) {
			strtoDisplay = file.getPath();
		} else {
			strtoDisplay = file.getFileName();
		}

		Builder builder = new AlertDialog.Builder(mCFE);
		builder.setTitle(R.string.Delete);
		builder.setMessage(mCFE.getString(R.string.DeleteConfirm) + " "
				+ strtoDisplay);

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						delete(file);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Opens the server-side viewer for the item's id through Utils.
	 */
	void showCloudView(final CloudFileInfo selItem) {
		Utils.showInCloudView(mCFE, selItem.getID());
	}

	/**
	 * Shows a rename dialog prefilled with the current name, which is also shown as the old name;
	 * OK sends the trimmed new name to rename.
	 */
	void displayRenameDlg(final CloudFileInfo file) {

		final View dlgView = LayoutInflater.from(mCFE).inflate(
				R.layout.rename_dlg, null);

		Builder builder = new AlertDialog.Builder(mCFE);

		EditText editText = (EditText) dlgView.findViewById(R.id.new_name);

		// The text must be set first so that the selection range below lies inside it.
		editText.setText(file.getFileName());

		try {

			// Preselects the name up to the extension so typing replaces the base name. For
			// "report.txt" the first 6 characters ("report") are selected, not the dot. Any
			// failure here only loses the preselection.
			String ext = file.getFileExt();
			if (ext != null && ext.length() > 0)
				editText.setSelection(0, file.getFileName().length()
						- ext.length() - 1);
		} catch (Exception e) {
		}

		builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						EditText editText = (EditText) dlgView
								.findViewById(R.id.new_name);

						// Surrounding spaces are dropped, so "  notes.txt " is sent as
						// "notes.txt".
						String newName = editText.getText().toString().trim();

						rename(file, newName);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

		// Title and view are set on the created dialog instead of the builder; both are in place
		// before show.
		AlertDialog alert = builder.create();

		alert.setTitle(R.string.menu_rename);
		alert.setView(dlgView);

		TextView oldNameTextView = ((TextView) dlgView
				.findViewById(R.id.old_name));

		oldNameTextView.setText(file.getFileName());

		alert.show();
	}

	/**
	 * Picks the folder or file rename request by isDirectory; both pass two null trailing
	 * arguments and report under MENU_ITEM_RENAME.
	 */
	void rename(CloudFileInfo file, String newName) {

		String url;
		if (file.isDirectory())
			url = ServerCalls.makeRenameFolderReq(mCFE.getSettings(), file
					.getID(), newName, null, null);
		else
			url = ServerCalls.makeRenameFileReq(mCFE.getSettings(), file
					.getID(), newName, null, null);

		final ServerCallTask task = new ServerCallTask(mCFE, MENU_ITEM_RENAME,
				null, url);
		task.execute();

	}

	/**
	 * Sends a create-folder request for name and descr under parentId.
	 */
	void createDir(String parentId, String name, String descr) {
		String url = ServerCalls.makeNewFolderReq(mCFE.getSettings(), parentId,
				name, descr);
		final ServerCallTask task = new ServerCallTask(mCFE,
				MENU_ITEM_NEW_FOLDER, null, url);
		task.execute();
	}

	/**
	 * Shows the new-folder dialog; the name and description are read only when OK is pressed, and
	 * the folder is created under the captured parent_id.
	 */
	void displayNewFolderDlg(final String parent_id) {

		final View dlgView = LayoutInflater.from(mCFE).inflate(
				R.layout.new_folder_dlg, null);

		Builder builder = new AlertDialog.Builder(mCFE);

		builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						EditText editNameText = (EditText) dlgView
								.findViewById(R.id.nameFld);
						String newName = editNameText.getText().toString();

						EditText editDescrText = (EditText) dlgView
								.findViewById(R.id.descrFld);
						String newDescr = editDescrText.getText().toString();

						// parent_id is the value captured when the dialog opened, so later
						// navigation does not change where the folder goes.
						createDir(parent_id, newName, newDescr);
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

		AlertDialog alert = builder.create();

		alert.setTitle(R.string.new_folder);
		alert.setView(dlgView);

		alert.show();
	}

	/**
	 * Like the send-link dialog but with only a description; the post runs on a background thread
	 * and failures are only logged.
	 */
	void displayTwiterDlg(final String file_id) {

		final View dlgView = LayoutInflater.from(mCFE).inflate(
				R.layout.twiter_link_dlg, null);

		Builder builder = new AlertDialog.Builder(mCFE);

		builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						EditText descrFldEditText = (EditText) dlgView
								.findViewById(R.id.descrFld);
						final String descr = descrFldEditText.getText()
								.toString();

						new Thread(new Runnable() {
							public void run() {
								try {
									ServerCalls
											.doSendFileLinkToTwitter(mCFE
													.getSettings(), file_id,
													descr);

								} catch (Exception e) {
									SMELogger.addLog(mCFE,
											"doSendFileLinkToTwitter", e);
								}
							}
						}).start();

					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

		AlertDialog alert = builder.create();

		alert.setTitle(R.string.SendlinktoTwitter);
		alert.setView(dlgView);

		alert.show();
	}

	/**
	 * Registers a folder for local sync; a null folder means the folder being browsed, which is
	 * how the background menu's add-current item calls it.
	 */
	void addToSync(CloudFileInfo folder) {

		try {
			String id;
			String name;
			boolean isReadOnly;
			if (folder != null) {
				id = folder.getID();
				name = folder.getFileName();
				isReadOnly = folder.isReadOnly();
			} else {
				id = mCFE.mParentDirID;
				name = mCFE.mParentName;
				isReadOnly = mCFE.mIsReadOnly;
			}
			// The local sync path is derived from the base folder path and the folder name, so two
			// folders with the same name map to the same local path.
			String syncFolderPath = FileUtils.getSyncFolderPath(mCFE
					.getSettings().getBaseFolderPath(), true, name);
			boolean res = SyncManager.addFolderForSync(mCFE.getSettings()
					.getBaseFolderPath(), syncFolderPath, id);

			// A false result from SyncManager is treated as the folder being already in sync, and
			// nothing further is done.
			if (!res) {

				Toast
						.makeText(mCFE, R.string.Folderisalreadyinsync,
								Toast.LENGTH_LONG).show();
				return;
			}
			if (isReadOnly) {

				Toast.makeText(mCFE, R.string.Folderisreadonly,
						Toast.LENGTH_LONG).show();
				return;
			}

			// For user "u" and folder "Docs" the message reads "username u setup a sync for Folder
			// Docs on Android device"; it is sent as an audit log entry with type "s".
			String auditMsg = String
					.format(
							"username %s setup a sync for Folder %s on Android device",
							mCFE.getSettings().getUserName(), name);
			String auditReq = ServerCalls.makeAuditLogReq(mCFE.getSettings(),
					auditMsg, "s");
			final ServerCallTask task = new ServerCallTask(mCFE,
					MENU_ITEM_ADD_TO_SYNC, null, auditReq);
			task.execute();
		} catch (Exception e) {
			SMELogger.addLog(mCFE, "doFavouriteFile", e);
		}
	}

	void showDetails(CloudFileInfo file) {

		// Built as HTML text and rendered through Html.fromHtml so the labels appear bold. The
		// &nbsp keeps each label apart from its value. The folder line stays empty when
		// mParentName is null.
		Spanned descr;
		try {
			SpannableStringBuilder builder = new SpannableStringBuilder();

			builder.append("<b>" + mCFE.getString(R.string.Name)
					+ ":&nbsp</b>");
			builder.append(file.getFileName());
			builder.append("<br/><b>" + mCFE.getString(R.string.Folder)
					+ ":&nbsp</b>");
			// The folder line shows the folder currently browsed, taken from the activity, not a
			// value stored on the file.
			if (mCFE.mParentName != null)
				builder.append(mCFE.mParentName);
			builder.append("<br/><b>" + mCFE.getString(R.string.SizeBytes)
					+ " :&nbsp</b>");
			builder.append(file.getFileSizeStr());
			builder.append("<br/><b>" + mCFE.getString(R.string.Modified)
					+ ":&nbsp</b>");
			builder.append(file.getModifiedStr());

			builder.append("<br/><b>" + mCFE.getString(R.string.Public)
					+ ":&nbsp</b>");
			// The public, encrypted and favourite flags each print the yes or no string.
			if (file.isPublic())
				builder.append(mCFE.getString(R.string.ui_yes));
			else
				builder.append(mCFE.getString(R.string.ui_no));

			builder.append("<br/><b>" + mCFE.getString(R.string.Encrypted)
					+ ":&nbsp</b>");
			if (file.isEncrypted())
				builder.append(mCFE.getString(R.string.ui_yes));
			else
				builder.append(mCFE.getString(R.string.ui_no));

			builder.append("<br/><b>" + mCFE.getString(R.string.Favorite)
					+ ":&nbsp</b>");
			if (file.isFavorite())
				builder.append(mCFE.getString(R.string.ui_yes));
			else
				builder.append(mCFE.getString(R.string.ui_no));

			descr = Html.fromHtml(builder.toString());

			// A plain dialog with no buttons, holding only the rendered text.
			AlertDialog dlg = new AlertDialog.Builder(mCFE).create();
			dlg.setTitle(R.string.Details);

			dlg.setMessage(descr);
			dlg.show();
		} catch (Exception e) {
			// Any failure while building the text is shown to the user as an error with a fixed
			// message.
			mCFE.showErr("Unable to retrieve details", e);
		}
	}

	/**
	 * Tells whether the server viewer supports an extension by upper-casing it and looking it up
	 * in the lazily built list; "docx" becomes "DOCX" and matches, "txt" does not.
	 */
	public static boolean hasCloudView(String fileExt) {

		if (mCloudViewExts == null) {
			mCloudViewExts = new ArrayList<String>();

			mCloudViewExts.add("DOC");
			mCloudViewExts.add("DOCX");
			mCloudViewExts.add("XLS");
			mCloudViewExts.add("XLSX");
			mCloudViewExts.add("PPT");
			mCloudViewExts.add("PPTX");
			mCloudViewExts.add("PDF");
			mCloudViewExts.add("PAGES");
			mCloudViewExts.add("AI");
			mCloudViewExts.add("PSD");
			mCloudViewExts.add("TIFF");
			mCloudViewExts.add("DXF");
			mCloudViewExts.add("SVG");
			mCloudViewExts.add("EPS");
			mCloudViewExts.add("PS");
			mCloudViewExts.add("TTF");
			mCloudViewExts.add("XPS");
			mCloudViewExts.add("ZIP");
			mCloudViewExts.add("RAR");

		}
		return mCloudViewExts.contains(fileExt.toUpperCase());

	}

	/**
	 * Dispatches clicks from the file popups: the full file menu, the short file menu and the
	 * share sub-menu. The file comes from the popup's tag, and any id not matched here is passed
	 * on to mMenuActionListener with the same popup, so that listener can read the same tag.
	 */
	OnActionItemClickListener mFileActionListener = new OnActionItemClickListener() {
		public void onItemClick(QuickAction source, int pos, int actionId) {

			final CloudFileInfo file = (CloudFileInfo) source.getTag();
			if (file == null)
				return;
			try {
				// Ids here are compared one after another, and the first match wins; R.string
				// values serve as ids for items whose label and id are the same resource.
				if (actionId == R.string.Download) {
					UiUtils.doDownLoad(mCFE, file, false);
				} else if (actionId == MENU_ITEM_SHARE) {
					if (file == null)
						return;

					// Opens the group sharing form with the file id and a directory flag; its
					// result comes back under REQ_SHARE.
					Intent intent = new Intent(mCFE, GroupsForm.class);
					intent.putExtra("SHARE_FILE_ID", file.getID());
					intent.putExtra("SHARE_IS_DIR", file.isDirectory());
					mCFE.startActivityForResult(intent, REQ_SHARE);
				} else if (actionId == R.string.View) {
					doView(file);
				} else if (actionId == R.string.DownloadandView) {
					UiUtils.doDownLoad(mCFE, file, true);
				} else if (actionId == R.string.Share___) {
					// Opens a second popup on the same anchor view as this one, offering the share
					// choices; it is tagged with the file and routed back to this listener.
					showShareQuickAction(source.getAnchor(), file);
				} else if (actionId == R.string.CloudView) {
					showCloudView(file);
				} else if (actionId == R.string.Edit) {
					doEdit(file);
				} else if (actionId == R.string.Lock) {
					lockFile(file);
				} else if (actionId == R.string.Unlock) {
					unLockFile(file);
				} else if (actionId == R.string.menu_rename) {
					displayRenameDlg(file);
				} else if (actionId == R.string.menu_delete) {
					displayConfirmDelDlg(file);
				} else if (actionId == MENU_ITEM_SEND_LINK) {
					displaySendLinkDlg(file.getID());
				} else if (actionId == MENU_ITEM_MAKE_FAVORITE) {
					doFavouriteFile(true, file.getID());
				} else if (actionId == MENU_ITEM_UNMAKE_FAVORITE) {
					doFavouriteFile(false, file.getID());
				} else if (actionId == MENU_ITEM_MAKE_PUBLIC) {
					doPublicFile(true, file.getID());
				} else if (actionId == MENU_ITEM_UNMAKE_PUBLIC) {
					doPublicFile(false, file.getID());
				} else if (actionId == MENU_ITEM_GET_PDF_URL) {
					showInPDFViewer(file.getID());
				} else if (actionId == MENU_ITEM_ADD_TO_CLIPBOARD) {
					addToCB(file.getID());
				} else if (actionId == MENU_ITEM_GET_TINYURL) {
					// Getting a link does not open the link dialog here; it first requests user
					// info, with the file carried by the task under MENU_ITEM_SHARE.
					getUserhsaring(file);

				}

				else if (actionId == MENU_CLOUD_VIEW) {
					showCloudView(file);

				} else if (actionId == MENU_FILE_BOX_ADDRES) {
					showFileBoxMail();

				} else if (actionId == MENU_ITEM_DETAILS) {
					if (file != null)
						showDetails(file);

				}

				else if (actionId == MENU_ITEM_DETAILS_EX) {
					if (file != null)
						getFileInfo(file);

				} else if (actionId == MENU_ITEM_COMMENTS) {
					if (file != null) {
						// Unlike most requests here, the comments task is given the file itself
						// together with the URL.
						String requestUrlString = ServerCalls
								.makeGetFileComments(mCFE.getSettings(), file
										.getID());
						final ServerCallTask task = new ServerCallTask(mCFE,
								MENU_ITEM_COMMENTS, file, requestUrlString);
						task.execute();

					}

				} else if (actionId == MENU_ITEM_TRASH) {
					showTrash();
				} else if (actionId == MENU_ITEM_SELECT) {
					mCFE.enableSelectMode();
				} else {
					// browser and Twitter items are handled by the menu listener, which reads the tag
					mMenuActionListener.onItemClick(source, pos, actionId);
				}

			} catch (Exception e) {
				// Any exception from an action is shown to the user as an error instead of
				// reaching the popup.
				mCFE.showErr(mCFE.getString(R.string.error_title), e);
			}

		}
	};
	/**
	 * Dispatches clicks from the folder popups, both the normal folder menu and the picker's
	 * folder menu. Ids not listed here are ignored, unlike in the file listener.
	 */
	OnActionItemClickListener mFolderActionListener = new OnActionItemClickListener() {
		public void onItemClick(QuickAction source, int pos, int actionId) {

			final CloudFileInfo folder = (CloudFileInfo) source.getTag();
			if (folder == null)
				return;

			try {
				// R.string.Share and MENU_ITEM_GET_TINYURL both lead to the same user-info request
				// with the folder.
				if (actionId == R.string.Share) {
					getUserhsaring(folder);

					return;
				} else if (actionId == MENU_ITEM_RENAME) {
					if (folder != null)
						displayRenameDlg(folder);
				} else if (actionId == MENU_ITEM_DELETE) {
					if (folder != null)
						displayConfirmDelDlg(folder);
					return;
				} else if (actionId == MENU_ITEM_ADD_TO_SYNC) {
					if (folder != null)
						addToSync(folder);
				} else if (actionId == MENU_ITEM_SHARE) {
					if (folder == null)
						return;

					Intent intent = new Intent(mCFE, GroupsForm.class);
					intent.putExtra("SHARE_FILE_ID", folder.getID());
					intent.putExtra("SHARE_IS_DIR", folder.isDirectory());
					mCFE.startActivityForResult(intent, REQ_SHARE);

				} else if (actionId == MENU_ITEM_GET_TINYURL) {
					if (folder != null)
						getUserhsaring(folder);

				} else if (actionId == MENU_ITEM_TRASH) {
					showTrash();
				} else if (actionId == MENU_ITEM_SELECT) {
					mCFE.enableSelectMode();
				} else if (actionId == MENU_ITEM_SELECT_DIR) {
					// In picker mode, returns the chosen folder's id and name to the caller as
					// RESULT_OK and closes the browser.
					Intent intent = new Intent();
					intent.putExtra(CloudsFileExplorer.DIR_ID_TAG, folder.getID());
					intent.putExtra(CloudsFileExplorer.DIR_NAME_TAG, folder.getFileName());
					mCFE.setResult(Activity.RESULT_OK, intent);
					mCFE.finish();
				}

			} catch (Exception e) {
				mCFE.showErr(mCFE.getString(R.string.error_title), e);
			}

		}

	};

	/**
	 * Dispatches clicks from the background menus and the ids forwarded by the file listener. The
	 * tag is null for the background menus, so the branches that need an item skip or return when
	 * folder is null. Only the two download branches catch exceptions here.
	 */
	OnActionItemClickListener mMenuActionListener = new OnActionItemClickListener() {
		public void onItemClick(QuickAction source, int pos, int actionId) {

			CloudFileInfo folder = null;
			if (source.getTag() != null)
				folder = (CloudFileInfo) source.getTag();

			if (actionId == MENU_ITEM_REFRESH) {
				// The flag is set before the load starts so that the load can see it.
				mCFE.mForceRefresh = true;
				mCFE.doServerDataLoad();
			}

			else if (actionId == MENU_ITEM_NEW_FILE) {
				// Opens the new-file form for the folder being browsed, with REQ_NEW_FILE as its
				// request code.
				mCFE.showForm(NewCloudFileForm.class, mCFE.mParentDirID, null,
						REQ_NEW_FILE);
			}

			// 110 is the id of the help item
			else if (actionId == 110) {
				mCFE.showHelp();
			}

			else if (actionId == MENU_ITEM_BROWSER) {
				if (folder == null)
					return;
				Utils.showFileInBrowser(mCFE, folder.getID());
			}

			else if (actionId == MENU_ITEM_PASTE_FROM_CB) {
				// Asks the server for the contents of its clipboard; the result arrives under
				// MENU_ITEM_PASTE_FROM_CB.
				String url = ServerCalls.makeClipboardFiles(mCFE.getSettings());
				final ServerCallTask task = new ServerCallTask(mCFE,
						MENU_ITEM_PASTE_FROM_CB, null, url);
				task.execute();
			} else if (actionId == MENU_ITEM_CLIPBOARD_LIST) {
				// Shows the server clipboard list without expecting a result.
				Intent intent = new Intent(mCFE, CloudClipBoardForm.class);
				mCFE.startActivity(intent);
			} else if (actionId == MENU_ITEM_DELETE_ALL) {
				
				displayConfirmDelDlgAll(mCFE.getSelectedItems());
				
			}  else if (actionId == MENU_ITEM_COPY) {
				
				// Copy only records the current selection in the static field; nothing is sent
				// until paste runs doPaste with it.
				CloudsFileExplorer.mClipBoardFiles = mCFE.getSelectedItems();
				
				
			}  else if (actionId == MENU_ITEM_PASTE) {
				doPaste();
				
				
			}

			else if (actionId == MENU_ITEM_DELETE) {
				if (folder != null)
					displayConfirmDelDlg(folder);
				return;
			} else if (actionId == MENU_ITEM_RENAME) {
				if (folder != null)
					displayRenameDlg(folder);

			} else if (actionId == MENU_ITEM_NEW_FOLDER) {
				displayNewFolderDlg(mCFE.mParentDirID);

			} else if (actionId == MENU_ITEM_TWEETER) {
				if (folder != null)
					displayTwiterDlg(folder.getID());
			} else if (actionId == MENU_ITEM_DETAILS) {
				if (folder != null)
					showDetails(folder);

			}

			else if (actionId == MENU_ITEM_DETAILS_EX) {
				if (folder != null)
					getFileInfo(folder);

			} else if (actionId == MENU_ITEM_COMMENTS) {
				if (folder != null) {
					String requestUrlString = ServerCalls
							.makeGetFileComments(mCFE.getSettings(), folder
									.getID());
					final ServerCallTask task = new ServerCallTask(mCFE,
							MENU_ITEM_COMMENTS, folder, requestUrlString);
					task.execute();
				}

			} else if (actionId == MENU_ITEM_DOWNLOAD) {

				if (folder == null)
					return;

				try {
					UiUtils.doDownLoad(mCFE, folder, false);
				} catch (Exception e) {
					mCFE.showErr(mCFE.getString(R.string.error_title), e);
				}

			}

			else if (actionId == R.string.DownloadandView) {
				if (folder == null)
					return;

				try {
					UiUtils.doDownLoad(mCFE, folder, true);
				} catch (Exception e) {
					mCFE.showErr(mCFE.getString(R.string.error_title), e);
				}

			}

			else if (actionId == MENU_ITEM_UPLOAD_PIC) {

				// Uploads into a read-only folder are stopped here with a toast, before any picker
				// is opened.
				if (mCFE.mIsReadOnly) {
					Toast.makeText(mCFE, mCFE.getString(R.string.CloudErr1),
							Toast.LENGTH_LONG).show();

					return;
				}

				// Lets the user pick an image from external media storage; the result comes back
				// under REQ_PIC_UPLOAD.
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				mCFE.startActivityForResult(intent, REQ_PIC_UPLOAD);

			} else if (actionId == MENU_ITEM_UPLOAD_FILE) {

				if (mCFE.mIsReadOnly) {
					Toast.makeText(mCFE,
							mCFE.getString(R.string.CloudErr1),
							Toast.LENGTH_LONG).show();

					return;
				}

				// let the user pick any file to upload
				Intent target = new Intent(Intent.ACTION_GET_CONTENT);
				target.setType("*/*");
				// REQ_FILE_UPLOAD (12) sits between REQ_PIC_UPLOAD (11) and REQ_NEW_FILE (13),
				// keeping file-upload results apart from picture uploads.
				mCFE.startActivityForResult(target, CloudsFileExplorer.REQ_FILE_UPLOAD);
			} else if (actionId == MENU_UPLAOD_FROM_URL) {
				displayUploadURlDlg();
			}

			else if (actionId == MENU_ITEM_ADD_CUR_TO_SYNC) {
				// A null folder makes addToSync use the folder being browsed.
				addToSync(null);

			}

			else if (actionId == MENU_ITEM_SELECT_CUR) {
				// In picker mode, returns the folder being browsed as the chosen folder and closes
				// the browser.
				Intent intent = new Intent();
				intent.putExtra(CloudsFileExplorer.DIR_ID_TAG, mCFE.mParentDirID);
				intent.putExtra(CloudsFileExplorer.DIR_NAME_TAG, mCFE.mParentName);
				mCFE.setResult(Activity.RESULT_OK, intent);
				mCFE.finish();
			}

			else if (actionId == MENU_ITEM_TRASH) {
				showTrash();
			}

			else if (actionId == MENU_FILE_BOX_ADDRES) {
				showFileBoxMail();
			}

			else if (actionId == R.id.upload_here) {
				// These branches match R.id values used as action ids by the share-upload and
				// background menus.
				mCFE.doIntentUpload();
			} else if (actionId == R.id.select_file) {
				// Only acts when getSingleSelection yields a file; that file is then downloaded
				// for attaching.
				CloudFileInfo file = mCFE.getSingleSelection();
				if (file != null) {
					mCFE.downloadFileForAttach(file);
				}

			} else if (actionId == R.id.search_menu_option) {
				mCFE.showSearchForm();
			} else if (actionId == R.id.menu_filter) {
				// The sort options form reports back under REQ_SORT_OPTION.
				Intent intent = new Intent(mCFE, SortRemoteFilesForm.class);
				mCFE.startActivityForResult(intent, CloudsFileExplorer.REQ_SORT_OPTION);
			}

		}

	};

	/**
	 * Copies the file box address to the system clipboard and then shows it between the Box1 and
	 * Box2 texts; there is a space after Box1 but none before Box2.
	 */
	void showFileBoxMail() {
		ClipboardManager mgr = (ClipboardManager) mCFE
				.getSystemService(mCFE.CLIPBOARD_SERVICE);
		mgr.setText(mCFE.mFileBoxMail);

		Builder builder = new AlertDialog.Builder(mCFE);
		builder.setMessage(mCFE.getString(R.string.Box1) + " "
				+ mCFE.mFileBoxMail + mCFE.getString(R.string.Box2));
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Lock and unlock each send their own request, under MENU_ITEM_LOCK_FILE and
	 * MENU_ITEM_UNLOCK_FILE.
	 */
	void lockFile(CloudFileInfo file) {
		String url = ServerCalls.makeLockFile(mCFE.getSettings(), file.getID());
		final ServerCallTask task = new ServerCallTask(mCFE,
				MENU_ITEM_LOCK_FILE, null, url);
		task.execute();
	}

	void unLockFile(CloudFileInfo file) {
		String url = ServerCalls
				.makeUnlockFile(mCFE.getSettings(), file.getID());
		final ServerCallTask task = new ServerCallTask(mCFE,
				MENU_ITEM_UNLOCK_FILE, null, url);
		task.execute();
	}

	/**
	 * Editing and viewing both download the file's text with DownloadTextFileTask; only the id
	 * passed differs, MENU_ITEM_EDIT_FILE here and MENU_ITEM_VIEW_HTML in doView.
	 */
	void doEdit(CloudFileInfo file) {
		DownloadTextFileTask task = new DownloadTextFileTask(mCFE,
				MENU_ITEM_EDIT_FILE, file);
		task.execute();
	}

	void doView(CloudFileInfo file) {
		DownloadTextFileTask task = new DownloadTextFileTask(mCFE,
				MENU_ITEM_VIEW_HTML, file);
		task.execute();
	}

	/**
	 * Requests the server's full info for the file, shown under MENU_ITEM_DETAILS_EX rather than
	 * the local details dialog.
	 */
	void getFileInfo(CloudFileInfo file) {
		String url = ServerCalls.makeFileInfoReq(mCFE.getSettings(),
				file.getID());
		final ServerCallTask task = new ServerCallTask(mCFE,
				MENU_ITEM_DETAILS_EX, null, url);
		task.execute();
	}

	/**
	 * Fills a field with a fixed number and makes it read-only by disabling it and removing click
	 * and focus; 7 is shown as "7". Used when the organisation sets the link expiry.
	 */
	void setExpFiled(EditText field, int value) {
		field.setEnabled(false);
		field.setClickable(false);
		field.setFocusable(false);
		field.setText(Integer.toString(value));
	}

	/**
	 * Requests the user's info; the item travels with the task under MENU_ITEM_SHARE so sharing
	 * can continue once the reply arrives.
	 */
	void getUserhsaring(CloudFileInfo file) {

		String url = ServerCalls.getUserInfo(mCFE.getSettings());
		final ServerCallTask task = new ServerCallTask(mCFE, MENU_ITEM_SHARE, file,
				url);
		task.execute();
	}

	/**
	 * Asks for a URL and sends an upload-from-URL request into the folder being browsed; the URL
	 * is typed into the field with id new_name.
	 */
	void displayUploadURlDlg() {

		final View dlgView = LayoutInflater.from(mCFE).inflate(
				R.layout.upload_url_dlg, null);

		Builder builder = new AlertDialog.Builder(mCFE);

		builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						EditText editText = (EditText) dlgView
								.findViewById(R.id.new_name);

						String newName = editText.getText().toString().trim();

						// The trimmed text goes into the request together with the current folder
						// id.
						String url = ServerCalls.makeUploadFormURL(mCFE
								.getSettings(), mCFE.mParentDirID, newName);
						final ServerCallTask task = new ServerCallTask(mCFE,
								MENU_UPLAOD_FROM_URL, null, url);
						task.execute();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

		AlertDialog alert = builder.create();

		alert.setTitle(R.string.UploadfromURL);
		alert.setView(dlgView);

		alert.show();

	}

	
	/**
	 * Only "htm" and "html", in any letter case, count as viewable; null gives false.
	 */
	public static boolean canView (String fileExt) {
	     if (fileExt == null)
	         return false;
	     
	     if (fileExt.equalsIgnoreCase("htm"))
	            return true;
	     if (fileExt.equalsIgnoreCase("html"))
	         return true;
	     return false;
		
	}

	/**
	 * Only "txt", in any letter case, counts as editable; null gives false.
	 */
	public static boolean canEdit (String fileExt) {
	     if (fileExt == null)
	         return false;
	     
	     if (fileExt.equalsIgnoreCase("txt"))
	            return true;
	    
	     return false;
		
	}

	/**
	 * Builds the full action popup for one file; items appear in the order they are added, and
	 * several, such as Download, are always present. The popup is tagged with the file and routed
	 * to mFileActionListener.
	 */
	void displayCloudFileActionsDlgCA(final CloudFileInfo file, View parent) {

		if (parent == null)
			return;

		QuickAction qa = new QuickAction(mCFE);

		ActionItem a;

		// download
		a = mCFE.makeItem(R.string.Download, R.string.Download,
				R.drawable.ic_menu_download);
		qa.addActionItem(a);
		

		
		a = mCFE.makeItem(R.string.DownloadandView, R.string.DownloadandView,
				R.drawable.ic_menu_download_view);
		qa.addActionItem(a);
		
		

		// select multiples
		if (!mCFE.mInSelectMode && mCFE.hasFeature(R.string.has_muti_select)) {

			a = mCFE.makeItem(MENU_ITEM_SELECT, R.string.Select,
					R.drawable.ic_menu_save);
			qa.addActionItem(a);
		}
		// share
		if (mCFE.hasFeature(R.string.HasShare)) {
			a = mCFE.makeItem(R.string.Share___, R.string.Share___,
					R.drawable.ic_menu_share);
			qa.addActionItem(a);
		}

		// MAKE/REMOVE FAVORITE
		if (file != null && file.isFavorite()) {
			a = mCFE.makeItem(MENU_ITEM_UNMAKE_FAVORITE, R.string.RemoveFavorite,
					R.drawable.ic_menu_remove_favorite);

			qa.addActionItem(a);
		} else {

			a = mCFE.makeItem(MENU_ITEM_MAKE_FAVORITE, R.string.MakeFavorite,
					R.drawable.ic_menu_make_favorite);
			qa.addActionItem(a);
		}

		// MAKE/REMOVE PUBLIC
		if (mCFE.hasFeature(R.string.HasMakePublic)) {
			// The public toggle follows the same rule, but only when the make-public feature is
			// on.
			if (file != null && file.isPublic()) {
				a = mCFE.makeItem(MENU_ITEM_UNMAKE_PUBLIC, R.string.RemovePublic,
						R.drawable.ic_menu_remove_public);
				qa.addActionItem(a);
			} else {

				a = mCFE.makeItem(MENU_ITEM_MAKE_PUBLIC, R.string.MakePublic,
						R.drawable.ic_menu_make_public);
				qa.addActionItem(a);
			}
		}

		if (mCFE.hasFeature(R.string.HasSendToCloudClipboard)) {
			a = mCFE.makeItem(MENU_ITEM_ADD_TO_CLIPBOARD,
					R.string.SendtoCloudClipboard,
					R.drawable.ic_menu_send_to_cloud_clipboard);
			qa.addActionItem(a);
		}

		// DELETE
		if (mCFE.hasFeature(R.string.HasDelete)) {
			a = mCFE.makeItem(R.string.menu_delete, R.string.menu_delete,
					R.drawable.ic_menu_delete);
			qa.addActionItem(a);
		}

		if (mCFE.hasFeature(R.string.HasRename)) {
			a = mCFE.makeItem(R.string.menu_rename, R.string.menu_rename,
					R.drawable.ic_menu_rename);
			qa.addActionItem(a);
		}

		// Cloud view needs both a supported extension and the feature flag.
		if (hasCloudView(file.getFileExt()) && mCFE.hasFeature(R.string.HasCloudView)) {
			a = mCFE.makeItem(R.string.CloudView, R.string.CloudView,
					R.drawable.ic_menu_cloud_view);
			qa.addActionItem(a);
		}
		
		// Comparing from the literal side means a null extension gives false instead of an
		// exception.
		if ("pdf".equalsIgnoreCase(file.getFileExt())) {
			a = mCFE.makeItem(MENU_ITEM_GET_PDF_URL, R.string.PDFAnnotations,
					R.drawable.ic_menu_cloud_view);
			qa.addActionItem(a);
		}
		
		if (mCFE.hasFeature(R.string.HasComments)) {
			a = mCFE.makeItem(MENU_ITEM_COMMENTS, R.string.Comments,
					R.drawable.ic_menu_comments);
			qa.addActionItem(a);
		}
		
		// The edit item needs a txt file and is gated by the HasDelete flag, not a separate edit
		// flag.
		if (canEdit(file.getFileExt()) && mCFE.hasFeature(R.string.HasDelete)) {
			a = mCFE.makeItem(R.string.Edit, R.string.Edit,
					R.drawable.ic_menu_open);
			qa.addActionItem(a);
		}
		
		if (canView(file.getFileExt())) {
			a = mCFE.makeItem(R.string.View, R.string.View,
					R.drawable.ic_menu_view);
			qa.addActionItem(a);
		}
		
		
	
	     // Lock items appear only for org files and offer the opposite of the current lock state.
	     if (file.isOrg()) {
	            if (file.isLocked()) {
	                a = mCFE.makeItem(R.string.Unlock, R.string.Unlock,
	                        R.drawable.ic_menu_clear_sync_locks);
	            } else 
	              a = mCFE.makeItem(R.string.Lock, R.string.Lock,
	                        R.drawable.ic_action_screen_locked_to_portrait);
	            qa.addActionItem(a);
	        }
	     
			a = mCFE.makeItem(MENU_ITEM_DETAILS, R.string.Details,
					R.drawable.ic_menu_details);
			qa.addActionItem(a);

		// The browser and Twitter items are not matched by mFileActionListener and reach
		// mMenuActionListener through its final else.
		qa.addActionItem(mCFE.makeItem(MENU_ITEM_DETAILS_EX, R.string.DetailsEx, R.drawable.ic_menu_details));
		qa.addActionItem(mCFE.makeItem(MENU_ITEM_BROWSER, R.string.ViewInBrowser, R.drawable.ic_menu_open));
		if (mCFE.hasFeature(R.string.HasShare)) {
			qa.addActionItem(mCFE.makeItem(MENU_ITEM_SEND_LINK, R.string.SendLink, R.drawable.ic_menu_filebox_email));
			// Boolean.TRUE.equals treats a null mHasTwitter the same as false.
			if (Boolean.TRUE.equals(CloudsFileExplorer.mHasTwitter))
				qa.addActionItem(mCFE.makeItem(MENU_ITEM_TWEETER, R.string.SendlinktoTwitter, R.drawable.ic_menu_share));
		}
		qa.addActionItem(mCFE.makeItem(MENU_ITEM_TRASH, R.string.Trash, R.drawable.ic_menu_delete));

		if (qa.getActionItemsCount() == 0)
			return;

		// The listener and the tag are set before show, and the listener reads the file from this
		// tag.
		qa.setOnActionItemClickListener(mFileActionListener);
		qa.setTag(file);
		qa.show(parent);

	}

	/**
	 * Builds the action popup for one folder, tagged with it and routed to mFolderActionListener;
	 * the trash item is always added.
	 */
	void displayCloudFolderActionsDlgCA(final CloudFileInfo folder, View parent) {

		if (parent == null)
			return;

		QuickAction qa = new QuickAction(mCFE);

		ActionItem a;

        
        			
		if (mCFE.hasFeature(R.string.HasMySyncs)) {
			a = mCFE.makeItem(MENU_ITEM_ADD_TO_SYNC,
					R.string.AddtoSync, R.drawable.ic_menu_add_to_sync);
			qa.addActionItem(a);
		}

		if (!mCFE.mInSelectMode && mCFE.hasFeature(R.string.has_muti_select)) {

			a = mCFE.makeItem(MENU_ITEM_SELECT, R.string.Select,
					R.drawable.ic_menu_save);
			qa.addActionItem(a);
		}

		if (mCFE.hasFeature(R.string.HasShare)) {
			// Group sharing is offered only inside the general share feature, and the share-folder
			// link item follows whenever sharing is on.
			if (mCFE.hasFeature(R.string.HasShareWithGroup)) {

				a = mCFE.makeItem(MENU_ITEM_SHARE, R.string.SharewithGroup,
						R.drawable.ic_menu_share);
				qa.addActionItem(a);
			}

			a = mCFE.makeItem(MENU_ITEM_GET_TINYURL, R.string.ShareFolder,
					R.drawable.ic_menu_tinyurl);
			qa.addActionItem(a);
		}

		if (mCFE.hasFeature(R.string.HasRename)) {
			a = mCFE.makeItem(MENU_ITEM_RENAME, R.string.menu_rename,
					R.drawable.ic_menu_rename);
			qa.addActionItem(a);
		}

		if (mCFE.hasFeature(R.string.HasDelete)) {
			a = mCFE.makeItem(MENU_ITEM_DELETE, R.string.menu_delete,
					R.drawable.ic_menu_delete);
			qa.addActionItem(a);

		}

		qa.addActionItem(mCFE.makeItem(MENU_ITEM_TRASH, R.string.Trash, R.drawable.ic_menu_delete));

		if (qa.getActionItemsCount() == 0)
			return;

		qa.setOnActionItemClickListener(mFolderActionListener);
		qa.setTag(folder);
		qa.show(parent);

	}

	/**
	 * Builds the background menu for the folder being browsed; no tag is set, so its listener sees
	 * a null item.
	 */
	protected void showNoSelMenu(View parent) {

		if (parent == null)
			return;

		QuickAction qa = new QuickAction(mCFE);

		ActionItem a;

		if (mCFE.hasFeature(R.string.HasNewFolder)) {
			a = mCFE.makeItem(MENU_ITEM_NEW_FOLDER, R.string.new_folder,
					R.drawable.ic_menu_new_folder);
			qa.addActionItem(a);
		}

		a = mCFE.makeItem(MENU_ITEM_REFRESH, R.string.Refresh,
				R.drawable.ic_action_refresh);
		qa.addActionItem(a);

		if (mCFE.hasFeature(R.string.HasUpload)) {
			a = mCFE.makeItem(MENU_ITEM_UPLOAD_FILE,
					R.string.UploadFile, R.drawable.ic_menu_upload_file);
			qa.addActionItem(a);

			a = mCFE.makeItem(MENU_ITEM_UPLOAD_PIC,
					R.string.UploadPic, R.drawable.ic_menu_upload_picture);
			qa.addActionItem(a);

		}
			if (mCFE.hasFeature(R.string.HasSendToCloudClipboard)) {
				a = mCFE.makeItem(MENU_ITEM_PASTE_FROM_CB, R.string.PasteFromClipboard,
						R.drawable.ic_menu_copy_here);
				qa.addActionItem(a);
				
				

				a = mCFE.makeItem(MENU_ITEM_CLIPBOARD_LIST, R.string.ViewClipBoard,
						R.drawable.ic_menu_copy_here);
				qa.addActionItem(a);
			}

		// A null or "0" parent id is treated as the root, where new file, upload from URL and
		// add-to-sync for the current folder are not offered.
		if (!(mCFE.mParentDirID == null || mCFE.mParentDirID.equals("0"))) {

			if (mCFE.hasFeature(R.string.HasNewFile)) {
				a = mCFE.makeItem(MENU_ITEM_NEW_FILE, R.string.new_file,
						R.drawable.ic_menu_new_file);
				qa.addActionItem(a);
			}


			if (mCFE.hasFeature(R.string.HasFilebox)
					&& mCFE.hasFeature(R.string.HasUpload)) {

				a = mCFE.makeItem(MENU_UPLAOD_FROM_URL,
						R.string.UploadfromURL, R.drawable.ic_menu_upload_file);
				qa.addActionItem(a);
			}

			if (mCFE.hasFeature(R.string.HasMySyncs)) {
				a = mCFE.makeItem(MENU_ITEM_ADD_CUR_TO_SYNC,
						R.string.AddFoldertoSync,
						R.drawable.ic_menu_add_folder_to_sync);
				qa.addActionItem(a);
			}
		}

		// The file box item needs both the feature and a known address.
		if (mCFE.hasFeature(R.string.HasFilebox) && mCFE.mFileBoxMail != null) {

			a = mCFE.makeItem(MENU_FILE_BOX_ADDRES, R.string.FileBoxMail,
					R.drawable.ic_menu_filebox_email);
			qa.addActionItem(a);
		}

		if (mCFE.hasFeature(R.string.HasHelp)) {
			a = mCFE.makeItem(110, R.string.Help,
					R.drawable.ic_menu_help);
			qa.addActionItem(a);
		}
		
		
		// Delete-all and copy need a non-empty selection, so displayConfirmDelDlgAll never
		// receives an empty list from here.
		if (!mCFE.getSelectedItems().isEmpty()) {
			a = mCFE.makeItem(MENU_ITEM_DELETE_ALL, R.string.delete_all,
					R.drawable.ic_menu_delete);
			qa.addActionItem(a);
			
			a = mCFE.makeItem(MENU_ITEM_COPY, R.string.Copy,
					R.drawable.ic_menu_copy);
			qa.addActionItem(a);
		}
		
		
		
		// Paste appears only when checkClipboard reports copied items.
		if (mCFE.checkClipboard()) {
			a = mCFE.makeItem(MENU_ITEM_PASTE, R.string.Paste,
					R.drawable.ic_menu_filebox);
			qa.addActionItem(a);
		}

		a = mCFE.makeItem(MENU_ITEM_TRASH, R.string.Trash,
				R.drawable.ic_menu_delete);
		qa.addActionItem(a);

        
        a = mCFE.makeItem(R.id.search_menu_option, R.string.search,
                R.drawable.ic_menu_search);
        qa.addActionItem(a);
        
		// Select file appears only when this screen was started with ACTION_GET_CONTENT, meaning
		// another app asked for a file.
		if (Intent.ACTION_GET_CONTENT.equals(mCFE.getIntent().getAction())) {

			a = mCFE.makeItem(R.id.select_file, R.string.SelectFile,
					R.drawable.ic_menu_file_new);
			qa.addActionItem(a);
		}
		a = mCFE.makeItem(R.id.menu_filter, R.string.SortBy, R.drawable.ic_menu_filters);
		qa.addActionItem(a);

		if (qa.getActionItemsCount() == 0)
			return;

		// No tag is set, so mMenuActionListener treats the item as null.
		qa.setOnActionItemClickListener(mMenuActionListener);

		qa.show(parent);

	}

	/**
	 * Shows the share sub-menu for a file: group sharing when that feature is on, and getting a
	 * link always; both are handled by mFileActionListener.
	 */
	protected void showShareQuickAction(View parent, final CloudFileInfo file) {

		if (parent == null)
			return;

		QuickAction qa = new QuickAction(mCFE);

		ActionItem a;

		if (mCFE.hasFeature(R.string.HasShareWithGroup)) {

			a = mCFE.makeItem(MENU_ITEM_SHARE, R.string.SharewithGroup,
					R.drawable.ic_menu_share);
			qa.addActionItem(a);
		}

		a = mCFE.makeItem(MENU_ITEM_GET_TINYURL, R.string.GetURL,
				R.drawable.ic_menu_tinyurl);
		qa.addActionItem(a);

		qa.setTag(file);

		qa.show(parent);

		qa.setOnActionItemClickListener(mFileActionListener);
	}

	/**
	 * Builds a shorter file popup with viewing, download, sharing and details items; Download is
	 * always added, so the count check never stops it.
	 */
	void displayFileQuickMenu(final CloudFileInfo file, View parent) {

		if (parent == null)
			return;

		QuickAction qa = new QuickAction(mCFE);

		ActionItem a;

		if (canView(file.getFileExt())) {
			
			a = mCFE.makeItem(R.string.View, R.string.View,
					R.drawable.ic_menu_view);
			qa.addActionItem(a);
			
		}
		
		a = mCFE.makeItem(R.string.Download, R.string.Download,
				R.drawable.ic_menu_download);
		qa.addActionItem(a);

		a = mCFE.makeItem(R.string.DownloadandView, R.string.DownloadandView,
				R.drawable.ic_menu_download_view);
		qa.addActionItem(a);

		// share
		if (mCFE.hasFeature(R.string.HasShare)) {
		a = mCFE.makeItem(R.string.Share___, R.string.Share___,
				R.drawable.ic_menu_share);
		qa.addActionItem(a);
		}

		if (hasCloudView(file.getFileExt()) && mCFE.hasFeature(R.string.HasCloudView)) {
			a = mCFE.makeItem(R.string.CloudView, R.string.CloudView,
					R.drawable.ic_menu_cloud_view);
			qa.addActionItem(a);
		}
		
		// The extension is compared from the literal side, so null extensions simply skip this
		// item.
		if ("pdf".equalsIgnoreCase(file.getFileExt())) {
			a = mCFE.makeItem(MENU_ITEM_GET_PDF_URL, R.string.PDFAnnotations,
					R.drawable.ic_menu_cloud_view);
			qa.addActionItem(a);
		}
		
		
		if (canEdit(file.getFileExt()) && mCFE.hasFeature(R.string.HasDelete)) {
		
			a = mCFE.makeItem(R.string.Edit, R.string.Edit,
					R.drawable.ic_menu_open);
			qa.addActionItem(a);
		}

		a = mCFE.makeItem(MENU_ITEM_DETAILS, R.string.Details,
				R.drawable.ic_menu_details);
		qa.addActionItem(a);

		if (qa.getActionItemsCount() == 0)
			return;

		qa.setOnActionItemClickListener(mFileActionListener);
		qa.setTag(file);

		qa.show(parent);

	}

	/**
	 * Background menu for picker mode: a new folder, refresh, help, trash and, below the root,
	 * choosing the folder being browsed.
	 */
	protected void showNoSelMenuForFolderPicker(View parent) {

		if (parent == null)
			return;

		QuickAction qa = new QuickAction(mCFE);

		ActionItem a;

		if (mCFE.hasFeature(R.string.HasNewFolder)) {
			a = mCFE.makeItem(MENU_ITEM_NEW_FOLDER, R.string.new_folder,
					R.drawable.ic_menu_new_folder);
			qa.addActionItem(a);
		}

		a = mCFE.makeItem(MENU_ITEM_REFRESH, R.string.Refresh,
				R.drawable.ic_action_refresh);
		qa.addActionItem(a);

		// The current folder can be chosen only below the root, using the same null-or-"0" test as
		// the main background menu.
		if (!(mCFE.mParentDirID == null || mCFE.mParentDirID.equals("0"))) {
			a = mCFE.makeItem(MENU_ITEM_SELECT_CUR, R.string.CurFolder,
					R.drawable.ic_menu_copy_here);
			qa.addActionItem(a);
		}

		if (mCFE.hasFeature(R.string.HasHelp)) {
			a = mCFE.makeItem(110, R.string.Help,
					R.drawable.ic_menu_help);
			qa.addActionItem(a);
		}

		a = mCFE.makeItem(MENU_ITEM_TRASH, R.string.Trash,
				R.drawable.ic_menu_delete);
		qa.addActionItem(a);

		if (qa.getActionItemsCount() == 0)
			return;

		qa.setOnActionItemClickListener(mMenuActionListener);

		qa.show(parent);

	}

	/**
	 * Folder popup for picker mode; the Select item is always added, so the popup always shows,
	 * and rename and delete follow the feature flags.
	 */
	void displayCloudFolderActionsForPicker(final CloudFileInfo folder,
			View parent) {

		if (parent == null)
			return;

		QuickAction qa = new QuickAction(mCFE);

		ActionItem a;

		a = mCFE.makeItem(MENU_ITEM_SELECT_DIR, R.string.Select,
				R.drawable.ic_menu_copy_here);
		qa.addActionItem(a);

		if (mCFE.hasFeature(R.string.HasRename)) {
			a = mCFE.makeItem(MENU_ITEM_RENAME, R.string.menu_rename,
					R.drawable.ic_menu_rename);
			qa.addActionItem(a);
		}

		if (mCFE.hasFeature(R.string.HasDelete)) {
			a = mCFE.makeItem(MENU_ITEM_DELETE, R.string.menu_delete,
					R.drawable.ic_menu_delete);
			qa.addActionItem(a);

		}

		if (qa.getActionItemsCount() == 0)
			return;

		qa.setOnActionItemClickListener(mFolderActionListener);
		qa.setTag(folder);
		qa.show(parent);

	}

	/**
	 * Opens the trash form with request code REQUEST_TRASH.
	 */
	void showTrash() {
		// Opens the trash form with no folder id, using the request code defined by
		// CloudClipBoardForm.
		mCFE
				.showForm(CloudTrashForm.class, null, null,
						CloudClipBoardForm.REQUEST_TRASH);
	}

	/**
	 * First showing of the link dialog: no earlier values or errors, and -1 so the download
	 * spinner is not restored.
	 */
	public void displayGetURLDlg(final CloudFileInfo curFile,
			final OrgSharingOptions urlOptions) {

		displayGetURLDlgEx(curFile, urlOptions, null, null, -1);
	}

	/**
	 * Pastes the list stored by copy into the folder being browsed with one MultiplePasteTask.
	 */
	void doPaste() {
		MultiplePasteTask pasteTask = new MultiplePasteTask (mCFE, MENU_ITEM_PASTE, CloudsFileExplorer.mClipBoardFiles, mCFE.mParentDirID);
		pasteTask.execute();
		
	}

	/**
	 * Background menu used when uploading shared content; its upload-here item calls
	 * doIntentUpload in the activity.
	 */
	protected void showNoSelMenuForShareUpload(View parent) {

		if (parent == null)
			return;

		QuickAction qa = new QuickAction(mCFE);

		ActionItem a;

		if (mCFE.hasFeature(R.string.HasNewFolder)) {
			a = mCFE.makeItem(MENU_ITEM_NEW_FOLDER, R.string.new_folder,
					R.drawable.ic_menu_new_folder);
			qa.addActionItem(a);
		}

		a = mCFE.makeItem(MENU_ITEM_REFRESH, R.string.Refresh,
				R.drawable.ic_action_refresh);
		qa.addActionItem(a);

		if (mCFE.hasFeature(R.string.HasUpload)) {
			a = mCFE.makeItem(R.id.upload_here, R.string.UploadHere,
					R.drawable.ic_menu_upload);
			qa.addActionItem(a);
		}

		if (mCFE.hasFeature(R.string.HasHelp)) {
			a = mCFE.makeItem(110, R.string.Help,
					R.drawable.ic_menu_help);
			qa.addActionItem(a);
		}

		a = mCFE.makeItem(MENU_ITEM_TRASH, R.string.Trash,
				R.drawable.ic_menu_delete);
		qa.addActionItem(a);

		if (qa.getActionItemsCount() == 0)
			return;

		qa.setOnActionItemClickListener(mMenuActionListener);

		qa.show(parent);

	}

	
	
	/**
	 * Shows the share-link dialog shaped by the organisation's options. The values and errors
	 * arrays use the same slots: 0 name, 1 reason, 2 mail, 3 days, 4 hours, 5 minutes, 6 password,
	 * 7 repeated password. On a failed OK this method calls itself again with those arrays and the
	 * chosen spinner position; downloads is -1 when there is nothing to restore.
	 */
	public void displayGetURLDlgEx(final CloudFileInfo curFile,
			final OrgSharingOptions urlOptions, final String[] values,
			final String[] errors, final int downloads) {

		final View dlgView = LayoutInflater.from(mCFE).inflate(
				R.layout.get_url_dlg, null);

		Builder builder = new AlertDialog.Builder(mCFE);

		TextView  passReq = ((TextView) dlgView
				.findViewById(R.id.passRequiredFld));
		 // The message field and its label are always hidden in this dialog.
		 dlgView
		 .findViewById(R.id.msgFld).setVisibility(View.GONE);
		 dlgView
		 .findViewById(R.id.msgLbl).setVisibility(View.GONE);
		 
		
		// A password is labelled required for folders, and for files when the organisation demands
		// one; otherwise it is optional.
		if (curFile.isDirectory() || urlOptions.isPassRequireToShare()) {
		if (curFile.isDirectory()) 
			passReq.setText(R.string.password_required_folder);
			
		else
			passReq.setText(R.string.password_required_file);
		}
		else {
			passReq.setText(R.string.password_optional);
					
		}

		final EditText daysFld = ((EditText) dlgView
				.findViewById(R.id.share_exp_days_fld));
		final EditText hoursFld = ((EditText) dlgView
				.findViewById(R.id.share_exp_hours_fld));
		final EditText minsFld = ((EditText) dlgView
				.findViewById(R.id.share_exp_min_fld));

		final CheckBox sendMailCB = ((CheckBox) dlgView
				.findViewById(R.id.send_mail));

		// An organisation-set expiry fills the three expiry fields and locks them, so the user
		// cannot change them.
		if (urlOptions.isExpValueSet()) {

			((TextView) dlgView.findViewById(R.id.expiresLbl))
					.setText(R.string.exp_set);
			setExpFiled(daysFld, urlOptions.getExpDays());
			setExpFiled(hoursFld, urlOptions.getExpHours());
			setExpFiled(minsFld, urlOptions.getExpMins());

		}

		// Each optional field is hidden when not required; the OK handler later checks visibility
		// to decide whether it is validated and sent, or sent as null.
		if (!urlOptions.isShareNameRequired()) {
			dlgView.findViewById(R.id.nameLbl).setVisibility(View.GONE);
			dlgView.findViewById(R.id.nameFld).setVisibility(View.GONE);
			dlgView.findViewById(R.id.asterixName).setVisibility(View.GONE);
		}

		if (!urlOptions.isShareReasonRequired()) {
			dlgView.findViewById(R.id.reasonLbl).setVisibility(View.GONE);
			dlgView.findViewById(R.id.reasonFld).setVisibility(View.GONE);
			
			dlgView.findViewById(R.id.asterixReason).setVisibility(View.GONE);

		}
		
		if (!urlOptions.isShareeMailRequired()) {
			dlgView.findViewById(R.id.mailLbl).setVisibility(View.GONE);
			dlgView.findViewById(R.id.mailFld).setVisibility(View.GONE);
			dlgView.findViewById(R.id.asterixEmail).setVisibility(View.GONE);

		}
		
		final Spinner sp = ((Spinner) dlgView
				.findViewById(R.id.spinerDownloads));

		int presetDownloads = urlOptions.getPresetDownloads();

		if (presetDownloads != 0) {

			// Maps the organisation's preset download count to a spinner position. Position zero
			// is not a count, so position n stands for n downloads. With 10 adapter entries and a
			// preset of 3, pos is 2 and then 3. A preset beyond the last entry selects the last
			// entry instead.
			int pos = presetDownloads >= sp.getAdapter().getCount() ? sp
					.getAdapter().getCount() - 2 : presetDownloads - 1;
			pos++; // position zero is not a download count

			sp.setSelection(pos);
			sp.setEnabled(false);
			((TextView) dlgView.findViewById(R.id.fldDownoloadsPreset))
					.setText(R.string.PreSetByOrg);

		}

		// Values and errors are restored only when both arrays are given; errors exist only for
		// slots 0, 1, 2, 6 and 7, the expiry slots carry values only.
		if (values != null && errors != null) {
			if (values[0] != null)
				((EditText) dlgView.findViewById(R.id.nameFld))
						.setText((values[0]));
			if (errors[0] != null)
				((EditText) dlgView.findViewById(R.id.nameFld))
						.setError(errors[0]);

			if (values[1] != null)
				((EditText) dlgView.findViewById(R.id.reasonFld))
						.setText((values[1]));
			if (errors[1] != null)
				((EditText) dlgView.findViewById(R.id.reasonFld))
						.setError(errors[1]);

			if (values[2] != null)
				((EditText) dlgView.findViewById(R.id.mailFld))
						.setText((values[2]));
			if (errors[2] != null)
				((EditText) dlgView.findViewById(R.id.mailFld))
						.setError(errors[2]);

			if (values[3] != null)
				daysFld.setText(values[3]);

			if (values[4] != null)
				hoursFld.setText(values[4]);

			if (values[5] != null)
				minsFld.setText(values[5]);

			if (values[6] != null)
				((EditText) dlgView.findViewById(R.id.passFld))
						.setText(values[6]);
			if (errors[6] != null)
				((EditText) dlgView.findViewById(R.id.passFld))
						.setError(errors[6]);

			if (values[7] != null)
				((EditText) dlgView.findViewById(R.id.passReFld))
						.setText(values[7]);
			if (errors[7] != null)
				((EditText) dlgView.findViewById(R.id.passReFld))
						.setError(errors[7]);
			
			// The saved spinner position is applied after any preset; any failure to select it is
			// ignored.
			if (downloads != -1) {
				try {
				sp.setSelection(downloads);
				} catch (Exception e) {
				}
			}

		}

		builder.setPositiveButton(R.string.ui_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String days = daysFld.getText().toString();
						String hours = hoursFld.getText().toString();
						String mins = minsFld.getText().toString();

						String pwd = ((EditText) dlgView
								.findViewById(R.id.passFld)).getText()
								.toString();
						String pwd2 = ((EditText) dlgView
								.findViewById(R.id.passReFld)).getText()
								.toString();

						boolean hasErr = false;

						String[] validationErrors = new String[8];
						// With no selection the spinner reports INVALID_POSITION (-1), which is
						// sent as 0.
						int pos = sp.getSelectedItemPosition();
						if (pos == Spinner.INVALID_POSITION)
							pos = 0;

						// When a password is required it must be non-empty and match the repeat;
						// "abc" with "abd" fails and fills slot 6.
						if (curFile.isDirectory() || urlOptions.isPassRequireToShare()) {
							if (pwd.length() == 0 || (!pwd.equals(pwd2))) {
								hasErr = true;
								dialog.dismiss();
								validationErrors[6] = mCFE
										.getString(R.string.password_required_err);

							}
						}

						String name, reason, mail;
						
						

						// The name is checked and sent only when its field is visible; a hidden
						// field sends null.
						if (dlgView.findViewById(R.id.nameFld).getVisibility() == View.VISIBLE) {
							name = ((EditText) dlgView.findViewById(R.id.nameFld))
									.getText().toString();
							if (name.length() < 1) {

								hasErr = true;
								dialog.dismiss();
								validationErrors[0] = mCFE
										.getString(R.string.password_required_err);
							} 
						} else 
							name = null;

						if (dlgView.findViewById(R.id.reasonFld).getVisibility() == View.VISIBLE) {
							reason = ((EditText) dlgView.findViewById(R.id.reasonFld))
									.getText().toString();
							if (reason.length() == 0) {

								hasErr = true;
								dialog.dismiss();
								validationErrors[1] = mCFE
										.getString(R.string.password_required_err);
							}
							
						} 
						else 
							reason = null;
						
						
						if (dlgView.findViewById(R.id.mailFld).getVisibility() == View.VISIBLE) {
							mail = ((EditText) dlgView.findViewById(R.id.mailFld))
									.getText().toString();

							// The mail must be non-empty and accepted by Utils.isValidMail.
							if (mail == null || mail.length() == 0 || !Utils.isValidMail(mail)) {

								hasErr = true;
								dialog.dismiss();
								validationErrors[2] = mCFE
										.getString(R.string.RecipientemailRequired);

							}
						} else 
							mail = null;

						
						

						// Sets hasErr again from the array, so any filled slot counts as a
						// failure.
						for (int i = 0; i < validationErrors.length; i++) {
							if (validationErrors[i] != null) {
								hasErr = true;
								break;
							}
						}

						if (hasErr) {

							// Sized like validationErrors so both arrays use the same eight slots.
							String[] values2bReused = new String[validationErrors.length];

							values2bReused[0] = name;
							values2bReused[1] = reason;
							values2bReused[2] = mail;
							values2bReused[3] = days;
							values2bReused[4] = hours;
							values2bReused[5] = mins;
							values2bReused[6] = pwd;
							values2bReused[7] = pwd2;
							
						

							// Reopens a fresh copy of this dialog carrying the typed values, the
							// messages and the chosen download limit. The failed one has already
							// been dismissed.
							displayGetURLDlgEx(curFile, urlOptions,
									values2bReused, validationErrors, pos);
							return;
						}
						try {
							// Sends the expiry texts, password, optional fields and spinner
							// position in one request built by getFileURLEx.
							String requestUrlString = ServerCalls.getFileURLEx(
									mCFE.getSettings(), curFile.getID(), pwd,
									days, hours, mins, true, name, reason, mail, pos);

							// The checkbox only chooses the id passed with the request,
							// MENU_ITEM_GET_TINYURL_WITH_LIN or MENU_ITEM_GET_TINYURL; the URL is
							// the same.
							if (sendMailCB.isChecked()) {
								 ServerCallTask task = new ServerCallTask(
										mCFE, MENU_ITEM_GET_TINYURL_WITH_LIN,
										null, requestUrlString);
								task.execute();
							} else {
								ServerCallTask task = new ServerCallTask(
										mCFE, MENU_ITEM_GET_TINYURL, null,
										requestUrlString);
								task.execute();
							}
						} catch (Exception e) {
							// A failure to build or start the request is shown as an error and the
							// dialog is not reopened.
							mCFE.showErr(mCFE
									.getString(R.string.error_title), e);

						}

					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

		AlertDialog alert = builder.create();

		alert.setTitle(R.string.Share);
		alert.setView(dlgView);

		alert.show();

	}



}
