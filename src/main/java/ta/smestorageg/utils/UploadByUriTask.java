package ta.smestorageg.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * Uploads the content of a content:// or file:// Uri into a cloud folder. A content Uri is
 * copied to the cache first (the upload takes a local path).
 */
public class UploadByUriTask extends UploadTask {
	private static final long serialVersionUID = 1L;

	// as text: Uri is not Serializable
	String mUri;

	public UploadByUriTask(Uri uri, String parentName, String parentDirId, String encPass) {
		super(parentName, parentDirId, uri.getPath(), encPass);
		mUri = uri.toString();
	}

	@Override
	public int getType() {
		return 6;
	}

	@Override
	public void run(Context ctx, SettingsStore s) throws Exception {
		Uri uri = Uri.parse(mUri);
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			upload(s, uri.getPath(), new File(uri.getPath()).getName());
			return;
		}
		String name = null;
		try {
			name = Utils.getUriName(ctx.getContentResolver(), uri);
		} catch (Exception e) {
		}
		if (name == null)
			name = uri.getLastPathSegment();
		name = new File(name).getName();
		File dir = new File(ctx.getCacheDir(), "upload");
		dir.mkdirs();
		File tmp = new File(dir, name);
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		try {
			FileUtils.saveAs(dir.getPath(), name, in);
			upload(s, tmp.getPath(), name);
		} finally {
			in.close();
			tmp.delete();
		}
	}
}
