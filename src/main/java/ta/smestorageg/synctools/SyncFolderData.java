/*
 * Holds one sync pair's state and converts it to and from a single delimited string.
 */
package ta.smestorageg.synctools;

import java.io.Serializable;

/**
 * One local/remote sync pair. mLastSyncDTS 0 = never synced; mLastSyncRes 1 = failed, 2 = ok.
 * Data string: localPath '\r' remoteID '\t' lastSyncDTS '\b' lastSyncRes.
 */
public class SyncFolderData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mLocalPath;
	public String mRemoteID;
	public long mLastSyncDTS;
	public int mLastSyncRes;

	public SyncFolderData(String localPath, String remoteID) {
		mLocalPath = localPath;
		mRemoteID = remoteID;
	}

	public String toDataString() {
		return mLocalPath + '\r' + mRemoteID + '\t' + mLastSyncDTS + '\b' + mLastSyncRes;
	}

	public static SyncFolderData fromDataString(String data) {
		// Parsing works from the right, and each search starts at the previous hit, so only the
		// local path may contain the separators. For "/sd/x\rF1\t0\b2" this yields path "/sd/x",
		// remote id "F1", time 0 and result 2.
		int b = data.lastIndexOf('\b');
		int t = data.lastIndexOf('\t', b);
		int r = data.lastIndexOf('\r', t);
		SyncFolderData res = new SyncFolderData(data.substring(0, r), data.substring(r + 1, t));
		res.mLastSyncDTS = Long.parseLong(data.substring(t + 1, b));
		res.mLastSyncRes = Integer.parseInt(data.substring(b + 1));
		return res;
	}
}
