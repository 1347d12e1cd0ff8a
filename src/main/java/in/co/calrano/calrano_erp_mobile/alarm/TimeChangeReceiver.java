/*
 * Re-runs AlarmScheduler.restoreAlarms when the clock, time zone or date changes, so stored alarms
 * are re-registered or reported as missed against the new current time.
 */
package in.co.calrano.calrano_erp_mobile.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * TimeChangeReceiver — re-schedules all persisted alarms when the system time,
 * timezone or date changes.
 */
public final class TimeChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Any other action returns without touching the store.
        if (!action.equals(Intent.ACTION_TIME_CHANGED)
                && !action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                && !action.equals(Intent.ACTION_DATE_CHANGED)) {
            return;
        }

        AlarmStore.appendDiagLog(context, "TIME_CHANGE action=".concat(action));
        AlarmScheduler.restoreAlarms(context, action);
    }
}
