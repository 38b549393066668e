package ta.smestorageg.utils;

import ta.smestorageg.forms.BaseActivity;

/** Uploads text as fileName into a cloud folder (replacing that file); onTaskFinished gets extra. */
public class ContentsUploadTask extends ServerCallTask {
	String mFolderID;
	String mFileName;
	String mContents;

	public ContentsUploadTask(BaseActivity act, int req, String folderId, String fileName, String contents, Object extra) {
		super(act, req, extra, null);
		mFolderID = folderId;
		mFileName = fileName;
		mContents = contents;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			ServerCalls.doContentsUpload(mActivity.getSettings(), mFolderID, mFileName, mContents);
		} catch (Exception e) {
			mError = e;
		}
		return null;
	}
}
