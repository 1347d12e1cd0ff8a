package in.co.calrano.calrano_erp_mobile;

import android.database.Cursor;
import android.provider.CallLog;

import channel.ResultCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import text.PhoneDigits;

import core.KeyValuePair;

import collections.MapFactory;

/**
 * Reads recent call-log rows as maps for the activity's method channel.
 */
public final class CallLogReader {
    public final MainActivity activity;

    public ResultCallback callback;

    public CallLogReader(MainActivity activity) {
        this.activity = activity;
    }

    public final ArrayList<Map<String, Object>> recentCalls(int days, int maxCalls) throws IOException {
        // The long cast comes before multiplying, so large day counts do not overflow int. For
        // example, 7 days is 604_800_000 ms.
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
        // A null cursor, such as one from a refused query, gives an empty list rather than an
        // error.
        if (cursor == null) {
            return results;
        }
        try (Cursor c = cursor) {
            int iId = c.getColumnIndex(CallLog.Calls._ID);
            int iNumber = c.getColumnIndex(CallLog.Calls.NUMBER);
            int iType = c.getColumnIndex(CallLog.Calls.TYPE);
            int iDate = c.getColumnIndex(CallLog.Calls.DATE);
            int iDuration = c.getColumnIndex(CallLog.Calls.DURATION);
            // At most maxCalls rows are returned, newest first. Skipped rows with no number do not
            // count, and a maxCalls of 0 or less returns nothing.
            while (c.moveToNext() && results.size() < maxCalls) {
                int type;
                if (iType >= 0) {
                    type = c.getInt(iType);
                } else {
                    type = 2; // default to OUTGOING
                }
                String direction = "unknown";
                switch (type) {
                    case 1: direction = "incoming"; break; // INCOMING
                    case 2: direction = "outgoing"; break; // OUTGOING
                    case 3: direction = "missed"; break; // MISSED
                    case 5: direction = "rejected"; break; // REJECTED
                    // Blocked calls are reported as rejected.
                    case 6: direction = "rejected"; break; // BLOCKED
                    default: direction = "unknown"; break;
                }
                String number = null;
                if (iNumber >= 0) {
                    number = c.getString(iNumber);
                }
                if (number == null || PhoneDigits.isBlank(number)) {
                    continue; // Skip if no phone number
                }
                String deviceCallId = null;
                if (iId >= 0) {
                    // device_call_id is null when the _ID column is absent.
                    deviceCallId = String.valueOf(c.getLong(iId));
                }
                Map<String, Object> map = MapFactory.ofPairs(new KeyValuePair[]{
                    new KeyValuePair<>("device_call_id", deviceCallId),
                    new KeyValuePair<>("phone_number", number),
                    new KeyValuePair<>("direction", direction),
                    new KeyValuePair<>("timestamp", iDate >= 0 ? c.getLong(iDate) : null),
                    new KeyValuePair<>("duration_seconds", iDuration >= 0 ? (int) c.getLong(iDuration) : 0)});
                results.add(map);
            }
        }
        return results;
    }
}
