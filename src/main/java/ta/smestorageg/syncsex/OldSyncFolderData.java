/*
 * Holds one synced folder pair for the older sync format: local path, remote id, last sync time
 * and result. toString and fromString convert between the object and its journal line.
 * getOldSyncedFolders reads every such line from the OLD_DIRS_FILE_NAME journal under a path.
 */
package ta.smestorageg.syncsex;

import java.util.Vector;

import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileJournal;

public class OldSyncFolderData {
	/**
	 * Used only by fromString, which fills the fields itself.
	 */
	private OldSyncFolderData(){
	}
	
	public OldSyncFolderData(String local, String remote){
		mLocalPath = local;
		mRemoteID = remote;
	}
	
	public String mLocalPath;
	public String mRemoteID;
	public long mLastSyncDTS;
	public int mLastSyncResult;
	
	// record format: localPath '\r' remoteID '\t' lastSyncDTS '\b' lastSyncResult
	public String toString(){
		// Example: path "/sd/n", id "42", time 1000 and result 0 give "/sd/n\r42\t1000\b0".
		return mLocalPath + '\r' + mRemoteID + '\t' + mLastSyncDTS + '\b' + mLastSyncResult; 
	}
	
	public boolean equalsByLocal(OldSyncFolderData other){
		return other.mLocalPath.equals(mLocalPath);
	}
	
	public boolean equalsByRemote(OldSyncFolderData other){
		return other.mRemoteID.equals(mRemoteID);
	}
	
	/**
	 * Matches when both the local path and the remote id are equal. Because it takes an
	 * OldSyncFolderData parameter, it overloads Object.equals rather than overriding it.
	 */
	public boolean equals(OldSyncFolderData other){
		if(!equalsByLocal(other))
			return false;
		
		if(!equalsByRemote(other))
			return false;
		
		return true;
	}
	
	/**
	 * Example: "/sd/n\r42\t1000" gives path "/sd/n", id "42", time 1000 and result 0. Without
	 * '\t', everything after '\r' becomes the id. A bad number is ignored and skips the parsing
	 * that follows it. A record without '\r' throws.
	 */
	public static OldSyncFolderData fromString(String data){
		int idxFirst;
		int idxSecond;
		int idxThird;
		
		OldSyncFolderData folder = new OldSyncFolderData();
		
		idxFirst = data.indexOf('\r');
		idxSecond = data.indexOf('\t');
		idxThird = data.indexOf('\b');
		
		folder.mLocalPath = data.substring(0, idxFirst);
		
		if(idxSecond != -1){
			folder.mRemoteID = data.substring(++idxFirst, idxSecond);
			
			try{
				if(idxThird != -1){
					folder.mLastSyncDTS = Long.parseLong(data.substring(++idxSecond, idxThird));
					folder.mLastSyncResult = Integer.parseInt(data.substring(++idxThird));
				}else{
					folder.mLastSyncDTS = Long.parseLong(data.substring(++idxSecond));
				}
			}catch(Exception err){}
		}
		else{
			folder.mRemoteID = data.substring(++idxFirst);
		}
		
		return folder;
	}
	
	public static OldSyncFolderData[] getOldSyncedFolders(String path) throws Exception{
		Vector<?> folders = FileJournal.getFileRecords(path, SyncManager.OLD_DIRS_FILE_NAME);
		
		// The array keeps the order of the records in the journal.
		OldSyncFolderData[] data = new OldSyncFolderData[folders.size()];
		
		for(int i = 0; i < data.length; ++i){
			data[i] = fromString(folders.elementAt(i).toString());
		}
		
		return data;
	}
}
