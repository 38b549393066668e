package ta.smestorageg.xml.dataobjects;

/** A storage provider: one of the user's provider accounts, or a provider type the server offers. */
public class ProviderInfo extends XmlData {
	boolean mIsDefault;

	public ProviderInfo(XmlData d) {
		mData = d.mData;
	}
	/** Id of the user's provider account (default, sync, remove act on it). */
	public String getID() {
		return getValue("id");
	}
	/** Provider type id. */
	public String getPRID() {
		return getValue("prid");
	}
	public String getName() {
		return getValueSafe("name");
	}
	public boolean isDefault() {
		return mIsDefault;
	}
	public void setDefault() {
		mIsDefault = true;
	}
	public boolean isHidden() {
		return getBoolValue("hidden");
	}
	public String toString() {
		return getName();
	}
}
