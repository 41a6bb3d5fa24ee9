/*
 * Robolectric tests of a fired wake alarm, end to end. ring arms WakeAlarm.scheduleWake through
 * the bridge, fires the pending broadcast and replays the recorded service start into
 * WakeAlarmService. The tests check the foreground notification, which sound plays (recorded
 * voice, French speech or the default alarm ringtone), the vibration, the wake lock and how
 * ringing ends. Other tests open AlarmActivity from the notification's full-screen intent and
 * check what its buttons and back key store and start; the last one covers the boot receiver.
 */
package fr.bralarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the create listener
     * set in sounds. Tests index it to find the voice or ringtone player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * The service from the latest ring, kept so the next ring can destroy it before starting
     * another.
     */
    private ServiceController<WakeAlarmService> service;

    @Before
    public void sounds() {
        // Every data source reports a 1000 ms duration with no preparation delay, so a started
        // player completes after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Arms the wake alarm through the bridge, fires it, and starts the service it asks for. */
    private WakeAlarmService ring(String data) throws Exception {
        if (service != null) service.destroy(); // a looping shadow player never lets the looper idle
        MainActivity main = StartApp.launch();
        // The data argument is spliced in right after the at field, so it must be empty or start
        // with a comma, e.g. ", \"message\": \"...\"".
        StartApp.run(main, "WakeAlarm.scheduleWake {\"at\": 1893477600000" + data + "}");
        // Sending the alarm's PendingIntent delivers the broadcast. Idling the main looper lets
        // the receiver run and record the service start read next.
        shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        // startId 1 is the first delivery; a later stop intent reuses this controller with startId
        // 2.
        service = Robolectric.buildService(WakeAlarmService.class, start).create().startCommand(0, 1);
        return service.get();
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which drives the
     * service's delayed replays and its safety stop.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firedAlarmRingsTheRecordedVoiceInALoopUntilStopped() throws Exception {
        // Label, message and a base64 voice are all given. The voice is used and no speech engine
        // is created, as the null check below confirms.
        WakeAlarmService s = ring(", \"label\": \"Debout\", \"message\": \"Il est l'heure\", \"audioB64\": \"AAAA\"");
        assertEquals(WakeAlarmService.NOTIF_ID, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("chronos_wake_channel", n.getChannelId());
        assertEquals("📞 Debout", n.extras.getString(Notification.EXTRA_TITLE));
        // The full-screen intent and the content intent carry the same AlarmActivity intent with
        // the message, so tapping the notification shows the same screen.
        Intent show = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("Il est l'heure", show.getStringExtra("message"));
        assertEquals(show, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("🔕 Arrêter", n.actions[0].title);
        assertEquals(WakeAlarmService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        MediaPlayer voice = players.get(0);
        // The base64 voice is written to wake_voice.mp3 in the files dir and played from that
        // path.
        assertEquals(DataSource.toDataSource(new File(app.getFilesDir(), "wake_voice.mp3").getAbsolutePath()),
            shadowOf(voice).getDataSource());
        assertEquals(State.STARTED, shadowOf(voice).getState());
        // With the 1000 ms duration set in sounds, one second completes the first play. Another
        // 3500 ms later the voice has started again, so the pause between plays is at most 3500
        // ms.
        idleFor(1000);
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(voice).getState());
        idleFor(3500);
        assertEquals(State.STARTED, shadowOf(voice).getState());
        assertTrue(vibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Replays the notification's stop action into the same service as a second start command.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // END means the player was released, not just paused.
        assertEquals(State.END, shadowOf(voice).getState());
        assertFalse(vibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageIsSpokenInFrenchAndRepeated() throws Exception {
        // With no label the title falls back to Réveil. With a message and no voice, speech is
        // used and no player is created.
        ring(", \"message\": \"Il est l'heure\"");
        assertEquals("📞 Réveil", shadowOf(service.get()).getLastForegroundNotification()
            .extras.getString(Notification.EXTRA_TITLE));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never calls back on its own, so the test reports a successful init by
        // hand; speaking is expected only after it.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.FRENCH, shadowOf(tts).getCurrentLanguage());
        assertEquals("Il est l'heure", shadowOf(tts).getLastSpokenText());
        idleFor(3500); // the shadow reports each utterance done at once
        // Two utterances after 3500 ms show that the message is spoken again after the first one.
        assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        assertTrue(players.isEmpty());
    }

    @Test
    public void ringtoneLoopsWithoutVoiceOrMessageAndWhenEitherFails() throws Exception {
        // With neither a voice nor a message, the default alarm ringtone plays in a loop.
        ring("");
        MediaPlayer ringtone = players.get(0);
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            shadowOf(ringtone).getDataSource());
        assertTrue(ringtone.isLooping());
        assertEquals(State.STARTED, shadowOf(ringtone).getState());

        players.clear();
        ring(", \"message\": \"Il est l'heure\"");
        // A failed speech init falls back to the looping ringtone.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(players.get(0).isLooping());

        players.clear();
        File broken = new File(app.getFilesDir(), "wake_voice.mp3");
        // Preparing the voice file now throws IOException, so the voice player fails and a second
        // player, the looping ringtone, is created and started.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("broken"));
        ring(", \"audioB64\": \"AAAA\"");
        assertEquals(2, players.size());
        assertTrue(players.get(1).isLooping());
        assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
    }

    @Test
    public void safetyStopAndTaskRemovalEndTheRinging() throws Exception {
        WakeAlarmService s = ring(", \"message\": \"Il est l'heure\"");
        // Ten minutes of looper time trigger the service's safety stop, which also ends vibration
        // and shuts down the speech engine.
        idleFor(10 * 60 * 1000L);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(vibrating());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());

        s = ring("");
        // Removing the app's task calls onTaskRemoved, which must stop the service and release the
        // wake lock.
        s.onTaskRemoved(new Intent());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** The alarm screen as the ringing notification's full-screen intent opens it; views by position. */
    private AlarmActivity alarmScreen(String data) throws Exception {
        Notification n = shadowOf(ring(data)).getLastForegroundNotification();
        Intent show = shadowOf(n.fullScreenIntent).getSavedIntent();
        // setup runs the activity through create, start, resume and visible, so its views exist.
        return Robolectric.buildActivity(AlarmActivity.class, show).setup().get();
    }

    private static TextView child(AlarmActivity a, int i) {
        // The screen builds its views in code. Child i of the content view's first child is the
        // i-th view: as the tests use them, 1 is the label, 2 the message, 3 acknowledge, 5 snooze
        // and 7 stop.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) root.getChildAt(i);
    }

    private void assertStoppedAndClosed(AlarmActivity a) {
        // Every way of closing the screen must send ACTION_STOP to the ringing service and finish
        // the activity.
        assertEquals(WakeAlarmService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void alarmScreenAckIsStoredStopsTheSoundAndOpensTheApp() throws Exception {
        AlarmActivity a = alarmScreen(", \"label\": \"Debout\", \"message\": \"Il est l'heure\"");
        MainActivity main = StartApp.launch();
        assertEquals("Debout", child(a, 1).getText().toString());
        assertEquals("Il est l'heure", child(a, 2).getText().toString());
        child(a, 3).performClick();
        assertStoppedAndClosed(a);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The app is opened with the boolean extra wake set to true.
        assertTrue(opened.getBooleanExtra("wake", false));
        // consumeWakeAck reports the stored acknowledgement once; the second call reads false
        // because reading clears it.
        assertTrue(StartApp.run(main, "WakeAlarm.consumeWakeAck {}").getResult().getBoolean("ack"));
        assertFalse(StartApp.run(main, "WakeAlarm.consumeWakeAck {}").getResult().getBoolean("ack"));

        // Without extras the screen falls back to its default label and message texts.
        a = Robolectric.buildActivity(AlarmActivity.class, new Intent()).setup().get();
        assertEquals("Gaspard t'appelle", child(a, 1).getText().toString());
        assertEquals("Rappel important.", child(a, 2).getText().toString());
    }

    @Test
    public void alarmScreenSnoozeArmsOneAlarmTenMinutesOn() throws Exception {
        AlarmActivity a = alarmScreen(", \"label\": \"Debout\", \"message\": \"Il est l'heure\", \"audioB64\": \"AAAA\"");
        // Taken before the click; the 1000 ms tolerance below covers the time in between.
        long tenMinutesOn = System.currentTimeMillis() + 600_000L;
        child(a, 5).performClick();
        // A second tap must not arm a second alarm, so exactly one scheduled alarm is expected.
        child(a, 5).performClick();
        assertStoppedAndClosed(a);
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
        assertEquals(tenMinutesOn, snooze.getTriggerAtMs(), 1000);
        Intent i = shadowOf(snooze.operation).getSavedIntent();
        assertEquals("Debout", i.getStringExtra("label"));
        assertEquals("Il est l'heure", i.getStringExtra("message"));
        // The snooze alarm carries the same label, message and saved voice path, so it rings the
        // same way.
        assertEquals(new File(app.getFilesDir(), "wake_voice.mp3").getAbsolutePath(), i.getStringExtra("audioPath"));
        // consumeWakeSnooze returns the snooze end time in epoch milliseconds.
        long until = StartApp.run(StartApp.launch(), "WakeAlarm.consumeWakeSnooze {}").getResult().getLong("until");
        assertEquals(tenMinutesOn, until, 1000);
    }

    @Test
    public void alarmScreenStopHoldsForTodayAndBackStoresNothing() throws Exception {
        AlarmActivity a = alarmScreen("");
        // Back stops the ringing and closes the screen but stores neither a stop nor a snooze, so
        // both consume calls report none.
        a.onBackPressed();
        assertStoppedAndClosed(a);
        MainActivity main = StartApp.launch();
        assertFalse(StartApp.run(main, "WakeAlarm.consumeWakeStop {}").getResult().getBoolean("stop"));
        assertEquals(0L, StartApp.run(main, "WakeAlarm.consumeWakeSnooze {}").getResult().getLong("until"));

        a = alarmScreen("");
        // The stop button stores a stop for the day, which consumeWakeStop then reports.
        child(a, 7).performClick();
        assertStoppedAndClosed(a);
        assertTrue(StartApp.run(main, "WakeAlarm.consumeWakeStop {}").getResult().getBoolean("stop"));
    }

    @Test
    public void bootOpensTheAppAndPostsTheRearmNotification() {
        // The standard boot action and two quickboot actions must each open MainActivity and post
        // the rearm notification.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON"}) {
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // Cleared on each round so the notification read below comes from this round's
            // broadcast.
            nm.cancelAll();
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(action, MainActivity.class.getName(), opened.getComponent().getClassName());
            // The rearm notification is posted under id 7720 on its own channel, and tapping it
            // opens MainActivity.
            Notification n = shadowOf(nm).getNotification(7720);
            assertEquals("chronos_boot_rearm", n.getChannelId());
            assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // Any other broadcast, here screen-on, must start no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
