package ta.smestorageg.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails cached per folder key in the app's cache folder; downloads and decoding run off the UI
 * thread.
 */
public class ImageManager {

	static final ExecutorService sLoader = Executors.newFixedThreadPool(2);

	Context mCtx;
	File mDir;
	Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageManager(Context ctx, String cacheKey) {
		mCtx = ctx;
		mDir = new File(new File(ctx.getCacheDir(), "images"), cacheKey.replaceAll("[^A-Za-z0-9_.-]", "_"));
	}

	/** The cache file of the url (it may not exist yet). */
	public File getFileForURL(String url) {
		return new File(mDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
	}

	/** Shows the image of url in v, once loaded, if v's tag is still fileId. */
	public void displayImage(final String url, final ImageView v, final String fileId) {
		sLoader.execute(new Runnable() {
			public void run() {
				try {
					File f = getFileForURL(url);
					if (!f.exists()) {
						InputStream in = HttpRequest.getStream(new SettingsStore(mCtx), url);
						try {
							File tmp = new File(mDir, f.getName() + ".tmp");
							FileUtils.saveAs(mDir.getAbsolutePath(), tmp.getName(), in);
							tmp.renameTo(f);
						} finally {
							in.close();
						}
					}
					final Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
					if (bmp == null)
						return;
					mHandler.post(new Runnable() {
						public void run() {
							if (fileId.equals(v.getTag()))
								v.setImageBitmap(bmp);
						}
					});
				} catch (Exception e) {
					SMELogger.addLog(mCtx, "displayImage", e);
				}
			}
		});
	}
}
