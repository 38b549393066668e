package ta.smestorageg.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.GroupFoldersData;
import ta.smestorageg.xml.dataobjects.PackagesData;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;
import ta.smestorageg.xml.dataobjects.RegData;
import ta.smestorageg.xml.dataobjects.RegFormData;
import ta.smestorageg.xml.dataobjects.XmlData;

/**
 * The server API. Every address is getSrvAdr()+"index.php?p=&lt;call&gt;&amp;token=&lt;login token&gt;&amp;…".
 * Network calls run on worker threads; the make…/get…Req builders only return the URL for a task.
 * Replies that change folders name them, and XmlPullParsing drops their cached listings.
 */
public class ServerCalls {

	static String enc(String v) {
		try {
			return URLEncoder.encode(v, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static String join(Iterable<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(id);
		}
		return sb.toString();
	}

	/** The URL of a call with name/value pairs; pairs with a null value are left out. */
	static String req(SettingsStore s, String call, String... params) {
		StringBuilder sb = new StringBuilder(s.getSrvAdr()).append("index.php?p=").append(call);
		String token = s.getAuthToken();
		if (token != null)
			sb.append("&token=").append(enc(token));
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null)
				sb.append('&').append(params[i]).append('=').append(enc(params[i + 1]));
		}
		return sb.toString();
	}

	static XmlPullParser call(SettingsStore s, String call, String... params) throws Exception {
		return XmlPullParsing.getResponseData(s, req(s, call, params));
	}

	// account

	public static String makeLoginReq(SettingsStore s, String user, String pass) {
		return req(s, "login", "user", user, "pass", pass);
	}

	public static RegFormData getRegistrationForm(SettingsStore s) throws Exception {
		return XmlPullParsing.getRegistrationForm(call(s, "regform"));
	}

	/** The server refuses a wrong captcha code or a login already taken. */
	public static void doRegister(SettingsStore s, RegData d, PackagesData p) throws Exception {
		call(s, "register", "login", d.mUserLogin, "pass", d.mPass, "name", d.mUserName, "mail", d.mMail,
				"code", d.mImageCode, "sid", d.mSessionID, "package", p == null ? null : p.mId);
	}

	/** User and organisation info; the reply also carries the organisation's sharing rules. */
	public static String getUserInfo(SettingsStore s) {
		return req(s, "userinfo");
	}

	static XmlData userInfo(SettingsStore s) throws Exception {
		return XmlPullParsing.read(call(s, "userinfo"), null);
	}

	public static Boolean hasTwitterLinks(SettingsStore s) throws Exception {
		return userInfo(s).getBoolValue("twitter");
	}

	public static Boolean hasUserInfoSOLR(SettingsStore s) throws Exception {
		return userInfo(s).getBoolValue("solr");
	}

	public static boolean isOrgUser(SettingsStore s) throws Exception {
		return userInfo(s).getBoolValue("isorg");
	}

	/** The filebox mail name (the part before '@'); empty when the account has none. */
	public static String getFileBoxMail(SettingsStore s) throws Exception {
		return userInfo(s).getValueSafe("filebox");
	}

	// folders

	/**
	 * Lists folder dirId ("0" = root), from FoldersCache when caching is on and no refresh is
	 * forced. removeSyncs drops sync items; forSync (sync callers) gets the same listing.
	 */
	public static FileListData getCloudDir(SettingsStore s, String dirId, boolean removeSyncs, boolean forSync, boolean forceRefresh) throws Exception {
		String xml = null;
		if (s.useCache() && !forceRefresh)
			xml = FoldersCache.getListing(s.getContext(), dirId);
		if (xml == null) {
			String url = req(s, "list", "id", dirId);
			xml = XmlPullParsing.readResponse(s, HttpRequest.getStream(s, url), url);
			if (s.useCache())
				FoldersCache.saveListing(s.getContext(), dirId, xml);
		}
		FileListData data = XmlPullParsing.getFileListData(XmlPullParsing.newParser(xml));
		if (removeSyncs)
			data.removeSyncs();
		return data;
	}

	static CloudFileInfo find(SettingsStore s, String name, String parentId) throws Exception {
		for (CloudFileInfo f : getCloudDir(s, parentId, false, false, true).mCloudFiles) {
			if (name.equals(f.getFileName()))
				return f;
		}
		return null;
	}

	/** Id of the entry name in parentId, null when there is none. */
	public static String getFileIdByName(SettingsStore s, String name, String parentId) throws Exception {
		CloudFileInfo f = find(s, name, parentId);
		return f == null ? null : f.getID();
	}

	/** Id of the folder name in parentFolderId, created when missing. */
	public static String getSyncFolderID(SettingsStore s, String name, String parentFolderId) throws Exception {
		CloudFileInfo f = find(s, name, parentFolderId);
		if (f != null && f.isDirectory())
			return f.getID();
		return XmlPullParsing.getFilesList(XmlPullParsing.getResponseData(s, makeNewFolderReq(s, parentFolderId, name, null)))[0].getID();
	}

	/** Same at the account's root (an organisation user's root is the account root too). */
	public static String getSyncFolderID(SettingsStore s, String name, boolean isOrg) throws Exception {
		return getSyncFolderID(s, name, "0");
	}

	public static String makeNewFolderReq(SettingsStore s, String parentId, String name, String descr) {
		return req(s, "newfolder", "pid", parentId, "name", name, "desc", descr);
	}

	// files

	/** The file's contents; pwd opens an encrypted file. Not found / provider errors get the given texts. */
	public static InputStream getFileBytes(SettingsStore s, String fileId, String pwd, String notFoundMsg, String providerErrMsg) throws Exception {
		try {
			return HttpRequest.getStream(s, req(s, "download", "id", fileId, "pwd", pwd));
		} catch (SMEServerError e) {
			if ("404".equals(e.getStatus()) && notFoundMsg != null)
				throw new SMEServerError(notFoundMsg, e.getStatus(), e.getUrl());
			if (e.getStatus() != null && e.getStatus().startsWith("5") && providerErrMsg != null)
				throw new SMEServerError(providerErrMsg + " " + e.getMessage(), e.getStatus(), e.getUrl());
			throw e;
		}
	}

	static CloudFileInfo upload(SettingsStore s, String folderId, String name, String pwd, String descr, InputStream data, long len) throws Exception {
		String url = req(s, "upload", "pid", folderId, "name", name, "pwd", pwd, "desc", descr);
		String xml = XmlPullParsing.readResponse(s, HttpRequest.post(s, url, data, len), url);
		return XmlPullParsing.getFilesList(XmlPullParsing.newParser(xml))[0];
	}

	/**
	 * Uploads a local file as fileName into folderId, replacing a file of that name; pwd (may be
	 * null) has the server keep it encrypted. Returns the stored file's info.
	 */
	public static CloudFileInfo doSimpleUpload(SettingsStore s, String folderId, String localPath, String fileName, String pwd, String description) throws Exception {
		File f = new File(localPath);
		return upload(s, folderId, fileName, pwd, description, new FileInputStream(f), f.length());
	}

	/** Uploads text as fileName into folderId, replacing a file of that name. */
	public static void doContentsUpload(SettingsStore s, String folderId, String fileName, String contents) throws Exception {
		byte[] b = contents.getBytes("UTF-8");
		upload(s, folderId, fileName, null, null, new ByteArrayInputStream(b), b.length);
	}

	public static void deleteFileByName(SettingsStore s, String fileName, String folderId) throws Exception {
		CloudFileInfo f = find(s, fileName, folderId);
		if (f != null)
			XmlPullParsing.getResponseData(s, makeDeleteFileReq(s, f.getID()));
	}

	public static String makeDeleteFileReq(SettingsStore s, String fileId) {
		return req(s, "delete", "id", fileId);
	}

	public static String makeDeleteFolderReq(SettingsStore s, String folderId) {
		return req(s, "delete", "id", folderId);
	}

	public static String getDeleteFileRequest(SettingsStore s, String fileId) {
		return makeDeleteFileReq(s, fileId);
	}

	/** A null description or tags leaves them as they are. */
	public static String makeRenameFileReq(SettingsStore s, String fileId, String newName, String descr, String tags) {
		return req(s, "rename", "id", fileId, "name", newName, "desc", descr, "tags", tags);
	}

	public static String makeRenameFolderReq(SettingsStore s, String folderId, String newName, String descr, String tags) {
		return makeRenameFileReq(s, folderId, newName, descr, tags);
	}

	public static String makeFavouriteFileReq(SettingsStore s, String fileId, boolean set) {
		return req(s, "favorite", "id", fileId, "set", set ? "1" : "0");
	}

	public static String makePublicFileReq(SettingsStore s, String fileId, boolean makePublic) {
		return req(s, "public", "id", fileId, "set", makePublic ? "1" : "0");
	}

	public static String makeLockFile(SettingsStore s, String fileId) {
		return req(s, "lock", "id", fileId, "set", "1");
	}

	public static String makeUnlockFile(SettingsStore s, String fileId) {
		return req(s, "lock", "id", fileId, "set", "0");
	}

	/** Reply: the PDF-annotation viewer's URL. */
	public static String makePdfFileReq(SettingsStore s, String fileId) {
		return req(s, "pdfurl", "id", fileId);
	}

	/** Reply: name/value properties of the file or folder. */
	public static String makeFileInfoReq(SettingsStore s, String fileId) {
		return req(s, "fileinfo", "id", fileId);
	}

	public static String makeGetFileComments(SettingsStore s, String fileId) {
		return req(s, "comments", "id", fileId);
	}

	/** The server fetches sourceUrl into the folder. */
	public static String makeUploadFormURL(SettingsStore s, String parentDirId, String sourceUrl) {
		return req(s, "uploadurl", "pid", parentDirId, "url", sourceUrl);
	}

	/** A PNG of the image scaled to fit sizePx. */
	public static String makeFileThumbReq(SettingsStore s, String fileId, int sizePx) {
		return req(s, "thumb", "id", fileId, "size", Integer.toString(sizePx));
	}

	public static String makeCopyFilesReq(SettingsStore s, ArrayList<String> ids, String targetDirId) {
		return req(s, "copy", "ids", join(ids), "to", targetDirId);
	}

	public static String makeAuditLogReq(SettingsStore s, String message, String type) {
		return req(s, "auditlog", "msg", message, "type", type);
	}

	static void auditLog(SettingsStore s, String folderId, String message) throws Exception {
		call(s, "auditlog", "msg", message, "type", "s", "fid", folderId);
	}

	public static void sendAuditLogAddForSyn(SettingsStore s, String folderId) throws Exception {
		auditLog(s, folderId, "Folder added for sync");
	}

	public static void sendAuditLogSyncStart(SettingsStore s, String folderId) throws Exception {
		auditLog(s, folderId, "Sync started");
	}

	public static void sendAuditLogSyncEnd(SettingsStore s, String folderId) throws Exception {
		auditLog(s, folderId, "Sync finished");
	}

	public static CloudFileInfo[] getFavoriteFiles(SettingsStore s) throws Exception {
		return XmlPullParsing.getFilesList(call(s, "favorites"));
	}

	public static CloudFileInfo[] getTrashFiles(SettingsStore s) throws Exception {
		return XmlPullParsing.getFilesList(call(s, "trash"));
	}

	public static void restoreFromTrash(SettingsStore s, String fileId) throws Exception {
		call(s, "restore", "id", fileId);
	}

	/**
	 * Searches under parentId (null = everywhere) with one option letter of "esdaoxnc": exact
	 * name, starts with, ends with, all words, any word, extension, name or contents, contents.
	 * Each hit carries the matched text.
	 */
	public static CloudFileInfo[] searchFiles(SettingsStore s, String text, String options, boolean advanced, String parentId) throws Exception {
		return XmlPullParsing.getFilesList(call(s, "search", "text", text, "opt", options, "pid", parentId));
	}

	// cloud clipboard

	public static String makeClipboardFiles(SettingsStore s) {
		return req(s, "clipboard");
	}

	public static CloudFileInfo[] getClipboardFiles(SettingsStore s, boolean b) throws Exception {
		return XmlPullParsing.getFilesList(call(s, "clipboard"));
	}

	/** add false replaces the clipboard's contents with the file. */
	public static void addFilesToClipboard(SettingsStore s, String fileId, boolean add) throws Exception {
		call(s, "clipboardadd", "id", fileId, "add", add ? "1" : "0");
	}

	public static void removeFilesFromClipboard(SettingsStore s, String fileId) throws Exception {
		call(s, "clipboardremove", "id", fileId);
	}

	/** Runs as a server background task. */
	public static void doMoveFiles(SettingsStore s, String[] fileIds, String destFolderId) throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		for (String id : fileIds)
			ids.add(id);
		call(s, "move", "ids", join(ids), "to", destFolderId);
	}

	// sharing

	/** A download link (pwd, expiry "days:hours:mins" may be null); tiny gives the short form. */
	public static String getFileURL(SettingsStore s, String fileId, String pwd, String expiry, boolean tiny) throws Exception {
		return XmlPullParsing.getFileURL(call(s, "link", "id", fileId, "pwd", pwd, "exp", expiry, "tiny", tiny ? "1" : null));
	}

	/** downloads: the download limit (0 or -1 = none). Reply read by XmlPullParsing.getFileURL. */
	public static String getFileURLEx(SettingsStore s, String fileId, String pwd, String days, String hours, String mins, boolean tiny,
			String name, String reason, String mail, int downloads) {
		return req(s, "link", "id", fileId, "pwd", pwd, "exp", days + ":" + hours + ":" + mins, "tiny", tiny ? "1" : null,
				"name", name, "reason", reason, "mail", mail, "limit", downloads > 0 ? Integer.toString(downloads) : null);
	}

	/** The server mails a link to the file. */
	public static void sendLink(SettingsStore s, String userName, String fileId, String mailTo, String message) throws Exception {
		call(s, "sendlink", "id", fileId, "to", mailTo, "msg", message, "from", userName);
	}

	public static void doSendFileLinkToTwitter(SettingsStore s, String fileId, String message) throws Exception {
		call(s, "tweet", "id", fileId, "msg", message);
	}

	public static AllSharedInfo getAllShared(SettingsStore s, boolean byMe) throws Exception {
		return XmlPullParsing.getAllShared(call(s, "shared"));
	}

	public static GroupFoldersData[] getGroups(SettingsStore s) throws Exception {
		return XmlPullParsing.getGroups(call(s, "groups"));
	}

	public static void shareWithGroup(SettingsStore s, String fileId, boolean isDir, String groupId) throws Exception {
		call(s, "sharegroup", "id", fileId, "gid", groupId);
	}

	public static BackgroundTask[] getBackgroundTasks(SettingsStore s) throws Exception {
		return XmlPullParsing.getBackgroundTasks(call(s, "bgtasks"));
	}

	// providers

	public static AllProvidersInfo getAllProviders(SettingsStore s) throws Exception {
		return XmlPullParsing.getAllProviders(call(s, "providers"));
	}

	public static void doSetDefaultProvider(SettingsStore s, String providerId) throws Exception {
		call(s, "setdefaultprovider", "id", providerId);
	}

	public static void doProviderSyncInBackground(SettingsStore s, String providerId) throws Exception {
		call(s, "syncprovider", "id", providerId);
	}

	public static void doRemoveProvider(SettingsStore s, String providerId) throws Exception {
		call(s, "removeprovider", "id", providerId);
	}

	/** The fields provider type prid needs, login fields before password fields. */
	public static ProviderMetaData[] getProviderFields(SettingsStore s, String prid) throws Exception {
		return XmlPullParsing.getProviderFields(call(s, "providerfields", "prid", prid));
	}

	public static void addProvider(SettingsStore s, String prid, String[] names, String[] values) throws Exception {
		String[] params = new String[2 + names.length * 2];
		params[0] = "prid";
		params[1] = prid;
		for (int i = 0; i < names.length; i++) {
			params[2 + i * 2] = "f_" + enc(names[i]);
			params[3 + i * 2] = values[i];
		}
		call(s, "addprovider", params);
	}
}
