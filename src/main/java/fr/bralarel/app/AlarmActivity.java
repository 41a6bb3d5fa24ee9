/*
 * Shows a full-screen alarm screen, built in code, over the lock screen, using the label, message
 * and audioPath extras from the launching intent. Each of the three buttons first records an
 * outcome in the "tempi_prefs" shared preferences, then sends ACTION_STOP to WakeAlarmService,
 * then does its own follow-up. Acknowledge opens MainActivity. Snooze re-arms a broadcast to
 * WakeAlarmReceiver ten minutes later with the same extras. Stop records today's date. Each helper
 * catches its own exceptions, so a failing step does not stop the later steps or the closing of
 * the task.
 */
package fr.bralarel.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmActivity extends Activity {

    /**
     * Snooze length in minutes. The stored snooze deadline and the re-armed alarm both add
     * SNOOZE_MIN * 60_000L ms, so 10 gives 600000 ms.
     */
    private static final int SNOOZE_MIN = 10;
    /**
     * Fixed request code for the snooze PendingIntent. With the same component and action,
     * snoozing again matches the same PendingIntent, FLAG_UPDATE_CURRENT refreshes its extras, and
     * setAlarmClock replaces the alarm already set for it.
     */
    private static final int SNOOZE_REQ = 4243;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases get the same
        // behaviour through window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Added on every path, since the API 27 branch only sets lock-screen and wake behaviour.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An absent intent or extra leaves these null, and the null checks below handle that.
        String label     = getIntent() != null ? getIntent().getStringExtra("label") : null;
        String message   = getIntent() != null ? getIntent().getStringExtra("message") : null;
        String audioPath = getIntent() != null ? getIntent().getStringExtra("audioPath") : null;
        // A missing or empty label falls back to a default title, so label is never null after
        // this.
        if (label == null || label.isEmpty()) label = "Gaspard t'appelle";

        // The button lambdas need effectively final copies, because label is reassigned above.
        final String fLabel     = label;
        final String fMessage   = message;
        final String fAudioPath = audioPath;

        final int C_ORANGE = Color.parseColor("#E8772E");
        final int C_BG     = Color.parseColor("#FFF7EF");
        final int C_INK    = Color.parseColor("#5A3E2B");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(C_BG);
        // 28 dp at a density of 2.0 becomes 56 px.
        int pad = dp(28);
        root.setPadding(pad, pad, pad, pad);

        TextView emoji = new TextView(this);
        emoji.setText("📞");
        emoji.setTextSize(64f);
        emoji.setGravity(Gravity.CENTER);
        root.addView(emoji);

        TextView title = new TextView(this);
        title.setText(label);
        title.setTextSize(28f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(C_ORANGE);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(16), 0, dp(8));
        root.addView(title);

        TextView msg = new TextView(this);
        // Only a null message gets the default text; an empty string is shown as it is.
        msg.setText(message != null ? message : "Rappel important.");
        msg.setTextSize(17f);
        msg.setTextColor(C_INK);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, 0, 0, dp(40));
        root.addView(msg);

        Button ackBtn = bigButton("✓  C'EST NOTÉ", Color.WHITE, C_ORANGE);
        // Acknowledge: flag the acknowledgement, stop the sound, bring the app forward, then
        // remove this screen's task.
        ackBtn.setOnClickListener(v -> {
            markWakeAck();
            stopAlarm();
            openApp();
            finishAndRemoveTask();
        });
        root.addView(ackBtn);

        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dp(12)));
        root.addView(spacer);

        Button snoozeBtn = bigButton("😴  10 MIN DE PLUS", C_INK, Color.parseColor("#F7E8D0"));
        // Uses the final copies, so the re-armed alarm carries the same label, message and audio
        // path.
        snoozeBtn.setOnClickListener(v -> {
            markWakeSnooze();
            stopAlarm();
            scheduleSnooze(fLabel, fMessage, fAudioPath);
            finishAndRemoveTask();
        });
        root.addView(snoozeBtn);

        View spacer2 = new View(this);
        spacer2.setLayoutParams(new LinearLayout.LayoutParams(1, dp(12)));
        root.addView(spacer2);

        Button stopBtn = bigButton("🔕  ARRÊTER", C_INK, Color.parseColor("#EFE2D5"));
        stopBtn.setOnClickListener(v -> {
            markWakeStop();
            stopAlarm();
            finishAndRemoveTask();
        });
        root.addView(stopBtn);

        setContentView(root);
    }

    /**
     * Builds a full-width, 72 dp tall button with an 18 dp rounded background and 8 dp side
     * margins. setAllCaps(false) keeps the text as given.
     */
    private Button bigButton(String text, int textColor, int bgColor) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(20f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setAllCaps(false);
        b.setTextColor(textColor);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bgColor);
        gd.setCornerRadius(dp(18));
        b.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(72));
        lp.leftMargin = dp(8);
        lp.rightMargin = dp(8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * The stop request goes to the service through startService; any exception is ignored, so the
     * caller still closes the screen.
     */
    private void stopAlarm() {
        try {
            Intent svc = new Intent(this, WakeAlarmService.class);
            svc.setAction(WakeAlarmService.ACTION_STOP);
            startService(svc);
        } catch (Exception ignored) {}
    }

    /**
     * Raises the pending_wake_ack flag; apply() writes it asynchronously.
     */
    private void markWakeAck() {
        try {
            getSharedPreferences("tempi_prefs", MODE_PRIVATE)
                .edit().putBoolean("pending_wake_ack", true).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Stores today's date (yyyy-MM-dd) under wake_stopped_day.
     */
    private void markWakeStop() {
        try {
            getSharedPreferences("tempi_prefs", MODE_PRIVATE)
                .edit().putString("wake_stopped_day", todayStr()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Stores an absolute deadline in epoch milliseconds: at now = 1,000,000 it writes 1,600,000.
     */
    private void markWakeSnooze() {
        try {
            long now = System.currentTimeMillis();
            getSharedPreferences("tempi_prefs", MODE_PRIVATE)
                .edit().putLong("wake_snooze_until", now + SNOOZE_MIN * 60_000L).apply();
        } catch (Exception ignored) {}
    }

    /**
     * A null message or audioPath is replaced by an empty string; label is already non-null here.
     */
    private void scheduleSnooze(String label, String message, String audioPath) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Without an alarm service nothing is scheduled, and nothing is reported.
            if (am == null) return;
            Intent i = new Intent(this, WakeAlarmReceiver.class);
            i.setAction("fr.bralarel.app.WAKE");
            i.putExtra("label", label);
            i.putExtra("message", message == null ? "" : message);
            i.putExtra("audioPath", audioPath == null ? "" : audioPath);
            PendingIntent pi = PendingIntent.getBroadcast(this, SNOOZE_REQ, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long triggerAt = System.currentTimeMillis() + SNOOZE_MIN * 60_000L;
            // setAlarmClock fires at the exact time even in idle mode. Its show intent opens the app.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, WakeAlarmPlugin.openAppPi(this)), pi);
        } catch (Exception ignored) {}
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale; the date uses the default time
     * zone.
     */
    private static String todayStr() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * CLEAR_TOP reuses an existing MainActivity in its task, and the wake extra is set to true.
     */
    private void openApp() {
        try {
            Intent launch = new Intent(this, MainActivity.class);
            launch.putExtra("wake", true);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launch);
        } catch (Exception ignored) {}
    }

    /**
     * Rounds to the nearest pixel: 18 dp at density 1.5 gives 27 px.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    /**
     * Back stops the sound and closes the screen without writing any of the three preference
     * outcomes.
     */
    @Override
    public void onBackPressed() {
        stopAlarm();
        finishAndRemoveTask();
    }
}
