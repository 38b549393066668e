/*
 * Edits a text note kept as a file: the title field names the file and the body field is its
 * content. onInit takes the file from the intent data, or from the folder and optional file extras
 * that showNotesEditor puts, creating a temporary .txt file for a new note. While mShowSave is
 * false, onResume attaches watchers that rewrite the file on every body change and rename it on
 * every title change, so there is no separate save step. A new note whose title was never typed is
 * deleted in onDestroy.
 */
package ta.smestorageg.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.londatiga.android.QuickAction;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.Utils;

public class NotesEditor extends BaseActivity {

	protected EditText mText, mTitle;
	
	/**
	 * True once the note has a name worth keeping: set for an opened existing file and on any
	 * title edit; onDestroy deletes the note while it stays false.
	 */
	protected boolean mTitleEntered;
	
	
	
	private File mCurNoteFile, mCurDir;
	// a content Uri that is not a local file; edits are written back to it
	private Uri mCurUri;
	/**
	 * Intent extra keys shared by showNotesEditor and onInit.
	 */
	private static String TAG_CUR_FILE = "TAG_CUR_FILE";
	private static String TAG_CUR_FOLDER = "TAG_CUR_FOLDER";
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_editor);
		mText = (EditText) findViewById(R.id.note);
		mTitle = (EditText) findViewById(R.id.note_title);
		onInit();
		try{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}catch (Exception e) {
		}
	}
	
	/**
	 * Characters refused in a title, since the title becomes the file name.
	 */
	private static final char[] ILLEGAL_CHARACTERS = {
	    '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'
	};

	

	/**
	 * Rejects an empty name or one holding any refused character; for example my:note fails on the
	 * colon.
	 */
	protected boolean validateFileName(String fileName){
		if(fileName.length() == 0)return false;
		for(char k:ILLEGAL_CHARACTERS){
			if(fileName.indexOf(k) != -1)return false;
		}
		
		return true;
	}
	
	public void showInfo(String title, String msg) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(NotesEditor.this);
		  builder  .setTitle( title )
		  		   .setMessage( msg)                       
		           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });                    
		    AlertDialog alert = builder.create();
		    alert.show();
	}
	
	protected void onInit(){
		Uri data = getIntent().getData();
		if(data != null){
			// ACTION_EDIT of a text Uri (file browsers, MainActivity) carries no extras. Content
			// that is not a local file gets a working copy in the cache, and edits are written
			// to the Uri.
			mCurNoteFile = FileUtils.fileFromUri(data);
			// Needed only for a copy of non-file content; for a local file it is replaced by the
			// file's own folder below.
			mCurDir = new File(getCacheDir(), "edit");
			try{
				if(mCurNoteFile == null){
					mCurUri = data;
					mCurNoteFile = new File(mCurDir, Utils.getUriName(getContentResolver(), data));
					InputStream in = getContentResolver().openInputStream(data);
					try{
						FileUtils.saveAs(mCurDir.getPath(), mCurNoteFile.getName(), in);
					}finally{
						in.close();
					}
				}
				// Both cases leave mCurDir as the folder that holds the note file.
				mCurDir = mCurNoteFile.getParentFile();
			}catch (Exception e) {
				showErr(getString(R.string.error_title), e);
			}
		}else{
			// Otherwise the intent must carry extras. showNotesEditor always puts the folder there,
			// and the file only for an existing note.
			mCurNoteFile = (File) getIntent().getExtras().get(TAG_CUR_FILE);
			mCurDir = (File) getIntent().getExtras().get(TAG_CUR_FOLDER);
		}
		
		try{
			// Without a file a new empty .txt note is created in mCurDir with a generated name;
			// mTitleEntered stays false, so it is deleted on exit unless a title is typed.
			if(mCurNoteFile == null){
				mCurNoteFile = File.createTempFile("note", ".txt", mCurDir);
			}else{
				// The title shown is the name up to its last dot, so shopping.list.txt shows as
				// shopping.list and a name without a dot is shown whole.
				String m = mCurNoteFile.getName();
				int idx = m.lastIndexOf(".");
				if(idx != -1){
					m = m.substring(0, idx);
				}
				// These values are set before onResume attaches the watchers, so loading neither
				// rewrites nor renames the file.
				mTitle.setTextKeepState(m);
				mTitleEntered = true;
				m=FileUtils.readTextFile(mCurNoteFile);
				mText.setTextKeepState(m);
				
				// a binary file is shown but not rewritten as text
				if(!isText(mCurNoteFile))mText.setEnabled(false);
			}
		}catch (Exception e) {
		}
		
		
	}
	
	/**
	 * Read by showQuickAction for the save and discard entries and by onResume, where true keeps
	 * the auto-writing watchers off.
	 */
	protected boolean mShowSave;
	
	
	protected boolean mHasChanged;

	@Override
	protected void onResume() {
		super.onResume();
		// Only in auto-write mode; with mShowSave true this method attaches no watchers.
		if(!mShowSave){
			// removed first so that each resume leaves exactly one of each watcher
			mText.removeTextChangedListener(mContentChangeWatcher);
			mTitle.removeTextChangedListener(mTitleChangeWatcher);
			mText.addTextChangedListener(mContentChangeWatcher);
			mTitle.addTextChangedListener(mTitleChangeWatcher);
		}
	}


	protected static final int DISCARD_ID = 2;
	protected static final int DELETE_ID = 3;
	protected static final int SAVE_ID = 4;
	
	@Override
	protected void showQuickAction(View anchorView) {
		if(anchorView == null)return;
		QuickAction action = new QuickAction(NotesEditor.this);
		
		action.addActionItem(makeItem(DELETE_ID, R.string.menu_delete, R.drawable.ic_menu_delete));
		if(mShowSave)action.addActionItem(makeItem(SAVE_ID, R.string.Save, R.drawable.ic_menu_save));
		if(mShowSave)action.addActionItem(makeItem(DISCARD_ID, R.string.Discardnotechanges, R.drawable.ic_menu_delete));
		
		action.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	        @Override
	        public void onItemClick(QuickAction source, int pos, int actionId) {
	            switch (actionId) {
	            case DELETE_ID:
	            	showConfirm(true);
	                break;
	            case DISCARD_ID:
	            	showConfirm(false);
	                break;
	            case SAVE_ID:
	            	// The activity closes with RESULT_OK only if saveNote reports success; this
	            	// class's saveNote always does.
	            	if(saveNote()){
	            		setResult(RESULT_OK);
						finish();
					}
	                break;
	            }
	        }
	    });
	    action.show(anchorView);
	}
	
	protected boolean deleteNote(){
		boolean status = false;
		try {
			mCurNoteFile.delete();
		}catch (Exception e) {
			showErr( getString(R.string.error_title), e) ;
		}
		
		return status;
	}
	
	protected boolean saveNote(){
		return true;
	}
	
	/**
	 * Asks before acting: confirming a delete removes the file and finishes with RESULT_OK,
	 * confirming a discard finishes with RESULT_CANCELED and leaves the file alone; No only closes
	 * the dialog.
	 */
	void showConfirm(final boolean delete){
		AlertDialog.Builder builder = new AlertDialog.Builder(NotesEditor.this);
		
		if(delete){
			builder.setTitle( R.string.DeleteNoteConfirm);
		}else{
			builder.setTitle( R.string.Discardnotechanges);
		}
		  		 
		builder.setMessage( R.string.Areyousure)                       
           .setPositiveButton(R.string.ui_yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               	dialog.dismiss();
           
               	if(delete){
               		deleteNote();
               		setResult(RESULT_OK);
                	finish();
               	}else{
               		setResult(Activity.RESULT_CANCELED);
                	finish();
               	}
               }
           }).setNegativeButton(R.string.ui_no, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               	dialog.dismiss();
               }
           });    
		
		 
		    AlertDialog alert = builder.create();
		    alert.show();
	}
	
	/**
	 * The note file is stored under TAG_CUR_FILE. Passing null opens a new note in curDir.
	 */
	public static void showNotesEditor(Activity ctx, File curDir, File noteFile, int requestCode){
		// The result reaches ctx through startActivityForResult with requestCode; File extras
		// travel as Serializable.
		Intent intent = new Intent(ctx, NotesEditor.class);
		intent.putExtra(TAG_CUR_FOLDER, curDir);
		if(noteFile != null){
			intent.putExtra(TAG_CUR_FILE, noteFile);
		}
		
		ctx.startActivityForResult(intent,  requestCode);
	}
	
	/**
	 * Called with the whole body on every change, so the file mirrors the field rather than
	 * receiving deltas; errors go to an untitled error dialog.
	 */
	void writeToCurNote(String text){
		try {
			// Opening with append false (mode "wt" for a content Uri) truncates the file, so it
			// holds exactly the current text in the platform default charset.
			OutputStream out = mCurUri != null ? getContentResolver().openOutputStream(mCurUri, "wt")
					: new FileOutputStream(mCurNoteFile, false);
			try {
				out.write(text.getBytes());
			} finally {
				out.close();
			}
		} catch (Exception e) {
			showErr("", e);
		}
	}

	 protected TextWatcher mContentChangeWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			writeToCurNote(s.toString());
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			mHasChanged = true;
		}
	};
	
	/**
	 * Runs on each title keystroke, so the file follows the title as it is typed; typing a refused
	 * character shows the dialog at that keystroke.
	 */
	void renameFile(String newName){
		
		// the title is checked before ".txt" is added, so an empty title is refused
		if(!validateFileName(newName)){
			showInfo(getString(R.string.error_title),
					getString(R.string.Pleaseprovidevalidtitle));
			return;
		}
		
		newName = newName + ".txt";
		// An unchanged name does nothing, e.g. title notes when the file is already notes.txt.
		if(mCurNoteFile.getName().equals(newName))return;
		
		try{
			File newLoc = new File(mCurNoteFile.getParent(), newName);
			// a title of another note (also one passed while typing) leaves both notes as they are
			if(newLoc.exists() || !mCurNoteFile.renameTo(newLoc)){
				showInfo(getString(R.string.error_title),
						getString(R.string.Pleaseprovidevalidtitle));
				return;
			}
			// Only after a successful rename does the editor point at the new file, so later
			// writes go there; with a content Uri set, writes still go to the Uri whatever the
			// cache copy is called.
			mCurNoteFile = newLoc;
		}catch (Exception e) {
		}
	}
	
	/**
	 * Any title edit marks the title as entered, even if the rename is then refused.
	 */
	protected TextWatcher mTitleChangeWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			mTitleEntered = true;
			
			renameFile( s.toString() );
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			mHasChanged = true;
		}
	};

	
	// Treats the file as binary when non-text characters exceed 20% of the text ones in the first 1 KB.
	boolean isText(File f){
		try{
			
			   int size = 1024;
			   byte[] buf = new byte[size];
			// Files under 16 bytes count as text without being read.
			if(f.length() < 16){
				return true;
			}
		
			FileInputStream fis = new FileInputStream(f);

		    
			 size = fis.read(buf);
			
			fis.close();

			// The bytes decode with the platform default charset, the same one writeToCurNote
			// encodes with.
			char[] ch = new String(buf,0,size).toCharArray();
			
			double textCount = 0;
			double nontTextCount = 0;
			
			for(int xi = 0; xi < ch.length; xi++){

				if(Character.isLetter(ch[xi])){
					textCount ++;
				}else if(Character.isSpaceChar(ch[xi])){
					textCount ++;
				}else if(Character.isDigit(ch[xi])){
					textCount ++;
				}else if(Character.isWhitespace(ch[xi])){
					textCount ++;
				}else if(ch[xi]=='\n'){
					textCount ++;
				}else if(ch[xi]=='\r'){
					textCount ++;
				}else if(ch[xi]=='\t'){
					textCount ++;
				}else{
					nontTextCount ++;
				}
			}
			// Example: 850 text and 150 other characters give about 17.6 and pass as text; 800 and
			// 200 give 25 and mark the file binary. Any exception also returns true.
			if((nontTextCount / textCount) * 100 > 20){
				return false;
			}
			
		}catch (Exception e) {
		}
		return true;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// A new note whose title was never typed is removed here, even if body text was written to
		// it.
		if(!mTitleEntered){
			deleteNote();
		}
	}
	
	public static class LinedEditText extends AppCompatEditText {
		  protected Rect mRect = new Rect();
		  protected Paint mPaint = new Paint();

		  public LinedEditText(Context context, AttributeSet attrs) {
		    super(context, attrs);

		    mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setColor(0x800094e3);
		  }

		  @Override
		  protected void onDraw(Canvas canvas) {
		    int count = getLineCount();
		    Rect r = mRect;
		    Paint paint = mPaint;

		    // getLineBounds fills r with the line's box and returns its baseline; the rule goes
		    // one pixel below it, drawn before super.onDraw so the text paints over it.
		    for (int i = 0; i < count; i++) {
		      int baseline = getLineBounds(i, r);

		      canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
		    }

		    super.onDraw(canvas);
		  }
	}


}
