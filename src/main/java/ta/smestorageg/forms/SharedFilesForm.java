/*
 * Lists shared items in one of two modes chosen by intent extras. With USE_SERVER_TAG set, loading
 * defers to the superclass, and doDataLoad fetches AllSharedInfo through ServerCalls.getAllShared.
 * Otherwise it lists the files a parent instance left in the static Utils.mSharedFiles. getItems
 * builds one list with shared folders first and files after them, and the click handlers map
 * positions back using that same offset. When mByMe is false, a folder tap opens a nested
 * SharedFilesForm on that folder's branches. When mByMe is true there are no folders: directories
 * open in CloudsFileExplorer and files get a QuickAction menu.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;

public class SharedFilesForm extends GenericServerListForm {
    /**
     * Intent extra: true loads shared info from the server, while false lists Utils.mSharedFiles.
     * It defaults to false.
     */
    public static final String USE_SERVER_TAG = "USE_SERVER_DATA";
    /**
     * Intent extra read into mByMe. It is passed to the server calls and decides whether shared
     * folders appear.
     */
    public static final String WHO_SHARES_TAG = "WHO_SHARES_TAG";
    final static int ACTION_DLG = 9;

    /**
     * Folders fill the first mFolders.length rows and mFiles the rest. getItems rebuilds both
     * arrays, and every position lookup depends on that order.
     */
    SharedFolderInfo[] mFolders = null;
    CloudFileInfo[] mFiles = null;
    AllSharedInfo mSharedInfo;
    boolean mUseServerData, mByMe;
    /**
     * The file the menu actions work on. Taps set it, and onNothingSelected clears it.
     */
    CloudFileInfo mSelected;

    /**
     * Action ids of the file menu, matched in the QuickAction listener of showFileMenu.
     */
    static final int MENU_ITEM_BROWSER = 13;
    static final int MENU_ITEM_DOWNLOAD = 14;
    static final int MENU_ITEM_DOWNLOAD_AND_VIEW = 15;
    static final int MENU_ITEM_CLOUD_VIEW = 16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {

        }
    }

    @Override
    protected String getPageTitle() {
        // The title follows mByMe: my_share when it is false, files_i_share when it is true.
        if (!mByMe)
            return getString(R.string.my_share);
        return getString(R.string.files_i_share);
    }

    @Override
    void getIntentData() {
        mUseServerData = getIntent().getBooleanExtra(USE_SERVER_TAG, false);
        mByMe = getIntent().getBooleanExtra(WHO_SHARES_TAG, false);
    }

    @Override
    void doDataLoad() throws Exception {
        // Exceptions from the server call propagate to the caller, as declared.
        mSharedInfo = ServerCalls.getAllShared(getSettings(), mByMe);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        view.setSelected(true);
        if (!mByMe) {
            // List positions hold folders at 0..mFolders.length-1 and files after them, so this
            // test reduces to position >= mFolders.length. For example, with 2 folders, position 3
            // selects mFiles[1]. Tapping a file only selects it.
            if ((position != 0 || mFolders.length <= 0) && position >= mFolders.length) {
                mSelected = mFiles[position - mFolders.length];
                return;
            }
            // The folder's branches reach the child form through the static Utils.mSharedFiles,
            // which the child reads in getItems because its USE_SERVER_TAG is false.
            Utils.mSharedFiles = mFolders[position].mBranches;
            Intent intent = new Intent(this, SharedFilesForm.class);
            intent.putExtra(USE_SERVER_TAG, false);
            intent.putExtra(WHO_SHARES_TAG, mByMe);

            startActivityForResult(intent, 112);
        } else {
            // In this mode mFolders is empty, so the position indexes mFiles directly. Directories
            // open in the cloud explorer by ID, and files show the action menu.
            mSelected = mFiles[position - mFolders.length];
            if (mSelected.isDirectory()) {
                Intent i = new Intent(this, CloudsFileExplorer.class);
                i.putExtra(CloudsFileExplorer.DIR_ID_TAG, mSelected.getID());
                startActivityForResult(i, 112);
            } else {
                showFileMenu(view, mSelected);
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position,
                                   long id) {
        super.onItemLongClick(parent, view, position, id);
        // shared folders come before the files and have no file menu
        if (position < mFolders.length || mFiles[position - mFolders.length].isDirectory()) {
            return false;
        }
        // Returning true consumes the long press.
        mSelected = mFiles[position - mFolders.length];
        showFileMenu(view, mSelected);
        return true;
    }

    /**
     * Without server data the list is built at once from the files handed over by the parent, with
     * no loading step. mSharedInfo is set to null so that getItems takes that branch.
     */
    public void doServerDataLoad() {
        if (mUseServerData) {
            super.doServerDataLoad();
            return;
        } else {
            mSharedInfo = null;
            mAdapter = new BaseListAdapter(this, getItems(), false, false);
            mList = (ListView) findViewById(R.id.listView);
            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(this);
            mList.setOnItemLongClickListener(this);
        }
    }

    @Override
    ListItem[] getItems() {
        String name;

        int icon;
        // Only the not-by-me server view has folders. In every other case folders are empty.
        if (mSharedInfo != null) {
            if (!mByMe)
                mFolders = mSharedInfo.getSharedFolders();
            else
                mFolders = new SharedFolderInfo[0];
            mFiles = mSharedInfo.getFiles(mByMe);
        } else {
            mFolders = new SharedFolderInfo[0];
            mFiles = Utils.mSharedFiles;
        }
        // Example: 2 folders and 3 files give 5 items, with the files at indexes 2 to 4.
        ListItem items[] = new ListItem[mFolders.length + mFiles.length];
        for (int i = 0; i < mFolders.length; i++) {
            icon = UiUtils.getCloudFileIcon(mFolders[i], isLib());
            // Directories show their path and files show their file name.
            if ( mFolders[i].isDirectory())
                name = mFolders[i].getPath();
            else
                name = mFolders[i].getFileName();

            items[i] = new ListItem(name, icon);
        }

        for (int i = 0; i < mFiles.length; i++) {
            icon = UiUtils.getCloudFileIcon(mFiles[i], isLib());
            if (mFiles[i].isDirectory())
                name = mFiles[i].getPath();
            else
                name = mFiles[i].getFileName();
            items[mFolders.length + i] = new ListItem(name, icon);
        }
        return items;

    }

    /**
     * Mirrors onItemClick for selection events, but a selected file only becomes mSelected and no
     * menu is shown.
     */
    public void onItemSelected(AdapterView<?> adapter, View view, int position,
                               long id) {
        if ( !mByMe ) {
            if ((position != 0 || mFolders.length <= 0) && position >= mFolders.length) {
                mSelected = mFiles[position - mFolders.length];
                return;
            }
            Utils.mSharedFiles = mFolders[position].mBranches;
            Intent intent = new Intent(this, SharedFilesForm.class);
            intent.putExtra(USE_SERVER_TAG, false);
            intent.putExtra(WHO_SHARES_TAG, mByMe);

            startActivityForResult(intent, 112);

        } else{
            mSelected = mFiles[position - mFolders.length] ;
            if ( mSelected.isDirectory() ) {
                Intent i = new Intent(this, CloudsFileExplorer.class);
                        i.putExtra(CloudsFileExplorer.DIR_ID_TAG, mSelected.getID());
                startActivityForResult(i, 112);
            }
        }
    }

    public void onNothingSelected(AdapterView parent) {
        mSelected = null;

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        return true;
    }

    /**
     * Selection by position is not tracked in this form.
     */
    @Override
    void setSelected(int pos) {

    }

    /**
     * Builds a QuickAction popup anchored at v, and shows nothing when there is no anchor. The
     * download, download-and-view and browser items are added only while mSelected is set. Cloud
     * view is added only if CloudBrowserMenuHelper reports one for the file's extension, and Help
     * only when the HasHelp feature is on.
     */
    protected void showFileMenu(View v, final CloudFileInfo file) {
        if (v == null)
            return;
        QuickAction quickAction = new QuickAction(this);
        if (mSelected != null) {

            quickAction.addActionItem(makeItem(
                    MENU_ITEM_DOWNLOAD,
                    R.string.Download,
                    R.drawable.ic_menu_download ));

            quickAction.addActionItem(makeItem(
                    MENU_ITEM_DOWNLOAD_AND_VIEW,
                    R.string.DownloadandView,
                    R.drawable.ic_menu_download_view ));

            quickAction.addActionItem(makeItem(
                    MENU_ITEM_BROWSER,
                    R.string.ViewInBrowser,
                    R.drawable.ic_menu_open ));

            boolean hasView = CloudBrowserMenuHelper.hasCloudView(file
                    .getFileExt());

            if (hasView)
                quickAction.addActionItem(makeItem(
                        MENU_ITEM_CLOUD_VIEW,
                        R.string.CloudView,
                        R.drawable.ic_menu_cloud_view));

        }


        if (hasFeature(R.string.HasHelp))
            quickAction.addActionItem(makeItem(110,
                    R.string.Help, R.drawable.ic_menu_help));

        quickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    public void onItemClick(QuickAction source, int pos,
                                            int actionId) {
                        // Each action works on mSelected, except cloud view, which uses the file
                        // passed in. Errors from any action are passed to showErr.
                        switch (actionId) {

                            case MENU_ITEM_DOWNLOAD:
                                try {
                                    UiUtils.doDownLoad(SharedFilesForm.this, mSelected,false);
                                } catch (Exception e) {
                                    showErr(getString(R.string.error_title), e);
                                }
                                break;

                            case MENU_ITEM_DOWNLOAD_AND_VIEW:
                                try {
                                    UiUtils.doDownLoad(SharedFilesForm.this, mSelected,true);
                                } catch (Exception e) {
                                    showErr(getString(R.string.error_title), e);
                                }
                                break;
                            case MENU_ITEM_BROWSER:
                                try {
                                    Utils.showFileInBrowser(SharedFilesForm.this,
                                            mSelected.getID());
                                } catch (Exception e) {
                                    showErr(getString(R.string.error_title), e);
                                }
                                break;
                            case MENU_ITEM_CLOUD_VIEW:
                                try {

                                    Utils.showInCloudView(SharedFilesForm.this,
                                            file.getID());
                                } catch (Exception e) {
                                    showErr(getString(R.string.error_title), e);
                                }
                                break;
                            // 110 is the action id given to the Help item above.
                            case 110:
                                try {
                                    showHelp();
                                } catch (Exception e) {
                                    showErr(getString(R.string.error_title), e);
                                }
                                break;

                        }
                    }
                });
        quickAction.show(v);
    }
}
