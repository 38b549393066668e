package ta.smestorageg.xml.dataobjects;

/** One field a provider type needs when it is added (login, password, host …). */
public class ProviderMetaData {
	public String mName;

	public ProviderMetaData(String name) {
		mName = name;
	}
}
