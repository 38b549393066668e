/*
 * Stores a group's ID, title, root folder and current folder, and converts them to and from a
 * four-string array in that order.
 */
package ta.smestorageg.xml.dataobjects;

public class GroupFoldersData {
	public String[] toDataArray(){
		String[] st=new String[4];
		st[0]=mGroupID;
		st[1]=mGroupTitle;
		st[2]=mRootFolder;
		st[3]=mCurFolder;
		return(st);
	}
	public GroupFoldersData(String grID,String title){
		mGroupID=grID;
		mGroupTitle=title;
		mRootFolder="0";
		mCurFolder=null;
	}
	public GroupFoldersData(String[] dobj){
		// A shorter array fills only the leading fields and leaves the rest null; a null array
		// leaves all four null.
		if(dobj==null) return;
		int pos=0;
		if(dobj.length>pos){
			mGroupID=dobj[pos++];
		}
		if(dobj.length>pos){
			mGroupTitle=dobj[pos++];
		}
		if(dobj.length>pos){
			mRootFolder=dobj[pos++];
		}
		if(dobj.length>pos){
			mCurFolder=dobj[pos++];
		}
	}
	public String mGroupID;
	public String mGroupTitle;
	public String mRootFolder;
	public String mCurFolder;
}
