/*
 * Binds an array of ListItem records to rows of the list_item layout, each with an icon, a label,
 * an optional trailing icon and an optional second text row. For the icon, getView tries a
 * thumbnail of the file named by the item's object when the item asks for one, then the resource
 * id, then the item's drawable. Resource icons can be tinted with BaseActivity's color filter,
 * switched separately for the main and trailing icon by the two skip flags.
 */
package ta.smestorageg.forms.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;

public class BaseListAdapter extends BaseAdapter{
	
	/**
	 * Counts, items and ids all index this array directly, so it must be non-null; the constructor
	 * keeps the caller's array rather than a copy.
	 */
	protected ListItem[] mItems;
	protected LayoutInflater mInflater;
	
	/**
	 * Leaves both skip flags true, so no icon is tinted.
	 */
	public BaseListAdapter(Context c, ListItem[] items){
		this(c, items, true, true);
	}
	
	/**
	 * When false, resource icons in the main slot get BaseActivity's color filter; mSkipMoreFilter
	 * does the same for the trailing icon.
	 */
	protected boolean mSkipFilter;
	protected boolean mSkipMoreFilter;

	protected Context mCtx;
	
	public BaseListAdapter(Context c, ListItem[] items, boolean skipFilter, boolean skipMoreFilte) {
		mItems = items;
		mInflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCtx = c;
		mSkipFilter = skipFilter;
		mSkipMoreFilter = skipMoreFilte;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, parent, false);
		}else{
			((ImageView) convertView.findViewById(R.id.icon))
				.setImageDrawable(null);
		}
		Drawable dw= mItems[position].mIcon;
		// A decoded thumbnail sets mIconID to -1 on the item itself, so the drawable branch is
		// taken; if decoding gives null, dw is null as well and only a resource id can still
		// supply an icon, since dw no longer holds mIcon.
		if(mItems[position].mHaveThumbnials && mItems[position].mObject != null){
			dw = getThumNail(mItems[position].mObject.toString());
			if(dw != null)mItems[position].mIconID = -1;
		}
		// A resource id other than -1 wins over any drawable, and only resource icons are tinted.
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
		}else if(dw != null){
			((ImageView) convertView.findViewById(R.id.icon))
			.setImageDrawable(dw);
		}else{
			((ImageView) convertView.findViewById(R.id.icon))
			.setImageDrawable(null);
		}
		
		((TextView) convertView.findViewById(R.id.lbl_text))
			.setText(mItems[position].mTxt);
		
		if(mItems[position].mMoreIconID != -1){
			((ImageView) convertView.findViewById(R.id.icon_more))
				.setImageResource(mItems[position].mMoreIconID);
			
			if(!mSkipMoreFilter){
				LightingColorFilter lcf = BaseActivity.getColorFilter(mCtx);
				if(lcf != null){
					((ImageView) convertView.findViewById(R.id.icon_more))
					.setColorFilter(lcf);
				}
			}
		}else{
			((ImageView) convertView.findViewById(R.id.icon_more))
				.setImageDrawable(null);
		}
		
		// Null or empty details hide the second row with GONE, so it takes no space.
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
	 * Returns a small drawable for an image file, or null when anything throws or the file does
	 * not decode. An EXIF-embedded thumbnail is used as is; otherwise a bounds-only pass reads the
	 * size to choose a sample size.
	 */
	BitmapDrawable getThumNail(String filePAth){
		try{
			ExifInterface info_img = new ExifInterface(filePAth);

			if (info_img.hasThumbnail() ){
				byte[] imageData = info_img.getThumbnail();
			    
		        return new BitmapDrawable(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
			}else{
				BitmapFactory.Options finalSizeOptions = new BitmapFactory.Options();
		        finalSizeOptions.inJustDecodeBounds = true;
		        
		        BitmapFactory.decodeFile(filePAth, finalSizeOptions);
		        
		        int imageHeight = finalSizeOptions.outHeight;
		        int imageWidth = finalSizeOptions.outWidth;
		        
		        // sample the image down to roughly a 48px icon
		        int heightRatio = (int) Math.ceil(imageHeight / (float)48);
		        int widthRatio = (int) Math.ceil(imageWidth / (float)48);

		        // The larger ratio is kept so both sides end near 48 or below: 1000x600 gives
		        // widthRatio 21 and heightRatio 13, so 21 is requested; a picture within 48x48 has
		        // both ratios 1 and is decoded unsampled.
		        if (heightRatio > 1 || widthRatio > 1)
		        {
		            if(heightRatio > widthRatio)
		            {
		            	finalSizeOptions.inSampleSize = heightRatio;                
		            } 
		            else 
		            {
		            	finalSizeOptions.inSampleSize = widthRatio;
		            }  
		        }
		        // Must be reset, or the second decodeFile would again fill only the size fields
		        // and return no bitmap.
		        finalSizeOptions.inJustDecodeBounds = false;
		        
		        // A file that is not a decodable image gives null, and the item keeps its icon.
		        Bitmap bmp = BitmapFactory.decodeFile(filePAth, finalSizeOptions);
		        return bmp == null ? null : new BitmapDrawable(bmp);
			}
		}catch (Exception e) {
			
		}
		return null;
	}
		
	
	
}
