package fr.bralarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.Locale;

/**
 * Service foreground qui sonne le réveil en boucle jusqu'à l'arrêt
 * (bouton "Arrêter") ou au bout de 10 min.
 *
 * - Joue en boucle la voix enregistrée si dispo,
 *   sinon le message réveil via TTS, répété après une pause.
 * - Sinon la sonnerie système en boucle.
 * - Vibre en boucle aussi.
 * - Notification full-screen intent →
 *   s'affiche même écran verrouillé sur l'écran de réveil.
 */
public class WakeAlarmService extends Service {

    /**
     * Same string as the broadcast action the plugin uses; a null action is treated as this.
     */
    public static final String ACTION_START = "fr.bralarel.app.WAKE";
    public static final String ACTION_STOP  = "fr.bralarel.app.WAKE_STOP";

    public static final String CHANNEL_ID = "chronos_wake_channel";
    public static final int NOTIF_ID      = 7711;

    private TextToSpeech tts;
    private MediaPlayer player;
    private MediaPlayer voicePlayer;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private String wakeMessage;
    private String audioPath;
    private boolean stopping = false;
    private final Handler h = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Redémarrage du système sans intent : on arrête proprement.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // A null action counts as a start, not a stop.
        if (ACTION_STOP.equals(action == null ? ACTION_START : action)) {
            stopping = true;
            stopEverything();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        String label = intent.getStringExtra("label");
        if (label == null || label.isEmpty()) label = "Réveil";
        wakeMessage = intent.getStringExtra("message");
        audioPath   = intent.getStringExtra("audioPath");

        // A start while an alarm still rings releases the previous speech engine, players and lock.
        stopEverything();
        // Reset so that callbacks from this new start are not skipped.
        stopping = false;

        Notification notif = buildNotification(label);
        // Called before any audio so the foreground start requirement is met quickly.
        startForeground(NOTIF_ID, notif);

        startWaking();

        // Filet de sécurité : arrêt forcé au bout de 10 min.
        h.postDelayed(this::safetyTimeoutStop, 10L * 60L * 1000L);

        return START_NOT_STICKY;
    }

    private void startWaking() {
        // WakeLock pour que le CPU reste éveillé pendant le réveil (max 15 min)
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chronos:wake");
            // 900000 ms, longer than the 10-minute stop, so the lock still releases itself if
            // stopEverything never runs.
            wakeLock.acquire(15L * 60L * 1000L);
        } catch (Exception ignore) {}

        startVibration();

        // Voix enregistrée en priorité (fichier local), sinon TTS
        if (audioPath != null && !audioPath.trim().isEmpty()
            && new File(audioPath).exists()) {
            startVoiceLoop();
        } else if (wakeMessage != null && !wakeMessage.trim().isEmpty()) {
            try {
                // Initialization completes asynchronously, so a stop can arrive first; the
                // stopping check covers that.
                tts = new TextToSpeech(this, status -> {
                    if (stopping) return;
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        try { tts.setLanguage(Locale.FRENCH); } catch (Exception ignore) {}
                        // Force l'audio sur le flux ALARM
                        try {
                            tts.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        } catch (Exception ignore) {}
                        // Quand le TTS a fini : on répète le message
                        // (avec une pause) tant que pas stoppé.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override public void onStart(String u) {}
                            @Override public void onDone(String u) {
                                if (!stopping) {
                                    // Repeats every 3.5 s after each utterance ends.
                                    // stopEverything removes the pending repeat.
                                    h.postDelayed(() -> speakOnce(), 3500);
                                }
                            }
                            // After an error onDone is not called, so speech stops repeating and
                            // only the ringtone plays.
                            @Override public void onError(String u) {
                                if (!stopping) startRingtone();
                            }
                        });
                        speakOnce();
                    } else {
                        startRingtone();
                    }
                });
            } catch (Exception e) {
                startRingtone();
            }
        } else {
            startRingtone();
        }
    }

    /** Joue la voix enregistrée en boucle jusqu'à l'arrêt. */
    private void startVoiceLoop() {
        if (stopping) return;
        try {
            // Only one voice player exists at a time; a rebuild releases the old one first.
            if (voicePlayer != null) {
                try { voicePlayer.release(); } catch (Exception ign) {}
            }
            voicePlayer = new MediaPlayer();
            voicePlayer.setDataSource(audioPath);
            voicePlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            voicePlayer.setOnCompletionListener(mp -> {
                if (!stopping) {
                    // Pause de 3,5s pour un rythme naturel, puis on rebalance
                    h.postDelayed(this::replayVoice, 3500);
                }
            });
            voicePlayer.setOnErrorListener((mp, what, extra) -> {
                // Voix cassée → on bascule sur la sonnerie système
                if (!stopping) startRingtone();
                // Returning true means the completion listener won't fire, so a broken voice is
                // not replayed.
                return true;
            });
            voicePlayer.prepare();
            voicePlayer.start();
        } catch (Exception e) {
            // Échec du fichier → sonnerie système
            startRingtone();
        }
    }

    private void replayVoice() {
        if (stopping || voicePlayer == null) return;
        try {
            voicePlayer.seekTo(0);
            voicePlayer.start();
        } catch (Exception e) {
            // Si le player est cassé, on le recrée
            startVoiceLoop();
        }
    }

    /** Prononce le message une fois. */
    private void speakOnce() {
        if (stopping) return;
        if (tts == null) return;
        String msg = wakeMessage;
        if (msg == null) return;
        try {
            // QUEUE_FLUSH drops any pending utterance, so repeats never pile up.
            tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "wake");
        } catch (Exception ignore) {}
    }

    private void startVibration() {
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern: 0 ms wait → 800ms vibration → 600ms pause, répété indéfiniment (index 0)
            long[] pattern = new long[] { 0, 800, 600 };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern until vibrator.cancel().
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception ignore) {}
    }

    private void startRingtone() {
        try {
            // The null check means several fallbacks (voice error, TTS error) start only one
            // ringtone.
            if (player == null) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                player = new MediaPlayer();
                player.setDataSource(this, uri);
                player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                player.setLooping(true);
                player.prepare();
                player.start();
            }
        } catch (Exception ignore) {}
    }

    private void stopEverything() {
        // Set first so TTS init, completion and replay callbacks that are still queued return
        // early.
        stopping = true;
        // Also removes the 10-minute safety stop.
        try { h.removeCallbacksAndMessages(null); } catch (Exception ignore) {}
        try { if (tts != null) { tts.stop(); tts.shutdown(); tts = null; } } catch (Exception ignore) {}
        try { if (voicePlayer != null) { voicePlayer.stop(); voicePlayer.release(); voicePlayer = null; } } catch (Exception ignore) {}
        try { if (player != null) { player.stop(); player.release(); player = null; } } catch (Exception ignore) {}
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignore) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignore) {}
    }

    private Notification buildNotification(String label) {
        createChannel();

        Intent show = new Intent(this, AlarmActivity.class);
        show.putExtra("label", label);
        show.putExtra("message", wakeMessage);
        show.putExtra("audioPath", audioPath);
        show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 1 and 2 keep the show and stop PendingIntents distinct.
        // FLAG_UPDATE_CURRENT refreshes the extras on every alarm.
        PendingIntent showPi = PendingIntent.getActivity(
            this, 1, show,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent stop = new Intent(this, WakeAlarmService.class);
        stop.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(
            this, 2, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("📞 " + label)
            .setContentText("Touche pour répondre, ou « Arrêter » pour couper.")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(showPi, true)
            .setContentIntent(showPi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "🔕 Arrêter", stopPi)
            .build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Channel settings are fixed once the channel exists. Changes below only reach devices
        // that don't already have this CHANNEL_ID.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Réveil Lucas",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Alarme de réveil de Lucas");
        ch.enableVibration(true);
        // Notifications high qui peuvent passer dans Ne pas déranger
        ch.setBypassDnd(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The channel itself makes no sound, so it doesn't play over the looping alarm audio.
        ch.setSound(null, null); // son géré à la main
        nm.createNotificationChannel(ch);
    }

    /** Filet de 10 min : on arrête l'alarme de force si elle sonne encore. */
    private void safetyTimeoutStop() {
        if (stopping) return;
        stopEverything();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * L'utilisateur a balayé l'app dans les apps récentes → on arrête tout.
     * Sinon l'alarme reste accrochée même après fermeture.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopEverything();
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Releases players, vibration and the wake lock however the service ends. Calling it again
        // is harmless thanks to the null checks.
        super.onDestroy();
        stopEverything();
    }
}
