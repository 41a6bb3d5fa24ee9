/*
 * Runs a sticky foreground service whose only visible effect is an ongoing low-priority
 * notification that reopens MainActivity. The "mode" extra of each start command picks the
 * notification title: "screen" gives "écran", and any other value gives "caméra". Clients may also
 * bind and reach the instance through LocalBinder.
 */
package fr.bralarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ChronosForegroundService extends Service {

    public static final String CHANNEL_ID = "chronos_live_channel";
    public static final int NOTIFICATION_ID = 1337;

    /**
     * Returned from onBind; getService hands a bound client this service instance.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        ChronosForegroundService getService() {
            return ChronosForegroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created in onCreate, so it exists before any start command posts to it.
        createNotificationChannel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a sticky restart the intent can be null, so mode becomes "live"; a missing extra
        // gives null. Both end up as "caméra".
        String mode = intent != null ? intent.getStringExtra("mode") : "live";
        Notification notification = buildNotification(mode);
        // Each start command reposts under the same id, replacing the previous notification.
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Chronos Live",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Garde Chronos actif en arrière-plan pendant le mode live");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String mode) {
        Intent openApp = new Intent(this, MainActivity.class);
        // Request code 0 and FLAG_IMMUTABLE; tapping simply opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp,
            PendingIntent.FLAG_IMMUTABLE);

        String label = "screen".equals(mode) ? "écran" : "caméra";
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🔴 Chronos — Mode " + label)
            .setContentText("Chronos observe en arrière-plan. Touchez pour revenir.")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // true also removes the ongoing notification.
        stopForeground(true);
    }
}
