/*
 * Lists the notes directory through SMEFileFilter, sorted by FileComparator, and turns each file
 * into a widget row whose tap fills in the file path as TAG_NODE_ID. The array is reloaded only in
 * onDataSetChanged; getCount and getViewAt read what it last stored.
 */
package ta.smestorageg.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.util.Arrays;

import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesTools;
import ta.smestorageg.utils.FileComparator;
import ta.smestorageg.utils.SMEFileFilter;

/**
 * Rows of the notes widget: the notes and categories of the notes root.
 */
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new NotesFactory(getApplicationContext());
	}

	static class NotesFactory implements RemoteViewsFactory {
		Context mCtx;
		File[] mFiles = new File[0];

		NotesFactory(Context ctx) {
			mCtx = ctx;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
			File[] files = NotesTools.getNotesDir(mCtx).listFiles(new SMEFileFilter());
			// listFiles returns null when the directory is missing or unreadable; an empty array
			// then gives an empty widget.
			if (files == null)
				files = new File[0];
			Arrays.sort(files, new FileComparator());
			mFiles = files;
		}

		@Override
		public void onDestroy() {
		}

		@Override
		public int getCount() {
			return mFiles.length;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = new RemoteViews(mCtx.getPackageName(), R.layout.notes_widget_item);
			// A position past the stored array gets a blank row rather than an index error.
			if (position >= mFiles.length)
				return rv;
			String name = mFiles[position].getName();
			// e.g. "shopping.txt" shows as "shopping"; other names are shown as is.
			rv.setTextViewText(R.id.widgetItemText, name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name);
			rv.setOnClickFillInIntent(R.id.widgetItemText, new Intent().putExtra("TAG_NODE_ID", mFiles[position].getPath()));
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift when files are added or removed.
			return false;
		}
	}
}
