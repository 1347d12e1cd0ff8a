package app.notify.channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import in.co.calrano.calrano_erp_mobile.R;
import in.co.calrano.calrano_erp_mobile.alarm.AlarmStore;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * All notification channels for the app's alarms, plus helpers that map old
 * channel IDs and sound names to the current channels and sound resources.
 */
public final class NotificationChannels {

    // ── CHANNEL ID CONSTANTS ───────────────────────────────────────────────────
    // These are the IDs stored in Android's notification manager.

    // Core alarm channels (one per alarm type)
    public static final String ATTENDANCE = "kgn_attendance_v2";
    public static final String MEETING    = "kgn_meeting_v2";
    public static final String WORK_START = "kgn_work_v2";
    public static final String FOLLOWUP   = "kgn_followup_v2";
    public static final String TASK       = "kgn_task_v2";
    public static final String HIGH       = "kgn_high_v2";
    public static final String LUNCH      = "kgn_lunch_v2";
    public static final String REPORT     = "kgn_report_v2";
    public static final String COMPLETE   = "kgn_complete_v2";
    public static final String MANAGER    = "kgn_manager_v2";
    /**
     * Uses the crm_ prefix, not kgn_. The _v2 suffix lets resolveChannelId pass this ID through
     * unchanged, and the unsuffixed "crm_followup_alarm" is mapped here explicitly.
     */
    public static final String CRM_FOLLOWUP = "crm_followup_alarm_v2";

    // Daily work channels
    public static final String DAILY_WORK_ATTENDANCE = "daily_work_attendance_v2";
    public static final String DAILY_WORK_MEETING    = "daily_work_meeting_v2";
    public static final String DAILY_WORK_START      = "daily_work_start_v2";
    public static final String DAILY_WORK_LUNCH      = "daily_work_lunch_v2";
    public static final String DAILY_WORK_EOD        = "daily_work_eod_v2";
    public static final String DAILY_WORK_HIGH       = "daily_work_high_v2";
    /**
     * resolveChannelId maps the unsuffixed "attendance_min_work" to this channel.
     */
    public static final String WORK_ATTENDANCE       = "attendance_min_work_v2";

    /**
     * Each task type => channel ID => sound resource => vibration pattern.
     *
     * <p>VibrationPattern format: {delay, vibrate, pause, vibrate, ...}
     */
    public static final List<ChannelSpec> SPECS = CollectionsKt.listOf(new ChannelSpec[]{
        // ── Core alarm channels ──────────────────────────────────────────────
        new ChannelSpec(ATTENDANCE, "Attendance Alarms", "Attendance reminders",
            NotificationManager.IMPORTANCE_HIGH, R.raw.attendance_alarm, new long[]{0, 250, 120, 250}),
        new ChannelSpec(MEETING, "Meeting Alarms", "Morning meeting alerts",
            NotificationManager.IMPORTANCE_HIGH, R.raw.meeting_alarm, new long[]{0, 300, 150, 300}),
        new ChannelSpec(WORK_START, "Work Schedule Alarms", "Work start / resume alerts",
            NotificationManager.IMPORTANCE_HIGH, R.raw.work_start_alarm, new long[]{0, 220, 100, 220}),
        new ChannelSpec(FOLLOWUP, "Follow-up Alarms", "CRM follow-up reminders",
            NotificationManager.IMPORTANCE_MAX, R.raw.followup_alarm, new long[]{0, 400, 160, 400, 160, 400}),
        new ChannelSpec(TASK, "Task Alarms", "Task reminders",
            NotificationManager.IMPORTANCE_HIGH, R.raw.work_start_alarm, new long[]{0, 300, 120, 300}),
        new ChannelSpec(HIGH, "High Priority Alarms", "Urgent work alerts",
            NotificationManager.IMPORTANCE_MAX, R.raw.urgent_alarm, new long[]{0, 600, 200, 600, 200, 800}),
        new ChannelSpec(LUNCH, "Lunch Alarms", "Lunch break alerts",
            NotificationManager.IMPORTANCE_DEFAULT, R.raw.lunch_alarm, new long[]{0, 200, 100, 200}),
        new ChannelSpec(REPORT, "Daily Report Alarms", "End-of-day report alerts",
            NotificationManager.IMPORTANCE_HIGH, R.raw.report_alarm, new long[]{0, 350, 150, 350}),
        new ChannelSpec(COMPLETE, "Work Completion Alarms", "Day completion alerts",
            NotificationManager.IMPORTANCE_HIGH, R.raw.completion_alarm, new long[]{0, 250, 120, 250}),
        new ChannelSpec(MANAGER, "Manager Instructions", "Manager notices",
            NotificationManager.IMPORTANCE_HIGH, R.raw.urgent_alarm, new long[]{0, 400, 150, 400}),
        new ChannelSpec(CRM_FOLLOWUP, "CRM Follow-Up Alarms", "High-priority CRM follow-up reminders",
            NotificationManager.IMPORTANCE_MAX, R.raw.followup_alarm, new long[]{0, 400, 160, 400}),

        // ── Daily work module channels ──
        new ChannelSpec(DAILY_WORK_ATTENDANCE, "Daily Work — Attendance", "Attendance and morning meeting",
            NotificationManager.IMPORTANCE_MAX, R.raw.attendance_alarm, new long[]{0, 250, 120, 250}),
        new ChannelSpec(DAILY_WORK_MEETING, "Daily Work — Meeting", "Morning meeting",
            NotificationManager.IMPORTANCE_HIGH, R.raw.meeting_alarm, new long[]{0, 300, 150, 300}),
        new ChannelSpec(DAILY_WORK_START, "Daily Work — Work Start", "Work start alerts",
            NotificationManager.IMPORTANCE_HIGH, R.raw.work_start_alarm, new long[]{0, 220, 100, 220}),
        new ChannelSpec(DAILY_WORK_LUNCH, "Daily Work — Lunch", "Lunch alerts",
            NotificationManager.IMPORTANCE_DEFAULT, R.raw.lunch_alarm, new long[]{0, 200, 100, 200}),
        new ChannelSpec(DAILY_WORK_EOD, "Daily Work — End of Day", "EOD / report",
            NotificationManager.IMPORTANCE_MAX, R.raw.report_alarm, new long[]{0, 350, 150, 350}),
        new ChannelSpec(DAILY_WORK_HIGH, "Daily Work — High Priority", "High priority",
            NotificationManager.IMPORTANCE_MAX, R.raw.urgent_alarm, new long[]{0, 600, 200, 600}),
        new ChannelSpec(WORK_ATTENDANCE, "Attendance Working Time", "Minimum work complete",
            NotificationManager.IMPORTANCE_HIGH, R.raw.work_end_alarm, new long[]{0, 250, 120, 250})
    });

    /**
     * Holds only constants and static helpers and is never instantiated.
     */
    private NotificationChannels() {}

    /**
     * Creates all notification channels. Channels that already exist are skipped,
     * so this is safe to call multiple times.
     * Only runs on Android 8+ (API 26) because channels don't exist before that.
     */
    public static void createChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // AudioAttributes tell Android to play this sound as an alarm.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Every channel shares the one alarm-usage AudioAttributes built above. Channels are
        // created in SPECS order.
        for (ChannelSpec s : SPECS) {
            // Android keeps a created channel's sound, vibration and importance and lets the user
            // change them, so an existing ID is left alone. A changed spec only reaches devices
            // under a new ID or through recreateChannels.
            if (nm.getNotificationChannel(s.channelId) != null) continue;
            NotificationChannel ch = new NotificationChannel(s.channelId, s.channelName, s.importance);
            ch.setDescription(s.description);
            ch.enableVibration(true);
            // The pattern {0, 250, 120, 250} starts at once, vibrates 250 ms, pauses 120 ms, then
            // vibrates 250 ms again, for 620 ms in all.
            ch.setVibrationPattern(s.vibratePattern);
            ch.setShowBadge(true);
            ch.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + s.soundRes), attrs);
            // Notification content is shown in full on the lock screen.
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Maps old (pre-v2) channel IDs to the new _v2 channel IDs.
     * Unknown IDs that are neither versioned nor app-prefixed fall back to the work channel.
     */
    public static String resolveChannelId(String channelId) {
        // A null ID throws NullPointerException, because a String switch calls hashCode on it.
        switch (channelId) {
            case "daily_work_attendance": return DAILY_WORK_ATTENDANCE;
            case "daily_work_meeting":  return DAILY_WORK_MEETING;
            case "daily_work_start":    return DAILY_WORK_START;
            case "daily_work_lunch":    return DAILY_WORK_LUNCH;
            case "daily_work_eod":      return DAILY_WORK_EOD;
            case "daily_work_high":     return DAILY_WORK_HIGH;
            case "attendance_min_work": return WORK_ATTENDANCE;
            case "crm_followup_alarm":  return CRM_FOLLOWUP;
            default:
                // Any ID already ending in _v2 or starting with kgn_ is returned as is, even if no
                // such channel exists. For example, "kgn_task" is kept and not mapped to TASK.
                if (channelId.endsWith("_v2") || channelId.startsWith("kgn_")) {
                    return channelId;
                }
                // Every other ID lands on the work-start channel, so "foo" becomes "kgn_work_v2".
                return WORK_START;
        }
    }

    /**
     * Deletes all channels and recreates them fresh.
     */
    public static void recreateChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delete every known channel ID so Android drops their old settings.
        for (ChannelSpec s : SPECS) {
            nm.deleteNotificationChannel(s.channelId);
        }
        // This must run after the deletes. createChannels skips any ID that still exists, so
        // calling it first would keep every old channel.
        createChannels(ctx);
        AlarmStore.appendDiagLog(ctx, "CHANNELS_RECREATED");
    }

    /**
     * Maps a sound name string to the actual Android R.raw resource ID.
     *
     * @param soundName The sound filename without extension (e.g., "urgent_alarm").
     * @return The R.raw.* resource ID. Falls back to urgent_alarm for unknown names.
     */
    public static int soundResourceFor(String soundName) {
        // A null name throws NullPointerException.
        switch (soundName) {
            case "attendance_alarm":  return R.raw.attendance_alarm;
            case "meeting_alarm":     return R.raw.meeting_alarm;
            case "lunch_alarm":       return R.raw.lunch_alarm;
            case "report_alarm":      return R.raw.report_alarm;
            case "completion_alarm":  return R.raw.completion_alarm;
            case "followup_alarm":    return R.raw.followup_alarm;
            case "work_start_alarm":  return R.raw.work_start_alarm;
            case "work_end_alarm":    return R.raw.work_end_alarm;
            case "urgent_alarm":      return R.raw.urgent_alarm;
            // This gives the same result as the explicit case above, so unknown or misspelt names
            // also play urgent_alarm.
            default:                  return R.raw.urgent_alarm;
        }
    }

    /**
     * A simple value object bundling all the config needed to create one
     * notification channel.
     */
    public static final class ChannelSpec {
        public final String channelId;    // What Android uses to identify the channel
        public final String channelName;  // What the user sees in app Settings
        public final String description;  // What the user reads under the channel name
        public final int importance;      // IMPORTANCE_DEFAULT/HIGH/MAX — controls heads-up behavior
        public final int soundRes;        // R.raw.* resource ID for the notification sound
        public final long[] vibratePattern; // Vibration pattern in milliseconds

        public ChannelSpec(
                String channelId,
                String channelName,
                String description,
                int importance,
                int soundRes,
                long[] vibratePattern
        ) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.description = description;
            this.importance = importance;
            this.soundRes = soundRes;
            // The caller's array is stored, not copied, so later changes to it show up in this
            // spec and in any channel created from it afterwards.
            this.vibratePattern = vibratePattern;
        }

        @Override
        public final boolean equals(Object o) {
            // All fields must be non-null here: a null ID, name, description or pattern throws
            // NullPointerException.
            if (this == o) {
                return true;
            }
            if (!(o instanceof ChannelSpec)) {
                return false;
            }
            ChannelSpec other = (ChannelSpec) o;
            // The vibration pattern is compared by reference
            return channelId.equals(other.channelId)
                    && channelName.equals(other.channelName)
                    && description.equals(other.description)
                    && importance == other.importance
                    && soundRes == other.soundRes
                    && vibratePattern.equals(other.vibratePattern);
        }

        @Override
        public final int hashCode() {
            // Computes ((((id·31 + name)·31 + desc)·31 + importance)·31 + soundRes)·31 +
            // patternHash, with int overflow wrapping. Hashing the pattern by content stays
            // consistent with equals, since the same array always has the same content hash.
            int result = channelId.hashCode() * 31;
            result = (channelName.hashCode() + result) * 31;
            result = (description.hashCode() + result) * 31;
            result = (Integer.hashCode(importance) + result) * 31;
            result = (Integer.hashCode(soundRes) + result) * 31;
            return Arrays.hashCode(vibratePattern) + result;
        }

        @Override
        public final String toString() {
            // Prints the pattern's contents, e.g. [0, 250, 120, 250], rather than the array's
            // identity.
            String pattern = Arrays.toString(vibratePattern);
            return "Spec(id=" + channelId + ", name=" + channelName + ", description=" + description
                    + ", importance=" + importance + ", soundRes=" + soundRes
                    + ", vibratePattern=" + pattern + ")";
        }
    }
}
