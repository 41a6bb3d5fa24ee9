/*
 * Robolectric test of the live mode path. Live.start through the bridge records a service start,
 * and the test replays that intent into ChronosForegroundService by hand. It then checks the
 * foreground notification's id, channel and title for two modes, and that Live.stop records a stop
 * of the same service.
 */
package fr.bralarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @Test
    public void liveModeStartsWithItsTitleAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = StartApp.launch();
        StartApp.run(main, "Live.start {\"mode\": \"screen\"}");
        // Robolectric records started services without running them, so the recorded intent is fed
        // into a service built here.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<ChronosForegroundService> service =
            Robolectric.buildService(ChronosForegroundService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(ChronosForegroundService.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("chronos_live_channel", n.getChannelId());
        assertEquals("🔴 Chronos — Mode écran", n.extras.getString(Notification.EXTRA_TITLE));

        StartApp.run(main, "Live.start {\"mode\": \"camera\"}");
        // The second start goes to the same service with the new intent and startId 2, so the
        // title must switch to the camera mode.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("🔴 Chronos — Mode caméra", n.extras.getString(Notification.EXTRA_TITLE));

        StartApp.run(main, "Live.stop {}");
        assertEquals(ChronosForegroundService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
