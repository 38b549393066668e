/*
 * Shows the files on the server clipboard as a list and offers actions on one selected file or on
 * all of them through a QuickAction popup. doDataLoad fills mFiles from
 * ServerCalls.getClipboardFiles, getItems turns it into name-sorted list items and clears
 * mSelected, and setSelected records the tapped entry, which the popup handlers read. Remove, move
 * and mail-links calls run on new threads and report back through mHandler or the *T helpers.
 * Moves first open CloudsFileExplorer and continue in onActivityResult. Sharing fetches
 * organisation options with a ServerCallTask; its reply in onTaskFinished opens the share dialog,
 * whose OK button starts a second task for the link.
 */
package ta.smestorageg.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.londatiga.android.QuickAction;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCallTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SortCriteriaEnum;
import ta.smestorageg.utils.UiUtils;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;

public class CloudClipBoardForm extends GenericServerListForm {
	
	
	static final int ACTION_DLG = 99;
	/**
	 * Request codes passed to startActivityForResult when opening CloudsFileExplorer;
	 * onActivityResult compares against them to choose a single-file or all-files move.
	 */
	static final int REQUEST_MOVE_FILE = 113;
	static final int REQUEST_MOVE_FILES = 114;
	static final int REQUEST_TRASH = 123;
	
	/**
	 * Action ids given to popup items through makeItem and switched on in the popup listeners.
	 */
	static final int MENU_ITEM_SEND_LINK = 1;
	static final int MENU_ITEM_MAIL_LINKS = 2;
	static final int MENU_ITEM_REMOVE = 3;
	static final int MENU_ITEM_MOVE = 4;
	static final int MENU_ITEMS_MOVE = 5;
	static final int MENU_ITEM_BROWSER = 13;
	static final int MENU_ITEM_DOWNLOAD = 14;
	static final int MENU_ITEM_DOWNLOAD_AND_VIEW = 15;
	
	
	
	
	
	/**
	 * Files from the last doDataLoad; null until the first load finishes. setSelected indexes it
	 * directly by the list position it receives, and the all-files actions iterate over it.
	 */
	CloudFileInfo[] mFiles;
	/**
	 * Entry chosen last, or null. getItems and onNothingSelected clear it, and the per-file popup
	 * items are offered only while it is set.
	 */
	CloudFileInfo mSelected;
	/**
	 * Copied from mSelected when the explorer is opened, so the result in onActivityResult moves
	 * the file chosen at that moment even if mSelected changes meanwhile.
	 */
	CloudFileInfo mMoveSelection;
	/**
	 * Organisation sharing options, cached after the first fetch; while set, getUserhsaring opens
	 * the dialog without another server call.
	 */
	OrgSharingOptions mOrgShareOptions;
	
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle icicle) {
    	super.onCreate(icicle);
    	// Shows the up arrow in the action bar.
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    }
    
	@Override
	void setSelected(final int index) {
		// No bounds check: the index must be a valid position in mFiles.
		mSelected = mFiles[index];
	}
	
	@Override
	protected String getPageTitle() {
		return getString(R.string.clipboard);
	}

	@Override
    public void onItemClick(final AdapterView a, final View v, final int index, final long id) {
		super.onItemClick(a, v, index, id);
		// The popup is built from mSelected and mFiles as they stand at this moment.
		showQuickAction(v);
	}
	
	@Override
	public boolean onItemLongClick(final AdapterView a, final View v, final int index, final long id) {
		super.onItemLongClick(a, v, index, id);
		showQuickAction(v);
		return true; //consume event.
	}
	
	@Override
	ListItem[] getItems() {
		// The list is rebuilt, so any earlier selection is dropped rather than left pointing at an
		// entry that may be gone.
		mSelected = null;
		// Items are sorted by name; isLib() and the final true are passed through to UiUtils
		// unchanged.
		return UiUtils.getFilesItems(mFiles, SortCriteriaEnum.SORT_BY_NAME, isLib(), true);
	}
	
	void remove(final String id) {
		// Removal is a network call, so it runs off the UI thread. If it throws, the error is shown
		// and the list is not reloaded.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ServerCalls.removeFilesFromClipboard(getSettings(), id);
					// Runs only if the removal call returned without throwing.
					refershListFromThread();
				} catch (Exception e) {
					showErrT(getString(R.string.error_title), e);
				}
			}
		}).start();
	}
	
	public void refershListFromThread() {
		// Posted through mHandler because remove calls this from a worker thread.
		mHandler.post(new Runnable() {
			public void run() {
				// reopen the clipboard form to show the refreshed list
				Intent i = new Intent(CloudClipBoardForm.this, CloudClipBoardForm.class);
            	startActivityForResult(i, 112);
            	// Finishing after starting the new instance leaves only the freshly loaded form on
            	// the back stack.
            	finish();
			}
		});
	}
	
	
	
	@Override
	void doDataLoad() throws Exception {
		// Any exception propagates to the caller; mFiles keeps its old value in that case.
		mFiles = ServerCalls.getClipboardFiles(getSettings(), false);
	}
	

	@Override
    public void onItemSelected(final AdapterView parent, final View v, final int position, final long id) {
		setSelected(position);
	}

	@Override
    public void onNothingSelected(final AdapterView parent) {
		mSelected = null;
	}
	
	void showSendLinkDlg() {
		// The wait indicator is closed by closeWaitDirect inside the runnable posted after the
		// text is built.
		showWait();
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					StringBuilder sb = new StringBuilder();
	    		
			    	sb.append(getString(R.string.Thefollowingfileshave));
			    	sb.append(" \n");
			    	
			    	// With a single non-directory file selected, only its link is listed.
			    	// Otherwise, including when a directory is selected, every file in mFiles is
			    	// listed, and the last getFileURL argument is true instead of false.
			    	if (mSelected != null && !mSelected.isDirectory()) {
						String name = mSelected.getFileName();
						String url = ServerCalls.getFileURL(getSettings(), mSelected.getID(), null, null, false);
    					
						sb.append(name);
						sb.append(":\t");
						sb.append(url);
						sb.append("\n");
			    		
		    		} else {
		    			// mFiles is non-null and non-empty here when this runs from the popup,
		    			// because the mail-links item is added only in that case.
		    			for (int i = 0; i < mFiles.length; i++) {
							String name = mFiles[i].getFileName();
							String url = ServerCalls.getFileURL(getSettings(), mFiles[i].getID(), null, null, true);
	    					
							sb.append(name);
							sb.append(":\t");
							sb.append(url);
							sb.append("\n");
						}
		    		}
					sb.append(" \n");
					sb.append("\n" + getString(R.string.Filessharedwithyouby));
					sb.append(" " + getString(R.string.app_name));
					sb.append(" " + getString(R.string.forAndroid) + "\n");
					// The footer ends with the server address followed by a fixed query string.
					sb.append(getSettings().getSrvAdr() + "?p=static&page=Android");
					
					String usr = getSettings().getUserName();
		    	    // Without this, a null name would make the subject end in the text "null"
		    	    // through string concatenation.
		    	    if (usr == null) {
		    	    	usr = "";
		    	    }
		    	    
					final String subject = getString(R.string.Filessharedwithyouby) + " " + usr;
					final String msg = sb.toString();
					// Mail is composed on the UI thread; failures there use showErr, while
					// failures while building the text use showErrT from the worker.
					mHandler.post(new Runnable() {
			    	    @Override
			    	    public void run() {
			    	    	closeWaitDirect();
			    	    	try {
			    	    		Utils.sendMail(CloudClipBoardForm.this, subject, msg);
			    	    		
			    	    	} catch (Exception ex) {
			    	    		showErr(getString(R.string.UnabletosendeMail), ex);
			    	    	}
			    	    }
			    	 });
				} catch (Exception e) {
					showErrT(getString(R.string.UnabletosendeMail), e);
				}

			}
		}).start();
		
		
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// If mMoveSelection is null, control falls to the second check, which cannot match this
		// request code, so nothing happens.
		if (requestCode == REQUEST_MOVE_FILE && resultCode == RESULT_OK) {
			if (mMoveSelection != null) {
				String file_id = mMoveSelection.getID();
				// The explorer returns the chosen destination folder id under DIR_ID_TAG.
				String new_parent_id = data.getStringExtra(CloudsFileExplorer.DIR_ID_TAG);
				
				doMove(file_id, new_parent_id);
				return;
			} 
		}
		
		if (requestCode == REQUEST_MOVE_FILES && resultCode == RESULT_OK) {
			String new_parent_id = data.getStringExtra(CloudsFileExplorer.DIR_ID_TAG);
			doMoveAll(new_parent_id);
		}
	}
	
	void doMove(final String file_id, final String remote_dir_id) {
		showWait();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The single id is wrapped in an array so the same doMoveFiles call serves one
					// file or many.
					String[] ids = new String[] {file_id};

					ServerCalls.doMoveFiles(getSettings(), ids, remote_dir_id);
					showInfoT(getString(R.string.YourFileshavebeenscheduled));
				} catch (Exception e) {
					// On failure the wait indicator is closed before the error is shown.
					closeWaitT();
					showErrT(getString(R.string.error_title), e);
				}

			}
		}).start();
	}


	void doMoveAll(final String remote_dir_id) {
		showWait();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Ids follow mFiles order; mFiles is read from this worker thread.
					String[] ids = new String[mFiles.length];
					for (int i = 0; i < ids.length; i++) {
						ids[i] = mFiles[i].getID();
					}
					
					ServerCalls.doMoveFiles(getSettings(), ids, remote_dir_id);
					showInfoT(getString(R.string.YourFileshavebeenscheduled));
				} catch (Exception e) {
					closeWaitT();
					showErrT(getString(R.string.error_title), e);
				}

			}
		}).start();
	}


	@Override
	protected void showQuickAction(final View v) {
		// Without an anchor view there is nothing to show the popup against.
		if (v == null) {
			return;
		}
    	QuickAction qa = new QuickAction(this);
    	// Per-file actions are added only when a file is selected, which is why their handlers
    	// below can call mSelected without a null check.
    	if (mSelected != null) {
			qa.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));
			qa.addActionItem(makeItem(MENU_ITEM_MOVE, R.string.CopyTo, R.drawable.ic_menu_copy_to));
			qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD, R.string.Download, R.drawable.ic_menu_download));
			qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD_AND_VIEW, R.string.DownloadandView, R.drawable.ic_menu_download_view));
			qa.addActionItem(makeItem(MENU_ITEM_BROWSER, R.string.ViewInBrowser, R.drawable.ic_menu_open));
			qa.addActionItem(makeItem(MENU_ITEM_SEND_LINK, R.string.GetURL, R.drawable.ic_menu_tinyurl));
		}
    	
    	
    	// All-files actions are added only for a non-empty list, so showSendLinkDlg and doMoveAll
    	// always have files to work on when started from here.
    	if (mFiles != null && mFiles.length > 0) {
			qa.addActionItem(makeItem(MENU_ITEMS_MOVE, R.string.CopyAllTo, R.drawable.ic_menu_copy_all_to));
			qa.addActionItem(makeItem(MENU_ITEM_MAIL_LINKS, R.string.SendLink, R.drawable.ic_menu_filebox_email));
    	}
    	
    	if (hasFeature(R.string.HasHelp)) {
    		// 110: help menu item
        	qa.addActionItem(makeItem(110, R.string.Help, R.drawable.ic_menu_help));
    	}
    	
	    qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	    	@Override
	        public void onItemClick(final QuickAction source, final int i, final int ActionId) {
	    		switch (ActionId) {
	    			case MENU_ITEM_SEND_LINK:
	    				if (mSelected != null) {
	    					getUserhsaring(mSelected);
	    				}
	    				break;
	    				
	    			case MENU_ITEM_MAIL_LINKS:
	    				showSendLinkDlg();
	    				break;
	    				
	    			case MENU_ITEM_REMOVE:
	    				remove(mSelected.getID());
	    				break;
	    				
	    			case MENU_ITEM_MOVE:
	    				mMoveSelection = mSelected;
	    				Intent im = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
	        			im.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_MOVE_FILE);
	        			startActivityForResult(im, REQUEST_MOVE_FILE);
	    				break;
	    				
	    			case MENU_ITEMS_MOVE:
	    				// doMoveAll uses every entry of mFiles, not mMoveSelection.
	    				mMoveSelection = mSelected;
	    				Intent imAll = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
	        			imAll.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_MOVE_FILES);
	        			startActivityForResult(imAll, REQUEST_MOVE_FILES);
	    				break;
	    				
	    			case MENU_ITEM_BROWSER:
	    				Utils.showFileInBrowser(CloudClipBoardForm.this, mSelected.getID());
	    				break;
	    				
	    			case MENU_ITEM_DOWNLOAD:
	    				try {
	    					UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, false);
						} catch (Exception e) {
							showErr(getString(R.string.error_title), e);
						}
	    				break;
	    				
	    			case MENU_ITEM_DOWNLOAD_AND_VIEW:
	    				try {
	    					UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, true);
						} catch (Exception e) {
							showErr(getString(R.string.error_title), e);
						}
	    				break;
	    			case 110:
	    				showHelp();
	    				break;
	    		}
	            
	        }
	    }); 
	    
	    // The popup is anchored to the tapped list row.
	    qa.show(v);
    	
	}

	
	
	
	/**
	 * A smaller popup with the four per-file actions only and no all-files or help items. Its
	 * listener repeats the full switch of showQuickAction, so the extra cases are never reached
	 * from the items this method adds.
	 */
	protected void showFileAction(View v) {
		if (v == null) {
			return;
		}
    	QuickAction qa = new QuickAction(this);
    	if (mSelected != null) {
			qa.addActionItem(makeItem(MENU_ITEM_REMOVE, R.string.Remove, R.drawable.ic_menu_delete));
			qa.addActionItem(makeItem(MENU_ITEM_MOVE, R.string.CopyTo, R.drawable.ic_menu_copy_to));
			qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD, R.string.Download, R.drawable.ic_menu_download));
			qa.addActionItem(makeItem(MENU_ITEM_DOWNLOAD_AND_VIEW, R.string.DownloadandView, R.drawable.ic_menu_download_view));
		}
    	
	    qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	    	@Override
	        public void onItemClick(final QuickAction source, final int i, final int ActionId) {
	    		switch (ActionId) {
	    			case MENU_ITEM_SEND_LINK:
	    				getUserhsaring(mSelected);
	    				break;
	    				
	    			case MENU_ITEM_REMOVE:
	    				remove(mSelected.getID());
	    				break;
	    				
	    			case MENU_ITEM_MOVE:
	    				mMoveSelection = mSelected;
	    				Intent im = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
	        			im.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_MOVE_FILE);
	        			startActivityForResult(im, REQUEST_MOVE_FILE);
	    				break;
	    				
	    			case MENU_ITEMS_MOVE:
	    				mMoveSelection = mSelected;
	    				Intent imAll = new Intent(CloudClipBoardForm.this, CloudsFileExplorer.class);
	        			imAll.putExtra(CloudsFileExplorer.REQUEST_TAG, REQUEST_MOVE_FILES);
	        			startActivityForResult(imAll, REQUEST_MOVE_FILES);
	    				break;
	    				
	    			case MENU_ITEM_BROWSER:
	    				Utils.showFileInBrowser(CloudClipBoardForm.this, mSelected.getID());
	    				break;
	    				
	    			case MENU_ITEM_DOWNLOAD:
	    				try {
	    					UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, false);
						} catch (Exception e) {
							showErr(getString(R.string.error_title), e);
						}
	    				break;
	    				
	    			case MENU_ITEM_DOWNLOAD_AND_VIEW:
	    				try {
	    					UiUtils.doDownLoad(CloudClipBoardForm.this, mSelected, true);
						} catch (Exception e) {
							showErr(getString(R.string.error_title), e);
						}
	    				break;
	    			case 110:
	    				showHelp();
	    				break;
	    		}
	            
	        }
	    }); 
	    
	    qa.show(v);
		
	}
	

	/**
	 * Builds the share dialog from get_url_dlg, shaped by the organisation options. values and
	 * errors hold eight slots (0 name, 1 reason, 2 mail, 3 days, 4 hours, 5 minutes, 6 password, 7
	 * password again); both are null on first display and filled on a retry, and selectedIndex is
	 * -1 unless a spinner position is to be restored.
	 */
	public void displayGetURLDlgEx(final CloudFileInfo file, final OrgSharingOptions orgShareOptions, 
			    final String[] values, final String[] errors, final int selectedIndex) {
	    
    	LayoutInflater factory = LayoutInflater.from(this);
        final View dlgView = factory.inflate(R.layout.get_url_dlg, null);
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        
        TextView fld = (TextView) dlgView.findViewById(R.id.passRequiredFld);
        // The message field and its label are always hidden in this dialog.
        View tmp = dlgView.findViewById(R.id.msgFld);
        tmp.setVisibility(View.GONE);
        
        tmp = dlgView.findViewById(R.id.msgLbl);
        tmp.setVisibility(View.GONE);
        
        // A password is optional only for a file when the organisation does not require one;
        // folders always require it.
        if (!file.isDirectory() && !orgShareOptions.isPassRequireToShare()) {
        	fld.setText(R.string.password_optional);
        } else if (file.isDirectory()) {
        	fld.setText(R.string.password_required_folder);
        } else {
        	fld.setText(R.string.password_required_file);
        }
        
        
        
        final EditText daysFld = (EditText) dlgView.findViewById(R.id.share_exp_days_fld);
        final EditText hoursFld = (EditText) dlgView.findViewById(R.id.share_exp_hours_fld);
        final EditText minsFld = (EditText) dlgView.findViewById(R.id.share_exp_min_fld);
        final CheckBox sendLinkCB = (CheckBox) dlgView.findViewById(R.id.send_mail);
        // When the organisation fixes the expiry, the three fields show its values and are locked
        // through setExpFiled.
        if (orgShareOptions.isExpValueSet()) {
        	TextView expiresLbl = (TextView) dlgView.findViewById(R.id.expiresLbl);
        	expiresLbl.setText(R.string.exp_set);
        	
        	setExpFiled(daysFld, orgShareOptions.getExpDays());
        	setExpFiled(hoursFld, orgShareOptions.getExpHours());
        	setExpFiled(minsFld, orgShareOptions.getExpMins());
	        	
        	
        }
        
        // Fields the organisation does not require are hidden; the OK handler reads their
        // visibility to decide whether to validate and send them.
        if (!orgShareOptions.isShareNameRequired()) {
        	dlgView.findViewById(R.id.nameLbl).setVisibility(View.GONE);
        	dlgView.findViewById(R.id.nameFld).setVisibility(View.GONE);
        	dlgView.findViewById(R.id.asterixName).setVisibility(View.GONE);
        }
        
        if (!orgShareOptions.isShareReasonRequired()) {
        	dlgView.findViewById(R.id.reasonLbl).setVisibility(View.GONE);
        	dlgView.findViewById(R.id.reasonFld).setVisibility(View.GONE);
        	dlgView.findViewById(R.id.asterixReason).setVisibility(View.GONE);
        }
        
        if (!orgShareOptions.isShareeMailRequired()) {
        	dlgView.findViewById(R.id.mailLbl).setVisibility(View.GONE);
        	dlgView.findViewById(R.id.mailFld).setVisibility(View.GONE);
        	dlgView.findViewById(R.id.asterixEmail).setVisibility(View.GONE);
        }
        
        final Spinner downloadsSpinner = (Spinner) dlgView.findViewById(R.id.spinerDownloads);
        int presetDownloads = orgShareOptions.getPresetDownloads();
        if (presetDownloads != 0) {
        	int i = 0;
        	int maxIndex = downloadsSpinner.getAdapter().getCount();
        	// For a preset of 7 with 5 spinner entries, i becomes 3 and position 4, the last, is
        	// selected.
        	if (presetDownloads >= maxIndex) {
        		i = maxIndex - 2;
        	} else {
        		i = presetDownloads - 1;
        	}
        	// An organisation preset of N downloads selects spinner position N, at most the last
        	// one; for a preset of 3, i becomes 2 and position 3 is shown. The spinner is then
        	// disabled so the preset cannot be changed.
        	downloadsSpinner.setSelection(i + 1);
        	downloadsSpinner.setEnabled(false);
        	
        	TextView tv = (TextView) dlgView.findViewById(R.id.fldDownoloadsPreset);
        	tv.setText(R.string.PreSetByOrg);
        	
        }
        
        // Both arrays must be non-null and have at least eight slots, as built by the OK handler.
        if (values != null && errors != null) {
    		if (values[0] != null) {
    			((EditText) dlgView.findViewById(R.id.nameFld)).setText(values[0]);
    		}
        	
    		if (errors[0] != null) {
    			((EditText) dlgView.findViewById(R.id.nameFld)).setError(errors[0]);
    		}

    		if (values[1] != null) {
    			((EditText) dlgView.findViewById(R.id.reasonFld)).setText(values[1]);
    		}
        	
    		if (errors[1] != null) {
    			((EditText) dlgView.findViewById(R.id.reasonFld)).setError(errors[1]);
    		}
    		
    		if (values[2] != null) {
    			((EditText) dlgView.findViewById(R.id.mailFld)).setText(values[2]);
    		}
        	
    		if (errors[2] != null) {
    			((EditText) dlgView.findViewById(R.id.mailFld)).setError(errors[2]);
    		}

    		if (values[3] != null) {
    			daysFld.setText(values[3]);
    		}

    		if (values[4] != null) {
    			hoursFld.setText(values[4]);
    		}

    		if (values[5] != null) {
    			minsFld.setText(values[5]);
    		}
    		
    		
    		if (values[6] != null) {
    			((EditText) dlgView.findViewById(R.id.passFld)).setText(values[6]);
    		}
        	
    		if (errors[6] != null) {
    			((EditText) dlgView.findViewById(R.id.passFld)).setError(errors[6]);
    		}

    		if (values[7] != null) {
    			((EditText) dlgView.findViewById(R.id.passReFld)).setText(values[7]);
    		}
    		
    		if (errors[7] != null) {
    			((EditText) dlgView.findViewById(R.id.passReFld)).setError(errors[7]);
    		}

    		// A caller passes -1 to leave the spinner as set above. The retry after a validation
    		// error passes the download count chosen before it.
    		if (selectedIndex != -1) {
    			try {
    				// Any exception from setSelection is swallowed, which keeps the selection made
    				// above.
    				downloadsSpinner.setSelection(selectedIndex);
    			} catch (Exception e) {
    				
    			}
    		}
        }
        
        dialog.setPositiveButton(R.string.ui_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				//validate.
				String daysStr = daysFld.getText().toString();
				String hoursStr = hoursFld.getText().toString();
				String minStr = minsFld.getText().toString();
				String pass = ((EditText) dlgView.findViewById(R.id.passFld)).getText().toString();
				String reTypePass = ((EditText) dlgView.findViewById(R.id.passReFld)).getText().toString();
				// Eight slots, matching the indexes that displayGetURLDlgEx restores.
				String[] errors =  new String[8];

				
				int selectedIndex = downloadsSpinner.getSelectedItemPosition();
				// A position of -1, meaning nothing is selected, is sent as 0.
				if (selectedIndex == -1) {
					selectedIndex = 0;
				}
				
				//validate paramaters
				if (file.isDirectory() || orgShareOptions.isPassRequireToShare()) {
					if (pass.length() == 0 || !pass.equals(reTypePass)) {
						dialog.dismiss();
						errors[6] = getString(R.string.password_required_err);
					}
				}
				
				String name = null;
				if (dlgView.findViewById(R.id.nameFld).getVisibility() == View.VISIBLE) {
					name = ((EditText) dlgView.findViewById(R.id.nameFld)).getText().toString();
					// The empty-name error uses the same message string as the password check.
					if (name.length() < 1) {
						dialog.dismiss();
						errors[0] = getString(R.string.password_required_err);
					}
				}
				
				String reason = null;
				if (dlgView.findViewById(R.id.reasonFld).getVisibility() == View.VISIBLE) {
					reason = ((EditText) dlgView.findViewById(R.id.reasonFld)).getText().toString();
					if (reason.length() == 0) {
						dialog.dismiss();
						errors[1] = getString(R.string.password_required_err);
					}
				}

				String mailStr = null;
				if (dlgView.findViewById(R.id.mailFld).getVisibility() == View.VISIBLE) {
					mailStr = ((EditText) dlgView.findViewById(R.id.mailFld)).getText().toString();
					// The address must be non-empty and accepted by Utils.isValidMail.
					if (mailStr == null || mailStr.length() == 0 || !Utils.isValidMail(mailStr)) {
						dialog.dismiss();
						errors[2] = getString(R.string.RecipientemailRequired);
					}
				}
				
				
				// Any non-null slot counts as a failure.
				boolean hasError = false;
				for (int i = 0; i < errors.length; i++) {
					if (errors[i] != null) {
						hasError = true;
						break;
					}
				}
				
				// When any field failed, a fresh dialog is built with the entered values and their
				// messages. The method returns before any server call. Changing the field order
				// means changing both this array and the values/errors block above.
				if (hasError) {
			    	
			    	String[] vals =  new String[errors.length];
			    	vals[0] = name;
			    	vals[1] = reason;
			    	vals[2] = mailStr;
			    	vals[3] = daysStr;
			    	vals[4] = hoursStr;
			    	vals[5] = minStr;
			    	vals[6] = pass;
			    	vals[7] = reTypePass;
			    	
			    	displayGetURLDlgEx(file, orgShareOptions, vals, errors, selectedIndex);
			    	return;
				}

				try {
					// The expiry strings, optional fields (null when hidden) and spinner position
					// go into the request URL. Building it happens on the UI thread; the request
					// itself runs in the ServerCallTask.
					String url = ServerCalls.getFileURLEx(getSettings(), file.getID(), pass, daysStr,
							hoursStr, minStr, true, name, reason, mailStr, selectedIndex);
					// The ids pick the branch in onTaskFinished that handles the reply.
					if (sendLinkCB.isChecked()) {
						// send the link by mail
						ServerCallTask task = new ServerCallTask(CloudClipBoardForm.this, CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL_WITH_LIN, null, url);
						task.execute();
					} else {
						// copy the link to the clipboard
						ServerCallTask task = new ServerCallTask(CloudClipBoardForm.this, CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL, null, url);
						task.execute();
					}
				} catch (Exception e) {
					showErr(getString(R.string.error_title), e);
				}
			}
        	
        });

        // Cancel does nothing beyond the dialog's own dismissal.
        dialog.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
        	
        }) ; 
        
        
        AlertDialog dlg = dialog.create();
        dlg.setTitle(R.string.Share);
        // The inflated layout becomes the dialog body after creation.
        dlg.setView(dlgView);
        dlg.show(); 
    }
	
	/**
	 * Shows an organisation-set value as decimal text and stops the user from editing or focusing
	 * the field.
	 */
	void setExpFiled(final EditText fld, final int value) {
    	fld.setEnabled(false);
    	fld.setClickable(false);
    	fld.setFocusable(false);
    	fld.setText(Integer.toString(value));
    	
    }
	
	/**
	 * Results from ServerCallTask are routed by the id given when the task was created, the explorer
	 * menu's id for the same request: MENU_ITEM_GET_TINYURL copies the link, MENU_ITEM_SHARE
	 * receives sharing options, MENU_ITEM_GET_TINYURL_WITH_LIN mails the link. Any task error is
	 * shown and stops further handling.
	 */
	@Override
	public void onTaskFinished(int id, Object data, XmlPullParser xpp, Exception e) {
		if (e != null) {
			showErr(getString(R.string.error_title), e);
			return;
		}
		
		switch (id) {
			case CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL: {
				// copy the returned link to the clipboard
				try {
					// Reads the link out of the server reply with the pull parser.
					String url = XmlPullParsing.getFileURL(xpp);
					// Uses the android.text ClipboardManager, whose setText stores plain text.
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(url);
					String msg = url + " " + getString(R.string.copiedtoclipboard);
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
				    alert.setMessage(msg);
					alert.show();
					break;
				} catch (Exception ex) {
					// Errors are shown with showErrT first, and with showErr only if that call
					// throws.
					try {
						showErrT(getString(R.string.error_title), ex);
					} catch (Exception ex2) {
						showErr(getString(R.string.error_title), ex2);
					}
				}
				break;
			}
			
			case CloudBrowserMenuHelper.MENU_ITEM_SHARE: {
				// organisation sharing options loaded
				try {
					// Cached so later share requests skip the options fetch.
					mOrgShareOptions = XmlPullParsing.getOrgSharingOptions(xpp);
					
					// For MENU_ITEM_SHARE, data is the CloudFileInfo passed to the task in getUserhsaring.
					displayGetURLDlgEx((CloudFileInfo) data, mOrgShareOptions, null, null, -1);
					break;
				} catch (Exception ex) {
					showErr(getString(R.string.error_title), ex);
				}
				break;
			}
		
			case CloudBrowserMenuHelper.MENU_ITEM_GET_TINYURL_WITH_LIN: {
				// send the returned link by mail
				try {
					String url = XmlPullParsing.getFileURL(xpp);
					// The link is mailed with an empty subject and the link alone as the body.
					Utils.sendMail(CloudClipBoardForm.this, "", url);
					
				} catch (Exception ex) {
					try {
						showErrT(getString(R.string.error_title), ex);
					} catch (Exception ex2) {
						showErr(getString(R.string.error_title), ex2);
					}
				}
				break;
			}
		}
	}
    
    void getUserhsaring(final CloudFileInfo file) {
    	// The first share request fetches the options asynchronously, and the dialog opens in
    	// onTaskFinished. The file travels as the task's data so it comes back there.
    	if (mOrgShareOptions == null) {
    		String url = ServerCalls.getUserInfo(getSettings());
        	ServerCallTask task = new ServerCallTask(CloudClipBoardForm.this, CloudBrowserMenuHelper.MENU_ITEM_SHARE, file, url);
        	task.execute();
    	} else {
    		displayGetURLDlgEx(file, mOrgShareOptions, null, null, -1);
    	}

    }

	@Override
	void getIntentData() {
		
	}

}
