/*
 * Parses sync journal records into a file name plus local and remote timestamps. getLocalState
 * loads every record of the OLD_SYNC_FILE_NAME journal under a path into a table keyed by name.
 */
package ta.smestorageg.syncsex;

import java.util.Hashtable;
import java.util.Vector;

import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileJournal;

public class FileLogData {
	// record format: name '\r' localDTS '\r' remoteDTS
	FileLogData(String data){
		int idx = data.indexOf('\r');
		mName = data.substring(0, idx);
		data = data.substring(++idx);
		
		idx = data.indexOf('\r');
		mLocalDTS = Long.parseLong(data.substring(0, idx));
		mRemoteDTS = Long.parseLong(data.substring(++idx));
	}
	
	FileLogData(String name, long localDTS, long remoteDTS){
		mName = name;
		mLocalDTS = localDTS;
		mRemoteDTS = remoteDTS;
	}
	
	public String mName;
	public long mLocalDTS;
	public long mRemoteDTS;

	public static Hashtable<String, FileLogData> getLocalState(String path) throws Exception{
		Hashtable<String, FileLogData> data = new Hashtable<String, FileLogData>();
		
		Vector<?> folders = FileJournal.getFileRecords(path, SyncManager.OLD_SYNC_FILE_NAME);
		
		for(int i = 0; i < folders.size(); ++i){
			FileLogData folder = new FileLogData(folders.elementAt(i).toString());
			// When two records share a name, the later one replaces the earlier one in the table.
			data.put(folder.mName, folder);
		}		
		
		return data;
	}
}
