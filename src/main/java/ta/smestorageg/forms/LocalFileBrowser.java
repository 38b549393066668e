/*
 * Shows local storage as a list that the user can browse, open, share, rename and delete, with a
 * list-wide menu for checked items. getDir stores the folder in mCurDir, lists and sorts its
 * filtered entries, wraps them as ListItems (plus a parent entry when allowed) and installs a new
 * adapter; a null mCurDir means the storage roots from getRoots. Taps open folders or files, long
 * presses check a row and open a QuickAction menu, and the menu actions lead to dialogs that
 * refresh the listing when they finish. The mInSelectMode flag changes how taps, long presses and
 * the up arrow behave, and Back and the up arrow climb to the readable parent.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.DotSyncDB;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.SMEFileFilter;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.Utils;

public class LocalFileBrowser extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Extra key under which the copy-here action passes mCurDir, as a File, to LocalFileBrowserEx.
     */
    public static final String COPY_TO_DIR_TAG = "COPY_TO_DIR_TAG";
    /**
     * Extra key that doInitialNav reads as a path string for the first folder to show.
     */
    public static final String START_DIR_TAG = "START_DIR_TAG";

    /**
     * Request code that onActivityResult matches to handle the return from the copy-here activity.
     */
    static final int REQ_COPY = 20;

    // Menu item ids
    static final int MENU_ITEM_VIEW = 1;
    /**
     * These ids double as QuickAction action ids, so they must stay distinct from one another and
     * from the help id 110 used in showQuickAction.
     */
    static final int MENU_ITEM_DELETE = 2;

    static final int MENU_ITEM_COPY_HERE = 6;
    static final int MENU_ITEM_SHARE = 7;
    static final int MENU_ITEM_RENAME = 9;
    static final int MENU_ITEM_DETAILS = 10;
    static final int MENU_ITEM_SELECT = 11;

    /**
     * Compared with endsWith against the current folder's name, so any folder whose name ends this
     * way gets the generic title.
     */
    static final String BASE_FOLDER_NAME = "SmeStorage";

    /**
     * Replaced by every listing; each item is a ListItem whose mObject getFileFromList casts to
     * File.
     */
    protected BaseListAdapter mAdapter;

    /**
     * Null while the storage roots are listed; getItems, getPageTitle, onKeyDown and the up arrow
     * all test for this.
     */
    protected File mCurDir;

    protected ListView mList;

    /**
     * Boolean flag set to true if the LocalFileBrowser is in selection mode.
     */
    boolean mInSelectMode;

    /**
     * Return the page title string
     */
    protected String getPageTitle() {
        // For example, a current folder named Docs gets a title from getShortDirName of its full
        // path, while the base folder or the roots view gets the local_files string.
        if (mCurDir != null && !mCurDir.getName().endsWith(BASE_FOLDER_NAME)) {
            return getShortDirName(mCurDir.toString());
        }
        return getString(R.string.local_files);
    }

    public void doInitialNav() throws IOException {
        Intent intent = getIntent();

        // Null when the caller gave no start folder, in which case the base folder path from
        // settings is used.
        String defaultFolder = intent.getStringExtra(START_DIR_TAG);

        if (defaultFolder == null) {
            // Use base folder as default
            defaultFolder = getSettings().getBaseFolderPath();
            File default_dir = new File(defaultFolder);
            getDir(default_dir);
        } else {
            File default_dir = new File(defaultFolder);
            getDir(default_dir);
        }

        getRoots();
    }

    /**
     * The list must be found before doInitialNav, because getDir installs its adapter on mList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mList = (ListView) findViewById(R.id.listView);
        // Multiple-choice mode is what lets setItemChecked, isItemChecked and getSelectedItems
        // track checked rows.
        mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mList.setOnItemClickListener(this);

        try {

            doInitialNav();

        } catch (Exception e) {
            // A failed first listing shows an error and leaves the activity open.
            showErr(getString(R.string.error_title), e);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setPageTitleString(getPageTitle());
    }

    @Override
    public int getLayoutXML() {
        return (R.layout.main);
    }

    /**
     * Builds the list items for the given files, with a parent entry when the
     * parent folder is readable.
     *
     * @param sub_files
     */
    ListItem[] getItems(File[] sub_files) {

        // Parent stays null in the roots view, at the file system root, or when the parent folder
        // can't be read, so no parent entry is offered there.
        File parent = null;

        File file_here = mCurDir;

        if (file_here != null) {
            File parent_check = file_here.getParentFile();
            if (parent_check == null) {
                // Current folder is the root of the file system.
                parent = parent_check;
            } else {
                if (parent_check.canRead()) {
                    parent = parent_check;
                }
            }
        }

        return Utils.getFileItems(this, sub_files, true, parent);
    }

    /**
     * Re-lists mCurDir after a delete or rename; with mCurDir null it lists the roots instead.
     */
    void refresh() {
        getDir(mCurDir);
    }

    void getDir(File file) {
        try {
            // Set before listing so that getItems and getPageTitle see the new folder.
            mCurDir = file;
            File[] sub_files;
            if (mCurDir == null) {
                sub_files = getRoots();
            } else {
                // SMEFileFilter decides which entries are shown at all.
                sub_files = mCurDir.listFiles(new SMEFileFilter());
            }

            FileComparator comparator = new FileComparator();
            // Any exception from listing, sorting or building items lands in the catch below and
            // is shown as an error.
            Arrays.sort(sub_files, comparator);
            ListItem[] items = getItems(sub_files);

            mAdapter = new BaseListAdapter(this, items, false, false);
            mList.setAdapter(mAdapter);

            // Listeners are set again for each new adapter.
            mList.setOnItemClickListener(this);
            mList.setOnItemLongClickListener(this);
            mList.setOnItemSelectedListener(this);

            setPageTitleString(getPageTitle());
        } catch (Exception e) {
            showErr(getString(R.string.error_title), e);
        }
    }

    /**
     * Lists the roots like getDir(null) but leaves the page title unchanged; onActivityResult uses
     * it after a successful copy.
     */
    void getRootDir() {
        try {
            mCurDir = null;
            File[] sub_files = getRoots();

            FileComparator comparator = new FileComparator();
            Arrays.sort(sub_files, comparator);
            ListItem[] items = getItems(sub_files);

            mAdapter = new BaseListAdapter(this, items, false, false);
            mList.setAdapter(mAdapter);

            mList.setOnItemClickListener(this);
            mList.setOnItemLongClickListener(this);
            mList.setOnItemSelectedListener(this);
        } catch (Exception e) {
            showErr(getString(R.string.error_title), e);
        }
    }

    /**
     * In select mode a tap only changes the row's check, which the multiple-choice list handles
     * itself, and returns before anything is opened.
     */
    public void onItemClick(AdapterView parent, View view, int position, long rowid) {

        if (mInSelectMode) {
            boolean checked = mList.isItemChecked(position);
            mList.setItemChecked(position, checked);
            return;
        }

        File file = getFileFromList(position);

        // Null when the row's object can't be read as a File.
        if (file == null) {
            return;
        }
        if (file.isDirectory()) {
            // An unreadable folder gets a message instead of a listing, so the current folder
            // stays shown.
            if (file.canRead()) {
                getDir(file);
                setPageTitleString(getPageTitle());
            } else {
                AlertDialog alert_dialog = new AlertDialog.Builder(this).create();
                alert_dialog.setMessage(getString(R.string.ReadErr1));
                alert_dialog.show();
            }
        } else {
            // Files that aren't folders are handed to the default app for their type.
            Utils.showInDefApp(this, file);
        }

    }

    public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {

        // The check is toggled first, so the long-pressed row becomes part of the selection;
        // returning true consumes the event so no tap follows.
        mList.setItemChecked(position, !mList.isItemChecked(position));

        if (mInSelectMode) {
            return true;
        }

        File file = getFileFromList(position);

        if (file == null) {
            return true;
        }
        if (file.isDirectory()) {
            showFolderOptionsMenu(view, file);
        } else {
            showFileOptionsMenu(view, file);
        }
        return true;
    }

    /**
     * Returns the File behind a row; any failure, such as a position outside the adapter or an
     * object of another type, is logged and gives null.
     */
    File getFileFromList(int position) {
        try {
            ListItem item = (ListItem) mAdapter.getItem(position);
            return (File) item.mObject;
        } catch (Exception e) {
            SMELogger.addLog(getThis(), "", e);
            return null;
        }
    }

    void showDeleteDlg(File file) {
        // Wraps a single file so the list version of the dialog does all the work.
        ArrayList<File> files = new ArrayList<File>();
        files.add(file);
        showDeleteDlg(files);
    }

    void showDeleteDlg(final ArrayList<File> files) {

        // If the containing folder is mapped to a service folder show the
        // options dlg.
        String record = null;

        try {
            // Only the first file's sync record is looked up, because the loop breaks after one
            // pass, and that record alone decides which action list is shown.
            for (final File file : files) {

                record = DotSyncDB.getRecord(
                        file.getParent(), file.getName());
                break;
            }
        } catch (Exception e) {

        }

        // If the lookup threw or the list was empty, record stays null and the second list is
        // used.
        int list_id = (record != null) ? R.array.local_delete_actions : R.array.local_delete_actions2;

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        // For example, one file named report.pdf gives a Delete title with that name, while three
        // files give a Delete title with the count 3 and the items string.
        ad = files.size() == 1 ? ad.setTitle(getString(R.string.Delete) + " " + files.get(0).getName())
                : ad.setTitle(getString(R.string.Delete) + " " + files.size() + " " + getString(R.string.items));

        ad.setItems(list_id, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // The item index is the position of the chosen entry in whichever array was shown:
                // 0 only deletes, 1 also marks synced files for deletion.
                switch (item) {
                    case 0: {
                        for (final File file : files) {
                            // A failed delete shows an error and the loop goes on with the
                            // remaining files.
                            if (!deleteDir(file))
                                showErr(getString(R.string.error_title), null);
                        }
                        break;
                    }
                    case 1: {
                        for (final File file : files) {
                            if (!deleteDir(file)) {
                                showErr(getString(R.string.error_title), null);
                                // A file that couldn't be deleted is not marked for sync deletion.
                                continue;
                            }
                            try {

                                // If this file is in the cache mark it for
                                // deletion.

                                String fileRecord = DotSyncDB.getRecord(file.getParent(), file.getName());

                                if (fileRecord != null) {
                                    SyncManager.markFileForDelete(file);
                                }
                            } catch (Exception e) {
                                showErr(getString(R.string.error_title), null);
                            }
                        }
                        break;
                    }
                }
                // The listing is refreshed after any choice, even when some deletes failed.
                refresh();
            }
        });
        AlertDialog alert_dialog = ad.create();
        alert_dialog.show();
    }

    void confirmClear() {
        new AlertDialog.Builder(this).setTitle(R.string.ClearSyncCache)
                .setMessage(R.string.ClearSyncCacheConfirm).setPositiveButton(
                R.string.ui_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    /**
     * Set on every return from the copy activity; only a RESULT_OK return goes back to the roots
     * listing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQ_COPY) {

            mJustStarted.set(true);

            if (resultCode == RESULT_OK) {
                getRootDir();
            }
        } else {
            // Other request codes are left to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Deletes depth first. The first child that can't be deleted stops the walk and returns false,
     * and whatever was already deleted stays gone. A folder that can't be listed is tried as is.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // The null check covers folders whose contents can't be listed; they fall through to a
            // plain delete attempt.
            for (int i = 0; children != null && i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // For a folder with file b.txt and subfolder c, b.txt and c's contents go first, then c,
        // and finally this now-empty folder.
        return dir.delete();
    }

    void showRenameDlg(final File file) {

        LayoutInflater factory = LayoutInflater.from(this);

        // The view is captured by the OK handler so it can read the new name when the user
        // confirms.
        final View dlgView = factory.inflate(R.layout.rename_dlg, null);
        AlertDialog dlg = new AlertDialog.Builder(this).setPositiveButton(
                R.string.ui_ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                        try {
                            EditText edit = (EditText) dlgView.findViewById(R.id.new_name);

                            String new_name = edit.getText().toString();
                            // The new name is resolved in the same parent folder, so renaming
                            // moves nothing to another folder; a false result shows an error.
                            if (!file.renameTo(new File(file.getParentFile(), new_name)))
                                showErr(getString(R.string.error_title), null);
                            // Refreshes whether or not the rename worked.
                            refresh();
                        } catch (Exception e) {
                            showErr(getString(R.string.error_title), e);
                        }

                    }
                }).setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();

        dlg.setTitle(R.string.Rename);
        dlg.setView(dlgView);

        // Shows the current name next to the input field.
        TextView old_name = (TextView) dlgView.findViewById(R.id.old_name);
        old_name.setText(file.getName());

        dlg.show();

    }

    /** Sends the file with the share text (its own menu and the "more" menu). */
    void shareFile(File file) {
        // The first text names the sending user from settings; the second combines the app name,
        // the forAndroid string and a page address.
        Utils.sendFile(
                LocalFileBrowser.this,
                getString(R.string.Filessharedwithyouby)
                        + " "
                        + getSettings().getUserName(),
                getString(R.string.Filessharedwithyouby)
                        + " "
                        + getString(R.string.app_name)
                        + getString(R.string.forAndroid)
                        + "\n"
                        + "http://www.files.example/?"
                        + "p=static&page=Android", file);
    }

    void showDetails(File file) {
        String name = file.getName();
        // Builds an HTML fragment of name, folder, size in bytes and modification time for the
        // dialog.
        String folder = file.getParent().toString();
        String size = file.length() + "";
        String last_mod = new Date(file.lastModified()).toLocaleString();

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("<b>" + getString(R.string.Name) + ":&nbsp</b>");
        // Escaping keeps characters such as < or & in file and folder names from being read as
        // markup.
        ssb.append(Html.escapeHtml(name));

        ssb.append("<br/><b>" + getString(R.string.Folder) + ":&nbsp</b>");
        ssb.append(Html.escapeHtml(folder));

        ssb.append("<br/><b>" + getString(R.string.SizeBytes) + " :&nbsp</b>");
        ssb.append(size);

        ssb.append("<br/><b>" + getString(R.string.Modified) + ":&nbsp</b>");
        ssb.append(last_mod);

        // fromHtml turns the bold tags and line breaks into spans for the message.
        Spanned ss = Html.fromHtml(ssb.toString());
        AlertDialog alert_dialog = new AlertDialog.Builder(this).create();
        alert_dialog.setTitle(R.string.Details);
        alert_dialog.setMessage(ss);
        alert_dialog.show();
    }

    /**
     * Builds the list-wide menu from the rows checked now: one checked file gets view, share,
     * details, delete and rename; one folder gets delete and rename; several rows get delete only;
     * copy here is always added.
     */
    protected void showQuickAction(View anchor) {
        if (anchor == null) {
            return;
        }

        QuickAction quickAction = new QuickAction(this);

        if (hasFeature(R.string.HasHelp)) {
            // 110 is the help action id
            quickAction.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));
        }

        // The selection is captured once, so rows checked after the menu opens don't change what
        // the actions work on.
        final ArrayList selection = getSelectedItems();
        int size = selection.size();

        if (size != 0) {
            if (size == 1) {
                File file = (File) selection.get(0);
                if (file.isFile()) {
                    quickAction.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
                    quickAction.addActionItem(makeItem(MENU_ITEM_SHARE, R.string.Share, R.drawable.ic_menu_share));
                    quickAction.addActionItem(makeItem(MENU_ITEM_DETAILS, R.string.Details, R.drawable.ic_menu_details));
                }
                quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
                quickAction.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
            } else {
                quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
            }
        }
        quickAction.addActionItem(makeItem(MENU_ITEM_COPY_HERE, R.string.CopyFileHere, R.drawable.ic_menu_copy_here));

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    // view, share and details act on the single selected file, as in its own menu
                    case MENU_ITEM_VIEW: {
                        Utils.showInDefApp(LocalFileBrowser.this, (File) selection.get(0));
                        break;
                    }
                    case MENU_ITEM_SHARE: {
                        shareFile((File) selection.get(0));
                        break;
                    }
                    case MENU_ITEM_DETAILS: {
                        showDetails((File) selection.get(0));
                        break;
                    }
                    // mCurDir is sent as the copy target; it is null while the roots are listed.
                    case MENU_ITEM_COPY_HERE: {
                        Intent intent = new Intent(LocalFileBrowser.this, LocalFileBrowserEx.class);
                        intent.putExtra(COPY_TO_DIR_TAG, mCurDir);
                        startActivityForResult(intent, REQ_COPY);
                        break;
                    }
                    case MENU_ITEM_DELETE: {
                        // The captured list goes to the list overload, so every checked item is
                        // offered for deletion together.
                        showDeleteDlg(selection);
                        break;
                    }
                    case MENU_ITEM_RENAME: {
                        showRenameDlg((File) selection.get(0));
                        break;
                    }
                    case 110:
                        showHelp();
                        break;
                }
            }
        });

        quickAction.show(anchor);
    }

    /**
     * Per-file menu that acts only on the long-pressed file; Select is offered only outside select
     * mode, since it only turns that mode on.
     */
    protected void showFileOptionsMenu(View anchor, final File file) {
        if (anchor == null) {
            return;
        }

        QuickAction quickAction = new QuickAction(this);
        quickAction.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.View, R.drawable.ic_menu_view));
        quickAction.addActionItem(makeItem(MENU_ITEM_SHARE, R.string.Share, R.drawable.ic_menu_share));
        quickAction.addActionItem(makeItem(MENU_ITEM_DETAILS, R.string.Details, R.drawable.ic_menu_details));
        quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
        quickAction.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));

        if (!mInSelectMode) {
            quickAction.addActionItem(makeItem(MENU_ITEM_SELECT, R.string.Select, R.drawable.ic_menu_save));
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    case MENU_ITEM_VIEW: {
                        Utils.showInDefApp(LocalFileBrowser.this, file);
                        break;
                    }
                    case MENU_ITEM_DELETE: {
                        showDeleteDlg(file);
                        break;
                    }
                    case MENU_ITEM_RENAME: {
                        showRenameDlg(file);
                        break;
                    }
                    case MENU_ITEM_DETAILS: {
                        showDetails(file);
                        break;
                    }
                    case MENU_ITEM_SELECT: {
                        enableSelectMode();
                        break;
                    }

                    case MENU_ITEM_SHARE: {
                        shareFile(file);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });

        quickAction.show(anchor);
    }

    /**
     * Folders get only delete, rename and, outside select mode, Select.
     */
    protected void showFolderOptionsMenu(View anchor, final File file) {
        if (anchor == null) {
            return;
        }

        QuickAction quickAction = new QuickAction(this);
        quickAction.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
        quickAction.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));

        if (!mInSelectMode) {
            quickAction.addActionItem(makeItem(MENU_ITEM_SELECT, R.string.Select, R.drawable.ic_menu_save));
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    case MENU_ITEM_DELETE: {
                        showDeleteDlg(file);
                        break;
                    }
                    case MENU_ITEM_RENAME: {
                        showRenameDlg(file);
                        break;
                    }
                    case MENU_ITEM_SELECT: {
                        enableSelectMode();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });

        quickAction.show(anchor);
    }

    /**
     * On API 21 and later each app-specific external files folder is climbed to the highest
     * writable folder, taken as that volume's root; older versions get only the system root
     * directory.
     */
    public File[] getRoots() {
        ArrayList<File> files = new ArrayList<File>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getExternalCacheDirs();

            File dirs[] = getExternalFilesDirs(null);

            if (dirs != null) {

                for (int i = 0; i < dirs.length; i++) {
                    File dir = dirs[i];
                    // Entries can be null for volumes that aren't available, and those are
                    // skipped.
                    if (dir != null) {

                        // the topmost writable folder above the app folder is the volume's root
                        File parent = dir.getParentFile();
                        // For example, from /storage/emulated/0/Android/data/<package>/files the
                        // walk goes up while each parent is writable and stops at
                        // /storage/emulated/0 when /storage/emulated isn't writable.
                        while (parent != null && parent.canWrite()) {

                            dir = parent;
                            parent = parent.getParentFile();
                        }
                        files.add(dir);
                    }
                }
            }
        } else {

            File file = Environment.getRootDirectory();
            files.add(file);

        }

        return files.toArray(new File[files.size()]);

    }

    /**
     * Back climbs to a readable parent; in the roots view, at the file system root or with an
     * unreadable parent it falls through to the default key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurDir != null) {
                File parent = mCurDir.getParentFile();
                if (parent != null) {
                    if (parent.canRead()) {
                        getDir(parent);
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The up arrow ends select mode if it is on; otherwise it climbs like Back and finishes the
     * activity when it can't.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {

                // in select mode the up arrow means done
                if (mInSelectMode) {
                    disableSelectMode();
                    return true;
                }

                File parent;

                if (mCurDir != null) {
                    parent = mCurDir.getParentFile();
                    if (parent != null) {
                        if (parent.canRead()) {
                            getDir(parent);
                            return true;
                        }

                    }
                }
                finish();
                return true;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by the selection listener interface and does nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Return the list of selected items
     */
    protected ArrayList<File> getSelectedItems() {
        // Get the select items.
        ArrayList<File> selection = new ArrayList<File>();

        // Scans every row and keeps the checked ones that resolve to a File.
        int count = mList.getAdapter().getCount();

        for (int i = 0; i < count; i++) {
            if (mList.isItemChecked(i)) {
                File item = getFileFromList(i);
                if (item != null) {
                    selection.add(item);
                }
            }
        }
        return selection;
    }

    /**
     * Shows the up arrow so that the user has a way to end select mode.
     */
    void enableSelectMode() {
        mInSelectMode = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Clears the flag and every check, hides the up arrow, and asks for a layout so the rows
     * redraw unchecked.
     */
    void disableSelectMode() {
        mInSelectMode = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mList.clearChoices();
        mList.requestLayout();
    }
}
