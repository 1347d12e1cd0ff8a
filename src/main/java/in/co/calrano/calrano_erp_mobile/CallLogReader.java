/*
 * Serves a Flutter method channel that reads recent call-log entries, asks for the call-log
 * permission, and stores or reports a background-sync flag in shared preferences. onMethodCall
 * dispatches on the method name. recentCalls queries the call-log provider for entries newer than
 * a cutoff, newest first, and turns each one into a map of id, number, direction, timestamp and
 * duration. The requestPermission path keeps its reply in pendingPermissionResult so it can be
 * answered after the system dialog closes, and it needs the constructor's context to be an
 * Activity.
 */
package in.co.calrano.calrano_erp_mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import kotlin.text.StringsKt;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class CallLogReader implements MethodChannel.MethodCallHandler {
    public final Context activity;

    /**
     * Holds the reply of a requestPermission call while the system dialog is open; a second
     * request before the first is answered overwrites it.
     */
    public MethodChannel.Result pendingPermissionResult;

    public CallLogReader(Context activity) {
        this.activity = activity;
    }

    /** The call_log channel: recent calls, the call-log permission and the background sync switch. */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) throws IOException {
        switch (call.method) {
            case "recentCalls":
                // The casts unbox the channel arguments into int parameters, so a missing days or
                // maxCalls argument throws a NullPointerException rather than using a default.
                result.success(recentCalls((Integer) call.argument("days"), (Integer) call.argument("maxCalls")));
                return;
            case "requestPermission":
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG)
                        == PackageManager.PERMISSION_GRANTED) {
                    result.success(true);
                    return;
                }
                // MainActivity.onRequestPermissionsResult answers the kept reply (code 9911).
                pendingPermissionResult = result;
                // requestPermissions only shows the dialog and returns at once, so no reply is
                // sent on this path.
                ActivityCompat.requestPermissions((Activity) activity,
                        new String[]{Manifest.permission.READ_CALL_LOG}, 9911);
                return;
            case "setBackgroundSync":
                // PostCallJobService reads this same kgn_call_bg_sync flag before it queues the
                // call sync upload; anything but Boolean true, including a missing argument,
                // stores false.
                activity.getSharedPreferences("kgn_call_bg_sync", Context.MODE_PRIVATE).edit()
                        .putBoolean("enabled", Boolean.TRUE.equals(call.argument("enabled"))).apply();
                result.success(true);
                return;
            case "backgroundSyncStatus":
                // Replies with every entry in that preferences file, so the map stays empty until
                // something is written there.
                result.success(activity.getSharedPreferences("kgn_call_bg_sync", Context.MODE_PRIVATE).getAll());
                return;
            default:
                result.notImplemented();
        }
    }

    public final ArrayList<Map<String, Object>> recentCalls(int days, int maxCalls) throws IOException {
        // Example: days = 7 puts the cutoff 7 × 86,400,000 = 604,800,000 ms before now; the long
        // cast keeps large day counts from overflowing int arithmetic.
        long cutoff = System.currentTimeMillis() - (long) days * 24L * 60L * 60L * 1000L;
        ArrayList<Map<String, Object>> results = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(
            CallLog.Calls.CONTENT_URI,
            new String[]{
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
            },
            CallLog.Calls.DATE + " >= ?",
            new String[]{String.valueOf(cutoff)},
            CallLog.Calls.DATE + " DESC");
        // query can return null, and the caller then gets an empty list.
        if (cursor == null) {
            return results;
        }
        try (Cursor c = cursor) {
            int iId = c.getColumnIndex(CallLog.Calls._ID);
            int iNumber = c.getColumnIndex(CallLog.Calls.NUMBER);
            int iType = c.getColumnIndex(CallLog.Calls.TYPE);
            int iDate = c.getColumnIndex(CallLog.Calls.DATE);
            int iDuration = c.getColumnIndex(CallLog.Calls.DURATION);
            // Stops once maxCalls maps are collected; rows skipped for a blank number don't count
            // toward it, and a maxCalls of zero or less yields an empty list.
            while (c.moveToNext() && results.size() < maxCalls) {
                int type;
                if (iType >= 0) {
                    type = c.getInt(iType);
                } else {
                    type = CallLog.Calls.OUTGOING_TYPE; // the default
                }
                String direction = "unknown";
                // Blocked calls are also reported as rejected, and any type code not listed
                // becomes unknown.
                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE: direction = "incoming"; break;
                    case CallLog.Calls.OUTGOING_TYPE: direction = "outgoing"; break;
                    case CallLog.Calls.MISSED_TYPE: direction = "missed"; break;
                    case CallLog.Calls.REJECTED_TYPE: direction = "rejected"; break;
                    case CallLog.Calls.BLOCKED_TYPE: direction = "rejected"; break;
                    default: direction = "unknown"; break;
                }
                String number = null;
                if (iNumber >= 0) {
                    number = c.getString(iNumber);
                }
                if (number == null || StringsKt.isBlank(number)) {
                    continue; // Skip if no phone number
                }
                String deviceCallId = null;
                if (iId >= 0) {
                    deviceCallId = String.valueOf(c.getLong(iId));
                }
                // Without a DATE column the timestamp is null and without a DURATION column the
                // duration is 0; the duration long is cast down to int.
                Map<String, Object> map = MapsKt.mapOf(new Pair[]{
                    new Pair<>("device_call_id", deviceCallId),
                    new Pair<>("phone_number", number),
                    new Pair<>("direction", direction),
                    new Pair<>("timestamp", iDate >= 0 ? c.getLong(iDate) : null),
                    new Pair<>("duration_seconds", iDuration >= 0 ? (int) c.getLong(iDuration) : 0)});
                results.add(map);
            }
        }
        return results;
    }
}
