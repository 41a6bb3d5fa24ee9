/*
 * Capacitor plugin with two web calls. start launches ChronosForegroundService with the call's
 * "mode" string as an extra, and stop stops that service. Both calls resolve at once without
 * waiting on the service.
 */
package fr.bralarel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin Capacitor : le web démarre / arrête le mode live
 * (ChronosForegroundService garde le processus en vie).
 */
@CapacitorPlugin(name = "Live")
public class LivePlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getContext();
        Intent svc = new Intent(ctx, ChronosForegroundService.class);
        svc.putExtra("mode", call.getString("mode"));
        // From API 26, a start from the background must use startForegroundService, which obliges
        // the service to call startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(svc);
        } else {
            ctx.startService(svc);
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        ctx.stopService(new Intent(ctx, ChronosForegroundService.class));
        call.resolve();
    }
}
