package ta.smestorageg.utils;

/** Name and size of a content URI. */
public class ContentFileInfo {
	public String mFileName;
	public long mSize = -1;
}
