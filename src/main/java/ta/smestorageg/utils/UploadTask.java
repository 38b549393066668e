/*
 * Holds the target folder id, local path and optional password of one upload and performs it
 * through ServerCalls.doSimpleUpload. upload is kept apart from run so a subclass can send another
 * path under another name, as UploadByUriTask does with its cached copy.
 */
package ta.smestorageg.utils;

import android.content.Context;

import java.io.File;

/**
 * Uploads a local file into a cloud folder (encPass null = not encrypted).
 */
public class UploadTask extends NetworkTask {
	private static final long serialVersionUID = 1L;

	String mParentName;
	String mParentDirId;
	String mLocalPath;
	String mEncPass;

	public UploadTask(String parentName, String parentDirId, String localPath, String encPass) {
		mParentName = parentName;
		mParentDirId = parentDirId;
		mLocalPath = localPath;
		mEncPass = encPass;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public String getTitle() {
		// String.valueOf keeps a null path from failing here; a parent name adds a suffix, e.g.
		// "Upload a.jpg to Photos".
		return "Upload " + new File(String.valueOf(mLocalPath)).getName() + (mParentName != null ? " to " + mParentName : "");
	}

	@Override
	public String getFileData() {
		return mParentDirId;
	}

	@Override
	public void run(Context ctx, SettingsStore s) throws Exception {
		upload(s, mLocalPath, new File(mLocalPath).getName());
	}

	void upload(SettingsStore s, String path, String name) throws Exception {
		ServerCalls.doSimpleUpload(s, mParentDirId, path, name, mEncPass, null);
	}
}
