package ta.smestorageg.utils;

/**
 * Base64 text to bytes (captcha images of the registration form).
 */
public class Base64 {

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
