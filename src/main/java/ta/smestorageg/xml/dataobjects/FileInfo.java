package ta.smestorageg.xml.dataobjects;

/** What cloud and local entries have in common for lists and icons. */
public interface FileInfo {
	String getFileName();
	String getPath();
	boolean isDirectory();
	void setAsDirectory(boolean b);
	boolean isEncrypted();
}
