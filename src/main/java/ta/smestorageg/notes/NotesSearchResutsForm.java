/*
 * Shows the notes found by an earlier search as a list, built from the path array that the
 * launching intent carries under NotesBrowserForm.FOUND_FILES_TAG. Each onResume calls showCurDir,
 * which rebuilds the rows through getItems and getFoundFiles, clears the selection and sets up the
 * list listeners again. Clicks and long presses first store the chosen file in mSelected. The
 * quick-action menus, dialogs and mail action then all act on that shared field. Delete and rename
 * change files on disk, may mark the old path with SyncManager, and call showCurDir so the list
 * matches the disk.
 */
package ta.smestorageg.notes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.lists.BaseListAdapter;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.Utils;

public class NotesSearchResutsForm extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener{

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mList must be set here, because onResume runs after onCreate and its showCurDir uses
		// this list.
		mList = (ListView)findViewById(R.id.listView);
		mList.setOnItemClickListener(this);
		
		setPageTitleString(getPageTitle());

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Both onCreate and getItems set the page title from this method, so a subclass that overrides
	 * it changes the title everywhere.
	 */
	protected String getPageTitle(){
		return getString(R.string.FoundCloudNotes);
	}
	
	@Override
	public int getLayoutXML() {
		return R.layout.main;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		showCurDir();
	}
	
	BaseListAdapter mAdapter;
	ListView mList;
	/**
	 * Holds the File behind the last clicked, selected or long-pressed row. Each refresh and
	 * onNothingSelected set it to null, and the menu and dialog actions read it.
	 */
	File mSelected;

	/**
	 * Builds one row per found file, sorted with FileComparator, with a folder or note icon and
	 * the name cut before its last dot. Each row keeps its File in mObject, which setSelected
	 * reads back. A null file array gives zero rows.
	 */
	ListItem[] getItems(){
		ListItem[] result;
		File[] files = getFoundFiles();
			
		if(files != null){
			Arrays.sort(files, new FileComparator());
			result = new ListItem[files.length];
				
			for(int i = 0; i < files.length; i++){
				int ico = 0;
				if(files[i].isDirectory())
					ico = R.drawable.ic_list_folder;
				else 
					ico = R.drawable.ic_list_file_note;
				
				// show the note name without its extension
				String name = files[i].getName();
				int idx = name.lastIndexOf(".");
				if(idx != -1)
					name = name.substring(0, idx);
				
				result[i] = new ListItem(	name, 
											null, 
											ico
											);
				
				result[i].mObject = files[i];
			}
		}
		else{
			result = new ListItem[0];
		}
		
		setPageTitleString(getPageTitle());
		
		return result;
	}

	/**
	 * Any earlier selection is lost here, so after a refresh from onResume, delete, rename or sync
	 * the user has to pick a row again before the next click opens it.
	 */
	void showCurDir(){
		mAdapter = new BaseListAdapter(this, getItems(), false, false);
		
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnItemSelectedListener(this);
		
		mSelected = null;
	}
	
	void setSelected(int position){
		mSelected = (File)(((ListItem)mAdapter.getItem(position)).mObject);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		setSelected(position);
		
		showNotekActions(view);
		
		// Returning true consumes the long press, so the list does not also deliver it as an item
		// click.
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		setSelected(position);
		
		try{
			// A change of list selection opens the note at once, with the note's parent folder as
			// the editor's directory. Any exception is shown in an error dialog.
			NotesEditor.showNotesEditor(this, mSelected.getParentFile(), mSelected, 1);
		}
		catch(Exception err){
			showErr(getString(R.string.error_title), err);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelected = null;
	}

	@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// The previous selection is saved before setSelected overwrites it. Click A with
				// nothing selected: the old value is null, so the method returns. Click A again:
				// the old value equals A, so the note opens. Click B next: the old value A
				// differs, so B is only selected.
				File selected = mSelected;
				view.setSelected(true);
				setSelected(position);
				
				// the first click only selects; a second click on the same item opens it
				if(selected == null || selected.equals(mSelected) == false){
					return;
				}
	
				NotesEditor.showNotesEditor(this, mSelected.getParentFile(), mSelected, 1);
			}
				
	/**
	 * Acts on the index of the chosen entry in R.array.local_delete_actions. Index 0 deletes the
	 * file from disk only. Index 1 also calls SyncManager.markFileForDelete. Any other index does
	 * nothing.
	 */
	void showDeleteDlg(final File file){
		new AlertDialog.Builder(this).
		setTitle(getString(R.string.Delete) + " " + file.getName()).
		setItems(R.array.local_delete_actions, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					file.delete();
					FileUtils.delete(file);
					
					showCurDir();
					break;
				case 1:
					FileUtils.delete(file);
					
					try {
						SyncManager.markFileForDelete(file);
						
						showCurDir();
					} catch (Exception e) {
						// The refresh runs before the error is shown, because the local delete has
						// already happened and the list has to drop the file either way.
						showCurDir();
						showErr(getString(R.string.error_title), e);
					}
					break;
				}
			}
		}).create().show();
	}
	
	void showRenameDlg(final File file){
		LayoutInflater factory = LayoutInflater.from(this);
		final View dlgView = factory.inflate(R.layout.rename_dlg, null);
		
		AlertDialog.Builder renameDlg = 
			new AlertDialog.Builder(this).
			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText edText = (EditText)dlgView.findViewById(R.id.new_name);
					String name = edText.getText().toString();
					
					// An empty name shows a message and changes nothing. Any other name is placed
					// in the same parent folder as the old file.
					if(name.length() != 0){
						// "draft" becomes "draft.txt", and "draft.txt" is kept as it is. Folders keep
						// the name as typed.
						if(name.endsWith(".txt") == false && !file.isDirectory())
							name += ".txt";
						
						File renamed = new File(file.getParent(), name);
						// When the rename fails, the method returns before the intent list or the
						// sync marks are touched.
						if(!file.renameTo(renamed)){
							showErr(getString(R.string.error_title), null);
							return;
						}
						// the found list in the intent, which the list is built from, takes the new name
						String[] found = getIntent().getStringArrayExtra(NotesBrowserForm.FOUND_FILES_TAG);
						// getFoundFiles rereads this extra and skips paths that no longer exist,
						// so without this in-place update the renamed note would drop out of the
						// list.
						found[Arrays.asList(found).indexOf(file.getPath())] = renamed.getPath();
						showCurDir();
						
						try {
							// The old path is marked for deletion after the rename, and a failure
							// here is ignored.
							SyncManager.markFileForDelete(file);
						} catch (Exception e) {
						}
					}
					else
						showErr(getString(R.string.Pleaseprovidevalidname), null);
				}
			}).
			setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			}).
			setTitle(R.string.Rename).
			setView(dlgView);
		
		((TextView)dlgView.findViewById(R.id.old_name)).setText(file.getName());
		
		renameDlg.create().show();
	}	

	/**
	 * Runs on a new thread. It asks the server for the id of the "My Memos" folder and syncs the
	 * local notes directory against that id. Closing the wait dialog and refreshing are posted
	 * through mHandler so they run on the UI thread. A failure goes to showErrT.
	 */
	void doSync(){
		showWait();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String id = ServerCalls.getSyncFolderID(getSettings(), "My Memos", "0");
					
					SyncFolderData folder = new SyncFolderData(NotesTools.getNotesDir(NotesSearchResutsForm.this).getPath(), id);
				
					SyncManager.syncFolders(getSettings(), folder, NotesSearchResutsForm.this);
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							closeWaitDirect();
							
							showCurDir();
						}
					});
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
	}
	
	/**
	 * Mails the file in mSelected. Both menus offer this only for a selected file that is not a
	 * directory.
	 */
	void sendNoteAsMail(){
		try{
			Utils.sendFile(	this, 
							getString(R.string.Filessharedwithyouby) + " " + getString(R.string.app_name),
							getString(R.string.Pleasefindanoteattached),
							mSelected
							);
		}
		catch(Exception err){
			showErr(getString(R.string.error_title), err);
		}
	}
	
	File[] getFoundFiles(){
		try{
			// A missing extra makes filesList null. The resulting exception is caught, and the
			// method returns an empty array. Notes deleted since the search are left out.
			String filesList[] = getIntent().getStringArrayExtra(NotesBrowserForm.FOUND_FILES_TAG);
			ArrayList<File> files = new ArrayList<File>();
		
			for(int i = 0; i < filesList.length; ++i)
				if(new File(filesList[i]).exists())
					files.add(new File(filesList[i]));
			
			// The paths keep the order of the intent extra, and getItems sorts them afterwards.
			return files.toArray(new File[0]);
		}
		catch(Exception e){
			return new File[0];
		}
	}

	/**
	 * These action ids are shared by both quick-action menus. showQuickAction also uses 110 for
	 * its Help item.
	 */
	public static final int MENU_ITEM_VIEW = 1;
	public static final int MENU_ITEM_DELETE = 2;
	public static final int MENU_ITEM_RENAME = 5;
	public static final int MENU_ITEM_MAIL = 7;
	
	/**
	 * Builds the menu for the base activity's quick-action trigger. It differs from
	 * showNotekActions only by the optional Help item.
	 */
	@Override
	protected void showQuickAction(View anchorView){
		if(anchorView == null)
			return;
		
		
		QuickAction action = new QuickAction(this);
		
		// With no selection, only Help can be added, and the menu can be empty when the HasHelp
		// feature is off.
		if(mSelected != null){
			action.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
			action.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
			action.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
			
			if(!mSelected.isDirectory()){
				action.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
			}
			
		}
		
		if(hasFeature(R.string.HasHelp))
			action.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));
		
		action.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if(actionId == 110){
					showHelp();
				}
				else if(actionId == MENU_ITEM_DELETE){
					showDeleteDlg(mSelected);
				}
				else if(actionId == MENU_ITEM_RENAME){
					showRenameDlg(mSelected);
				}
				else if(actionId == MENU_ITEM_MAIL){
					sendNoteAsMail();
				}
				else if(actionId == MENU_ITEM_VIEW){
					NotesEditor.showNotesEditor(NotesSearchResutsForm.this, mSelected.getParentFile(), mSelected, 1);
				}
			}
		});
		
		action.show(anchorView);
	}
	
	/**
	 * Shows the long-press menu, right after onItemLongClick has set mSelected for the pressed
	 * row.
	 */
	protected void showNotekActions(View anchorView){
		if(anchorView == null)
			return;
		
		
		QuickAction action = new QuickAction(this);
		
		if(mSelected != null){
			action.addActionItem(makeItem(MENU_ITEM_VIEW, R.string.Open, R.drawable.ic_menu_open_note));
			action.addActionItem(makeItem(MENU_ITEM_DELETE, R.string.menu_delete, R.drawable.ic_menu_delete));
			action.addActionItem(makeItem(MENU_ITEM_RENAME, R.string.menu_rename, R.drawable.ic_menu_rename));
			
			if(!mSelected.isDirectory()){
				action.addActionItem(makeItem(MENU_ITEM_MAIL, R.string.Send, R.drawable.ic_menu_send_note));
			}
		}
		
		action.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if(actionId == MENU_ITEM_DELETE){
					showDeleteDlg(mSelected);
				}
				else if(actionId == MENU_ITEM_RENAME){
					showRenameDlg(mSelected);
				}
				else if(actionId == MENU_ITEM_MAIL){
					sendNoteAsMail();
				}
				else if(actionId == MENU_ITEM_VIEW){
					NotesEditor.showNotesEditor(NotesSearchResutsForm.this, mSelected.getParentFile(), mSelected, 1);
				}
			}
		});
		
		action.show(anchorView);
	}
	
	/**
	 * onPreExecute shows a "Searching" progress dialog, and both onPostExecute and onCancelled
	 * dismiss it. doInBackground returns at once, so the dialog closes as soon as onPostExecute
	 * runs.
	 */
	class SearchTask extends AsyncTask<Void, Void, Void>{
		protected boolean mCanceled = false;
		protected ProgressDialog mWaitDlg;
		protected Exception mErr;
		
		public SearchTask(){
		}
		
		@Override
		protected void onCancelled() {
			// The try guards against mWaitDlg still being null when the dialog in onPreExecute
			// could not be shown.
			try{
				mCanceled = true;
				mWaitDlg.dismiss();
			}
			catch(Exception e){}
		}

		@Override
		protected void onPreExecute() {
			try{
				mWaitDlg = ProgressDialog.show(NotesSearchResutsForm.this, null, getString(R.string.Searching));
				mWaitDlg.setCanceledOnTouchOutside(false);
			}
			catch(Exception e){}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try{
				mWaitDlg.dismiss();
			}
			catch(Exception e){}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
}
