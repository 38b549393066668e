// Stand-in for net.londatiga.android.ActionItem of the QuickAction popup library (not on Maven
// Central): one entry of a QuickAction, with its action id, title and icon.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
	int mActionId;
	String mTitle;
	Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	@Override
	public String toString() {
		return mTitle;
	}
}
