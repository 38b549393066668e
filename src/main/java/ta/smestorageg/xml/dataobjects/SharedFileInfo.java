package ta.smestorageg.xml.dataobjects;

/** A file or folder the user shares, or one shared with the user. */
public class SharedFileInfo extends CloudFileInfo {
	public SharedFileInfo(XmlData d) {
		super(d);
	}
}
