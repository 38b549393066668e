/*
 * Opens a web archive given by absolute path, parses it as a property list and renders its main
 * resource in the layout's WebView. showWebArchive and onCreate share PATH_TAG as the extra key;
 * the resource's encoding decodes the bytes, and its URL, when present, is the base for relative
 * links.
 */
package ta.smestorageg.webarchives;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;

/**
 * Shows the main page of a Safari .webarchive (a property list whose WebMainResource holds the
 * page bytes, MIME type, text encoding and URL) in a WebView.
 */
public class WebArchiveViewer extends BaseActivity
{
	static final String PATH_TAG = "PATH_TAG";

	public static void showWebArchive(Activity ctx, String absPath)
	{
		Intent i = new Intent(ctx, WebArchiveViewer.class);
		i.putExtra(PATH_TAG, absPath);
		// Started for a result under request code 112, which the caller can match when the viewer
		// returns.
		ctx.startActivityForResult(i, 112);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		File file = new File(getIntent().getStringExtra(PATH_TAG));
		setPageTitleString(file.getName());
		try
		{
			NSDictionary main = (NSDictionary) ((NSDictionary) PropertyListParser.parse(file))
					.objectForKey("WebMainResource");
			byte[] data = ((NSData) main.objectForKey("WebResourceData")).bytes();
			String mime = main.objectForKey("WebResourceMIMEType").toString();
			NSObject enc = main.objectForKey("WebResourceTextEncodingName");
			NSObject url = main.objectForKey("WebResourceURL");
			// UTF-8 is used when no encoding is named; an unknown name makes new String throw, and
			// the catch shows the error instead of a page.
			String encoding = enc != null ? enc.toString() : "UTF-8";
			((WebView) findViewById(R.id.webView)).loadDataWithBaseURL(url != null ? url.toString() : null,
					new String(data, encoding), mime, encoding, null);
		}
		catch (Exception e)
		{
			showErr(getString(R.string.error_title), e);
		}
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.web_archive_viewer;
	}
}
