/*
 * An Android screen that shows one cloud folder's contents, fetched from the server, sorted and
 * listed. It lets the user open subfolders, act on files through menus, upload local files or
 * shared content into the folder, return a chosen file to a calling app, or pick a folder. The
 * launching intent sets the mode: ACTION_SEND is upload-share, ACTION_GET_CONTENT is file
 * selection, and request types 113 to 115 are folder picking. doDataLoad fills mFiles and the
 * title, and getItems sorts mFiles into rows. Row clicks read mFiles by list position, so they
 * rely on the rows following mFiles' sorted order. Server tasks report back through onTaskFinished
 * by task type, and NetworkService broadcasts force a reload while the screen is resumed.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.forms.lists.RemoteFilesListAdapter;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.CloudFileComparator;
import ta.smestorageg.utils.ContentFileInfo;
import ta.smestorageg.utils.DownloadForSendTask;
import ta.smestorageg.utils.DownloadTextFileTask;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.UploadByUriTask;
import ta.smestorageg.utils.UploadTask;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.FileProp;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;

public class CloudsFileExplorer extends GenericServerListForm
{

	/**
	 * Static, so a sort chosen in one folder also applies to every folder opened later in the same
	 * process.
	 */
	static          SortCriteriaEnum mSortType = SortCriteriaEnum.SORT_BY_NAME;
	public          String           mParentDirID;
	public          String           mParentName;
	/**
	 * Passed to UiUtils.getFilesItems each time rows are built, both on load and after a sort
	 * change.
	 */
	protected       boolean          mSkipFoundContent = true;
	/**
	 * Set just before doServerDataLoad when the folder is known to have changed. doDataLoad hands
	 * it to getCloudDir and then resets it, so one load uses it.
	 */
	public          boolean          mForceRefresh     = false;
	                /**
	                 * Null until a load returns data. getItems and the sort result sort this array
	                 * in place, and list positions index into it.
	                 */
	                CloudFileInfo[]  mFiles;
	public          String           mFileBoxMail;
	OrgSharingOptions mOrgShareOptions;
	public boolean                      mIsReadOnly;
	/**
	 * These two flags are static and null until doDataLoad first queries the server. Once
	 * mHasUserInfoSOLR is set, no explorer instance queries either flag again.
	 */
	public static  Boolean              mHasTwitter;
	public static  Boolean              mHasUserInfoSOLR;
	private        String               pageTitle;
	public         int                  mRequestType;
	/**
	 * Pixel width used for the small thumbnail URL whose cached file removeImageCache deletes.
	 */
	public static  int                  SMALL_THUM_SIZE           = 72;
	boolean     mInSelectMode;
	/**
	 * Shared by every explorer instance. Any folder-changing task that finishes empties it, and
	 * checkClipboard reads it.
	 */
	public static ArrayList<CloudFileInfo> mClipBoardFiles = new ArrayList<CloudFileInfo>();
	public final static String DIR_NAME_TAG      = "DIR_NAME";
	public final static String DIR_ID_TAG        = "DIR_ID";
	public final static String REQUEST_TAG       = "REQUEST_TAG";
	public final static String READ_ONLY_TAG     = "READ_ONLY_TAG";
	public final static String FILE_BOX_MAIL_TAG = "FILE_BOX_MAIL_TAG";
	/**
	 * Request codes for the sort and file picker screens. The two MENU_ITEM values below are task
	 * types this class gives its own server tasks.
	 */
	static final int REQ_SORT_OPTION = 22;
	static final int REQ_FILE_UPLOAD = 12;
	static final int MENU_ITEM_SEL_FOLDER = 90;
	static final int MENU_ITEM_SEL_FILE   = 91;
	CloudBrowserMenuHelper mMenuHelper = new CloudBrowserMenuHelper(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * pageTitle is only set at the end of doDataLoad, from mParentName. Before that, or for a
	 * folder opened without a DIR_NAME extra such as the root, the generic cloud files title is
	 * used.
	 */
	@Override
	protected String getPageTitle()
	{
		if (pageTitle != null)
			return pageTitle;
		else
			return getString(R.string.cloud_files);
	}

	@Override
	ListItem[] getItems()
	{
		setPageTitleString(getPageTitle());
		// Sorting here as well as on a sort change keeps mFiles and the rows in the same order
		// after every load.
		Arrays.sort(mFiles, new CloudFileComparator(mSortType));
		return UiUtils.getFilesItems(mFiles, mSortType, isLib(),
		                             mSkipFoundContent);
	}

	@Override
	void getIntentData()
	{
		mParentDirID = getIntent().getStringExtra(DIR_ID_TAG);
		mParentName = getIntent().getStringExtra(DIR_NAME_TAG);
		mIsReadOnly = getIntent().getBooleanExtra(READ_ONLY_TAG, false);
		mFileBoxMail = getIntent().getStringExtra(FILE_BOX_MAIL_TAG);
		// The default 112 is none of 113 to 115, so a screen launched without REQUEST_TAG is not a
		// folder picker.
		mRequestType = getIntent().getIntExtra(REQUEST_TAG, 112);

		// A launch without DIR_ID opens the root, whose id is "0".
		if (mParentDirID == null)
			mParentDirID = "0"; // root

		if (isForUploadShare() == true)
		{
			setTitleString(getString(R.string.UploadFile));
		}
		else
			if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) == true)
			{
				setTitleString(getString(R.string.SelectFile));
			}

	}

	@Override
	void doDataLoad() throws Exception
	{

		// The provider list lives in a static field of ProvidersForm and is fetched at most once
		// while it stays non-null.
		if (ProvidersForm.mAllProviders == null)
		{
			ProvidersForm.mAllProviders = ServerCalls
					.getAllProviders(getSettings());
		}

		FileListData data = ServerCalls.getCloudDir(getSettings(),
		                                            mParentDirID, false, false, mForceRefresh);

		// If the server returns no data, mFiles keeps the previous listing.
		if (data != null)
		{
			mFiles = data.mCloudFiles;
		}
		// This reset only runs when getCloudDir returns. If it throws, the flag stays set and the
		// next attempt is forced as well.
		mForceRefresh = false;

		if (mHasUserInfoSOLR == null)
		{
			mHasTwitter = ServerCalls.hasTwitterLinks(getSettings());
			mHasUserInfoSOLR = ServerCalls.hasUserInfoSOLR(getSettings());
		}

		// mParentName may be null, and getPageTitle then falls back to the generic title.
		pageTitle = mParentName;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case CloudBrowserMenuHelper.REQ_NEW_FILE:

				if (resultCode == RESULT_OK)
					doServerDataLoad();

				break;
			// The picker's result URI is always sent as a content URL, so this upload goes through
			// UploadByUriTask and not a local path.
			case REQ_FILE_UPLOAD:
				mJustStarted.set(true);
				if (resultCode == RESULT_OK)
				{
					Uri file_uri = data.getData();
					try
					{
						doUpload(file_uri.toString(), null, true);
					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}

				}
				break;

			case REQ_SORT_OPTION:
				if (resultCode == RESULT_OK)
				{
					// A new sort only re-sorts the files already loaded and rebuilds the rows. No
					// server call is made.
					mSortType = SortRemoteFilesForm.getSelectedSort(data);
					Arrays.sort(mFiles, new CloudFileComparator(mSortType));
					reloadData(UiUtils.getFilesItems(mFiles, mSortType, isLib(),
					                                 mSkipFoundContent));
				}
				break;

			case CloudBrowserMenuHelper.REQ_SHARE:

				if (resultCode == RESULT_OK)
				{
					Toast.makeText(this, R.string.Fileshared,
					               Toast.LENGTH_SHORT).show();
				}
				break;

			case CloudBrowserMenuHelper.REQ_PIC_UPLOAD:
				mJustStarted.set(true);
				if (resultCode == RESULT_OK)
				{
					Uri uri = data.getData();
					// Asks the media provider for the file's path so the upload can read the file
					// directly.
					String[] filePathColumn = {MediaStore.Video.Media.DATA};

					// A provider that gives no path (no cursor, no row, no such column) is read
					// through the URI instead.
					Cursor cursor = getContentResolver().query(uri,
					                                           filePathColumn, null, null, null);
					String full_local_path = null;
					if (cursor != null)
					{
						int columnIndex = cursor
								.getColumnIndex(filePathColumn[0]);
						if (cursor.moveToFirst() && columnIndex != -1)
							full_local_path = cursor.getString(columnIndex);

						cursor.close();
					}
					// For example, a URI whose provider has no DATA column leaves full_local_path
					// null and is uploaded by URI. A gallery row that has a path is uploaded as a
					// plain file through UploadTask.
					if (full_local_path == null)
						doUpload(uri.toString(), null, true);
					else
						doUpload(full_local_path, null, false);
				}
				break;

			// Reloads whatever result code the clipboard form returned, bypassing the cache.
			case CloudClipBoardForm.REQUEST_TRASH:
				mForceRefresh = true;
				doServerDataLoad();
				break;
			// A nested explorer started as a folder picker returned a choice. Passing it up and
			// finishing unwinds each open folder level back to the original caller.
			case 113:
			case 114:
			case 115:
				if (resultCode == RESULT_OK)
				{
					setResult(resultCode, data);
					finish();
				}
				break;

			// In send and get-content modes, any other result from a child, such as a nested
			// explorer launched with code 112, goes to doFinish so the chain of folder screens
			// closes in order.
			default:
				if (isForUploadShare() == true)
				{
					doFinish(resultCode, data);
				}
				else
					if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) == true)
					{
						doFinish(resultCode, data);

					}
					else
					{
						super.onActivityResult(requestCode, resultCode, data);
					}
				break;
		}
	}

	/**
	 * Uploads at once without encryption when the SkipUploadPassword feature is on. Otherwise it
	 * asks for an optional password twice. An empty first field means no encryption. If the fields
	 * differ, for example "abc" and "abd", the method calls itself again with passError set, so
	 * the dialog reopens with that error on the first field.
	 */
	void doUpload(final String full_local_path, final String passError,
	              final boolean isContentURL)
	{
		if (hasFeature(R.string.SkipUploadPassword) == true)
		{
			doTheUpload(full_local_path, isContentURL, null);
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(
				CloudsFileExplorer.this);

		View vv = View.inflate(this, R.layout.file_pass_dlg, null);
		final EditText pass_fld = (EditText) vv.findViewById(R.id.passFld);
		final EditText pass_fld2 = (EditText) vv.findViewById(R.id.passFld2);

		alert.setTitle(R.string.FileEncryption);
		alert.setView(vv);
		if (passError != null)
		{
			pass_fld.setError(passError);
		}
		alert.setPositiveButton(getString(R.string.ok),
		                        new DialogInterface.OnClickListener()
		                        {
			                        public void onClick(DialogInterface dialog, int whichButton)
			                        {
				                        try
				                        {
					                        String fileEncryptPass = pass_fld.getText()
				                                                             .toString();
					                        if (fileEncryptPass.length() == 0)
					                        {
						                        fileEncryptPass = null;
					                        }

					                        if (fileEncryptPass != null)
					                        {
						                        String pass2 = pass_fld2.getText()
						                                                .toString();
						                        if (!pass2.equals(fileEncryptPass))
						                        {
							                        doUpload(full_local_path,
							                                 CloudsFileExplorer.this
									                                 .getString(R.string.RepeatedpasswordErr),
							                                 isContentURL);
							                        return;
						                        }

					                        }

					                        doTheUpload(full_local_path, isContentURL,
					                                    fileEncryptPass);

				                        }
				                        catch (Exception e)
				                        {
					                        showErr(getString(R.string.error_title),
					                                e);
				                        }

			                        }
		                        });

		alert.create().show();
	}

	/**
	 * Serialises an UploadTask for this folder into the intent and starts NetworkService with it.
	 * The broadcastReceiver below reloads the listing when the service broadcasts.
	 */
	void startUploadTask(String filePath, String encPass)
	{

		Intent intent = new Intent(this, NetworkService.class);

		NetworkTask.toIntentData(intent, new UploadTask(mParentName,
		                                                mParentDirID, filePath, encPass));

		startService(intent);
		Toast.makeText(this, R.string.Uploadstarting, Toast.LENGTH_SHORT)
		     .show();

	}

	/**
	 * Used by the upload_here item in send mode. It reads EXTRA_STREAM and falls back to the
	 * intent's data if reading the extra throws.
	 */
	void doIntentUpload()
	{
		Uri stream = null;

		try
		{
			stream = getIntent()
					.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		catch (Exception e)
		{
			stream = getIntent().getData();
		}

		if (stream == null)
			return;
		String scheme = stream.getScheme();

		// Content URIs are uploaded by URI. Any other scheme is turned into a File, and when that
		// gives null nothing happens.
		if (ContentResolver.SCHEME_CONTENT.equals(scheme) == true)
			try
			{
				doUpload(stream.toString(), null, true);
			}
			catch (Exception e)
			{
			}
		else
		{
			File f = FileUtils.fileFromUri(stream);
			if (f != null)
			{
				doUpload(f.toString(), null, false);
			}

		}
	}

	/**
	 * Returns "unknown" as the name and leaves the size unset when the provider returns no cursor
	 * or no row. Columns are read by position, in the order of the projection.
	 */
	ContentFileInfo getFileNameFromContent(Uri contentUri)
	{
		ContentFileInfo fi = new ContentFileInfo();
		fi.mFileName = "unknown";

		Cursor cursor = getContentResolver().query(contentUri, new String[] {
				MediaStore.Files.FileColumns.DISPLAY_NAME,
				OpenableColumns.SIZE}, null, null, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					fi.mFileName = cursor.getString(0);
					fi.mSize = cursor.getLong(1);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return fi;
	}

	@Override
	public void onTaskFinished(int taskType, Object UserState,
	                           XmlPullParser parser, Exception error)
	{
		// The add-to-sync audit call follows the folder's registration for sync, so its toast
		// shows even when that call reports an error.
		if (taskType == CloudBrowserMenuHelper.MENU_ITEM_ADD_TO_SYNC)
		{
			Toast.makeText(this, R.string.Folderadded, Toast.LENGTH_LONG)
			     .show();
			return;
		}
		if (error != null)
		{
			showErr(getString(R.string.error_title), error);
			return;
		}
		try
		{
			// These task types change the folder contents. The clipboard is emptied and the next
			// load bypasses the cache. MENU_ITEM_PASTE_FROM_CB2 is the copy started by handleClipboardPaste.
			if (taskType == CloudBrowserMenuHelper.MENU_ITEM_MAKE_FAVORITE || taskType == CloudBrowserMenuHelper.MENU_ITEM_MAKE_PUBLIC
			    || taskType == CloudBrowserMenuHelper.MENU_ITEM_DELETE || taskType == CloudBrowserMenuHelper.MENU_ITEM_RENAME
			    || taskType == CloudBrowserMenuHelper.MENU_ITEM_NEW_FOLDER || taskType == CloudBrowserMenuHelper.MENU_ITEM_PASTE_FROM_CB2
			    || taskType == CloudBrowserMenuHelper.MENU_ITEM_DELETE_ALL || taskType == CloudBrowserMenuHelper.MENU_ITEM_PASTE)
			{
				// Runs before the reload so any stale clipboard entries are gone when the new
				// listing appears.
				mClipBoardFiles.clear();
				mForceRefresh = true;
				doServerDataLoad();
			}
			else
				if (taskType == MENU_ITEM_SEL_FILE)
				{
					DownloadForSendTask.SavedCloudFileData data = (DownloadForSendTask.SavedCloudFileData) UserState;
					getFileForAttach(data.mTempFile);

				}
				else
					if (taskType == CloudBrowserMenuHelper.MENU_ITEM_VIEW_HTML)
					{
						openUrlFromLink(DownloadTextFileTask.CloudFileData.class
								.cast(UserState).mContents);
					}
					else
						if (taskType == CloudBrowserMenuHelper.MENU_ITEM_EDIT_FILE)
						{

							DownloadTextFileTask.CloudFileData data = (DownloadTextFileTask.CloudFileData) UserState;
							Intent i = RemoteNotesEditor.getIntent(this,
							                                       data.mFile, data.mContents);
							showForm(i, 112);

						}
						else
							if (taskType == CloudBrowserMenuHelper.MENU_ITEM_DETAILS_EX)
							{
								// The parsed file properties go to FileInfoForm as a string array.
								Intent intent = new Intent(this,
								                           FileInfoForm.class);

								String[] props = FileProp.fromList(XmlPullParsing
										.getFileDetials(parser));
								intent.putExtra(FileInfoForm.FILE_EX_INFO_TAG, props);
								startActivityForResult(intent, 26);

							}
							else
								if (taskType == CloudBrowserMenuHelper.MENU_ITEM_SHARE)
								{
									// The organisation's sharing options are kept in
									// mOrgShareOptions and passed to the menu helper together with
									// the file the task was started for.
									mOrgShareOptions = XmlPullParsing
											.getOrgSharingOptions(parser);
									mMenuHelper.displayGetURLDlg(
											(CloudFileInfo) UserState,
											mOrgShareOptions);
								}
								else
									if (taskType == CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL)
									{
										try
										{
											// The link is put on the system clipboard and also
											// shown in a dialog, followed by the "copied" note.
											String url = XmlPullParsing
													.getFileURL(parser);
											ClipboardManager m = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
											m.setText(url);
											url += " " + getString(R.string.copiedtoclipboard);
											new AlertDialog.Builder(this)
													.setMessage(url).show();
										}
										catch (Exception e)
										{
											showErrT(getString(R.string.error_title), e);
										}
									}
									else
										if (taskType == CloudBrowserMenuHelper.MENU_ITEM_GET_PDF_URL)
										{
											try
											{
												Utils.showUrlInBrowser(this,
												                       XmlPullParsing.getFileURL(parser));
											}
											catch (Exception e)
											{
												showErrT(getString(R.string.error_title), e);
											}
										}
										else
											if (taskType == CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL_WITH_LIN)
											{
												try
												{
													// The link goes into a mail draft through
													// Utils.sendMail.
													String url = XmlPullParsing
															.getFileURL(parser);
													Utils.sendMail(this,
													               "", url);
												}
												catch (Exception e)
												{
													showErrT(getString(R.string.error_title), e);
												}

											}
											else
												if (taskType == CloudBrowserMenuHelper.MENU_ITEM_COMMENTS)
												{
													showCommnets((CloudFileInfo) UserState, parser);
												}
												else
													if (taskType == CloudBrowserMenuHelper.MENU_ITEM_PASTE_FROM_CB)
													{
														handleClipboardPaste(parser);
													}
		}
		catch (

				Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	void showCommnets(CloudFileInfo info, XmlPullParser parser)
	{
		try
		{
			Intent intent = new Intent(this, FileCommnetsForm.class);
			FileCommnetsForm
					.setCommentsData(intent, info,
					                 XmlPullParsing.getFileCommnets(parser));
			startActivityForResult(intent, 112);
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}

	}

	/**
	 * Takes the text after the first "url=" up to the next double quote. For contents url=abc"x,
	 * st becomes 4 and end 7, giving "abc". With no "url=" or no closing quote an exception is
	 * thrown and shown as an error.
	 */
	void openUrlFromLink(String xml)
	{
		try
		{
			int st = xml.indexOf("url=");
			if (st == -1)
				throw new Exception("");

			st += 4;
			int end = xml.indexOf('"', st);
			String url = xml.substring(st, end);
			Utils.showUrlInBrowser(this, url);

		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}

	}

	/**
	 * Downloads the chosen file to a temp file. When the task finishes, onTaskFinished passes that
	 * file to getFileForAttach under MENU_ITEM_SEL_FILE.
	 */
	void downloadFileForAttach(CloudFileInfo info)
	{
		try
		{
			DownloadForSendTask task = new DownloadForSendTask(this,
			                                                   MENU_ITEM_SEL_FILE, info);
			task.execute();
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}

	}

	/**
	 * Returns the downloaded temp file to the app that asked for content, as a content URI it may
	 * read (a file URI result is refused since Android 7), then closes.
	 */
	void getFileForAttach(File file)
	{

		// The authority is the package name plus ".provider". FileProvider.getUriForFile throws
		// IllegalArgumentException unless a provider with that authority is declared and covers
		// the temp file's directory.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
		Intent datIntent = new Intent();
		datIntent.setData(uri);
		datIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setResult(RESULT_OK, datIntent);
		finish();

	}

	/**
	 * True when the screen was launched with request type 113, 114 or 115.
	 */
	boolean isForFolderPicker()
	{
		return mRequestType == 113 || mRequestType == 114
				|| mRequestType == 115;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.clouds_file_explorer_menu, menu);

		// The loop only prints item details to standard output. It doesn't change the menu.
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			String title = item.getTitle().toString();
			System.out.print(title);
			if (item.isVisible())
				System.out.print("visible");

			if (item.isEnabled())
				System.out.print("enabled");

			if (item.getIcon() != null)
				System.out.print("has icon");

		}

		// Folder pickers drop every file-related item. Send mode with the upload feature keeps
		// upload_here. Get-content mode keeps everything. Normal browsing drops select_file and
		// upload_here, and also upload_file when the upload feature is off. Send mode without the
		// feature falls through to the last branch.
		if (isForFolderPicker() == true)
		{
			menu.removeItem(R.id.select_file);
			menu.removeItem(R.id.upload_here);
			menu.removeItem(R.id.search_menu_option);
			menu.removeItem(R.id.upload_file);
			menu.removeItem(R.id.menu_filter);
		}
		else
			if (hasFeature(R.string.HasUpload) == true && isForUploadShare())
			{
				menu.removeItem(R.id.select_file);
				menu.removeItem(R.id.search_menu_option);
				menu.removeItem(R.id.upload_file);
				menu.removeItem(R.id.menu_filter);
			}
			else
				if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) == true)
				{

				}
				else
				{
					menu.removeItem(R.id.select_file);
					menu.removeItem(R.id.upload_here);
					if (hasFeature(R.string.HasUpload) == false)
					{
						menu.removeItem(R.id.upload_file);
					}

				}
		return true;
	}

	/**
	 * Both branches open SearchFilesExForm with the current folder id. Only the advanced search
	 * flag differs.
	 */
	void showSearchForm()
	{

		// Until doDataLoad has set mHasUserInfoSOLR (or when it failed) the simple form opens.
		if (Boolean.TRUE.equals(mHasUserInfoSOLR))
		{
			Intent intent = new Intent(this, SearchFilesExForm.class);
			intent.putExtra("ADDVANCED_SEARCH", true);
			intent.putExtra("PARENT_ID", mParentDirID);
			showForm(intent, 112);
		}
		else
		{
			Intent intent = new Intent(this, SearchFilesExForm.class);
			intent.putExtra("ADDVANCED_SEARCH", false);
			intent.putExtra("PARENT_ID", mParentDirID);
			showForm(intent, 112);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// In select mode the up arrow means done: it leaves select mode instead of closing.
		if (mInSelectMode == true && item.getItemId() == android.R.id.home)
		{
			disableSelectMode();
			return true;
		}
		// The superclass handles its own items first. This method returns true even for items it
		// doesn't recognise.
		if (super.onOptionsItemSelected(item) == true)
			return true;
		int i = item.getItemId();
		if (i == R.id.upload_here)
		{
			doIntentUpload();
		}
		else
			if (i == R.id.select_file)
			{
				CloudFileInfo info = getSingleSelection();
				if (info != null)
					downloadFileForAttach(info);
			}
			else
				if (i == R.id.search_menu_option)
				{
					showSearchForm();
				}
				else
					if (i == R.id.upload_file)
					{

						// A folder opened as read-only refuses the upload with a message instead
						// of opening the picker.
						if (mIsReadOnly == true)
						{
							Toast.makeText(this, R.string.CloudErr1,
							               Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent picker = new Intent(this,
							                           FilePickerForm.class);
							startActivityForResult(picker, REQ_FILE_UPLOAD);
						}
					}
					else
						if (i == R.id.menu_filter)
						{

							Intent p = new Intent(this, SortRemoteFilesForm.class);
							startActivityForResult(p, REQ_SORT_OPTION);
						}

		return true;
	}

	/**
	 * The menu shown with no selection depends on the mode: send, folder picker, or normal
	 * browsing.
	 */
	@Override
	protected void showQuickAction(View view)
	{
		if (isForUploadShare())
			mMenuHelper.showNoSelMenuForShareUpload(view);
		else
			if (isForFolderPicker())
				mMenuHelper.showNoSelMenuForFolderPicker(view);
			else
				mMenuHelper.showNoSelMenu(view);
	}

	@Override
	public void showList(ListItem[] items)
	{
		// The adapter gets the folder id and the three thumbnail and comment listeners below, so
		// row buttons can act on their file.
		mAdapter = new RemoteFilesListAdapter(this, items, doSkipColorFilter(),
		                                      mParentDirID, mThumbNailListener, mThumbNailLongListener,
		                                      mCommentsListner
		);

		mList = (ListView) findViewById(R.id.listView);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);

		// An empty folder still gets an adapter, followed by a toast.
		if (items.length == 0)
			Toast.makeText(this, getString(R.string.Noitemstodisplay),
			               Toast.LENGTH_LONG).show();
	}

	/**
	 * The thumbnail view's tag holds its URL, which is opened in ThumbNailPreview together with
	 * the folder id.
	 */
	View.OnClickListener mThumbNailListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			try
			{
				String thumbNailUrl = v.getTag().toString();

				showForm(ThumbNailPreview.class, thumbNailUrl, mParentDirID);
			}
			catch (Exception e)
			{
				showErr(getString(R.string.error_title), e);
			}

		}
	};

	/**
	 * Builds the two thumbnail URLs for the file, one at the screen width in pixels and one at
	 * SMALL_THUM_SIZE. ImageManager maps each to a cached file for this folder, and each file that
	 * exists is deleted.
	 */
	void removeImageCache(String imagePath)
	{
		try
		{

			DisplayMetrics metrics = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);

			String preview2Url = ServerCalls
					.makeFileThumbReq(new SettingsStore(this), imagePath,
					                  metrics.widthPixels);

			String thumbUrl = ServerCalls.makeFileThumbReq(new SettingsStore(
					this), imagePath, SMALL_THUM_SIZE);

			ImageManager im = new ImageManager(this, mParentDirID);

			File preview2 = im.getFileForURL(preview2Url);

			File thumbFile = im.getFileForURL(thumbUrl);

			if (thumbFile.exists())
				thumbFile.delete();

			if (preview2.exists())
				preview2.delete();

		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}

	}

	View.OnClickListener mCommentsListner = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			try
			{
				// The comments button's tag holds the file's CloudFileInfo. The reply comes back
				// as MENU_ITEM_COMMENTS.
				CloudFileInfo info = (CloudFileInfo) v.getTag();
				String url = ServerCalls.makeGetFileComments(getSettings(),
				                                             info.getID());

				new ServerCallTask(CloudsFileExplorer.this, CloudBrowserMenuHelper.MENU_ITEM_COMMENTS, info, url)
						.execute();
			}
			catch (Exception e)
			{
				showErr(getString(R.string.error_title), e);
			}

		}
	};

	/**
	 * Asks for confirmation before removeImageCache. Cancel only closes the dialog.
	 */
	void confirmCacheDel(final String file_url)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(
				CloudsFileExplorer.this);

		alert.setTitle(R.string.ClearCache);
		alert.setMessage(R.string.delcacheconfirm);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				removeImageCache(file_url);
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		});
		alert.show();

	}

	/**
	 * Long-pressing a thumbnail offers to clear its cached images. It returns true, so the long
	 * press counts as handled.
	 */
	View.OnLongClickListener mThumbNailLongListener = new View.OnLongClickListener()
	{

		@Override
		public boolean onLongClick(View v)
		{
			try
			{
				confirmCacheDel(v.getTag().toString());
			}
			catch (Exception e)
			{
				showErr(getString(R.string.error_title), e);
			}

			return true;
		}
	};

	/**
	 * Any NetworkService.ACTION broadcast, such as one sent when an upload started here finishes,
	 * forces a fresh reload. Failures are only logged, not shown.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			try
			{

				mForceRefresh = true;
				doServerDataLoad();

			}
			catch (Exception e)
			{
				SMELogger.addLog(CloudsFileExplorer.this,
				                 "broadcastReceiver", e);
			}

		}
	};

	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter(NetworkService.ACTION);
		// From Android 13, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
		// Registering here and unregistering in onPause means broadcasts sent while paused are
		// missed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(broadcastReceiver, filter);

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Must stay paired with the registration in onResume. Unregistering a receiver that isn't
		// registered throws IllegalArgumentException.
		unregisterReceiver(broadcastReceiver);

	}

	@Override
	void setSelected(int pos)
	{

	}

	/**
	 * The loop returns on its first element, so only the first clipboard entry is checked. It
	 * returns true when that entry has no parent folder or a different one. An empty clipboard
	 * gives false. For example, an entry from folder "5" gives true in folder "7" and false in
	 * folder "5".
	 */
	public boolean checkClipboard()
	{
		for (CloudFileInfo info : mClipBoardFiles)
		{
			if (info.getParentFolderID() == null
			    || info.getParentFolderID().equals(mParentDirID) == false)
				return true;

			return false;
		}
		return false;
	}

	/**
	 * Shows the files from the server reply as a multi-choice list. On OK, the ids of the checked
	 * files are copied into this folder.
	 */
	void handleClipboardPaste(XmlPullParser parser)
	{
		try
		{
			final CloudFileInfo[] files = XmlPullParsing.getFilesList(parser);

			if (files == null || files.length == 0)
			{
				showErr(getString(R.string.Nofilestopaste), null);
				return;
			}
			CharSequence[] names = new CharSequence[files.length];
			for (int i = 0; i < names.length; i++)
				names[i] = files[i].getFileName();

			// Holds the checked CloudFileInfo objects in the order they were checked. Unchecking
			// removes that file again.
			final ArrayList selectedFiles = new ArrayList();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.SelectFilesToPaste).setMultiChoiceItems(
					names, null,
					new DialogInterface.OnMultiChoiceClickListener()
				{
					public void onClick(DialogInterface dialog, int which,
					                    boolean isChecked)
					{
						if (isChecked)
						{
							selectedFiles.add(files[which]);
						}
						else
							if (selectedFiles.contains(files[which]))
							{
								selectedFiles.remove(files[which]);
							}
					}
				});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();

					ArrayList<String> fileIDS = new ArrayList<String>();
					// The ids follow the order in which the files were checked, not their order in
					// the list.
					for (int i = 0; i < selectedFiles.size(); i++)
					{
						CloudFileInfo fi = (CloudFileInfo) selectedFiles
								.get(i);

						fileIDS.add(fi.getID());
					}

					try
					{
						// Pasting copies the chosen files into the current folder as MENU_ITEM_PASTE_FROM_CB2.
						String url = ServerCalls
								.makeCopyFilesReq(getSettings(), fileIDS,
						                          mParentDirID);
						new ServerCallTask(CloudsFileExplorer.this, CloudBrowserMenuHelper.MENU_ITEM_PASTE_FROM_CB2, null, url)
								.execute();

					}
					catch (Exception e)
					{
						showErr(getString(R.string.error_title), e);
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			builder.create().show();

		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
	                           long id)
	{

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	/**
	 * A folder opens a new explorer for that folder and a file opens its quick menu. Taps are
	 * ignored in select mode.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id)
	{

		// In select mode a tap only checks or unchecks the row.
		if (mInSelectMode == true)
			return;

		CloudFileInfo c = getFilFromList(pos);
		if (c == null)
			return;

		if (c.isDirectory() == true)
		{
			Intent intent = new Intent(this,
			                           CloudsFileExplorer.class);
			// The child gets the same action, and in send or get-content mode the original extras
			// too, so it stays in the same mode. The folder extras set below replace the copied
			// ones.
			intent.setAction(getIntent().getAction());

			if (isForUploadShare() || Intent.ACTION_GET_CONTENT
					.equals(getIntent().getAction()) == true)
				copyIntent(intent, getIntent());

			intent.putExtra(DIR_ID_TAG, c.getID());
			intent.putExtra(DIR_NAME_TAG, c.getFileName());
			intent.putExtra(READ_ONLY_TAG, c.isReadOnly());

			// The child reuses this screen's request type as its own request code, so a folder
			// picker's 113 to 115 reach onActivityResult one level up and unwind the chain.
			int reqCode = getIntent().getIntExtra(REQUEST_TAG, 112);
			intent.putExtra(REQUEST_TAG, reqCode);
			startActivityForResult(intent, reqCode);
		}
		else
		{
			mMenuHelper.displayFileQuickMenu(c, view);
		}
	}

	/**
	 * Always returns true, so a long press never also acts as a tap. In send mode only folders get
	 * a menu.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int pos,
	                               long id)
	{
		if (mInSelectMode == true)
			return true;

		CloudFileInfo c = getFilFromList(pos);
		if (c == null)
			return true;

		if (isForUploadShare())
		{
			// Only folders can be picked here; a file's id is no upload target.
			if (c.isDirectory() == true)
				mMenuHelper.displayCloudFolderActionsForPicker(c, view);
		}
		else
		{
			if (c.isDirectory() == false)
				mMenuHelper.displayCloudFileActionsDlgCA(c, view);
			else
			{
				if (isForFolderPicker() == true)
					mMenuHelper.displayCloudFolderActionsForPicker(c, view);
				else
					mMenuHelper.displayCloudFolderActionsDlgCA(c, view);
			}
		}
		return true;
	}

	/**
	 * Returns null, and logs, when pos is out of range or no listing has loaded yet.
	 */
	CloudFileInfo getFilFromList(int pos)
	{
		try
		{
			return mFiles[pos];
		}
		catch (Exception e) // in case of index error
		{
			SMELogger.addLog(getThis(), "", e);
		}
		return null;
	}

	/**
	 * Maps each checked list position to its entry in mFiles and skips positions that have none.
	 */
	protected ArrayList<CloudFileInfo> getSelectedItems()
	{
		ArrayList<CloudFileInfo> items = new ArrayList<CloudFileInfo>();
		int count = mList.getAdapter().getCount();
		for (int i = 0; i < count; i++)
		{
			if (mList.isItemChecked(i))
			{
				CloudFileInfo fi = getFilFromList(i);
				if (fi != null)
					items.add(fi);
			}
		}
		return items;
	}

	/**
	 * Shows the up arrow, which onOptionsItemSelected treats as leaving select mode while
	 * mInSelectMode is set.
	 */
	void enableSelectMode()
	{
		mInSelectMode = true;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	void disableSelectMode()
	{
		mInSelectMode = false;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// Clears every checked row so nothing stays selected after leaving select mode.
		mList.clearChoices();
		mList.requestLayout();

	}

	/**
	 * Returns the first checked item in list order, or null when nothing is checked.
	 */
	CloudFileInfo getSingleSelection()
	{
		ArrayList<CloudFileInfo> items = getSelectedItems();
		if (items.isEmpty() == true)
			return null;
		return items.get(0);
	}

	void doTheUpload(final String fullPath, boolean isContentUri,
	                 String encPass)
	{
		try
		{
			// Drops this folder's cached listing before the upload starts. A failure here is
			// ignored and doesn't stop the upload.
			FoldersCache.removeListingByID(this, mParentDirID);
		}
		catch (Exception e)
		{

		}
		try
		{
			if (isContentUri == false)
				startUploadTask(fullPath, encPass);
			else
			{
				Intent intent = new Intent(this, NetworkService.class);
				// The read grant on the service intent lets the upload task read the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				NetworkTask.toIntentData(intent, new UploadByUriTask(
						Uri.parse(fullPath), mParentName, mParentDirID,
						encPass));
				startService(intent);
				Toast.makeText(this, R.string.Uploadstarting,
				               Toast.LENGTH_SHORT).show();

				// In send mode the screen closes once a URI upload has started. Local path uploads
				// leave it open.
				if (isForUploadShare() == true)
					doFinish(RESULT_OK, null);
			}
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	/**
	 * True only when the screen was launched with ACTION_SEND.
	 */
	boolean isForUploadShare()
	{
		return Intent.ACTION_SEND.equals(getIntent().getAction());
	}
}
