/*
 * Reacts to the standard boot broadcast and two quick-boot variants. It tries to open MainActivity
 * directly and also posts a high-priority notification whose tap and full-screen intent open the
 * same activity. It schedules no alarms itself. Other broadcasts, a null intent or a null action
 * return at once.
 */
package fr.bralarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Channel for the post-boot notification, created on first use on API 26 and later.
     */
    private static final String CHANNEL_ID = "chronos_boot_rearm";
    /**
     * Fixed id, so a later boot replaces the earlier notification instead of stacking another.
     */
    private static final int NOTIF_ID = 7720;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || ctx == null) return;
        String action = intent.getAction();
        if (action == null) return;

        boolean isBoot = Intent.ACTION_BOOT_COMPLETED.equals(action)
                      || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                      || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
        if (!isBoot) return;

        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A failed direct launch is ignored, so the notification below is still posted.
        try { ctx.startActivity(launch); } catch (Exception ignored) {}

        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a notification manager nothing is posted.
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only when it does not exist yet.
                if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "Redémarrage Gaspard",
                        NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription("Réactive tes réveils et rappels après un redémarrage du téléphone");
                    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(ch);
                }
            }
            // Wraps the same launch intent under request code 72; it serves both as the tap action
            // and as the full-screen intent.
            PendingIntent pi = PendingIntent.getActivity(ctx, 72, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle("Gaspard — réactive tes rappels 🍤")
                .setContentText("Touche pour réarmer tes réveils et rappels après le redémarrage.")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setFullScreenIntent(pi, true)
                .setContentIntent(pi);
            // setAutoCancel dismisses the notification once it is tapped.
            nm.notify(NOTIF_ID, b.build());
        } catch (Exception ignored) {}
    }
}
