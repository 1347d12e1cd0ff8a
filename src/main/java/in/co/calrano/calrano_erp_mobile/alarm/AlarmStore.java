/*
 * Persists alarms as a JSON array under alarms_json, and a newline-separated diagnostic log under
 * diag_log, in one private SharedPreferences file. Every change is a whole-list round trip:
 * cancelAlarm loads all records, filters them and calls saveAlarms, which sorts by trigger time
 * and rewrites the full array. Writes use apply(), which queues the disk write, while later reads
 * through the same preferences in this process already see the new value. AlarmRecord is the
 * immutable value type that the receiver and the scheduler pass around.
 */
package in.co.calrano.calrano_erp_mobile.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

/**
 * AlarmStore
 *
 * Alarm persistence: reads and writes a JSON array in SharedPreferences,
 * and keeps a rolling diagnostic log in the same preferences file.
 */
public final class AlarmStore {

    /**
     * A missing id or triggerAtMillis makes getInt or getLong throw, and the JSONException is
     * rethrown unchanged, so one bad entry fails the whole load. Other fields fall back to
     * defaults: soundKey urgent_alarm, eventType generic, vibrate true, highPriority false,
     * actionsCsv OPEN,SNOOZE, and soundRepeat 1. soundRepeat is clamped to 0..12, so 30 loads as
     * 12 and -2 as 0.
     */
    public static ArrayList<AlarmRecord> loadAlarms(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("kgn_native_alarms_v1", Context.MODE_PRIVATE);
            // An absent key yields "[]", so a store with nothing saved loads an empty list.
            String stored = prefs.getString("alarms_json", "[]");
            String json = stored != null ? stored : "[]";
            JSONArray array = new JSONArray(json);
            ArrayList<AlarmRecord> list = new ArrayList<>(array.length());
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new AlarmRecord(
                        o.getInt("id"),
                        o.optString("title"),
                        o.optString("body"),
                        o.getLong("triggerAtMillis"),
                        o.optString("channelId"),
                        o.optString("soundKey", "urgent_alarm"),
                        o.optString("eventType", "generic"),
                        o.optString("payload"),
                        o.optBoolean("vibrate", true),
                        o.optBoolean("highPriority", false),
                        o.optString("actionsCsv", "OPEN,SNOOZE"),
                        RangesKt.coerceIn(o.optInt("soundRepeat", 1), 0, 12)));
            }
            return list;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Appends a timestamped diagnostic line to the diag log.
     * Keeps only the most recent 200 lines.
     * Format: "<epoch_ms>|<message>"
     */
    public static void appendDiagLog(Context context, String message) {
        // Each call reads the whole log, drops blank lines, appends a "<millis>|message" entry and
        // writes back at most the newest 200 lines.
        String entry = System.currentTimeMillis() + "|" + message;
        SharedPreferences prefs = context.getSharedPreferences("kgn_native_alarms_v1", Context.MODE_PRIVATE);
        String existing = prefs.getString("diag_log", "");
        Iterable<String> parts = StringsKt.split(existing != null ? existing : "", new char[]{'\n'}, false, 0);
        ArrayList<String> kept = new ArrayList<>();
        for (String line : parts) {
            if (!StringsKt.isBlank(line)) {
                kept.add(line);
            }
        }
        ArrayList<String> lines = new ArrayList<>(kept.size() + 1);
        lines.addAll(kept);
        lines.add(entry);
        int size = lines.size();
        List<String> trimmed;
        // With 200 lines already stored, the new entry makes 201, and the loop below copies
        // indexes 1 to 200, dropping the oldest line.
        if (200 >= size) {
            trimmed = CollectionsKt.toList(lines);
        } else {
            ArrayList<String> last = new ArrayList<>(200);
            for (int i = size - 200; i < size; i++) {
                last.add(lines.get(i));
            }
            trimmed = last;
        }
        SharedPreferences target = context.getSharedPreferences("kgn_native_alarms_v1", Context.MODE_PRIVATE);
        // A limit of -1 joins every kept line without truncation.
        target.edit().putString("diag_log", CollectionsKt.joinToString(trimmed, "\n", "", "", -1, "...", null)).apply();
    }

    /**
     * Removes every record with this id, duplicates included, and rewrites the store. It does not
     * cancel the AlarmManager broadcast; restoreAlarms does that itself before calling here.
     */
    public static void cancelAlarm(Context context, int alarmId) {
        ArrayList<AlarmRecord> alarms = loadAlarms(context);
        ArrayList<AlarmRecord> remaining = new ArrayList<>();
        for (AlarmRecord alarm : alarms) {
            if (alarm.id != alarmId) {
                remaining.add(alarm);
            }
        }
        saveAlarms(context, remaining);
        appendDiagLog(context, "CANCELLED id=" + alarmId);
    }

    /**
     * Records are written in ascending triggerAtMillis order. Sorting a copied array leaves the
     * caller's list in its original order. Arrays.sort on objects is stable, so alarms with equal
     * trigger times keep their input order.
     */
    public static void saveAlarms(Context context, List<AlarmRecord> alarms) {
        try {
            JSONArray array = new JSONArray();
            Comparator<AlarmRecord> byTrigger = new Comparator<AlarmRecord>() {
                @Override
                public int compare(AlarmRecord first, AlarmRecord second) {
                    return Long.compare(first.triggerAtMillis, second.triggerAtMillis);
                }
            };
            Iterable<AlarmRecord> sorted;
            if (alarms.size() <= 1) {
                sorted = CollectionsKt.toList(alarms);
            } else {
                AlarmRecord[] items = alarms.toArray(new AlarmRecord[0]);
                if (items.length > 1) {
                    Arrays.sort(items, byTrigger);
                }
                sorted = Arrays.asList(items);
            }
            for (AlarmRecord a : sorted) {
                // All twelve fields are written under the keys loadAlarms reads. With non-null
                // strings and soundRepeat within 0..12, a save then load gives records equal to
                // the ones saved.
                array.put(new JSONObject()
                        .put("id", a.id)
                        .put("title", a.title)
                        .put("body", a.body)
                        .put("triggerAtMillis", a.triggerAtMillis)
                        .put("channelId", a.channelId)
                        .put("soundKey", a.soundKey)
                        .put("eventType", a.eventType)
                        .put("payload", a.payload)
                        .put("vibrate", a.vibrate)
                        .put("highPriority", a.highPriority)
                        .put("actionsCsv", a.actionsCsv)
                        .put("soundRepeat", a.soundRepeat));
            }
            SharedPreferences prefs = context.getSharedPreferences("kgn_native_alarms_v1", Context.MODE_PRIVATE);
            prefs.edit().putString("alarms_json", array.toString()).apply();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows checked JSON exceptions without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original checked exception propagates
        // unwrapped. The RuntimeException return type only lets callers write throw rethrow(t); no
        // value is ever returned.
        throw (T) thrown;
    }

    /**
     * equals and hashCode cover all twelve fields and call methods on the string fields, so those
     * must be non-null. loadAlarms fills them via optString, which returns a string rather than
     * null.
     */
    public static final class AlarmRecord {
        public final int id;
        public final String title;
        public final String body;
        public final long triggerAtMillis;
        public final String channelId;
        public final String soundKey;
        public final String eventType;
        public final String payload;
        public final boolean vibrate;
        public final boolean highPriority;
        public final String actionsCsv;
        public final int soundRepeat;

        public AlarmRecord(int id, String title, String body, long triggerAtMillis, String channelId, String soundKey,
                String eventType, String payload, boolean vibrate, boolean highPriority, String actionsCsv,
                int soundRepeat) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.triggerAtMillis = triggerAtMillis;
            this.channelId = channelId;
            this.soundKey = soundKey;
            this.eventType = eventType;
            this.payload = payload;
            this.vibrate = vibrate;
            this.highPriority = highPriority;
            this.actionsCsv = actionsCsv;
            this.soundRepeat = soundRepeat;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof AlarmRecord) {
                AlarmRecord other = (AlarmRecord) o;
                return id == other.id && title.equals(other.title) && body.equals(other.body)
                        && triggerAtMillis == other.triggerAtMillis && channelId.equals(other.channelId)
                        && soundKey.equals(other.soundKey) && eventType.equals(other.eventType)
                        && payload.equals(other.payload) && vibrate == other.vibrate
                        && highPriority == other.highPriority && actionsCsv.equals(other.actionsCsv)
                        && soundRepeat == other.soundRepeat;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Fields are folded in declaration order with multiplier 31 over the same fields
            // equals compares, so equal records hash equally.
            int result = Integer.hashCode(id) * 31;
            result = (title.hashCode() + result) * 31;
            result = (body.hashCode() + result) * 31;
            result = (Long.hashCode(triggerAtMillis) + result) * 31;
            result = (channelId.hashCode() + result) * 31;
            result = (soundKey.hashCode() + result) * 31;
            result = (eventType.hashCode() + result) * 31;
            result = (payload.hashCode() + result) * 31;
            result = (Boolean.hashCode(vibrate) + result) * 31;
            result = (Boolean.hashCode(highPriority) + result) * 31;
            result = (actionsCsv.hashCode() + result) * 31;
            return Integer.hashCode(soundRepeat) + result;
        }

        @Override
        public final String toString() {
            return "AlarmRecord(id=" + id + ", title=" + title + ", body=" + body + ", triggerAtMillis="
                    + triggerAtMillis + ", channelId=" + channelId + ", soundKey=" + soundKey + ", eventType="
                    + eventType + ", payload=" + payload + ", vibrate=" + vibrate + ", highPriority=" + highPriority
                    + ", actionsCsv=" + actionsCsv + ", soundRepeat=" + soundRepeat + ")";
        }
    }
}
