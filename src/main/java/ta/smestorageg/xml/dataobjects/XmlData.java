package ta.smestorageg.xml.dataobjects;

import java.util.Hashtable;

/** One record of a server reply: child tag name → text. */
public class XmlData {
	protected Hashtable<String, String> mData = new Hashtable<String, String>();

	public XmlData() {
	}
	public void setValue(String name, String value) {
		mData.put(name, value == null ? "" : value);
	}
	/**
	 * Throws IllegalArgumentException when the record has no such field.
	 */
	public String getValue(String name) {
		String v = mData.get(name);
		if (v == null)
			throw new IllegalArgumentException("No field " + name);
		return v;
	}
	public String getValueSafe(String name) {
		return mData.get(name);
	}
	public int getIntValue(String name) {
		return Integer.parseInt(getValue(name).trim());
	}
	public boolean getBoolValue(String name) {
		String v = mData.get(name);
		if (v == null)
			return false;
		v = v.trim();
		return v.equals("1") || v.equalsIgnoreCase("y") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true");
	}
}
