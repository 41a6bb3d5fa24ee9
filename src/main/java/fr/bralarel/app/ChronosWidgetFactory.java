/*
 * Supplies the rows of the plan widget's list from the JSON stored under
 * ChronosWidgetProvider.PREFS/KEY_JSON. onDataSetChanged reloads the "blocks" array, and getCount
 * and getViewAt read it by position. Each row shows the start time, title, a "start → end" range
 * with its duration, a bar coloured by type, a badge while the block is running and a dimmed title
 * once it is over. All of these are computed against the clock when the row is drawn.
 */
package fr.bralarel.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChronosWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context ctx;
    /**
     * Stays empty until the first onDataSetChanged. Missing or unparsable JSON also resets it to
     * an empty array, so getCount returns 0.
     */
    private JSONArray blocks = new JSONArray();

    ChronosWidgetFactory(Context ctx) { this.ctx = ctx; }

    @Override public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(ChronosWidgetProvider.PREFS, Context.MODE_PRIVATE);
            String raw = sp.getString(ChronosWidgetProvider.KEY_JSON, null);
            if (raw != null) {
                JSONObject root = new JSONObject(raw);
                JSONArray arr = root.optJSONArray("blocks");
                blocks = arr != null ? arr : new JSONArray();
            } else {
                blocks = new JSONArray();
            }
        } catch (Exception e) {
            blocks = new JSONArray();
        }
    }

    @Override public void onDestroy()               {}
    @Override public int  getCount()                { return blocks.length(); }
    @Override public int  getViewTypeCount()        { return 1; }
    @Override public long getItemId(int i)          { return i; }
    @Override public boolean hasStableIds()         { return true; }
    @Override public RemoteViews getLoadingView()   { return null; }

    /**
     * Converts "HH:MM" to minutes since midnight: "09:30" gives 570. An empty, malformed or
     * minute-less string gives 0.
     */
    private static int toMins(String t) {
        try {
            String[] parts = t.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) { return 0; }
    }

    @Override
    public RemoteViews getViewAt(int pos) {
        RemoteViews row = new RemoteViews(ctx.getPackageName(), R.layout.widget_row);
        try {
            JSONObject b = blocks.getJSONObject(pos);
            String title = b.optString("title", "Créneau");
            String start = b.optString("start", "");
            String end   = b.optString("end",   "");
            String type  = b.optString("type",  "");

            row.setTextViewText(R.id.row_time,  start);
            row.setTextViewText(R.id.row_title, title);

            String sub = start + " → " + end;
            // From 09:30 to 10:15 gives 45 min; a zero or negative result, as with an overnight
            // block, adds no duration.
            int dur = toMins(end) - toMins(start);
            if (dur > 0) sub += " · " + dur + " min";
            row.setTextViewText(R.id.row_sub, sub);

            int barColor = "travel".equals(type) ? Color.parseColor("#9AA3B2") : Color.parseColor("#FF5C2B");
            row.setInt(R.id.row_bar, "setBackgroundColor", barColor);

            Calendar now = Calendar.getInstance();
            int nowMins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int startM = toMins(start);
            int endM   = toMins(end);
            // An end before the start is on the next day.
            if (endM < startM) endM += 24 * 60;
            // For 23:00–01:00, endM becomes 60 + 1440 = 1500, so at 23:30 (1410) the block counts
            // as now.
            boolean isNow = nowMins >= startM && nowMins < endM;
            boolean isPast = nowMins >= endM;

            row.setViewVisibility(R.id.row_badge, isNow ? View.VISIBLE : View.GONE);
            int textColor = isPast ? Color.parseColor("#9AA3B2") : Color.parseColor("#1A2235");
            row.setTextColor(R.id.row_title, textColor);

            // An empty fill-in merges with the list's PendingIntent template, so tapping a row
            // opens MainActivity.
            Intent fillIn = new Intent();
            row.setOnClickFillInIntent(R.id.row_root, fillIn);
        } catch (Exception ignored) {}
        return row;
    }
}
