/*
 * Builds the views for each widget id given: the list takes its rows from WidgetService, and every
 * tap starts MainActivity through a PendingIntent built on openIntent.
 */
package ta.smestorageg.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import ta.smestorageg.MainActivity;
import ta.smestorageg.lib.R;

/**
 * Notes widget: the notes list (WidgetService) plus "new" and "sync" buttons. Taps open
 * MainActivity with TAG_FROM_NOTE_WIDGET, which hands the extras to NotesBrowserForm.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
		for (int id : ids) {
			RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.notes_widget);
			Intent svc = new Intent(ctx, WidgetService.class);
			svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			// Moving the extras into the data URI makes each widget's service intent distinct,
			// since intents that differ only in extras compare equal and would share one list
			// adapter.
			svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
			rv.setRemoteAdapter(R.id.listViewWidget, svc);
			// rows fill in TAG_NODE_ID
			rv.setPendingIntentTemplate(R.id.listViewWidget, PendingIntent.getActivity(ctx, 0, openIntent(ctx),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			// Request codes 0, 1 and 2 keep the three PendingIntents apart, as FLAG_UPDATE_CURRENT
			// would otherwise overwrite one's extras with another's; only the list template is
			// mutable, so each row's fill-in can merge into it.
			rv.setOnClickPendingIntent(R.id.widgetNewBtn, PendingIntent.getActivity(ctx, 1,
					openIntent(ctx).putExtra("TAG_NEW", "TAG_NEW"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			rv.setOnClickPendingIntent(R.id.widgetSyncBtn, PendingIntent.getActivity(ctx, 2,
					openIntent(ctx).putExtra("TAG_SYNC", "TAG_SYNC"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			mgr.updateAppWidget(id, rv);
		}
	}

	/**
	 * NEW_TASK lets the activity start from a widget's context; CLEAR_TOP reuses a running
	 * MainActivity instead of stacking another.
	 */
	static Intent openIntent(Context ctx) {
		Intent i = new Intent(ctx, MainActivity.class);
		i.putExtra("TAG_FROM_NOTE_WIDGET", true);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
}
