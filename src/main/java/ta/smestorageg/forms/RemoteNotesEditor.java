/*
 * Edits a text file stored in the cloud through the shared notes editor. getIntent packs the file
 * name, id, contents and parent folder id into extras that onInit reads back with the same keys,
 * and the title is locked to the file name. Saving uploads the text to the parent folder and
 * deleting sends a server delete; both run as tasks whose success, reported to onTaskFinished with
 * request codes 4 and 3, closes the editor with RESULT_OK. Back with unsaved changes asks whether
 * to save, discard or stay.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.utils.ContentsUploadTask;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class RemoteNotesEditor  extends NotesEditor
{
	String mFileName;
	String mFileID;
	String mFileContents;
	String mFolderID;
	
	public void onCreate( Bundle data )
	{
		super.onCreate(data);
				
		mShowSave = true;
		
		try
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * The keys here must match those read in onInit; two are constants and two are literal
	 * strings.
	 */
	public static Intent getIntent(final Context ctx, CloudFileInfo info, final String contents )
	{
		Intent intent = new Intent( ctx, RemoteNotesEditor.class );

		intent.putExtra(GENERIC_DATA_TAG, info.getFileName() );
		intent.putExtra(GENERIC_DATA_TAG2, info.getID() );
		intent.putExtra("GENERIC_DATA_TAG3", contents );
		intent.putExtra("GENERIC_DATA_TAG4", info.getParentFolderID() );
		
		return intent;
	}
	
	protected void onInit()
	{
		mFileName = getIntent().getStringExtra(GENERIC_DATA_TAG);
		mFileID = getIntent().getStringExtra(GENERIC_DATA_TAG2);
		mFileContents = getIntent().getStringExtra("GENERIC_DATA_TAG3");
		mFolderID = getIntent().getStringExtra("GENERIC_DATA_TAG4");
		// set once, in onCreate: a resume keeps the user's edits
		mText.setTextKeepState(mFileContents);
	}
	
	protected void onResume()
	{
		super.onResume();
		
		// The title always shows the file name and cannot be edited, since saveNote uploads under
		// mFileName.
		mTitle.setTextKeepState(mFileName);
		mTitle.setEnabled(false);
		mTitle.setClickable(false);
		
		mTitleEntered = true;
	}
	
	protected boolean deleteNote()
	{
		try
		{			
			String webRequest = ServerCalls.getDeleteFileRequest(getSettings(), mFileID);
			
			// 3 is the request code that onTaskFinished treats as a finished delete.
			new ServerCallTask(this, 3, null, webRequest ).execute();
		}
		catch(Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
		
		// Returns false even after starting the task; closing waits for onTaskFinished.
		return false;
	}
	
	protected boolean saveNote()
	{
		try
		{
			// Only the file name is validated, not the text.
			if (!validateFileName(mFileName))
			{
				showInfo(getString(R.string.error_title), getString(R.string.Pleaseprovidevalidtitle));
				return false;
			}
			
				// Uploads under request code 4 into mFolderID with the same file name and the
				// editor's current text.
				new ContentsUploadTask(this, 4, mFolderID, mFileName,
					mText.getText().toString(), null).execute();
		}
		catch(Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
		
		// Always false, so showSaveDlg never finishes right away; the editor closes only when the
		// upload reports success.
		return false;
	}
	
	public void onTaskFinished( int reqCode, Object response, XmlPullParser pp, Exception err)
	{
		// On error the editor stays open with its text, so the user can try again.
		if (err != null)
		{
			showErr( getString( R.string.error_title), err);
			return;
		}
		
		if(reqCode == 3 || reqCode == 4)
			doFinish(RESULT_OK, null);			
	}
	
	public boolean onKeyDown( int kc, KeyEvent evt)
	{	
		if( kc == KeyEvent.KEYCODE_BACK )
		{
			// The base watchers stay off here (mShowSave), so a change is found by comparing.
			if(mHasChanged || !mText.getText().toString().equals(mFileContents))
			{
				showSaveDlg();
				return true;
			}
		}
		return super.onKeyDown(kc, evt );		
	}
	
	void showSaveDlg()
	{
		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle(R.string.Savenote)		
        .setItems(R.array.ask_to_save, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int pos)
            {
            	switch(pos)
            	{
            	// Save: saveNote starts the upload and returns false, so this branch does not
            	// finish; onTaskFinished does.
            	case 0:
            		if(saveNote())
            		{
            			setResult(RESULT_OK);
            			finish();
            		}
            		break;
            	// Discard: closes with RESULT_CANCELED without uploading.
            	case 1:
            		setResult(RESULT_CANCELED);
            		finish();
            		break;
            	case 2:
            		dialog.dismiss();
            		break;
            	}
            }
        }).create();
		
		d.show();
	}
}
