package ta.smestorageg.xml.dataobjects;

/** The server's sign-up form: captcha image (base64 PNG), its session id and the packages. */
public class RegFormData {
	public PackagesData[] mPackagesData;
	public String captcha;
	public String captcha_sessionid;
}
