/*
 * Lets the web layer schedule and cancel alarms through Capacitor. The JS side sends an
 * epoch-millisecond time, optional text and optional base64 or URL audio. Any audio is written to
 * a file in app storage, and an exact alarm clock is registered whose broadcast carries the label,
 * message and file path to WakeAlarmReceiver. The daily wake alarm always uses the single request
 * code REQ, so a new schedule replaces the previous one and cancelWake can find it. Appointment
 * alarms get a request code per id from callReq, so several can coexist and each is cancelled by
 * its id. Other methods read values stored in the tempi_prefs file and check or request exemption
 * from battery optimisation.
 */
package fr.bralarel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Planifier / annuler le réveil exact via AlarmManager.setAlarmClock() ;
 * le receiver lance le service qui fait sonner en boucle.
 */
@CapacitorPlugin(name = "WakeAlarm")
public class WakeAlarmPlugin extends Plugin {

    /**
     * Request code shared by buildPi and cancelWake. A PendingIntent is matched by this code
     * together with the intent's component and action, so both places must use the same value or
     * cancellation finds nothing. It lies below the 1000000..1999999 range that callReq produces,
     * so the wake alarm never collides with an appointment alarm.
     */
    private static final int REQ = 4242;

    @PluginMethod
    public void scheduleWake(PluginCall call) {
        // The time is accepted as a numeric string or as a JS number. The string is tried first,
        // and a parse failure just leaves 0 so the number path gets a chance. Example: "12345"
        // parses directly, while 12345.9 sent as a number falls through to getDouble and is
        // truncated to 12345.
        long at = 0L;
        String atStr = call.getString("at");
        if (atStr != null) {
            try { at = Long.parseLong(atStr.trim()); } catch (Exception ignore) {}
        }
        if (at <= 0L) {
            Double atD = call.getDouble("at");
            if (atD != null) at = atD.longValue();
        }
        // A value of zero or less after both attempts, including an absent "at", rejects with
        // missing_at; a time in the past is not rejected here.
        if (at <= 0L) {
            call.reject("missing_at");
            return;
        }
        String label   = call.getString("label", "Réveil");
        String message = call.getString("message", "");

        // Voix (MP3 base64) → fichier local que l'alarme jouera
        String audioPath = "";
        Context ctx = getContext();
        String audioB64 = call.getString("audioB64", "");
        // Decoded audio always goes to the same file name, so each schedule overwrites the
        // previous wake voice. On any decode or write failure audioPath stays empty and the
        // receiver gets an empty path.
        if (audioB64 != null && !audioB64.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(audioB64, Base64.DEFAULT);
                File f = new File(ctx.getFilesDir(), "wake_voice.mp3");
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(bytes);
                fos.close();
                audioPath = f.getAbsolutePath();
            } catch (Exception ignore) {}
        }

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // On API 31+ without the exact-alarm permission, setAlarmClock would be refused. The user
        // is sent to the system screen to grant it and the call is rejected with
        // need_exact_alarm_permission, so the JS side must call again after granting. A failure to
        // open the screen is ignored so that the rejection still happens.
        if (Build.VERSION.SDK_INT >= 31 && am != null && !am.canScheduleExactAlarms()) {
            try {
                Intent s = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(s);
            } catch (Exception ignore) {}
            call.reject("need_exact_alarm_permission");
            return;
        }

        // buildPi uses FLAG_UPDATE_CURRENT, so an existing wake PendingIntent keeps its identity
        // but gets the new label, message and path.
        PendingIntent firePi = buildPi(ctx, label, message, audioPath);

        // Any exception here, including one from a null AlarmManager, is passed back as the
        // rejection message.
        try {
            // firePi is the one fired at time "at"; the alarm-clock "show" intent opens the app.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, openAppPi(ctx)), firePi);
            JSObject ret = new JSObject();
            ret.put("scheduled", true);
            ret.put("at", at);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // ─── CLOCHE AUDIO DE RENDEZ-VOUS ─────────────

    @PluginMethod
    public void scheduleCallAlarm(PluginCall call) {
        // Appointment alarms need an id, because it picks both the request code and the audio file
        // name. Rescheduling the same id replaces its own alarm and voice file, while different
        // ids stay apart.
        Integer idBoxed = parseId(call);
        if (idBoxed == null) { call.reject("missing_id"); return; }
        final int id = idBoxed.intValue();

        // Same two-way parsing of "at" as in scheduleWake, with the same missing_at rejection.
        long at = 0L;
        String atStr = call.getString("at");
        if (atStr != null) {
            try { at = Long.parseLong(atStr.trim()); } catch (Exception ignore) {}
        }
        if (at <= 0L) {
            Double atD = call.getDouble("at");
            if (atD != null) at = atD.longValue();
        }
        if (at <= 0L) { call.reject("missing_at"); return; }

        String title   = call.getString("label", "Rappel Lucas");
        String message = call.getString("message", "");

        Context ctx = getContext();

        // Voix : base64 (rapide) sinon téléchargement de l'URL
        String audioPath = "";
        String audioB64 = call.getString("audioB64", "");
        // Base64 audio takes priority and is written to call_voice_<id>.mp3.
        if (audioB64 != null && !audioB64.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(audioB64, Base64.DEFAULT);
                File f = new File(ctx.getFilesDir(), "call_voice_" + id + ".mp3");
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(bytes);
                fos.close();
                audioPath = f.getAbsolutePath();
            } catch (Exception ignore) {}
        }
        String audioUrl = call.getString("audioUrl", "");
        // The URL is fetched only when no base64 audio produced a file. Connecting may take up to
        // 8 s and reading up to 15 s, and only a 200 response is saved. Any network or write error
        // is swallowed and leaves audioPath empty, so the service falls back to the text or the
        // ringtone.
        if ((audioPath == null || audioPath.isEmpty()) && audioUrl != null && !audioUrl.isEmpty()) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(audioUrl).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(15000);
                con.connect();
                if (con.getResponseCode() == 200) {
                    File f = new File(ctx.getFilesDir(), "call_voice_" + id + ".mp3");
                    try (InputStream in = con.getInputStream();
                         FileOutputStream out = new FileOutputStream(f)) {
                        byte[] buf = new byte[8192]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    // The download is passed on only above 1000 bytes. A body of, say, 800 bytes
                    // stays on disk, but audioPath remains empty.
                    if (f.length() > 1000) audioPath = f.getAbsolutePath();
                }
            } catch (Exception ignore) {
            } finally { if (con != null) con.disconnect(); }
        }

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Same permission gate as in scheduleWake. By this point the voice file may already be
        // saved, and it is overwritten on the next attempt with the same id.
        if (Build.VERSION.SDK_INT >= 31 && am != null && !am.canScheduleExactAlarms()) {
            try {
                Intent s = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(s);
            } catch (Exception ignore) {}
            call.reject("need_exact_alarm_permission");
            return;
        }

        // callReq gives each id its own PendingIntent, so this leaves the wake alarm and other
        // appointments untouched.
        PendingIntent firePi = buildCallPi(ctx, callReq(id), title, message, audioPath);
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, openAppPi(ctx)), firePi);
            JSObject ret = new JSObject();
            ret.put("scheduled", true);
            ret.put("id", id);
            ret.put("at", at);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void cancelCallAlarm(PluginCall call) {
        Integer idBoxed = parseId(call);
        if (idBoxed == null) { call.reject("missing_id"); return; }
        final int id = idBoxed.intValue();

        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, WakeAlarmReceiver.class);
        i.setAction("fr.bralarel.app.WAKE");
        // The intent must match buildCallPi's in component and action, with the same request code;
        // extras don't count. Otherwise FLAG_NO_CREATE returns null and nothing is cancelled. A
        // null result, meaning no such alarm exists, is not treated as an error.
        PendingIntent pi = PendingIntent.getBroadcast(
            ctx, callReq(id), i,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        if (pi != null && am != null) {
            am.cancel(pi);
        }
        // The voice file is removed whether or not an alarm was found; a missing file only makes
        // delete return false.
        try {
            File f = new File(ctx.getFilesDir(), "call_voice_" + id + ".mp3");
            f.delete();
        } catch (Exception ignore) {}
        call.resolve();
    }

    /**
     * Accepts the id as a JS integer or as a numeric string, so "42 " trims to 42. A non-numeric
     * string or a missing id gives null, which callers turn into missing_id.
     */
    private Integer parseId(PluginCall call) {
        Integer v = call.getInt("id");
        if (v != null) return v;
        String s = call.getString("id");
        if (s != null) {
            try { return Integer.parseInt(s.trim()); } catch (Exception e) { return null; }
        }
        return null;
    }

    /**
     * Maps any id into 1000000..1999999. Example: id 42 gives 1000042, and so do -42 and 1000042,
     * so ids that differ in sign or by a multiple of 1000000 share one request code and one alarm
     * slot.
     */
    private static int callReq(int id) {
        return 1000000 + (Math.abs(id % 1000000));
    }

    /**
     * Uses the same action as the wake intent, so the receiver treats both kinds alike. A null
     * message or path becomes an empty string, and FLAG_UPDATE_CURRENT refreshes the extras when
     * an id is rescheduled.
     */
    private PendingIntent buildCallPi(Context ctx, int req, String title, String message, String audioPath) {
        Intent fire = new Intent(ctx, WakeAlarmReceiver.class);
        fire.setAction("fr.bralarel.app.WAKE");
        fire.putExtra("label", title);
        fire.putExtra("message", message == null ? "" : message);
        fire.putExtra("audioPath", audioPath == null ? "" : audioPath);
        return PendingIntent.getBroadcast(
            ctx, req, fire,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    // ─── ANTI-MORT PROFONDE : exemption d'optimisation batterie ───────

    @PluginMethod
    public void isBatteryExempt(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("exempt", isExempt());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        Context ctx = getContext();
        // When the app is already exempt, the call resolves {exempt:true} without opening any
        // screen.
        if (isExempt()) {
            JSObject ret = new JSObject(); ret.put("exempt", true);
            call.resolve(ret); return;
        }
        // Opens the per-app exemption dialog and resolves {requested:true} at once, before the
        // user answers. The JS side has to call isBatteryExempt later to learn the outcome.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            JSObject ret = new JSObject(); ret.put("requested", true);
            call.resolve(ret);
        } catch (Exception e) {
            // Fallback : ouvrir la liste globale des optimisations
            try {
                // If the dialog cannot be opened, the general optimisation list is shown and the
                // call resolves with an empty object.
                Intent i2 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i2);
                call.resolve(new JSObject());
            } catch (Exception e2) {
                call.reject(e2.getMessage());
            }
        }
    }

    /**
     * Any failure or a missing PowerManager counts as not exempt.
     */
    private boolean isExempt() {
        try {
            Context ctx = getContext();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Le JS poll le drapeau déposé par l'alarme. On le consomme UNE fois
     * et on le remet à zéro pour le prochain poll.
     */
    @PluginMethod
    public void consumeWakeAck(PluginCall call) {
        try {
            SharedPreferences prefs =
                getContext().getSharedPreferences("tempi_prefs", Context.MODE_PRIVATE);
            // Reading true clears the flag, so each raised flag is reported to one call only; a
            // false read writes nothing. apply() changes the in-memory value at once, so a
            // following poll in the same process already sees false.
            boolean ack = prefs.getBoolean("pending_wake_ack", false);
            if (ack) {
                prefs.edit().putBoolean("pending_wake_ack", false).apply();
            }
            JSObject ret = new JSObject();
            ret.put("ack", ack);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Indique si le réveil a été stoppé pour aujourd'hui. */
    @PluginMethod
    public void consumeWakeStop(PluginCall call) {
        try {
            SharedPreferences prefs =
                getContext().getSharedPreferences("tempi_prefs", Context.MODE_PRIVATE);
            // Nothing is cleared here. stop is true only when the stored string equals today's
            // date formatted as yyyy-MM-dd in the device time zone, so a value from an earlier day
            // reads false. A missing value is the empty string, which never matches.
            String stoppedDay = prefs.getString("wake_stopped_day", "");
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date());
            boolean stop = today.equals(stoppedDay);
            JSObject ret = new JSObject();
            ret.put("stop", stop);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Retourne l'heure de snooze demandée (ms Unix) ou 0 si aucune. */
    @PluginMethod
    public void consumeWakeSnooze(PluginCall call) {
        try {
            SharedPreferences prefs =
                getContext().getSharedPreferences("tempi_prefs", Context.MODE_PRIVATE);
            // The stored value is kept; anything at or before now, including the default 0, is
            // reported as 0.
            long until = prefs.getLong("wake_snooze_until", 0L);
            JSObject ret = new JSObject();
            // Ne renvoie que si encore dans le futur (sinon expiré)
            ret.put("until", until > System.currentTimeMillis() ? until : 0L);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void cancelWake(PluginCall call) {
        Context ctx = getContext();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, WakeAlarmReceiver.class);
        i.setAction("fr.bralarel.app.WAKE");
        // Looks up the wake PendingIntent by REQ and the WAKE action without creating one, and
        // cancels it if it exists. Appointment alarms, which use other request codes, are left
        // scheduled.
        PendingIntent pi = PendingIntent.getBroadcast(
            ctx, REQ, i,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        if (pi != null && am != null) am.cancel(pi);
        // Stoppe aussi le service son s'il sonne déjà
        try {
            // ACTION_STOP makes the service stop a ringing alarm. Any exception while starting the
            // service is ignored so the call still resolves.
            Intent s = new Intent(ctx, WakeAlarmService.class);
            s.setAction(WakeAlarmService.ACTION_STOP);
            ctx.startService(s);
        } catch (Exception ignore) {}
        call.resolve();
    }

    /** The alarm-clock "show" intent: tapping the next alarm in the system UI opens the app. */
    static PendingIntent openAppPi(Context ctx) {
        // Uses request code 0 and no extras, so every alarm shares one "show" PendingIntent.
        return PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the wake-alarm broadcast. It must stay consistent with cancelWake in component,
     * action and REQ.
     */
    private PendingIntent buildPi(Context ctx, String label, String message, String audioPath) {
        Intent fire = new Intent(ctx, WakeAlarmReceiver.class);
        fire.setAction("fr.bralarel.app.WAKE");
        fire.putExtra("label", label);
        fire.putExtra("message", message == null ? "" : message);
        fire.putExtra("audioPath", audioPath == null ? "" : audioPath);
        return PendingIntent.getBroadcast(
            ctx, REQ, fire,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
