/*
 * Holds one listing of cloud files along with size strings, a parent ID and extra XmlData blocks.
 * The two remove methods filter mCloudFiles by the sync flag and keep the original order.
 * fileExists searches the array by exact, case-sensitive name.
 */
package ta.smestorageg.xml.dataobjects;

import java.util.Vector;

public class FileListData {
	public String pa_size;
	public String us_size;
	public String mParentID;
	public CloudFileInfo[] mCloudFiles;
	public XmlData mStats;
	public XmlData mFilterinfo;
	public XmlData mSpaceinfo;
	public FileListData(){
		
	}
	public void removeSyncs(){
		// A null array stays null rather than becoming empty.
		if(mCloudFiles==null) return;
		Vector<CloudFileInfo> list=new Vector<CloudFileInfo>();
		for(int i=0;i<mCloudFiles.length;i++){
			if(!mCloudFiles[i].isSync()){
				list.addElement(mCloudFiles[i]);
			}
		}
		// The field gets a new array, so any reference kept to the old array still sees every
		// file.
		mCloudFiles=new CloudFileInfo[list.size()];
		for(int i=0;i<mCloudFiles.length;i++){
			mCloudFiles[i]=list.elementAt(i);
		}
	}
	public void removeNonSyncs(){
		if(mCloudFiles==null) return;
		Vector<CloudFileInfo> list=new Vector<CloudFileInfo>();
		for(int i=0;i<mCloudFiles.length;i++){
			if(mCloudFiles[i].isSync()){
				list.addElement(mCloudFiles[i]);
			}
		}
		mCloudFiles=new CloudFileInfo[list.size()];
		for(int i=0;i<mCloudFiles.length;i++){
			mCloudFiles[i]=list.elementAt(i);
		}
	}	
	public boolean fileExists(String fname){
		if(mCloudFiles == null || mCloudFiles.length == 0) return false;
		for(int i=0;i<mCloudFiles.length;i++){
			if(mCloudFiles[i].getFileName().equals(fname)){
				return true;
			}
		}
		return false;
	}
}
