/*
 * Lets the user pick a folder and returns it to the calling activity, built on LocalFileBrowser's
 * file list. The quick-action menu offers the selected entry when it is a directory, and the
 * current directory when mCurDir is set. Either choice puts the folder's file URI in the result
 * intent with RESULT_OK and finishes the activity. The caller can set both menu labels through
 * TITLE_ONE_TAG and TITLE_TWO_TAG.
 */
package ta.smestorageg.syncsex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.lib.R;

public class DirPickerForm extends LocalFileBrowser {

	public static final String TITLE_ONE_TAG = "TITLE_ONE_TAG";
	public static final String TITLE_TWO_TAG = "TITLE_TWO_TAG";
	
	String mTitle1;
	String mTitle2;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		mTitle1 = getIntent().getStringExtra(TITLE_ONE_TAG);
		mTitle2 = getIntent().getStringExtra(TITLE_TWO_TAG);

		// A missing or empty extra falls back to the default label from the resources.
		if(mTitle1 == null || mTitle1.length() == 0)
			mTitle1 = getString(R.string.AddselectedtoSync);
		
		if(mTitle2 == null || mTitle2.length() == 0)
			mTitle2 = getString(R.string.AddcurrenttoSync);

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected String getPageTitle(){
		return getString(R.string.SelectFolder);
	}

	static final int MENU_ITEM_ADD_FOLDER = 7;
	static final int MENU_ITEM_ADD_CURRENT = 8;
	
	@Override
	protected void showQuickAction(View anchorView){
		File SelectedFile;
		
		if(anchorView == null)
			return;
		
		
		QuickAction action = new QuickAction(this);
		ArrayList<File> files = getSelectedItems();
		// Only the first selected item is used, and SelectedFile is null when nothing is selected.
		SelectedFile = files.size() > 0?files.get(0):null;
		
		// A selected plain file gets no add-folder item, so only the current folder can be
		// returned in that case.
		if(SelectedFile != null && SelectedFile.isDirectory())
			action.addActionItem(makeItem(MENU_ITEM_ADD_FOLDER, mTitle1, R.drawable.ic_menu_add_folder_to_sync));
		
		if(mCurDir != null)
			action.addActionItem(makeItem(MENU_ITEM_ADD_CURRENT, mTitle2, R.drawable.ic_menu_add_to_sync));
		
		action.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				Intent res = new Intent();
				
				// Only the two ids above are ever added to the menu, so each click sets a URI
				// before the result is sent.
				switch(actionId){
				case MENU_ITEM_ADD_FOLDER:
					res.setData(Uri.fromFile(SelectedFile));
					break;
				case MENU_ITEM_ADD_CURRENT:
					res.setData(Uri.fromFile(mCurDir));
					break;
				}
				
				setResult(RESULT_OK, res);
				finish();
			}
		});
		
		action.show(anchorView);
	}
}
