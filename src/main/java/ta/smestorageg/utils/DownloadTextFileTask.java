/*
 * Runs on the background thread of ServerCallTask: the whole download is read into memory, decoded
 * as UTF-8 and stored in mUserData, or the failure is kept in mError, for the base class to hand
 * to the activity.
 */
package ta.smestorageg.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** Downloads a cloud file as text; onTaskFinished gets a CloudFileData. */
public class DownloadTextFileTask extends ServerCallTask {
	/**
	 * Pairs the file's info with its text, so the receiver knows which file the contents belong
	 * to.
	 */
	public static class CloudFileData {
		public CloudFileInfo mFile;
		public String mContents;

		public CloudFileData(CloudFileInfo f, String contents) {
			mFile = f;
			mContents = contents;
		}
	}

	CloudFileInfo mFile;

	public DownloadTextFileTask(BaseActivity act, int req, CloudFileInfo f) {
		super(act, req, null, null);
		mFile = f;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			InputStream in = ServerCalls.getFileBytes(mActivity.getSettings(), mFile.getID(), null,
					mActivity.getString(R.string.FileNotFound), mActivity.getString(R.string.StorageProviderresponds));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[8192];
				int n;
				// Copying stops once read returns -1 at end of stream.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				in.close();
			}
			// Decoding happens after the stream is closed; bytes that are not valid UTF-8 become
			// replacement characters.
			mUserData = new CloudFileData(mFile, out.toString("UTF-8"));
		} catch (Exception e) {
			// Any failure, including a missing file reported by the server, goes to mError, and
			// mUserData stays unset.
			mError = e;
		}
		return null;
	}
}
