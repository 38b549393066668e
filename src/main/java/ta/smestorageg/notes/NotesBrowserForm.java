/*
 * Shows the local notes folder tree as a list: tapping a folder (a category) opens it, tapping a
 * note opens it in NotesEditor, and quick-action popups offer open, delete, rename, mail, new
 * note, new category, search and server-folder actions. mCurDir holds the folder on screen and
 * mSelected holds the entry the actions act on; showCurDir rebuilds the list from mCurDir and
 * clears mSelected. Sync pairs the local notes root with a server folder whose id is kept in
 * settings. When no folder is registered, the user is asked to pick one in CloudsFileExplorer, and
 * the result starts a sync at once. A widget launch passes an action or a note path in the intent,
 * which the first onResume handles; the home-screen widget is refreshed on each resume and after
 * each sync.
 */
package ta.smestorageg.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FileInfoForm;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.widget.WidgetProvider;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.FileProp;

/**
 * Handles list clicks, long clicks and keyboard/focus selection itself, so all three routes end in
 * setSelected and share mSelected.
 */
public class NotesBrowserForm extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Intent extra key for the String array of absolute paths that SearchTask hands to
     * NotesSearchResutsForm.
     */
    public static final String FOUND_FILES_TAG = "FOUND_FILES_TAG";

    /**
     * Action ids shared by the QuickAction items and the switch statements that dispatch them. The
     * chained +1 values give NEW_DIR 4, RENAME 5, SYNC 6, MAIL 7, SEARCH 8, SRV_FOLDER 9 and
     * CHANGE_SRV_FOLDER 10. The help item uses the literal 110, which sits outside this range.
     */
    public static final int MENU_ITEM_VIEW = 1;
    public static final int MENU_ITEM_DELETE = 2;
    public static final int MENU_ITEM_NEW_NOTE = 3;
    public static final int MENU_ITEM_NEW_DIR = MENU_ITEM_NEW_NOTE + 1;

    public static final int MENU_ITEM_RENAME = MENU_ITEM_NEW_DIR + 1;

    public static final int MENU_ITEM_SYNC = MENU_ITEM_RENAME + 1;
    public static final int MENU_ITEM_MAIL = MENU_ITEM_SYNC + 1;
    public static final int MENU_ITEM_SEARCH = MENU_ITEM_MAIL + 1;
    public static final int MENU_ITEM_SRV_FOLDER = MENU_ITEM_SEARCH + 1;
    public static final int MENU_ITEM_CHANGE_SRV_FOLDER = MENU_ITEM_SRV_FOLDER + 1;

    /**
     * Sent both as the request code and as an extra to CloudsFileExplorer; onActivityResult
     * matches on it to take the chosen folder.
     */
    public static final int REQUEST_SELECT_FOLDER = 115;


    /**
     * Null from creation until onResume loads the notes root; after that it changes only through
     * navigation (click, open, back, widget path).
     */
    File mCurDir;
    BaseListAdapter mAdapter;

    ListView mList;
    /**
     * Cleared by every showCurDir call, so it never points into a folder that is no longer shown.
     */
    File mSelected;
    /**
     * Read from the launch intent in onCreate, acted on once in onResume, then set to null.
     */
    String mWidgetInfo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list lookup needs the content view in place, so it must follow the superclass
        // onCreate.
        mList = (ListView) findViewById(R.id.listView);
        mList.setOnItemClickListener(this);

        // mCurDir is still null here, so this always sets the CloudNotes string; onResume sets the
        // real title once the folder is loaded.
        setPageTitleString(getPageTitle());

        // A failing action bar call is ignored, because the up arrow is optional.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }


        try {
            Intent i = getIntent();

            // The three extras are tried in order and the first non-null one wins. onResume
            // compares the value with "TAG_NEW" and "TAG_SYNC" and treats any other value as a
            // file path.
            mWidgetInfo = i.getStringExtra("TAG_NODE_ID");

            if (mWidgetInfo == null) {
                mWidgetInfo = i.getStringExtra("TAG_NEW");
            }

            if (mWidgetInfo == null) {
                mWidgetInfo = i.getStringExtra("TAG_SYNC");
            }


            // With no server folder id stored, the folder prompt appears as soon as the screen
            // opens.
            if (getSettings().getServerNotesFolderID() == null) {
                promptForFolder();
            }


        } catch (Exception e) {
            // Failures are only logged, so the browser still opens without the widget action or
            // the prompt.
            SMELogger.addLog(this, "", e);
        }


    }


    /**
     * The root folder named "SMENotes" shows the app-level title. Any other folder shows its own
     * name; for example, mCurDir ".../SMENotes/Work" gives "Work".
     */
    protected String getPageTitle() {
        if (mCurDir != null && (!mCurDir.getName().equals("SMENotes"))) {
            return mCurDir.getName();
        } else {
            return getString(R.string.CloudNotes);
        }
    }

    @Override
    public int getLayoutXML() {
        return R.layout.main;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // If loading the root fails, mCurDir stays null and showCurDir below throws; the outer
        // catch logs that.
        if (mCurDir == null) {
            try {
                mCurDir = NotesTools.getNotesDir(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Rebuilt on every resume, so notes saved in the editor appear when the user comes
            // back.
            showCurDir();

            updateWidget();

            // mWidgetInfo holds the action or the note path passed in from the widget
            if (mWidgetInfo != null) {
                // The new note goes into mCurDir, which is the notes root on the first resume.
                if (mWidgetInfo.equals("TAG_NEW")) {
                    NotesEditor.showNotesEditor(this, mCurDir, null, 1);
                } else if (mWidgetInfo.equals("TAG_SYNC")) {

                    // Sync needs a login token. Without one, the only button finishes the
                    // activity, and setCancelable(false) keeps the dialog from being dismissed any
                    // other way.
                    if (getSettings().getAuthToken() == null) {
                        AlertDialog.Builder b = new AlertDialog.Builder(this);
                        b.setCancelable(false);
                        b.setTitle(getString(R.string.app_name));
                        b.setMessage(R.string.Pleaseprovidevaliduserlogin);
                        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        b.create().show();
                        return;
                    } else {
                        // A lock on the notes path means a sync is already in progress for it, so
                        // this one is skipped with a toast.
                        if (SyncManager.isLocked(NotesTools.getNotesDir(this).getPath())) {
                            Toast.makeText(this, R.string.Folderissyncednow, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // If the notes root is not yet a registered sync folder, the user
                            // picks a server folder first; the pick in onActivityResult starts the
                            // sync.
                            if (!areNotesSynced()) {
                                promptForFolder();
                                return;
                            } else {
                                doSync();
                            }
                        }
                    }

                } else {
                    // A path value is acted on only if it resolves inside the notes root; for
                    // example, a path under another folder on the device is silently ignored.
                    File target = new File(mWidgetInfo);
                    if (isInNotesDir(target)) {
                        mSelected = target;
                        if (mSelected.isDirectory()) {
                            mCurDir = mSelected;
                            showCurDir();
                        } else {
                            NotesEditor.showNotesEditor(this, mSelected.getParentFile(), mSelected, 1);
                        }
                    }
                }

                // Cleared so that coming back from the editor or a dialog does not run the same
                // widget action again.
                mWidgetInfo = null;

            }

        } catch (Exception e) {
            SMELogger.addLog(this, "error in notes browser", e);
        }
    }


    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the check. The
     * separator is appended to stop sibling names from matching. With base "/x/SMENotes", the
     * prefix is "/x/SMENotes/", so "/x/SMENotes/a/b" passes, "/x/SMENotes" passes by equality, and
     * "/x/SMENotes2/a" fails. Canonicalisation can throw IOException, which onResume catches.
     */
    private boolean isInNotesDir(File file) throws IOException {
        String base = NotesTools.getNotesDir(this).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Builds one row per entry of mCurDir that SMEFileFilter accepts, ordered by FileComparator.
     * Folders get the folder icon and everything else gets the note icon.
     */
    ListItem[] getItems() {
        ListItem[] it = null;
        // listFiles returns null when the directory cannot be read, and this code turns that into
        // an empty list.
        File[] files = mCurDir.listFiles(new SMEFileFilter());
        if (files != null) {
            Arrays.sort(files, new FileComparator());
            it = new ListItem[files.length];

            for (int i = 0; i < files.length; ++i) {
                int iconid = R.drawable.ic_list_file_note;

                if (files[i].isDirectory()) {
                    iconid = R.drawable.ic_list_folder;
                }

                String fn = files[i].getName();
                int j = fn.lastIndexOf(".");

                if (j != -1) {
                    fn = fn.substring(0, j);
                }

                it[i] = new ListItem(fn, null, iconid);
                // The File is kept on the row so that setSelected can map a list position back to
                // it.
                it[i].mObject = files[i];
            }
        } else {
            it = new ListItem[0];
        }

        // Refreshes the title here because every navigation step lists the new folder through this
        // method.
        setPageTitleString(getPageTitle());

        return it;
    }

    void showCurDir() {
        // A fresh adapter is built on every call, so each navigation step and each refresh reads
        // the disk again.
        mAdapter = new BaseListAdapter(this, getItems(), false, false);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);

        mList.setOnItemSelectedListener(this);

        // Clears any selection from the previous listing; menu actions that need a target then
        // check for null.
        mSelected = null;
    }

    /**
     * The index must be a valid adapter position; the result is the File stored on that row in
     * getItems.
     */
    void setSelected(int index) {
        mSelected = (File) ((ListItem) mAdapter.getItem(index)).mObject;
    }


    /**
     * Selects the row before showing the item-only popup, so the popup acts on that entry.
     * Returning true consumes the event, so no click handling follows the long press.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        setSelected(position);
        showNotesAction(view);

        return true;
    }

    /**
     * Focus moves from a keyboard or trackball also update mSelected, so the general menu acts on
     * the highlighted row.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        setSelected(position);
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
        mSelected = null;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int index, long id) {

        v.setSelected(true);

        setSelected(index);

        // A folder replaces the current listing; a note opens in the editor with its parent folder
        // passed along.
        if (mSelected.isDirectory()) {
            mCurDir = mSelected;
            showCurDir();
        } else {
            NotesEditor.showNotesEditor(this, mSelected.getParentFile(), mSelected, 1);
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one folder at a time and closes the screen only at the notes root. Returning
        // true in both branches stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (NotesTools.isRoot(this, mCurDir)) {
                finish();
            } else {
                mCurDir = mCurDir.getParentFile();
                showCurDir();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Asks for a category name and creates that subfolder inside mCurDir.
     */
    void showNewCategoryDlg() {
        final View dlgView = LayoutInflater.from(this).inflate(R.layout.single_edit_dlg, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        ((TextView) dlgView.findViewById(R.id.input_title)).setText(R.string.CategoryName);

        b.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String cName = ((EditText) dlgView.findViewById(R.id.input_fld))
                        .getText().toString();
                // An empty name shows an error, and nothing is created.
                if (cName.length() == 0) {
                    showErr(getString(R.string.Pleaseprovidecategoryname), null);
                } else {
                    try {
                        // The list is refreshed only after the folder was created; any failure
                        // just shows the generic error.
                        NotesTools.createNotesSubDir(mCurDir, cName);
                        showCurDir();
                    } catch (Exception e) {
                        showErr(getString(R.string.error_title), null);
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        b.setTitle(R.string.NewCategory);
        b.setView(dlgView);

        b.create().show();


    }

    /**
     * Offers the choices from the local_delete_actions array for the given entry. Index 0 removes
     * it from the device only. Index 1 also records it with SyncManager.markFileForDelete. Any
     * other index does nothing.
     */
    void showDeleteDlg(final File file) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(R.string.Delete) + " " + file.getName());
        b.setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        file.delete();
                        FileUtils.delete(file);
                        showCurDir();
                        break;

                    case 1:
                        // The entry is removed locally before the sync mark is made, and the list
                        // is refreshed even if marking fails, so the row disappears before the
                        // error shows.
                        FileUtils.delete(file);
                        try {
                            SyncManager.markFileForDelete(file);
                            showCurDir();
                        } catch (Exception e) {
                            showCurDir();
                            showErr(getString(R.string.error_title), e);
                        }
                        break;


                }
            }
        });


        b.create().show();
    }

    /**
     * Renames the entry inside its current parent folder. For a note, ".txt" is added when
     * missing: "shopping" becomes "shopping.txt", while "a.txt" stays the same. An empty name or a
     * failed renameTo shows an error and leaves the list unchanged.
     */
    void showRenameDlg(final File file) {
        final View dlgView = LayoutInflater.from(this).inflate(R.layout.rename_dlg, null);

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((EditText) dlgView.findViewById(R.id.new_name)).getText().toString();
                        if (name.length() == 0) {
                            showErr(getString(R.string.Pleaseprovidevalidname), null);
                            return;
                        }

                        // categories are folders and keep the name as typed
                        if (!file.isDirectory() && !name.endsWith(".txt")) {
                            name += ".txt";
                        }

                        if (!file.renameTo(new File(file.getParent(), name))) {
                            showErr(getString(R.string.error_title), null);
                            return;
                        }
                        showCurDir();
                        // After a successful rename, the old path is passed to
                        // SyncManager.markFileForDelete. A failure here is only logged, because
                        // the local rename has already happened.
                        try {
                            SyncManager.markFileForDelete(file);
                        } catch (Exception e) {
                            SMELogger.addLog(NotesBrowserForm.this, "", e);
                        }
                    }

                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setTitle(R.string.Rename).setView(dlgView);
        ((TextView) dlgView.findViewById(R.id.old_name)).setText(file.getName());
        b.create().show();
    }


    /**
     * Runs the sync on a worker thread while the wait dialog shows. It uses the stored server
     * folder id, or looks one up by the name "My Memos" for this account, without saving the
     * looked-up id. The local notes root is then paired with that folder for
     * SyncManager.syncFolders.
     */
    void doSync() {
        showWait();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    String serverFolder = getSettings().getServerNotesFolderID();
                    if (serverFolder == null) {
                        boolean isOrg = ServerCalls.isOrgUser(getSettings());
                        serverFolder =
                                ServerCalls.getSyncFolderID(getSettings(),
                                        "My Memos", isOrg);
                    }

                    SyncFolderData d =
                            new SyncFolderData(NotesTools.getNotesDir(NotesBrowserForm.this).getPath(),
                                    serverFolder);
                    SyncManager.syncFolders(getSettings(), d, NotesBrowserForm.this);
                    // The list and widget touch views, so after the sync they are refreshed
                    // through mHandler on the UI thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            closeWaitDirect();
                            showCurDir();

                            updateWidget();
                        }
                    });

                } catch (Exception ex) {
                    // On failure the error is logged and reported; closeWaitDirect is called only
                    // in the success path.
                    SMELogger.addLog(NotesBrowserForm.this, "", ex);
                    showErrT(getString(R.string.error_title), ex);
                }
            }
        }).start();
    }

    /**
     * Sends mSelected through Utils.sendFile with its file name and a fixed message. Every caller
     * checks mSelected for null first.
     */
    void sendNoteAsMail() {
        try {
            Utils.sendFile(this, mSelected.getName(),
                    getString(R.string.Pleasefindanoteattached), mSelected);
        } catch (Exception e) {
            showErr(getString(R.string.error_title), e);
        }
    }


    /**
     * Asks for a search text and starts a SearchTask. The search covers the whole notes root, not
     * only mCurDir.
     */
    void showSearchDlg() {
        LayoutInflater li = LayoutInflater.from(this);
        final View dlgView = li.inflate(R.layout.search_note_dlg, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        AlertDialog.Builder b1 =
                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String filter =
                                ((EditText) dlgView.findViewById(R.id.notes_filer))
                                        .getText().toString();
                        // An empty filter shows an error, and no search starts.
                        if (filter.length() == 0) {
                            showErr(getString(R.string.Pleaseprovidefilter), null);
                            return;
                        }

                        SearchTask t = new SearchTask(filter);
                        t.execute();
                    }
                });
        b1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        b1.setTitle(R.string.Search);
        b1.setView(dlgView);
        AlertDialog dlg = b1.create();
        dlg.show();

    }


    /**
     * Any failure counts as not synced, which sends callers to the folder prompt.
     */
    boolean areNotesSynced() {
        try {
            return SyncManager.isSyncFolder(getSettings(),
                    NotesTools.getNotesDir(this).getPath());
        } catch (Exception e) {
            SMELogger.addLog(this, "", e);
            return false;
        }
    }

    /**
     * Saves the typed text as the server notes folder name and starts a sync. The stored folder id
     * is left as it is, and an empty name is refused.
     */
    void showFolderNameDlg() {
        LayoutInflater li = getLayoutInflater();
        final View dlgView = li.inflate(R.layout.notes_folder_name_dlg, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);


        AlertDialog.Builder builder = b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name =
                        ((EditText) dlgView.findViewById(R.id.nameFld)).getText().toString();
                if (name.length() == 0) {
                    showErr(getString(R.string.Pleaseprovidefoldername), null);
                    return;
                }

                try {
                    getSettings().setServerNotesFolderName(name);
                    doSync();
                } catch (Exception e) {
                    SMELogger.addLog(NotesBrowserForm.this, "", e);
                    showErr(getString(R.string.error_title), null);
                }

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setTitle(R.string.ServerNotesFolder);
        builder.setView(dlgView);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The chosen folder comes back through onActivityResult with the same request code.
     */
    void selectRemoteFolder() {
        Intent i = new Intent(NotesBrowserForm.this, CloudsFileExplorer.class);
        i.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_SELECT_FOLDER);
        startActivityForResult(i, REQUEST_SELECT_FOLDER);
    }


    /**
     * On RESULT_OK the chosen id and name are both stored, and a sync starts at once. A cancelled
     * pick leaves the settings unchanged. Other request codes, such as 1 from search and 112 from
     * file info, go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_FOLDER) {
            if (resultCode == RESULT_OK) {
                String id = data.getStringExtra(CloudsFileExplorer.DIR_ID_TAG);
                String name = data.getStringExtra(CloudsFileExplorer.DIR_NAME_TAG);

                getSettings().setServerNotesFolderID(id);
                getSettings().setServerNotesFolderName(name);

                doSync();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Syncs only when the notes root is already a registered sync folder; otherwise it asks for a
     * server folder first.
     */
    void trySync() {
        if (!areNotesSynced()) {
            promptForFolder();
        } else {
            doSync();
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground walks the notes tree
     * collecting matching paths, and onPostExecute either reports that nothing was found or opens
     * the results screen.
     */
    class SearchTask extends AsyncTask<Void, Void, Void> {
        protected ArrayList<String> mFiles = new ArrayList<String>();
        protected ProgressDialog mWaitDlg;
        protected Exception mErr;
        /**
         * searchFile stops early once this flag is set, and onCancelled is what sets it.
         */
        protected boolean mCanceled = false;

        protected String mFilter;

        public SearchTask(String filter) {
            mFilter = filter;
        }

        @Override
        protected void onCancelled() {
            try {
                mCanceled = true;
                mWaitDlg.dismiss();
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // The task may run after the activity is gone, so failures while showing or hiding
                // the dialog are swallowed.
                mWaitDlg = ProgressDialog.show(NotesBrowserForm.this, null, getString(R.string.Searching));
                mWaitDlg.setCanceledOnTouchOutside(false);
            } catch (Exception ex) {
            }
        }

        /**
         * Walks the tree depth-first and adds the absolute path of each file whose content
         * FileUtils.searchInFile matches. Any entry whose name starts with "." is skipped along
         * with everything inside it.
         */
        void searchFile(File file) {
            if (mCanceled) {
                return;
            }

            if (file.getName().startsWith(".")) {
                return;
            }

            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; ++i) {
                    searchFile(files[i]);
                }
            } else {
                if (FileUtils.searchInFile(file, mFilter)) {
                    mFiles.add(file.getAbsolutePath());
                }
            }
        }


        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                // The error is kept but the walk stops there; paths found before the error stay in
                // mFiles.
                searchFile(NotesTools.getNotesDir(NotesBrowserForm.this));
            } catch (Exception e) {
                mErr = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mWaitDlg.dismiss();
            } catch (Exception ex) {
            }

            // Results are shown only when there is at least one match and no error. For example, 3
            // matches plus an exception still produce the "no files found" message with the error,
            // and the matches are dropped.
            if (mFiles.isEmpty()) {
                showErr(getString(R.string.Nofilesfound), mErr);
            } else if (mErr != null) {
                showErr(getString(R.string.Nofilesfound), mErr);
            } else {
                // The list is copied into a String array so it fits a single intent extra.
                String[] selected = new String[mFiles.size()];
                for (int i = 0; i < selected.length; ++i) {
                    selected[i] = mFiles.get(i);
                }


                Intent i = new Intent(NotesBrowserForm.this, NotesSearchResutsForm.class);
                i.putExtra(FOUND_FILES_TAG, selected);
                startActivityForResult(i, 1);
            }
        }

    }


    /**
     * This menu includes the folder-wide actions. Sync appears only at the root, and changing the
     * server folder appears only once a folder id is stored.
     */
    @Override
    protected void showQuickAction(View view) {
        // A null anchor view shows no popup.
        if (view == null) {
            return;
        }

        QuickAction qa = new QuickAction(this);

        // Item actions appear only when a row is selected, and Send appears only for notes, not
        // folders.
        if (mSelected != null) {
            qa.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
            qa.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
            qa.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
            if (!mSelected.isDirectory()) {
                qa.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
            }

        }
        qa.addActionItem(makeItem(MENU_ITEM_NEW_NOTE, R.string.NewNote, R.drawable.ic_menu_new_note));
        qa.addActionItem(makeItem(MENU_ITEM_SEARCH, R.string.search, R.drawable.ic_menu_search));

        if (NotesTools.isRoot(this, mCurDir)) {
            qa.addActionItem(makeItem(MENU_ITEM_SYNC, R.string.Sync, R.drawable.ic_menu_sync));
        }

        // Without a stored id, the details first look up the default folder (setDefFolder).
        qa.addActionItem(makeItem(MENU_ITEM_SRV_FOLDER, R.string.ServerDir, R.drawable.ic_menu_details));
        if (getSettings().getServerNotesFolderID() != null) {
            qa.addActionItem(makeItem(MENU_ITEM_CHANGE_SRV_FOLDER, R.string.ChangeServerDir, R.drawable.ic_menu_new_note_category));

        }


        qa.addActionItem(makeItem(MENU_ITEM_NEW_DIR, R.string.NewCategory, R.drawable.ic_menu_new_note_category));
        if (hasFeature(R.string.HasHelp)) {
            // The help entry uses the literal id 110, which the case 110 branch matches.
            qa.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));
        }

        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {

                    case MENU_ITEM_MAIL:
                        if (mSelected != null) {
                            sendNoteAsMail();
                        }
                        break;


                    case MENU_ITEM_SYNC:
                        try {
                            // A lock on the notes path offers to clear it: OK clears the locks and
                            // retries through trySync, and Cancel leaves the lock in place. The
                            // return skips the plain trySync below.
                            if (SyncManager.isLocked(NotesTools.getNotesDir(NotesBrowserForm.this).getPath())) {
                                AlertDialog.Builder b = new AlertDialog.Builder(NotesBrowserForm.this);
                                b.setTitle(R.string.Folderissyncednow);
                                b.setMessage(R.string.SyncUnlock);
                                b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SyncManager.clearLocks(NotesBrowserForm.this, NotesTools.getNotesDir(NotesBrowserForm.this).getPath());
                                        trySync();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });

                                b.create().show();
                                return;
                            }

                            trySync();
                        } catch (Exception e) {
                            SMELogger.addLog(NotesBrowserForm.this, "NB17", e);
                            showErr(getString(R.string.error_title), e);
                        }

                        break;

                    case 110:
                        showHelp();
                        break;


                    case MENU_ITEM_VIEW:
                        // With a folder selected, Open enters it; otherwise the selected note
                        // opens in its parent folder. This item is added only while mSelected is
                        // set.
                        if (mSelected != null && mSelected.isDirectory()) {
                            mCurDir = mSelected;
                            showCurDir();
                        } else {
                            NotesEditor.showNotesEditor(NotesBrowserForm.this, mSelected.getParentFile(), mSelected, 1);
                        }
                        break;

                    case MENU_ITEM_NEW_NOTE:
                        // A selected folder is entered rather than given a note. A selected note
                        // or no selection starts a new note in mCurDir.
                        if (mSelected != null) {
                            if (mSelected.isDirectory()) {
                                mCurDir = mSelected;
                                showCurDir();
                            } else {
                                NotesEditor.showNotesEditor(NotesBrowserForm.this, mCurDir, null, 1);
                            }
                        } else {
                            NotesEditor.showNotesEditor(NotesBrowserForm.this, mCurDir, null, 1);
                        }
                        break;


                    case MENU_ITEM_NEW_DIR:
                        showNewCategoryDlg();
                        break;
                    case MENU_ITEM_RENAME:
                        if (mSelected != null) {
                            showRenameDlg(mSelected);
                        }
                        break;
                    case MENU_ITEM_DELETE:
                        if (mSelected != null) {
                            showDeleteDlg(mSelected);
                        }
                        break;


                    case MENU_ITEM_SEARCH:
                        showSearchDlg();
                        break;


                    case MENU_ITEM_SRV_FOLDER:
                        getFileInfo();
                        break;

                    case MENU_ITEM_CHANGE_SRV_FOLDER:
                        // The id is cleared before the prompt. If the user picks Not now, it stays
                        // unset, and the next sync or server-folder details fall back to the
                        // lookup by name.
                        getSettings().setServerNotesFolderID(null);
                        promptForFolder();
                        break;

                }
            }


        });

        qa.show(view);

    }


    /**
     * The long-press popup lists only the item actions for mSelected, which onItemLongClick sets
     * just before calling this.
     */
    protected void showNotesAction(View view) {
        if (view == null) {
            return;
        }

        QuickAction qa = new QuickAction(this);

        if (mSelected != null) {
            qa.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
            qa.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
            qa.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
            if (!mSelected.isDirectory()) {
                qa.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
            }

        }


        qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {

                    case MENU_ITEM_MAIL:
                        if (mSelected != null) {
                            sendNoteAsMail();
                        }
                        break;


                    case MENU_ITEM_SYNC:
                        try {

                            // Here a locked notes folder only shows a toast; unlike
                            // showQuickAction, there is no offer to clear the lock.
                            if (SyncManager.isLocked(NotesTools.getNotesDir(NotesBrowserForm.this)
                                    .getPath())) {
                                Toast.makeText(NotesBrowserForm.this, getString(R.string.Folderissyncednow),
                                        Toast.LENGTH_SHORT).show();
                            } else {

                                if (!areNotesSynced()) {
                                    promptForFolder();
                                } else {
                                    doSync();
                                }

                            }
                        } catch (Exception e) {
                            showErr(getString(R.string.error_title), e);
                        }
                        break;

                    case 110:
                        showHelp();
                        break;


                    case MENU_ITEM_VIEW:
                        if (mSelected != null && mSelected.isDirectory()) {
                            mCurDir = mSelected;
                            showCurDir();
                        } else {
                            NotesEditor.showNotesEditor(NotesBrowserForm.this, mSelected.getParentFile(), mSelected, 1);
                        }
                        break;

                    case MENU_ITEM_NEW_NOTE:
                        // A selected folder is entered; otherwise the selected note opens in the
                        // editor.
                        if (mSelected != null && mSelected.isDirectory()) {
                            mCurDir = mSelected;
                            showCurDir();
                        } else {
                            NotesEditor.showNotesEditor(NotesBrowserForm.this, mSelected.getParentFile(), mSelected, 1);
                        }
                        break;


                    case MENU_ITEM_NEW_DIR:
                        showNewCategoryDlg();
                        break;
                    case MENU_ITEM_RENAME:
                        if (mSelected != null) {
                            showRenameDlg(mSelected);
                        }
                        break;
                    case MENU_ITEM_DELETE:
                        if (mSelected != null) {
                            showDeleteDlg(mSelected);
                        }
                        break;


                    case MENU_ITEM_SEARCH:
                        showSearchDlg();
                        break;


                    case MENU_ITEM_SRV_FOLDER:
                        getFileInfo();
                        break;

                }
            }
        });


        qa.show(view);
    }


    /**
     * Without a stored id, setDefFolder resolves and saves one, then calls this method again on
     * the UI thread. With an id, a file-info request runs as ServerCallTask id 1, and
     * onTaskFinished receives the reply.
     */
    void getFileInfo() {
        try {

            if (getSettings().getServerNotesFolderID() == null) {
                setDefFolder();
            } else {

                String req =
                        ServerCalls.makeFileInfoReq(getSettings(), getSettings()
                                .getServerNotesFolderID());

                ServerCallTask task = new ServerCallTask(this, 1, null, req);
                task.execute();
            }
        } catch (Exception e) {
            showErr(getString(R.string.error_title), e);
        }
    }


    @Override
    public void onTaskFinished(int taskId, Object taskData, XmlPullParser parser, Exception error) {
        // Any task error is shown, and the result is not opened.
        if (error != null) {
            showErr(getString(R.string.error_title), error);
            return;
        }

        // Task 1 is the folder details request. The parsed details and the stored folder id go to
        // FileInfoForm with request code 112.
        if (taskId == 1) {
            try {
                Intent i = new Intent(this, FileInfoForm.class);

                i.putExtra(FileInfoForm.FILE_EX_INFO_TAG,
                        FileProp.fromList(XmlPullParsing.getFileDetials(parser)));
                i.putExtra("FILE_EX_ID_TAG",
                        getSettings().getServerNotesFolderID());

                startActivityForResult(i, 112);
            } catch (Exception e) {
                showErr(getString(R.string.error_title), e);
            }
        }
    }

    /**
     * Resolves the default server folder off the UI thread the same way doSync does, but saves the
     * result. It then returns to getFileInfo through mHandler, so the details request runs with
     * the saved id.
     */
    void setDefFolder() {
        showWait();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    String serverFolder = getSettings().getServerNotesFolderID();
                    if (serverFolder == null) {
                        boolean isOrg = ServerCalls.isOrgUser(getSettings());
                        serverFolder =
                                ServerCalls.getSyncFolderID(getSettings(),
                                        "My Memos", isOrg);
                    }

                    getSettings().setServerNotesFolderID(serverFolder);

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            closeWaitDirect();
                            getFileInfo();
                        }
                    });

                } catch (Exception ex) {

                    showErrT(getString(R.string.error_title), ex);
                }
            }
        }).start(); 

    }


    /**
     * OK opens the remote folder picker. Not now only closes the dialog, so the folder id stays as
     * it was.
     */
    void promptForFolder() {
        AlertDialog.Builder b = new AlertDialog.Builder(NotesBrowserForm.this)
                .setTitle(R.string.ChooseFolder)
                .setMessage(R.string.SelectServerFolder)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectRemoteFolder();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Notnow, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        b.create().show();
    }


    /**
     * Refreshes each home-screen widget of WidgetProvider in two ways. First it tells each widget
     * id that the data of its listViewWidget collection changed. Then it broadcasts
     * ACTION_APPWIDGET_UPDATE with all the ids. With no widgets placed, the id array is empty, the
     * loop is skipped, and the broadcast still goes out.
     */
    void updateWidget() {
        Intent updateIntent = new Intent(NotesBrowserForm.this, WidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager
                .getInstance(this.getApplication())
                .getAppWidgetIds(
                        new ComponentName(this.getApplication(), WidgetProvider.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        for (int id : ids) {
            {
                AppWidgetManager.getInstance(this.getApplication()).notifyAppWidgetViewDataChanged(id,
                        R.id.listViewWidget);
            }
        }
        sendBroadcast(updateIntent);
    }

}
