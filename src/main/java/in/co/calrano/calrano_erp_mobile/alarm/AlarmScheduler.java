package in.co.calrano.calrano_erp_mobile.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import in.co.calrano.calrano_erp_mobile.MainActivity;

import java.util.ArrayList;

import app.notify.channels.NotificationChannels;

/**
 * AlarmScheduler
 *
 * Entry points for restoring AlarmManager alarms and building their intents.
 */
public final class AlarmScheduler {

    /**
     * Shown by the system as the AlarmClock "show" intent. The request code alarmId + 100000 keeps
     * it from replacing the fire intent, whose request code is alarmId.
     */
    public static PendingIntent createOpenIntent(Context context, int alarmId, String payload) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("alarm_id", alarmId);
        intent.putExtra("alarm_payload", payload);
        return PendingIntent.getActivity(context, alarmId + 100000, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns true if the OS will allow exact scheduling.
     * On Android < 12, always true.
     * On Android 12+, checks AlarmManager.canScheduleExactAlarms().
     */
    public static boolean canScheduleExactAlarms(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return mgr.canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * mgr.cancel() works only on a PendingIntent equal to the one scheduled, so the component,
     * action and request code here must stay the same for scheduling and cancelling.
     */
    public static PendingIntent createFireIntent(Context context, int alarmId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("in.co.calrano.calrano_erp_mobile.action.ALARM_FIRE");
        intent.putExtra("alarm_id", alarmId);
        return PendingIntent.getBroadcast(context, alarmId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Re-schedule all persisted alarms after a boot, app update, or time change.
     * Called by BootReceiver and TimeChangeReceiver.
     *
     * Stale alarms (30 min or more in the past): cancelled silently.
     * Slightly overdue: shown as a missed notification.
     * Future: re-registered with setAlarmClock (+ fallback if needed).
     */
    public static void restoreAlarms(Context context, String source) {
        NotificationChannels.createChannels(context);
        long now = System.currentTimeMillis();
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ArrayList<AlarmStore.AlarmRecord> alarms = AlarmStore.loadAlarms(context);
        int restored = 0;
        int missed = 0;

        for (AlarmStore.AlarmRecord alarm : alarms) {
            // 30 × 60,000 = 1,800,000 ms. With now at 10:00, a trigger at 9:30 or earlier is
            // dropped silently, one at 9:45 is shown as missed, and one at 10:05 is re-registered.
            long graceMs = 30 * 60_000L;  // 30-minute grace window
            long triggerAtMillis = alarm.triggerAtMillis;
            String payload = alarm.payload;
            int alarmId = alarm.id;
            if (triggerAtMillis <= now - graceMs) {
                // Very overdue — cancel silently
                mgr.cancel(createFireIntent(context, alarmId));
                // The loop walks the list loaded before it started, so removing entries from the
                // store here does not disturb the iteration.
                AlarmStore.cancelAlarm(context, alarmId);
                missed++;
            } else if (triggerAtMillis <= now) {
                // Slightly overdue — show as missed
                String eventType = alarm.eventType;
                AlarmStore.appendDiagLog(context, "MISSED id=" + alarmId + " type=" + eventType);
                // highPriority is false and silentFallback is true, so the missed notice makes no
                // custom sound and gets no high-priority extras. showNotification never vibrates
                // on its own.
                AlarmReceiver.AlarmNotifier.showNotification(context,
                        new AlarmStore.AlarmRecord(alarm.id, "Missed: ".concat(alarm.title),
                                "This reminder was missed while the device was off or unavailable.",
                                alarm.triggerAtMillis, alarm.channelId, alarm.soundKey, eventType, payload,
                                alarm.vibrate, false, alarm.actionsCsv, alarm.soundRepeat),
                        true);
                mgr.cancel(createFireIntent(context, alarmId));
                AlarmStore.cancelAlarm(context, alarmId);
                // The count includes both silently dropped and notified alarms.
                missed++;
            } else {
                // Future alarm — re-register
                try {
                    PendingIntent fireIntent = createFireIntent(context, alarmId);
                    PendingIntent openIntent = createOpenIntent(context, alarmId, payload);
                    mgr.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, openIntent), fireIntent);
                    restored++;
                } catch (Exception e) {
                    // Fall back to an inexact alarm so at least one path works
                    try {
                        // setAlarmClock can throw, for example when exact alarms are not allowed
                        // on Android 12+. This fallback may fire late but still reaches
                        // AlarmReceiver.
                        mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis,
                                createFireIntent(context, alarmId));
                        restored++;
                    } catch (Exception inner) {
                        AlarmStore.appendDiagLog(context, "RESTORE_FAIL id=" + alarmId + " " + inner.getMessage());
                    }
                }
            }
        }
        AlarmStore.appendDiagLog(context, "RESTORE reason=" + source + " restored=" + restored + " missed=" + missed);
    }
}
