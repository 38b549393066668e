package ta.smestorageg.xml.dataobjects;

/** One bucket of a provider; mUsed "y" when it is used. */
public class BucketInfo {
	public String mName;
	public String mUsed;

	public BucketInfo() {
	}
}
