/*
 * Holds three shared-item arrays, each starting empty rather than null; getFiles(true) returns
 * mFilesIshare and getFiles(false) returns mFilesSharedForMe.
 */
package ta.smestorageg.xml.dataobjects;

public class AllSharedInfo{
	public SharedFileInfo[] mFilesIshare;
	public SharedFileInfo[] mFilesSharedForMe;
	public SharedFolderInfo[] mDirsSharedForMe;
	public AllSharedInfo(){
		mFilesIshare=new SharedFileInfo[0];
		mFilesSharedForMe=new SharedFileInfo[0];
		mDirsSharedForMe=new SharedFolderInfo[0];		
	}
	public SharedFolderInfo[] getSharedFolders(){
		return(mDirsSharedForMe);
	}
	public SharedFileInfo[] getFiles(boolean isMy){
		if(isMy){
			return(mFilesIshare);
		}else{
			return(mFilesSharedForMe);
		}		
	}
}
