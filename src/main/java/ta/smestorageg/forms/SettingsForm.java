/*
 * Edits app settings: PIN, SSL and EU server modes, notifications, cache, Wi-Fi only, and picture
 * auto-upload with a local and a server folder. Most checkboxes write to getSettings() at once
 * from their listeners. The PIN, the auto-upload flag, the server address and a typed local folder
 * are written only when Save passes validation. Folder pickers run as separate activities started
 * for a result, and onActivityResult dispatches on the request code (113 base folder,
 * REQ_LCOAL_IMG_FOLDER local pictures, 115 server folder) to update settings and fields.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.syncsex.DirPickerForm;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.UiUtils;

public class SettingsForm extends BaseActivity {

	CheckBox mPinCB, mWiFiOnlyCB, mPicAutoUploadCB;
	Button mSaveBtn, mPickFolderBtn,mPicUploadFolderBtn, mPickLocalFolderBtn;
	EditText mPinEdit, mFolderAdrFld,mPicUploadFolderFld, mLocalPicFld;
	/**
	 * Request code for the system folder picker started by selectFolder and matched in
	 * onActivityResult.
	 */
	final static int REQ_LCOAL_IMG_FOLDER=291;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPinCB = (CheckBox) findViewById(R.id.pinCB);
		mWiFiOnlyCB = (CheckBox) findViewById(R.id.wifiOnlyCB);
		mPicAutoUploadCB = (CheckBox) findViewById(R.id.enablePhotoUploadCB);
		mSaveBtn = (Button) findViewById(R.id.saveBtn);
		mPicUploadFolderBtn = (Button) findViewById(R.id.pickServerFolderBtn);
		mPickLocalFolderBtn = (Button) findViewById(R.id.pickLocalFolderBtn);
		
		mSaveBtn.setOnClickListener(this);
		mPicUploadFolderBtn.setOnClickListener(this);
		mPickLocalFolderBtn.setOnClickListener(this);

		mPickFolderBtn = (Button) findViewById(R.id.pickFolderBtn);
		mPickFolderBtn.setOnClickListener(this);
		mPinEdit = (EditText) findViewById(R.id.pinFld);
		mFolderAdrFld = (EditText) findViewById(R.id.folderAdrFld);
		mPicUploadFolderFld = (EditText) findViewById(R.id.srvPhtoFolderFld);
		mLocalPicFld = (EditText) findViewById(R.id.localPhtoFolderFld);
		
		// Settings getters may throw, so each field falls back to an error text instead of failing
		// onCreate.
		try {
			mFolderAdrFld.setText(getSettings().getBaseFolderPath());
		} catch (Exception e) {
			mFolderAdrFld.setText(R.string.Erroraccessingthefolder);
		}
	try {
			mPicUploadFolderFld.setText(getSettings().getPicUploadFolderPath());
		} catch (Exception e) {
			mPicUploadFolderFld.setText(R.string.Erroraccessingthefolder);
		}
		
		
		
		try {
			String path=getSettings().getLocalPicFolder();
			Uri uri=null;
			if ( path!= null && !path.startsWith("file://"))
			try {
				uri = Uri.parse(path);
			} catch (Exception e) {
			}
			if (uri!= null){
				mLocalPicFld.setText(uri.getPath());
			}
		} catch (Exception e) {
			mLocalPicFld.setText(R.string.Erroraccessingthefolder);
		}
		
		mPicAutoUploadCB.setChecked(getSettings().isPicUploadEnabled());

		CheckBox ssl = (CheckBox) findViewById(R.id.sslCB);
		ssl.setChecked(getSettings().isSSLModeOn());
		// SSL and EU mode change the server address, so each toggle saves the mode at once and
		// redisplays the address taken from settings.
		ssl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getSettings().setSSLMode(isChecked);
				((TextView) findViewById(R.id.srvAdrFld)).setText(getSettings()
						.getSrvAdr());
			}
		});

		CheckBox euSrv = (CheckBox) findViewById(R.id.euServerCB);
		euSrv.setChecked(getSettings().isEUModeOn());
		euSrv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getSettings().setEUMode(isChecked);
				((TextView) findViewById(R.id.srvAdrFld)).setText(getSettings()
						.getSrvAdr());
			}
		});

		// When isLib() is true the EU server option is hidden.
		if (isLib()) {
			euSrv.setVisibility(View.GONE);
		}
		CheckBox notifCont = (CheckBox) findViewById(R.id.notifCB);
		notifCont.setChecked(getSettings().hasNotifications());
		notifCont.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getSettings().enableNotifications(isChecked);
			}
		});

		CheckBox cacheCont = (CheckBox) findViewById(R.id.cacheCB);
		cacheCont.setChecked(getSettings().useCache());
		cacheCont.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getSettings().setUseCache( isChecked);
			}
		});
		
		 // Free accounts cannot turn auto-upload on: the box is unchecked again and a notice
		 // shows. Unchecking re-enters this listener with isChecked false, which passes silently.
		 // The choice itself is saved only on Save.
		 mPicAutoUploadCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked&&MainActivity.mIsFreeAccount){
					buttonView.setChecked(false);
					Toast.makeText(SettingsForm.this, R.string.featureonly,
							 Toast.LENGTH_LONG).show();
					return;
				}
				
				if (isChecked)
				Toast.makeText(SettingsForm.this, R.string.re_launch,
							 Toast.LENGTH_LONG).show();	
			}});
		 
		
		 // Wi-Fi only is saved as soon as it is toggled.
		 mWiFiOnlyCB.setChecked(getSettings().isOnWiFiOnly());
		 mWiFiOnlyCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					getSettings().setOnWiFiOnly(isChecked);
				}
			});

		((TextView) findViewById(R.id.srvAdrFld)).setText(getSettings()
				.getSrvAdr());

		// Shows the current cache size when the form opens.
		setCacheSize();

		findViewById(R.id.cleacrCacheBtn).setOnClickListener(this);

		setViewBg(mSaveBtn);
		setViewBg(mPickFolderBtn);
		setViewBg(mPicUploadFolderBtn);
		setViewBg(mPickLocalFolderBtn);
		setViewBg(findViewById(R.id.cleacrCacheBtn));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Returns false only when the PIN box is checked and the text is empty. An unchecked box
	 * clears the stored PIN by setting null, and any non-empty text is stored as the PIN.
	 */
	boolean handlePinSettings() {
		String pinTxt = mPinEdit.getText().toString();
		if (!mPinCB.isChecked()) {
			getSettings().setPinCode(null);
			return true;
		}

		if (pinTxt.length() == 0 ) {
			showErr(getString(R.string.Pinenteredisnotvalid), null);
			return false;
		}
		getSettings().setPinCode(pinTxt);
		return true;
	}

	@Override
	public int getLayoutXML() {
		return R.layout.settings_form;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A stored PIN is loaded back into the form on every resume. With no PIN, the box and the
		// field keep their current state.
		String pin = getSettings().getPinCode();
		if (pin != null) {
			mPinCB.setChecked(true);
			mPinEdit.setText(pin);
		}
	}

	public void onClick(View v) {

		// Save checks the PIN first, then requires both picture folders when auto-upload is
		// checked. Any failed check returns before the remaining settings are written, and the
		// form stays open.
		if (v == mSaveBtn) {
			if (!handlePinSettings())
				return;
			if(mPicAutoUploadCB.isChecked()  && mPicUploadFolderFld.getText().toString().length()==0){
				showErr(getString(R.string.PicautouploadWar), null);
				return;
			}
			if(mPicAutoUploadCB.isChecked()  && mLocalPicFld.getText().toString().length()==0){
				showErr(getString(R.string.PicautouploadWar), null);
				return;
			}
			
			
			getSettings().setPicAUtoUpload(mPicAutoUploadCB.isChecked());
			// The server address is saved exactly as the field shows it, including any change made
			// by the SSL or EU toggles.
			getSettings().setSrvAdr(
					((TextView) findViewById(R.id.srvAdrFld)).getText()
							.toString());
			String picSaveTo = mLocalPicFld.getText().toString();
			// The field is saved only if its text names a readable path. Otherwise the URI stored
			// earlier by the picker is kept.
			if (picSaveTo!=null  && ( new File(picSaveTo)).canRead() )
				getSettings().setLocalPicFolder(picSaveTo);
			// RESULT_OK tells the caller that the settings were saved.
			setResult(RESULT_OK);
			finish();

		} else if (v == mPickFolderBtn) {

			Intent i = new Intent(this, DirPickerForm.class);
			i.putExtra(DirPickerForm.TITLE_ONE_TAG,
					getString(R.string.Setselectedfolder));
			i.putExtra(DirPickerForm.TITLE_TWO_TAG,
					getString(R.string.Setcurrentfolder));
			startActivityForResult(i, 113);

		} else if (v == mPickLocalFolderBtn) {
			selectFolder(REQ_LCOAL_IMG_FOLDER);

		}else if(v == mPicUploadFolderBtn){
			// Free accounts get a notice instead of the server folder picker.
			if(MainActivity.mIsFreeAccount){
				Toast.makeText(this, R.string.featureonly,
						 Toast.LENGTH_LONG).show();
				return;
			}
			selectRemoteFolder();

		}else if (v.getId() == R.id.cleacrCacheBtn) {
			clearCache();
		}
	}

	/**
	 * Turns the picked URI into a File and makes it the base folder only if it is both readable
	 * and writable. Otherwise it returns silently and the field is unchanged. Errors from the
	 * conversion or from saving are shown and end the method.
	 */
	void setFolder(Intent data) {
		File d = null;
		try {
			d = FileUtils.fileFromUri(data.getData());
			if (!d.canRead() || !d.canWrite())
				return;
			getSettings().setBaseFolder(d);
		} catch (Exception e) {
			showErr(getString(R.string.error_title), e);
			return;
		}
		try {
			mFolderAdrFld.setText(getSettings().getBaseFolderPath());
		} catch (Exception e) {

		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 113 is the request code of the base folder picker started from mPickFolderBtn.
		if ( requestCode  == 113) {
			if(resultCode == RESULT_OK)
				setFolder(data);
		}else if(requestCode == REQ_LCOAL_IMG_FOLDER){
			if (resultCode == RESULT_OK && data!=null) {
				Uri uri= data.getData();
				try {
					String path = uri.getPath();
					// The full URI string is stored but only its path is shown. onCreate reads
					// this stored URI and shows its path the same way.
					getSettings().setLocalPicFolder(uri.toString());
					mLocalPicFld.setText(path);
				} catch (Exception e) {
					showErr( getString(R.string.error_title), e);
				}
			}
		}else if( requestCode == 115){
			if (resultCode == RESULT_OK) {
				String dirName=data.getStringExtra(CloudsFileExplorer.DIR_NAME_TAG);
				String dirID=data.getStringExtra(CloudsFileExplorer.DIR_ID_TAG);
				// the root comes without a name; "/" keeps the field filled, so Save accepts it
				if(dirName==null)dirName="/";
				getSettings().setPicUploadFolderID(dirID);
				getSettings().setPicUploadFolderPath(dirName);
				mPicUploadFolderFld.setText(getSettings().getPicUploadFolderPath());
			}
		}
	}

	/**
	 * Both deletions are tried separately, so a failure in one does not skip the other, and the
	 * size label is refreshed in either case.
	 */
	void clearCache() {

		try {
			FileUtils.clearCache(this);
		} catch (Exception e) {

		}

		try {
			FileUtils.delete(FoldersCache.getAppCacheDir(this));
		} catch (Exception e) {

		}
		setCacheSize();
	}

	/**
	 * If computing or formatting the size fails, the label keeps its previous text.
	 */
	void setCacheSize() {
		try {
			String sizeTxt = UiUtils
					.humanReadableByteCount(FileUtils.getCacheSize(this));
			((TextView) findViewById(R.id.cacheSizeFld)).setText(sizeTxt);
		} catch (Exception e) {

		}
	}
	
	void selectRemoteFolder() {
		Intent i = new Intent(this, CloudsFileExplorer.class);
		// The request code is also sent as an extra. The result comes back to onActivityResult
		// under 115 with DIR_NAME_TAG and DIR_ID_TAG.
		i.putExtra(CloudsFileExplorer.REQUEST_TAG, 115 );
		
		startActivityForResult(i, 115  );
	}
	
	void selectFolder(int requestCode) {
		// Opens the system document-tree picker. A failure to start it, such as no app handling
		// the action, is shown as an error.
		try {
		Intent intent = new Intent(
				Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			showErr( getString(R.string.error_title), e);
		}
	}


	/**
	 * No items are added, so the options menu stays empty.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
