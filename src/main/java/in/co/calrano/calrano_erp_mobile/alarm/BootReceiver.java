package in.co.calrano.calrano_erp_mobile.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BootReceiver — restores persisted alarms after boot (including locked boot
 * and fast-boot variants) and after an app update.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Both locked and normal boot can arrive on one start; re-registering builds equal
        // PendingIntents, so AlarmManager replaces the entry instead of adding a second one.
        switch (action) {
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
            case "android.intent.action.LOCKED_BOOT_COMPLETED":   // fires before first unlock
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.MY_PACKAGE_REPLACED":     // fires after app upgrade
                break;
            default:
                return;
        }

        // Every accepted action is logged before restoring, so the diag log shows which trigger
        // ran the recovery.
        AlarmStore.appendDiagLog(context, "BOOT_RECOVERY action=".concat(action));
        AlarmScheduler.restoreAlarms(context, action);
    }
}
