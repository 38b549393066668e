/*
 * One list row as read by the adapters: label, plain or HTML details, an icon as resource id or
 * drawable, a trailing icon id and an attached object.
 */
package ta.smestorageg.forms.lists;

import android.graphics.drawable.Drawable;

public class ListItem {
	public boolean mDetailsIsHTML;
	/**
	 * -1 means no icon; only mMoreIconID starts at -1.
	 */
	public int mIconID, mMoreIconID = -1;
	public Drawable mIcon;
	public CharSequence mTxt;
	public String mDetails;
	public Object mObject;
	public boolean mHaveThumbnials;
	
	public ListItem(String t, int icon){
		mIconID = icon;
		mTxt = t;
	}
	
	public ListItem(String t, Drawable icon){
		mIconID = -1;
		mTxt = t;
		mIcon = icon;
	}
	
	public ListItem(String t, Drawable icon, int iconID){
		mIconID = iconID;
		mTxt = t;
		mIcon = icon;
	}
	
	public void setMoreIconID(int id){
		mMoreIconID = id;
	}
	
}
