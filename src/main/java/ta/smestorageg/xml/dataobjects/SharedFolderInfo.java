package ta.smestorageg.xml.dataobjects;

/** A folder shared with the user, with the entries it holds. */
public class SharedFolderInfo extends LocalFileInfo {
	public CloudFileInfo[] mBranches;

	public SharedFolderInfo(String name, CloudFileInfo[] branches) {
		mName = name;
		mPath = name;
		mIsDir = true;
		mBranches = branches;
	}
}
