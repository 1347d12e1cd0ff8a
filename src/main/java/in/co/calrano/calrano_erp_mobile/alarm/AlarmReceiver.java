/*
 * Handles the alarm broadcast registered by AlarmScheduler.createFireIntent. onReceive checks the
 * action and the alarm_id extra, looks the record up in AlarmStore, then posts the notification,
 * vibrates, starts sound repeats and finally deletes the record. AlarmNotifier builds the
 * notification. AlarmScheduler.restoreAlarms also calls it, with silentFallback true, for missed
 * alarms, which drops the sound and the full-screen intent. The stored record, not the pending
 * broadcast, decides whether anything is shown: a broadcast whose record was already removed does
 * nothing.
 */
package in.co.calrano.calrano_erp_mobile.alarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import in.co.calrano.calrano_erp_mobile.MainActivity;
import in.co.calrano.calrano_erp_mobile.R;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.text.StringsKt;

import app.notify.channels.NotificationChannels;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import kotlin.collections.CollectionsKt;

/**
 * AlarmReceiver — BroadcastReceiver invoked by AlarmManager at trigger time.
 *
 * Shows the notification, vibrates, plays the configured sound repeats and
 * then removes the fired alarm from the store.
 */
public final class AlarmReceiver extends BroadcastReceiver {
    public static final int DEFAULT_ID;

    static {
        DEFAULT_ID = 0;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the fire action set by AlarmScheduler.createFireIntent is handled. A null intent
        // compares as null and returns here too.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "in.co.calrano.calrano_erp_mobile.action.ALARM_FIRE")) {
            return;
        }
        // -1 stands for a missing extra, and any negative id is ignored.
        int alarmId = intent.getIntExtra("alarm_id", -1);
        if (alarmId < 0) {
            return;
        }
        // This is a linear search over every stored record, and the first record with a matching
        // id wins. If the alarm was cancelled after the broadcast was scheduled, nothing is found
        // and nothing is shown.
        ArrayList<AlarmStore.AlarmRecord> alarms = AlarmStore.loadAlarms(context);
        AlarmStore.AlarmRecord alarm = null;
        for (AlarmStore.AlarmRecord record : alarms) {
            if (record.id == alarmId) {
                alarm = record;
                break;
            }
        }
        if (alarm == null) {
            return;
        }
        AlarmStore.appendDiagLog(context, "TRIGGERED id=" + alarmId + " type=" + alarm.eventType);

        // 1. Show notification
        AlarmNotifier.showNotification(context, alarm, false);

        // 2. Vibrate
        if (alarm.vibrate) {
            AlarmNotifier.vibrate(context, alarm.highPriority);
        }

        // 3. Play repeat sound if configured
        int soundRepeat = alarm.soundRepeat;
        if (soundRepeat > 0) {
            String soundKey = alarm.soundKey;
            // The count is clamped to 0..12 even though loadAlarms already clamps, so 20 becomes
            // 12. The static counter is set before play because play consumes one repeat per call,
            // so at most this many plays start.
            int maxRepeats = RangesKt.coerceIn(soundRepeat, 0, 12);
            if (maxRepeats > 0) {
                AlarmSoundPlayer.remainingRepeats = maxRepeats;
                AlarmSoundPlayer.play(context, soundKey);
            }
        }

        // 4. Mark done
        AlarmStore.cancelAlarm(context, alarmId);
    }

    // ── AlarmNotifier — vibration + notification construction ─────────────
    public static final class AlarmNotifier {

        /**
         * With silentFallback false this is a normal alert. With true it omits the custom sound
         * and the full-screen intent.
         */
        public static void showNotification(Context context, AlarmStore.AlarmRecord alarm, boolean silentFallback) {
            NotificationChannels.createChannels(context);

            // Open-app intent carrying payload
            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The alarm id doubles as the notification id, so a later post for the same id
            // replaces the earlier notification.
            int notifId = alarm.id;
            openIntent.putExtra("alarm_id", notifId);
            String payload = alarm.payload;
            openIntent.putExtra("alarm_payload", payload);
            openIntent.putExtra("alarm_action", "open");
            // Request code 200000 + id keeps this PendingIntent apart from AlarmScheduler's open
            // intent (100000 + id), which targets the same activity. FLAG_UPDATE_CURRENT refreshes
            // the extras of an existing match.
            PendingIntent openPending = PendingIntent.getActivity(context, 200000 + notifId, openIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, alarm.channelId);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(alarm.title);
            String body = alarm.body;
            builder.setContentText(body);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(body);
            builder.setStyle(style);
            boolean highPriority = alarm.highPriority;
            // High-priority alarms get PRIORITY_MAX and others PRIORITY_HIGH. On Android 8+ the
            // channel's importance governs instead.
            builder.setPriority(highPriority ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setAutoCancel(true);
            builder.setContentIntent(openPending);
            builder.setOnlyAlertOnce(false);
            // Defaults of 0 turn off the default sound, vibration and lights, so the only sound is
            // the one set below, and vibration comes from vibrate().
            builder.setDefaults(0);

            if (!silentFallback) {
                // This builds an android.resource URI from the package name and the resource id
                // that NotificationChannels returns for soundKey.
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/"
                        + NotificationChannels.soundResourceFor(alarm.soundKey)));
            }

            // Actions from CSV (at most 3)
            Iterable<String> parts = StringsKt.split(alarm.actionsCsv, new char[]{','}, false, 0);
            // The list is split on commas, trimmed and cleared of empty entries: " OPEN, ,Snooze "
            // gives [OPEN, Snooze], and an empty actionsCsv yields no buttons.
            ArrayList<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : parts) {
                trimmed.add(StringsKt.trim(part).toString());
            }
            ArrayList<String> labels = new ArrayList<>();
            for (String label : trimmed) {
                if (label.length() > 0) {
                    labels.add(label);
                }
            }
            // At most three buttons are added. Each label becomes the alarm_action extra in lower
            // case with spaces turned into underscores, so "Snooze 10" sends "snooze_10".
            for (String actionLabel : CollectionsKt.take(labels, 3)) {
                Intent actionIntent = new Intent(context, MainActivity.class);
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                actionIntent.putExtra("alarm_id", notifId);
                actionIntent.putExtra("alarm_payload", payload);
                actionIntent.putExtra("alarm_action", actionLabel.toLowerCase(Locale.ROOT).replace(' ', '_'));
                // The request code is the label's hash plus 300000 + id, so each button gets its
                // own PendingIntent instead of overwriting another button's extras.
                PendingIntent actionPending = PendingIntent.getActivity(context,
                        actionLabel.hashCode() + (300000 + notifId), actionIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(0, actionLabel, actionPending);
            }

            // Only high-priority, non-fallback alerts get a full-screen intent, and it reuses the
            // open intent.
            if (highPriority && !silentFallback) {
                builder.setFullScreenIntent(openPending, true);
                builder.setOngoing(false);
            }

            // A SecurityException from notify, such as when notification permission is missing, is
            // logged as NOTIFICATION_DENIED instead of escaping onReceive.
            try {
                NotificationManagerCompat.from(context).notify(null, notifId, builder.build());
                AlarmStore.appendDiagLog(context, "NOTIFICATION id=" + notifId);
            } catch (SecurityException e) {
                AlarmStore.appendDiagLog(context, "NOTIFICATION_DENIED id=" + notifId + " " + e.getMessage());
            }
        }

        /**
         * Each pattern starts with a 0 ms delay and then alternates on and off times. High
         * importance gives 600, 600 and 800 ms pulses with 200 ms gaps; otherwise two 300 ms
         * pulses with a 150 ms gap. Repeat index -1 plays the pattern once.
         */
        public static void vibrate(Context context, boolean highImportance) {
            long[] pattern;
            if (highImportance) {
                pattern = new long[]{0L, 600L, 200L, 600L, 200L, 800L};
            } else {
                pattern = new long[]{0L, 300L, 150L, 300L};
            }
            try {
                int sdk = Build.VERSION.SDK_INT;
                // Android 12+ uses VibratorManager's default vibrator, 8+ uses VibrationEffect on
                // Vibrator, and older versions use the raw pattern call. Any exception, including
                // one from a missing service, is swallowed by the catch below.
                if (sdk >= Build.VERSION_CODES.S) {
                    VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vm.getDefaultVibrator().vibrate(VibrationEffect.createWaveform(pattern, -1));
                    return;
                }
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (sdk >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    return;
                }
                v.vibrate(pattern, -1);
            } catch (Exception e) {
                /* vibration non-critical */
            }
        }
    }
}
