package ta.smestorageg.forms;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.ServerCalls;

/**
 * Large preview of a cloud image: GENERIC_DATA_TAG is the file id, GENERIC_DATA_TAG2 the folder
 * id. The image is fetched at screen width through the folder's ImageManager, the same URL and
 * cache key CloudsFileExplorer.removeImageCache deletes.
 */
public class ThumbNailPreview extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String fileId = getIntent().getStringExtra(GENERIC_DATA_TAG);
		String folderId = getIntent().getStringExtra(GENERIC_DATA_TAG2);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		String url = ServerCalls.makeFileThumbReq(getSettings(), fileId, metrics.widthPixels);

		ImageView img = (ImageView) findViewById(R.id.previewImg);
		// ImageManager sets the image only while the view's tag is still this file id
		img.setTag(fileId);
		new ImageManager(this, folderId).displayImage(url, img, fileId);
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.thumbnail_preview;
	}
}
