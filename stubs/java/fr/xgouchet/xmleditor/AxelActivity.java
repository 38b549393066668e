// Stand-in for fr.xgouchet.xmleditor.AxelActivity of the XML editor library (not on Maven Central):
// shows the XML text of the file in the intent data (file:// or content:// Uri), read-only and
// scrollable; binary plists are shown as XML.
package fr.xgouchet.xmleditor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class AxelActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		text.setTextIsSelectable(true);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
		Uri uri = getIntent().getData();
		try {
			setTitle(uri.getLastPathSegment());
			text.setText(readXml(uri));
		} catch (Exception e) {
			text.setText(e.toString());
		}
	}

	String readXml(Uri uri) throws Exception {
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(new File(uri.getPath()))
				: getContentResolver().openInputStream(uri);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		byte[] data = out.toByteArray();
		if (new String(data, 0, Math.min(6, data.length), "ISO-8859-1").equals("bplist"))
			return PropertyListParser.parse(data).toXMLPropertyList();
		return new String(data, "UTF-8");
	}
}
