package ta.smestorageg.xml.dataobjects;

/** What the user entered to sign up. */
public class RegData {
	public String mImageCode;
	public String mMail;
	public String mPass;
	public String mSessionID;
	public String mUserLogin;
	public String mUserName;

	public RegData() {
	}
}
