/*
 * Adapter for cloud file rows that reuses the base row layout but loads image previews from the
 * server instead of local files. With a manager key and Wi-Fi, rows whose file has a png, jpg,
 * jpeg or bmp extension get a small thumbnail requested through ImageManager into the icon, which
 * then carries the file id as its tag plus the thumbnail click listeners. The trailing icon
 * carries the item object and the comments listener, and recycled rows have these tags and
 * listeners cleared before rebinding.
 */
package ta.smestorageg.forms.lists;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.Utils;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class RemoteFilesListAdapter extends BaseListAdapter {
	ImageManager mImageManager;
	
	View.OnClickListener mThumbNailListener;
	View.OnLongClickListener mThumbNailLongListener;
	View.OnClickListener mCommentsListener;
	
	public RemoteFilesListAdapter(Context c, ListItem[] items, String imgMangerKey,  View.OnClickListener thumbListener,
	View.OnLongClickListener thumbLongListener, View.OnClickListener commentsListener){
		// Defaults to no tint on the main icon.
		this(c, items, true, imgMangerKey, thumbListener, thumbLongListener, commentsListener);
	}
	
	
	public RemoteFilesListAdapter(Context c, ListItem[] items, boolean skipFilter, String imgMangerKey, View.OnClickListener thumbListener,
			View.OnLongClickListener thumbLongListener, View.OnClickListener commentsListener){
		super(c, items, skipFilter, false);
		// Without a key there is no manager, and getWebThumb then returns false for every row,
		// leaving resource icons only.
		if(imgMangerKey != null){
			mImageManager = new ImageManager(mCtx, imgMangerKey);
		}
		
		mThumbNailListener = thumbListener;
		this.mThumbNailLongListener = thumbLongListener;
		this.mCommentsListener = commentsListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, parent, false);
		}else{
			((ImageView) convertView.findViewById(R.id.icon))
				.setImageDrawable(null);
			// A recycled row drops the previous row's thumbnail file id and listeners.
			View icon = convertView.findViewById(R.id.icon);
			icon.setTag(null);
			icon.setOnClickListener(null);
			icon.setOnLongClickListener(null);
			icon.setClickable(false);
			icon.setLongClickable(false);
		}
		// Only rows with a resource icon get a web thumbnail, and their mObject must be a
		// CloudFileInfo for the cast below; mIcon drawables are not used by this adapter.
		if(mItems[position].mIconID != -1){
			((ImageView) convertView.findViewById(R.id.icon))
				.setImageResource(mItems[position].mIconID);
			if(!mSkipFilter){
				LightingColorFilter lcf = BaseActivity.getColorFilter(mCtx);
				if(lcf != null){
					((ImageView) convertView.findViewById(R.id.icon))
					.setColorFilter(lcf);
				}
			}
			
			getWebThumb((CloudFileInfo)mItems[position].mObject, ((ImageView) convertView.findViewById(R.id.icon)));
		}
		
		((TextView) convertView.findViewById(R.id.lbl_text))
			.setText(mItems[position].mTxt);
		
		if(mItems[position].mMoreIconID != -1){
			((ImageView) convertView.findViewById(R.id.icon_more))
				.setImageResource(mItems[position].mMoreIconID);
			// The item object is put on the view's tag, so the single shared comments listener can
			// read the row's object from the clicked view.
			convertView.findViewById(R.id.icon_more).setTag(mItems[position].mObject);
			convertView.findViewById(R.id.icon_more).setOnClickListener(mCommentsListener);
		}else{
			((ImageView) convertView.findViewById(R.id.icon_more))
				.setImageDrawable(null);
			// Clearing tag, listener and clickability keeps a recycled row from passing the
			// previous row's object to the comments listener.
			convertView.findViewById(R.id.icon_more).setTag(null);
			convertView.findViewById(R.id.icon_more).setOnClickListener(null);
			convertView.findViewById(R.id.icon_more).setClickable(false);
		}
		
		if(mItems[position].mDetails != null && mItems[position].mDetails.length() > 0){
			convertView.findViewById(R.id.secon_row).setVisibility(View.VISIBLE);
			if(!mItems[position].mDetailsIsHTML){
				((TextView) convertView.findViewById(R.id.secon_row))
					.setText(mItems[position].mDetails);
			}else{
				((TextView) convertView.findViewById(R.id.secon_row))
					.setText(Html.fromHtml(mItems[position].mDetails));
			}
		}else{
			convertView.findViewById(R.id.secon_row).setVisibility(View.GONE);
		}

		return convertView;
	}
	
	/**
	 * Returns true only when a thumbnail request was handed to the image manager. It needs a
	 * manager, Wi-Fi and a non-empty extension that lowercases to png, jpg, bmp or jpeg, so
	 * Photo.JPG qualifies and report.pdf does not.
	 */
	boolean getWebThumb(CloudFileInfo info, ImageView toView){
		String ext = info.getFileExt();
		if(mImageManager != null && Utils.isOnWiFi(mCtx) && ext != null && ext.length() != 0){
			ext = ext.toLowerCase();
			if(!("png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext) || "jpeg".equals(ext))){
				toView.setTag(null);
				return false;
			}
		}else{
			// On this path the tag and listeners stay as getView left them, already cleared for a
			// recycled row.
			return false;
		}
		
		String path = ServerCalls.makeFileThumbReq(new SettingsStore(mCtx), info.getID(), CloudsFileExplorer.SMALL_THUM_SIZE);
		// The icon's tag holds the file id while the thumbnail listeners are attached; the same id
		// is passed to displayImage.
		toView.setTag(info.getID());
		
		if(mThumbNailListener != null){
			toView.setOnClickListener(mThumbNailListener);
		}
		if(mThumbNailLongListener != null){
			toView.setOnLongClickListener(mThumbNailLongListener);
		}
		
		mImageManager.displayImage(path, toView, info.getID());
		return true;
	}

	
}
