package ta.smestorageg.forms;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SortCriteriaEnum;

/** Browse from the root, sort, image thumbnails (Wi-Fi rule), refresh; the listing cache. */
public class CloudBrowseTest extends CloudTestBase {

	@Test
	public void browsesSortsShowsThumbnailsAndRefreshes() throws Exception {
		String docs = mkdir("0", "Docs");
		upload(mS, docs, "b.txt", new String(new char[5000]).replace('\0', 'b'));
		upload(mS, docs, "c.txt", "c");
		File png = new File(mApp.getCacheDir(), "a.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		String pngId = ServerCalls.doSimpleUpload(mS, docs, png.getPath(), "a.png", null, null).getID();

		CloudsFileExplorer root = openDir(null, null);
		assertEquals(asList("Docs", "My filebox"), rows(root));
		tap(root, "Docs");
		CloudsFileExplorer dir = open(CloudsFileExplorer.class, shadowOf(root).getNextStartedActivity());
		assertEquals(docs, dir.mParentDirID);
		assertEquals(asList("a.png", "b.txt", "c.txt"), rows(dir));

		more(dir, R.id.menu_filter);
		SortRemoteFilesForm sort = child(dir, SortRemoteFilesForm.class);
		ListView choices = (ListView) sort.findViewById(R.id.listView);
		choices.performItemClick(choices, SortCriteriaEnum.SORT_BY_SIZE.ordinal(), 0);
		result(dir, sort);
		assertEquals(asList("b.txt", "a.png", "c.txt"), rows(dir));

		// the image row gets the server's thumbnail; a tap on it opens the preview
		View v = dir.mList.getAdapter().getView(1, null, dir.mList);
		final ImageView icon = (ImageView) v.findViewById(R.id.icon);
		// the server scales the 200x100 image to fit 72 pixels
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight() == 36);
		icon.performClick();
		Intent preview = shadowOf(dir).getNextStartedActivity();
		assertEquals(ThumbNailPreview.class.getName(), preview.getComponent().getClassName());
		assertEquals(pngId, preview.getStringExtra(BaseActivity.GENERIC_DATA_TAG));
		// Wi-Fi only and no Wi-Fi: no thumbnail is fetched, and the recycled row's icon keeps no file of it
		settings().setOnWiFiOnly(true);
		ImageView icon2 = (ImageView) dir.mList.getAdapter().getView(1, v, dir.mList).findViewById(R.id.icon);
		assertNull(icon2.getTag());
		assertFalse(icon2.performClick());

		// a folder made elsewhere shows after Refresh
		raw(ServerCalls.makeNewFolderReq(mS, docs, "Later", null));
		more(dir, CloudBrowserMenuHelper.MENU_ITEM_REFRESH);
		waitFor(() -> rows(dir).contains("Later"));
	}

	@Test
	public void listingCacheIsDroppedWhenTheAppChangesAFolder() throws Exception {
		String docs = mkdir("0", "Docs");
		list(mS, "0");
		assertEquals(0, ServerCalls.getCloudDir(mS, docs, false, false, false).mCloudFiles.length);
		assertNotNull(FoldersCache.getListing(mApp, docs));
		// changed past the app: the cached listing is still served, a forced load is fresh
		raw(ServerCalls.makeNewFolderReq(mS, docs, "Elsewhere", null));
		assertEquals(0, ServerCalls.getCloudDir(mS, docs, false, false, false).mCloudFiles.length);
		assertEquals(1, ServerCalls.getCloudDir(mS, docs, false, false, true).mCloudFiles.length);
		// a change made through the app drops that folder's listing
		upload(mS, docs, "x.txt", "x");
		assertNull(FoldersCache.getListing(mApp, docs));
		assertNotNull(FoldersCache.getListing(mApp, "0"));
		assertEquals(2, ServerCalls.getCloudDir(mS, docs, false, false, false).mCloudFiles.length);
		// cache off: every load is fresh
		mS.setUseCache(false);
		raw(ServerCalls.makeNewFolderReq(mS, docs, "Third", null));
		assertNull(FoldersCache.getListing(mApp, docs));
		assertEquals(3, ServerCalls.getCloudDir(mS, docs, false, false, false).mCloudFiles.length);
	}
}
