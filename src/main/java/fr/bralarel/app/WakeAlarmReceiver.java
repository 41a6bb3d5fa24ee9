/*
 * Relays an alarm broadcast to WakeAlarmService as a start command, copying the label, message and
 * audio path unchanged. On API 26+ it starts the service as a foreground service; any start
 * failure is ignored.
 */
package fr.bralarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Reçoit l'intent AlarmManager → démarre le service foreground.
 */
public class WakeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives the default label and a null message and path. A missing label is
        // passed on as null, and the service replaces it.
        String label = intent != null ? intent.getStringExtra("label") : "Réveil";
        String message = intent != null ? intent.getStringExtra("message") : null;
        String audioPath = intent != null ? intent.getStringExtra("audioPath") : null;

        Intent svc = new Intent(context, WakeAlarmService.class);
        svc.setAction(WakeAlarmService.ACTION_START);
        svc.putExtra("label", label);
        svc.putExtra("message", message);
        svc.putExtra("audioPath", audioPath); // voix enregistrée (si dispo)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Exception ignore) {}
    }
}
