package ta.smestorageg.utils;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;

import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/**
 * Downloads a cloud file into a local folder (UiUtils.doDownLoad: the base folder); openAfter
 * opens it in the default app when done.
 */
public class DownloadTask extends NetworkTask {
	private static final long serialVersionUID = 1L;

	String mFileId;
	String mFileName;
	String mFolder;
	boolean mOpenAfter;

	public DownloadTask(CloudFileInfo f, String localFolderPath, boolean openAfter) {
		mFileId = f.getID();
		// the name only, so the file stays in the folder
		mFileName = new File(f.getFileName()).getName();
		mFolder = localFolderPath;
		mOpenAfter = openAfter;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public String getTitle() {
		return "Download " + mFileName;
	}

	@Override
	public String getFileData() {
		return new File(mFolder, mFileName).getPath();
	}

	@Override
	public void run(Context ctx, SettingsStore s) throws Exception {
		new File(mFolder).mkdirs();
		InputStream in = ServerCalls.getFileBytes(s, mFileId, null, ctx.getString(R.string.FileNotFound),
				ctx.getString(R.string.StorageProviderresponds));
		try {
			FileUtils.saveAs(mFolder, mFileName, in);
		} finally {
			in.close();
		}
		if (mOpenAfter) {
			try {
				Intent i = Utils.getDefaultApp(ctx, new File(getFileData()));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
			} catch (Exception e) {
				SMELogger.addLog(ctx, "DownloadTask open", e);
			}
		}
	}
}
