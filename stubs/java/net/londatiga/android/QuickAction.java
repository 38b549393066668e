// Stand-in for net.londatiga.android.QuickAction, the popup menu library the app was written for
// (not on Maven Central): a list dialog of the added items (icon + title) placed at the anchor view.
// A tap dismisses it and calls the listener with (this, position, the item's action id).
package net.londatiga.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	Context mContext;
	ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	OnActionItemClickListener mListener;
	View mAnchor;
	Object mTag;

	public QuickAction(Context ctx) {
		mContext = ctx;
	}

	public void addActionItem(ActionItem a) {
		mItems.add(a);
	}

	public int getActionItemsCount() {
		return mItems.size();
	}

	public void setOnActionItemClickListener(OnActionItemClickListener l) {
		mListener = l;
	}

	public void setTag(Object o) {
		mTag = o;
	}

	public Object getTag() {
		return mTag;
	}

	/** The view the popup was last shown at. */
	public View getAnchor() {
		return mAnchor;
	}

	public void show(View anchor) {
		mAnchor = anchor;
		ArrayAdapter<ActionItem> adapter = new ArrayAdapter<ActionItem>(mContext, android.R.layout.select_dialog_item, mItems) {
			@Override
			public View getView(int pos, View v, ViewGroup parent) {
				TextView t = (TextView) super.getView(pos, v, parent);
				t.setCompoundDrawablesWithIntrinsicBounds(getItem(pos).getIcon(), null, null, null);
				t.setCompoundDrawablePadding(16);
				return t;
			}
		};
		AlertDialog dlg = new AlertDialog.Builder(mContext).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				if (mListener != null)
					mListener.onItemClick(QuickAction.this, which, mItems.get(which).getActionId());
			}
		}).create();
		if (anchor != null && anchor != anchor.getRootView()) {
			// open just below the anchor
			int[] loc = new int[2];
			anchor.getLocationOnScreen(loc);
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			lp.gravity = Gravity.TOP | Gravity.START;
			lp.x = loc[0];
			lp.y = loc[1] + anchor.getHeight();
		}
		dlg.show();
	}
}
