package ta.smestorageg.xml.dataobjects;

/** A package (plan) offered at sign-up. */
public class PackagesData {
	public String mId;
	public String mName;

	public PackagesData(String id, String name) {
		mId = id;
		mName = name;
	}
	public String toString() {
		return mName;
	}
}
