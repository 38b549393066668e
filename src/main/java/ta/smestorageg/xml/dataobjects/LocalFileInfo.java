package ta.smestorageg.xml.dataobjects;

/** Represents a local file or folder by its path and name. */
public class LocalFileInfo implements FileInfo {

    /**
     * False until setAsDirectory is called.
     */
    protected boolean   mIsDir;
    protected String    mName;
    protected String    mPath;
	/** Create a file info obejct without filling in the data (you fill it in later) */ 
	protected LocalFileInfo(){
	}

	/** Create and fill data from string data*/
    public LocalFileInfo( String path){
    	int lastSlash = path.lastIndexOf('/');
    	if( lastSlash == -1 ) {
    		throw new IllegalArgumentException( "fileinfo must have a slash" );
    	}
    	// Path keeps the trailing slash: "/a/b.txt" gives path "/a/" and name "b.txt". A path
    	// ending in '/' gives an empty name.
    	mPath = path.substring( 0, lastSlash + 1 );
    	mName = path.substring( lastSlash + 1 );
    }
        
    public String getFileName() {
		return mName;
	}
	
	public String getPath() {
		return mPath;
	}
    @Override
    public boolean isDirectory() {
        return mIsDir;
    }
    public void setAsDirectory(boolean isDir){
        mIsDir = isDir;
    }

    public boolean isEncrypted() {
        return false;
    }
}
