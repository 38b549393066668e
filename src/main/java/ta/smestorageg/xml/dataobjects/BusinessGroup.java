package ta.smestorageg.xml.dataobjects;

/** A group of the user's business account. */
public class BusinessGroup {
	public String mID;
	public String mName;

	public BusinessGroup(String id, String name) {
		mID = id;
		mName = name;
	}
	public String toString() {
		return mName;
	}
}
