package ta.smestorageg.synctools;

import java.io.IOException;

/**
 * Sync state of one file: its local and server modification times at the last sync.
 * Data string: name '\r' localDTS '\r' remoteDTS.
 */
public class SyncRecord {
	public String mFileName;
	public long mLocalDTS;
	public long mRemoteDTS;

	public SyncRecord(String fileName, long localDTS, long remoteDTS) {
		mFileName = fileName;
		mLocalDTS = localDTS;
		mRemoteDTS = remoteDTS;
	}

	public String toDataString() {
		return mFileName + '\r' + mLocalDTS + '\r' + mRemoteDTS;
	}

	public static SyncRecord fromDataString(String data) throws IOException {
		try {
			int second = data.lastIndexOf('\r');
			int first = data.lastIndexOf('\r', second - 1);
			return new SyncRecord(data.substring(0, first), Long.parseLong(data.substring(first + 1, second)),
					Long.parseLong(data.substring(second + 1)));
		} catch (RuntimeException e) {
			throw new IOException("Bad sync record: " + data);
		}
	}
}
