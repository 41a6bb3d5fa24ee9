/*
 * Robolectric tests of the WakeAlarm plugin, called through the bridge with exact alarms granted
 * by StartApp.launch. They cover scheduling and replacing the single wake alarm, input checks,
 * cancelling, per-id call alarms, and downloading a call alarm's voice from a local HTTP server.
 * They also cover stale stop and snooze values and the battery exemption request. The shadow alarm
 * manager reads what was armed, and the fired helpers turn an armed alarm into the intent its
 * PendingIntent would broadcast.
 */
package fr.bralarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WakeAlarmPluginTest {

    private MainActivity main;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        main = StartApp.launch();
        alarms = shadowOf(main.getSystemService(AlarmManager.class));
    }

    private PluginCall call(String line) throws Exception {
        return StartApp.run(main, line);
    }

    /**
     * The intent stored in the alarm's PendingIntent, which is what the receiver gets when the
     * alarm fires.
     */
    private static Intent fired(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** What the alarm armed under request code req will broadcast. */
    private Intent fired(int req) {
        // The tests expect a call alarm for id n under request code 1000000 + n, e.g. 42 →
        // 1000042; null is returned when no armed alarm matches.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == req) return fired(a);
        }
        return null;
    }

    @Test
    public void scheduleWakeArmsOneAlarmClockThatASecondCallReplaces() throws Exception {
        // NO_WRAP keeps the base64 on one line so it fits inside the JSON string.
        String voice = Base64.encodeToString("voix".getBytes(), Base64.NO_WRAP);
        PluginCall c = call("WakeAlarm.scheduleWake {\"at\": 1893477600000, \"label\": \"Debout\","
            + " \"message\": \"Il est l'heure\", \"audioB64\": \"" + voice + "\"}");
        assertEquals("{\"scheduled\":true,\"at\":1893477600000}", c.getResult().toString());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1893477600000L, alarm.getTriggerAtMs());
        // Armed as an alarm clock, since its AlarmClockInfo carries the same trigger time.
        assertEquals(1893477600000L, alarm.getAlarmClockInfo().getTriggerTime());
        Intent i = fired(alarm);
        assertEquals("fr.bralarel.app.WAKE", i.getAction());
        assertEquals(WakeAlarmReceiver.class.getName(), i.getComponent().getClassName());
        assertEquals("Debout", i.getStringExtra("label"));
        assertEquals("Il est l'heure", i.getStringExtra("message"));
        // The decoded voice is written to wake_voice.mp3, and its absolute path goes in the
        // audioPath extra.
        File f = new File(main.getFilesDir(), "wake_voice.mp3");
        assertEquals(f.getAbsolutePath(), i.getStringExtra("audioPath"));
        assertEquals("voix", new String(Files.readAllBytes(f.toPath())));

        // at may be a string with surrounding spaces, which is trimmed and parsed. This call
        // replaces the first alarm, so one remains, and missing fields fall back to the label
        // Réveil and an empty message and path.
        c = call("WakeAlarm.scheduleWake {\"at\": \" 1893481200000 \"}");
        assertEquals(1893481200000L, c.getResult().getLong("at"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        i = fired(alarms.peekNextScheduledAlarm());
        assertEquals("Réveil", i.getStringExtra("label"));
        assertEquals("", i.getStringExtra("message"));
        assertEquals("", i.getStringExtra("audioPath"));
    }

    @Test
    public void scheduleWakeRejectsAMissingOrBadTimeAndAMissingGrant() throws Exception {
        // A missing, non-numeric, zero or negative time is rejected with missing_at.
        for (String at : new String[] {"", "\"at\": \"demain\"", "\"at\": 0", "\"at\": -5"}) {
            assertEquals(at, "missing_at", call("WakeAlarm.scheduleWake {" + at + "}").getError());
        }
        // A fractional time is truncated, e.g. 12.9 → 12.
        assertEquals(12L, call("WakeAlarm.scheduleWake {\"at\": 12.9}").getResult().getLong("at"));

        // With the grant revoked, both schedule calls fail and the exact-alarm settings screen is
        // opened.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("need_exact_alarm_permission",
            call("WakeAlarm.scheduleWake {\"at\": 1893477600000}").getError());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("need_exact_alarm_permission",
            call("WakeAlarm.scheduleCallAlarm {\"id\": 1, \"at\": 1893477600000}").getError());
    }

    @Test
    public void cancelWakeRemovesTheAlarmAndStopsTheRinging() throws Exception {
        call("WakeAlarm.scheduleWake {\"at\": 1893477600000}");
        call("WakeAlarm.scheduleCallAlarm {\"id\": 7, \"at\": 1893477600000}");
        // cancelWake leaves the call alarm for id 7 (request code 1000007) armed and sends
        // ACTION_STOP to WakeAlarmService to end any ringing.
        assertNull(call("WakeAlarm.cancelWake {}").getError());
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(1000007, shadowOf(left.get(0).operation).getRequestCode());
        Intent stop = shadowOf(main).getNextStartedService();
        assertEquals(WakeAlarmService.ACTION_STOP, stop.getAction());
        assertEquals(WakeAlarmService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void callAlarmsTakeOneSlotPerIdAndLeaveTheWakeAlarm() throws Exception {
        call("WakeAlarm.scheduleWake {\"at\": 1893477600000}");
        String voice = Base64.encodeToString("rdv".getBytes(), Base64.NO_WRAP);
        PluginCall c = call("WakeAlarm.scheduleCallAlarm {\"id\": 42, \"at\": \"1893481200000\","
            + " \"label\": \"Dentiste\", \"audioB64\": \"" + voice + "\"}");
        assertEquals("{\"scheduled\":true,\"id\":42,\"at\":1893481200000}", c.getResult().toString());
        // Ids may be given as strings. The wake alarm plus call alarms 42 and 43 make three
        // alarms.
        call("WakeAlarm.scheduleCallAlarm {\"id\": \"43\", \"at\": 1893481200000}");
        assertEquals(3, alarms.getScheduledAlarms().size());
        Intent i = fired(1000042);
        assertEquals("Dentiste", i.getStringExtra("label"));
        // Each call alarm's voice is stored under its own id, here call_voice_42.mp3.
        File f = new File(main.getFilesDir(), "call_voice_42.mp3");
        assertEquals(f.getAbsolutePath(), i.getStringExtra("audioPath"));

        // A call with id -42 keeps the alarm count at three.
        call("WakeAlarm.scheduleCallAlarm {\"id\": -42, \"at\": 1893484800000}");
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals("Rappel Lucas", fired(1000042).getStringExtra("label"));
        assertEquals("", fired(4242).getStringExtra("message"));

        // A missing or non-numeric id gives missing_id; cancelCallAlarm checks its id the same
        // way.
        assertEquals("missing_id", call("WakeAlarm.scheduleCallAlarm {\"at\": 1893481200000}").getError());
        assertEquals("missing_id", call("WakeAlarm.scheduleCallAlarm {\"id\": \"x\", \"at\": 1}").getError());
        assertEquals("missing_at", call("WakeAlarm.scheduleCallAlarm {\"id\": 1}").getError());
        assertEquals("missing_id", call("WakeAlarm.cancelCallAlarm {}").getError());

        // Cancelling deletes the id's voice file and its alarm. Cancelling the same id again is
        // not an error and changes nothing.
        assertNull(call("WakeAlarm.cancelCallAlarm {\"id\": 42}").getError());
        assertFalse(f.exists());
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertNull(call("WakeAlarm.cancelCallAlarm {\"id\": 42}").getError());
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void callAlarmVoiceIsDownloadedAndUsedOnlyOverAThousandBytes() throws Exception {
        // Port 0 lets the system pick a free port. The server answers /long.mp3 with 1001 zero
        // bytes and any other path with 1000.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = new byte[ex.getRequestURI().getPath().equals("/long.mp3") ? 1001 : 1000];
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            call("WakeAlarm.scheduleCallAlarm {\"id\": 5, \"at\": 1893481200000, \"audioUrl\": \"" + base + "/long.mp3\"}");
            call("WakeAlarm.scheduleCallAlarm {\"id\": 6, \"at\": 1893481200000, \"audioUrl\": \"" + base + "/short.mp3\"}");
        } finally {
            // Stopped in finally so that a failing call does not leave the server bound.
            server.stop(0);
        }
        File f = new File(main.getFilesDir(), "call_voice_5.mp3");
        // Only a body over 1000 bytes is kept and passed as audioPath; the 1000-byte download
        // leaves the path empty.
        assertEquals(1001, f.length());
        assertEquals(f.getAbsolutePath(), fired(1000005).getStringExtra("audioPath"));
        assertEquals("", fired(1000006).getStringExtra("audioPath"));
    }

    /** What the alarm screen's buttons store is read in RingingTest; here, what is stale. */
    @Test
    public void staleStopAndSnoozeReadAsNone() throws Exception {
        // Stores the keys the alarm screen writes, but with a past day and a snooze time already
        // passed, so both consume calls must report none.
        main.getSharedPreferences("tempi_prefs", Context.MODE_PRIVATE).edit()
            .putString("wake_stopped_day", "2020-01-01")
            .putLong("wake_snooze_until", System.currentTimeMillis() - 1).commit();
        assertFalse(call("WakeAlarm.consumeWakeStop {}").getResult().getBoolean("stop"));
        assertEquals(0L, call("WakeAlarm.consumeWakeSnooze {}").getResult().getLong("until"));
    }

    @Test
    public void batteryExemptionIsReportedOrRequested() throws Exception {
        // The app is not exempt by default, so the call opens the system exemption screen for this
        // package and reports requested.
        PluginCall c = call("WakeAlarm.requestBatteryExemption {}");
        assertTrue(c.getResult().getBoolean("requested"));
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:fr.bralarel.app", asked.getDataString());

        // Once exempt, the request resolves with exempt true and starts no activity.
        shadowOf(main.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("fr.bralarel.app", true);
        assertTrue(call("WakeAlarm.isBatteryExempt {}").getResult().getBoolean("exempt"));
        assertEquals("{\"exempt\":true}", call("WakeAlarm.requestBatteryExemption {}").getResult().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
