/*
 * Downloads one cloud file in the background and saves it in a cache folder. It then sets
 * mUserData to the saved file, or sets mError, for the task's reply.
 */
package ta.smestorageg.utils;

import java.io.File;
import java.io.InputStream;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Downloads a cloud file into the app's external cache folder for the app that asked for content;
 * onTaskFinished gets a SavedCloudFileData.
 */
public class DownloadForSendTask extends ServerCallTask {
	public static class SavedCloudFileData {
		public File mTempFile;

		public SavedCloudFileData(File f) {
			mTempFile = f;
		}
	}

	CloudFileInfo mFile;

	public DownloadForSendTask(BaseActivity act, int req, CloudFileInfo f) {
		super(act, req, null, null);
		mFile = f;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			File dir = mActivity.getExternalCacheDir();
			// Falls back to the internal cache when the external cache folder is unavailable.
			if (dir == null)
				dir = mActivity.getCacheDir();
			// getName drops any folder part of the cloud name, so the file lands directly in dir.
			String name = new File(mFile.getFileName()).getName();
			InputStream in = ServerCalls.getFileBytes(mActivity.getSettings(), mFile.getID(), null,
					mActivity.getString(R.string.FileNotFound), mActivity.getString(R.string.StorageProviderresponds));
			try {
				FileUtils.saveAs(dir.getPath(), name, in);
			} finally {
				// Closing in finally releases the server stream even when saving fails.
				in.close();
			}
			// Built from the same dir and name that saveAs was given, so it points at the saved
			// copy.
			mUserData = new SavedCloudFileData(new File(dir, name));
		} catch (Exception e) {
			mError = e;
		}
		return null;
	}
}
