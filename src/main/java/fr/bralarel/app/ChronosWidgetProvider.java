/*
 * Draws the plan widget. It reads the stored JSON plan only to count its blocks, binds the list to
 * ChronosWidgetService through a separate intent for each widget, and wires taps on the header,
 * empty view and refresh button. refreshAll runs from the refresh button's broadcast or from
 * direct calls. It notifies the list that its data changed, so the factories reload, then rebuilds
 * each widget.
 */
package fr.bralarel.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChronosWidgetProvider extends AppWidgetProvider {

    /**
     * Preference file and key holding the plan JSON, an object with a "blocks" array, also read by
     * ChronosWidgetFactory.
     */
    public static final String PREFS       = "ct_widget";
    public static final String KEY_JSON    = "plan_json";
    public static final String ACTION_REFRESH = "fr.bralarel.app.WIDGET_REFRESH";


    /**
     * Does nothing when no widget of this provider is placed.
     */
    public static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, ChronosWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        if (ids != null && ids.length > 0) {
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
            for (int id : ids) updateWidget(ctx, mgr, id);
        }
    }


    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) updateWidget(ctx, mgr, id);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        // super handles the standard widget broadcasts first; only the custom refresh action is
        // handled here.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            refreshAll(ctx);
        }
    }


    private static void updateWidget(Context ctx, AppWidgetManager mgr, int widgetId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_chronos);

        int numBlocks = 0;
        try {
            String raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getString(KEY_JSON, null);
            if (raw != null) {
                JSONObject root = new JSONObject(raw);
                JSONArray arr = root.optJSONArray("blocks");
                numBlocks = arr != null ? arr.length() : 0;
            }
        } catch (Exception ignored) {}
        // 1 gives "1 créneau", 3 gives "3 créneaux", and 0 or unreadable JSON gives an empty
        // label.
        views.setTextViewText(R.id.widget_count,
            numBlocks > 0 ? numBlocks + (numBlocks > 1 ? " créneaux" : " créneau") : "");

        Intent svc = new Intent(ctx, ChronosWidgetService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Distinct data URI per widget so each one gets its own factory
        svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, svc);
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        Intent openApp = new Intent(ctx, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 for opening the app; SINGLE_TOP avoids stacking a new MainActivity when
        // it is already on top.
        PendingIntent piOpen = PendingIntent.getActivity(
            ctx, 0, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_header,  piOpen);
        views.setOnClickPendingIntent(R.id.widget_empty,   piOpen);

        Intent refresh = new Intent(ctx, ChronosWidgetProvider.class);
        refresh.setAction(ACTION_REFRESH);
        PendingIntent piRefresh = PendingIntent.getBroadcast(
            ctx, 0, refresh,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_refresh, piRefresh);

        // Request code 1 keeps the list template separate from piOpen, even though both wrap the
        // same intent.
        PendingIntent tplIntent = PendingIntent.getActivity(
            ctx, 1, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setPendingIntentTemplate(R.id.widget_list, tplIntent);

        mgr.updateAppWidget(widgetId, views);
        // Also makes the list reload its rows after the new adapter is set.
        mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list);
    }
}
