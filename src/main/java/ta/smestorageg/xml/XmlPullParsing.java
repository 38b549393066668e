/*
 * Turns server replies into app data objects in two stages: readResponse reads a whole reply into
 * a string, checks its status and drops changed folder listings from the cache, then newParser
 * wraps that string for one of the typed getters. Most getters hand read a map of element names to
 * collect, so a single pass yields both the root's own leaf values and lists of repeated records,
 * which the getter converts into typed objects. A parser is used up by the getter it is handed to.
 */
package ta.smestorageg.xml;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.HttpRequest;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.CommentData;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.FileProp;
import ta.smestorageg.xml.dataobjects.GroupFoldersData;
import ta.smestorageg.xml.dataobjects.LoginTokenData;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;
import ta.smestorageg.xml.dataobjects.PackagesData;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;
import ta.smestorageg.xml.dataobjects.RegFormData;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

/**
 * Reads the server's replies: &lt;response&gt;&lt;status&gt;ok|error&lt;/status&gt;[&lt;statustext&gt;]
 * [&lt;changed&gt;folder ids, comma separated&lt;/changed&gt;] then leaf values and records (an element whose
 * children are leaf values, e.g. &lt;file&gt;&lt;fi_id&gt;..&lt;/fi_id&gt;..&lt;/file&gt;).
 */
public class XmlPullParsing {

	/**
	 * GETs the API URL and returns a parser over the whole reply (read into memory, so later
	 * parsing on the UI thread does no network work).
	 */
	public static XmlPullParser getResponseData(SettingsStore s, String url) throws Exception {
		// The text is parsed twice: once in readResponse for the status check, then by the caller
		// through this second parser.
		return newParser(readResponse(s, HttpRequest.getStream(s, url), url));
	}

	/**
	 * Reads and closes a reply; a status other than ok throws SMEServerError. Drops the cached
	 * listings of the folders the reply names as changed.
	 */
	public static String readResponse(SettingsStore s, InputStream in, String url) throws Exception {
		String xml;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end and does not return 0 for a non-empty buffer, so the loop
			// ends only at end of stream.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			// Decoded as UTF-8 whatever charset the reply declares.
			xml = out.toString("UTF-8");
		} finally {
			in.close();
		}
		// With no subs only the root's direct leaves, such as status, statustext and changed, are
		// kept; records are passed over.
		XmlData d = read(newParser(xml), null);
		// Any status other than exactly "ok" throws, carrying the status text, the status and the
		// request URL.
		if (!"ok".equals(d.getValueSafe("status")))
			throw new SMEServerError(d.getValueSafe("statustext"), d.getValueSafe("status"), url);
		String changed = d.getValueSafe("changed");
		// Eviction needs a context, so a store without one skips it; e.g. "12,40" drops the cached
		// listings of folders 12 and 40.
		if (changed != null && changed.length() > 0 && s.getContext() != null) {
			for (String id : changed.split(","))
				FoldersCache.removeListingByID(s.getContext(), id);
		}
		return xml;
	}

	public static XmlPullParser newParser(String xml) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(xml));
		return p;
	}

	/**
	 * e.g. tags("file") gives {file=[]}, which read fills with one record per file element in
	 * reply order.
	 */
	static HashMap<String, ArrayList<XmlData>> tags(String... names) {
		HashMap<String, ArrayList<XmlData>> m = new HashMap<String, ArrayList<XmlData>>();
		for (String n : names)
			m.put(n, new ArrayList<XmlData>());
		return m;
	}

	/**
	 * Reads the root element: its leaf children become the returned record, every element named
	 * in subs (at any depth) is read as a record into its list.
	 */
	public static XmlData read(XmlPullParser p, HashMap<String, ArrayList<XmlData>> subs) throws Exception {
		// Moves from the start of the document to the root's START_TAG; a document without any
		// element gives an empty record.
		while (p.getEventType() != XmlPullParser.START_TAG) {
			if (p.next() == XmlPullParser.END_DOCUMENT)
				return new XmlData();
		}
		return readRecord(p, subs);
	}

	/** The parser stands on the record's START_TAG and is left on its END_TAG. */
	static XmlData readRecord(XmlPullParser p, HashMap<String, ArrayList<XmlData>> subs) throws Exception {
		XmlData d = new XmlData();
		// The record's own depth: its END_TAG at this depth ends the loop, and only leaves one
		// level deeper become values.
		int depth = p.getDepth();
		int ev = p.next();
		while (ev != XmlPullParser.END_DOCUMENT && !(ev == XmlPullParser.END_TAG && p.getDepth() == depth)) {
			if (ev == XmlPullParser.START_TAG) {
				String name = p.getName();
				// A listed element is read whole with null subs, so listed names nested inside it
				// are not collected separately.
				if (subs != null && subs.containsKey(name)) {
					subs.get(name).add(readRecord(p, null));
				} else {
					int level = p.getDepth();
					StringBuilder text = new StringBuilder();
					// Gathers text up to the next other event: END_TAG means a leaf, START_TAG
					// means a container.
					while ((ev = p.next()) == XmlPullParser.TEXT)
						text.append(p.getText());
					if (ev == XmlPullParser.END_TAG) {
						// Deeper leaves are ignored, so in response/status=ok plus info/status=x
						// only "ok" is kept for status; an empty element such as changed with no
						// text stores an empty string.
						if (level == depth + 1)
							d.setValue(name, text.toString());
					} else {
						// a container: go on with its first child
						continue;
					}
				}
			}
			// Steps past whitespace between elements and the END_TAG of a finished leaf, record or
			// container.
			ev = p.next();
		}
		return d;
	}

	public static LoginTokenData getLoginToken(XmlPullParser p) throws Exception {
		return new LoginTokenData(read(p, null));
	}

	/** The link of a share-link, tiny-URL or PDF-viewer reply. */
	public static String getFileURL(XmlPullParser p) throws Exception {
		return read(p, null).getValue("url");
	}

	public static OrgSharingOptions getOrgSharingOptions(XmlPullParser p) throws Exception {
		return new OrgSharingOptions(read(p, null));
	}

	public static ArrayList<FileProp> getFileDetials(XmlPullParser p) throws Exception {
		HashMap<String, ArrayList<XmlData>> m = tags("prop");
		read(p, m);
		ArrayList<FileProp> list = new ArrayList<FileProp>();
		// One name/value pair per prop record, in reply order.
		for (XmlData d : m.get("prop"))
			list.add(new FileProp(d.getValueSafe("name"), d.getValueSafe("value")));
		return list;
	}

	public static CommentData[] getFileCommnets(XmlPullParser p) throws Exception {
		HashMap<String, ArrayList<XmlData>> m = tags("entry");
		read(p, m);
		ArrayList<XmlData> l = m.get("entry");
		// One CommentData per entry record, in reply order.
		CommentData[] c = new CommentData[l.size()];
		for (int i = 0; i < c.length; i++)
			c[i] = new CommentData(l.get(i));
		return c;
	}

	/** The &lt;file&gt; records of a reply, sorted (folders first, then by name). */
	public static CloudFileInfo[] getFilesList(XmlPullParser p) throws Exception {
		HashMap<String, ArrayList<XmlData>> m = tags("file");
		read(p, m);
		return SortHelpers.sortCloudFiles(m.get("file"));
	}

	public static Boolean isFreeAccount(XmlPullParser p) throws Exception {
		return read(p, null).getBoolValue("free");
	}

	public static FileListData getFileListData(XmlPullParser p) throws Exception {
		// All four kinds are collected in one pass; of stats, filterinfo and spaceinfo only the
		// first is kept, and a missing one leaves null.
		HashMap<String, ArrayList<XmlData>> m = tags("file", "stats", "filterinfo", "spaceinfo");
		XmlData d = read(p, m);
		FileListData f = new FileListData();
		f.pa_size = d.getValueSafe("pa_size");
		f.us_size = d.getValueSafe("us_size");
		f.mParentID = d.getValueSafe("parentid");
		f.mCloudFiles = SortHelpers.sortCloudFiles(m.get("file"));
		f.mStats = first(m.get("stats"));
		f.mFilterinfo = first(m.get("filterinfo"));
		f.mSpaceinfo = first(m.get("spaceinfo"));
		return f;
	}

	static XmlData first(ArrayList<XmlData> l) {
		return l.isEmpty() ? null : l.get(0);
	}

	/** Provider types on offer (&lt;prtype&gt;), the user's providers (&lt;provider&gt;) and the default one. */
	public static AllProvidersInfo getAllProviders(XmlPullParser p) throws Exception {
		HashMap<String, ArrayList<XmlData>> m = tags("prtype", "provider");
		XmlData d = read(p, m);
		AllProvidersInfo info = new AllProvidersInfo();
		info.mAllowed = SortHelpers.convertToProviderInfo(m.get("prtype"));
		// The default comes from a leaf of the root and is passed alongside the user's providers.
		info.setUsed(SortHelpers.convertToProviderInfo(m.get("provider")), d.getValueSafe("default"));
		return info;
	}

	public static ProviderMetaData[] getProviderFields(XmlPullParser p) throws Exception {
		HashMap<String, ArrayList<XmlData>> m = tags("field");
		read(p, m);
		ArrayList<XmlData> l = m.get("field");
		ProviderMetaData[] f = new ProviderMetaData[l.size()];
		for (int i = 0; i < f.length; i++)
			f[i] = new ProviderMetaData(l.get(i).getValueSafe("name"));
		// The fields end up in SortHelpers' comparison order, not reply order.
		java.util.Arrays.sort(f, new SortHelpers());
		return f;
	}

	/** Files I share (&lt;myfile&gt;), files and folders shared with me (&lt;sharedfile&gt;, &lt;sharedfolder&gt; holding &lt;file&gt;s). */
	public static AllSharedInfo getAllShared(XmlPullParser p) throws Exception {
		AllSharedInfo info = new AllSharedInfo();
		ArrayList<XmlData> mine = new ArrayList<XmlData>();
		ArrayList<XmlData> others = new ArrayList<XmlData>();
		ArrayList<SharedFolderInfo> dirs = new ArrayList<SharedFolderInfo>();
		// Walks the event stream itself instead of calling read, so these three record kinds are
		// found at any depth; readRecord leaves the parser on each record's END_TAG and the loop's
		// next steps past it.
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev != XmlPullParser.START_TAG)
				continue;
			if ("myfile".equals(p.getName())) {
				mine.add(readRecord(p, null));
			} else if ("sharedfile".equals(p.getName())) {
				others.add(readRecord(p, null));
			} else if ("sharedfolder".equals(p.getName())) {
				// A fresh map per folder keeps each folder's file children with that folder, while
				// its name comes from its own fi_name leaf.
				HashMap<String, ArrayList<XmlData>> m = tags("file");
				XmlData d = readRecord(p, m);
				dirs.add(new SharedFolderInfo(d.getValueSafe("fi_name"), SortHelpers.sortCloudFiles(m.get("file"))));
			}
		}
		info.mFilesIshare = SortHelpers.sortSharedFiles(mine);
		info.mFilesSharedForMe = SortHelpers.sortSharedFiles(others);
		info.mDirsSharedForMe = dirs.toArray(new SharedFolderInfo[dirs.size()]);
		return info;
	}

	public static RegFormData getRegistrationForm(XmlPullParser p) throws Exception {
		HashMap<String, ArrayList<XmlData>> m = tags("package");
		XmlData d = read(p, m);
		RegFormData r = new RegFormData();
		r.captcha = d.getValue("captcha");
		r.captcha_sessionid = d.getValue("captcha_sessionid");
		ArrayList<XmlData> l = m.get("package");
		r.mPackagesData = new PackagesData[l.size()];
		// One package per package record, in reply order, built from its id and name.
		for (int i = 0; i < l.size(); i++)
			r.mPackagesData[i] = new PackagesData(l.get(i).getValueSafe("id"), l.get(i).getValueSafe("name"));
		return r;
	}

	public static BackgroundTask[] getBackgroundTasks(XmlPullParser p) throws Exception {
		HashMap<String, ArrayList<XmlData>> m = tags("task");
		read(p, m);
		return SortHelpers.convertToBackgroundTask(m.get("task"));
	}

	public static GroupFoldersData[] getGroups(XmlPullParser p) throws Exception {
		HashMap<String, ArrayList<XmlData>> m = tags("group");
		read(p, m);
		ArrayList<XmlData> l = m.get("group");
		GroupFoldersData[] g = new GroupFoldersData[l.size()];
		// One group per group record, in reply order, built from its id and name.
		for (int i = 0; i < g.length; i++)
			g[i] = new GroupFoldersData(l.get(i).getValueSafe("id"), l.get(i).getValueSafe("name"));
		return g;
	}
}
