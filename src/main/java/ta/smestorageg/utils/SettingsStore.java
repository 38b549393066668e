package ta.smestorageg.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.net.URL;

/**
 * The app settings: one SharedPreferences ("settings") key per setting, also where the getter and
 * the setter are named differently.
 */
public class SettingsStore {

	/** Placeholder server host; the settings screen (or setSrvAdr) points the app at the real one. */
	public static final String DEF_HOST = "cloudstore.example";
	public static final String EU_HOST = "eu." + DEF_HOST;

	Context mCtx;
	SharedPreferences mPrefs;

	public SettingsStore(Context ctx) {
		mCtx = ctx;
		mPrefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return mCtx;
	}

	String getStr(String key, String def) {
		return mPrefs.getString(key, def);
	}

	void putStr(String key, String val) {
		mPrefs.edit().putString(key, val).apply();
	}

	boolean getBool(String key, boolean def) {
		return mPrefs.getBoolean(key, def);
	}

	void putBool(String key, boolean val) {
		mPrefs.edit().putBoolean(key, val).apply();
	}

	/**
	 * The server address with the scheme of the SSL toggle; the default host follows the EU toggle.
	 * Always ends with "/".
	 */
	public String getSrvAdr() {
		String adr = getStr("srv_adr", "http://" + DEF_HOST + "/");
		try {
			URL u = new URL(adr);
			String host = u.getHost();
			if (host.equals(DEF_HOST) || host.equals(EU_HOST))
				host = isEUModeOn() ? EU_HOST : DEF_HOST;
			adr = (isSSLModeOn() ? "https" : "http") + "://" + host + (u.getPort() != -1 ? ":" + u.getPort() : "") + u.getPath();
		} catch (Exception e) {
		}
		return adr.endsWith("/") ? adr : adr + "/";
	}

	/** Stores the address; its scheme sets the SSL toggle. */
	public void setSrvAdr(String adr) {
		adr = adr.trim();
		putStr("srv_adr", adr);
		setSSLMode(adr.toLowerCase().startsWith("https:"));
	}

	public boolean isSSLModeOn() {
		return getBool("ssl", false);
	}

	public void setSSLMode(boolean b) {
		putBool("ssl", b);
	}

	public boolean isEUModeOn() {
		return getBool("eu", false);
	}

	public void setEUMode(boolean b) {
		putBool("eu", b);
	}

	public boolean isHackedSSL() {
		return getBool("hacked_ssl", false);
	}

	public void setHackedSSL(boolean b) {
		putBool("hacked_ssl", b);
	}

	public String getUserName() {
		return getStr("user", null);
	}

	public void setUserName(String s) {
		putStr("user", s);
	}

	public String getUserPass() {
		return getStr("pass", null);
	}

	public void setUserPass(String s) {
		putStr("pass", s);
	}

	public String getAutoLoginCode() {
		return getStr("autologin", null);
	}

	public void setAutoLoginCode(String s) {
		putStr("autologin", s);
	}

	/** The login token; null when not logged in. */
	public String getAuthToken() {
		return getStr("token", null);
	}

	/** null clears the token. */
	public void setOauthToken(String token, long expiry) {
		mPrefs.edit().putString("token", token).putLong("token_expiry", expiry).apply();
	}

	/** Forgets the stored user, password and auto-login code. */
	public void removeUser() {
		mPrefs.edit().remove("user").remove("pass").remove("autologin").apply();
	}

	public String getBaseFolderPath() {
		return getStr("base_folder", new File(Environment.getExternalStorageDirectory(), "SmeStorage").getAbsolutePath());
	}

	public void setBaseFolder(File f) {
		putStr("base_folder", f.getAbsolutePath());
	}

	/** The "transfer on Wi-Fi only" preference. */
	public boolean isOnWiFiOnly() {
		return getBool("wifi_only", false);
	}

	public void setOnWiFiOnly(boolean b) {
		putBool("wifi_only", b);
	}

	/** Photo auto-upload on/off (setPicAUtoUpload). */
	public boolean isPicUploadEnabled() {
		return getBool("pic_upload", false);
	}

	public void setPicAUtoUpload(boolean b) {
		putBool("pic_upload", b);
	}

	public String getPicUploadFolderPath() {
		return getStr("pic_folder_name", null);
	}

	public void setPicUploadFolderPath(String s) {
		putStr("pic_folder_name", s);
	}

	public String getPicUploadFolderID() {
		return getStr("pic_folder_id", null);
	}

	public void setPicUploadFolderID(String s) {
		putStr("pic_folder_id", s);
	}

	/** A plain path or a content:// tree URI. */
	public String getLocalPicFolder() {
		return getStr("local_pic_folder", null);
	}

	public void setLocalPicFolder(String s) {
		putStr("local_pic_folder", s);
	}

	public boolean hasNotifications() {
		return getBool("notifications", true);
	}

	public void enableNotifications(boolean b) {
		putBool("notifications", b);
	}

	public boolean useCache() {
		return getBool("use_cache", true);
	}

	/** Turning the folder-listing cache off drops it. */
	public void setUseCache(boolean b) {
		putBool("use_cache", b);
		if (!b)
			FoldersCache.clearCache(mCtx);
	}

	/** The app-lock PIN; null = none. */
	public String getPinCode() {
		return getStr("pin", null);
	}

	public void setPinCode(String s) {
		putStr("pin", s);
	}

	public boolean hasStartupSync() {
		return getBool("startup_sync", false);
	}

	public void setStartupSync(boolean b) {
		putBool("startup_sync", b);
	}

	public boolean isSimpleModeOn() {
		return getBool("simple_mode", true);
	}

	public void setSimpleMode(boolean b) {
		putBool("simple_mode", b);
	}

	public String getServerNotesFolderID() {
		return getStr("notes_folder_id", null);
	}

	public void setServerNotesFolderID(String s) {
		putStr("notes_folder_id", s);
	}

	public void setServerNotesFolderName(String s) {
		putStr("notes_folder_name", s);
	}

	/** Full sync: local files deleted in the cloud are deleted too. */
	public boolean doDelOnSync() {
		return getBool("del_on_sync", false);
	}

	public void setDoDelOnSync(boolean b) {
		putBool("del_on_sync", b);
	}
}
