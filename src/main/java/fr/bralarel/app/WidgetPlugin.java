/*
 * Takes the day plan from the web side and wraps the blocks array and the date into one JSON
 * object. It stores that object as a string in the widget provider's preferences, then asks the
 * provider to redraw every widget.
 */
package fr.bralarel.app;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin Capacitor : le web pousse le plan du jour au widget.
 * update({ blocks: [...], date: "..." })
 * → stocké en SharedPreferences + widgets rafraîchis aussitôt.
 */
@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        try {
            JSONObject plan = new JSONObject();
            JSONArray blocks = call.getArray("blocks");
            // A missing array is stored as empty and a missing date as "", so the JSON always has
            // both keys.
            if (blocks == null) blocks = new JSONArray();
            plan.put("blocks", blocks);
            plan.put("date", call.getString("date", ""));

            Context ctx = getContext();
            ctx.getSharedPreferences(ChronosWidgetProvider.PREFS, Context.MODE_PRIVATE)
               .edit().putString(ChronosWidgetProvider.KEY_JSON, plan.toString()).apply();

            // apply() has already updated the in-memory preferences, so the refresh can read the
            // new plan.
            ChronosWidgetProvider.refreshAll(ctx);
            call.resolve();
        } catch (Exception e) {
            call.reject("widget update failed: " + e.getMessage());
        }
    }
}
