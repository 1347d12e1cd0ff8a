/*
 * Exercises the native_alarms channel and the alarm receivers against MainActivity under
 * Robolectric: scheduling through AlarmManager and its fallbacks, the stored alarm records,
 * notification channels, firing, boot and time-change recovery, notification buttons and the
 * launch hand-offs to Dart. start() builds a fresh activity and DartSide before each test and
 * makes every media source last one second. stop() clears AlarmSoundPlayer's static state
 * afterwards so that sound from one test cannot reach the next. call() turns alternating keys and
 * values into the argument map, and list(), logs() and logged() read the store and the log back
 * through the same channel.
 */
package in.co.calrano.calrano_erp_mobile.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.VibratorManager;
import android.provider.Settings;

import app.notify.channels.NotificationChannels;
import in.co.calrano.calrano_erp_mobile.DartSide;
import in.co.calrano.calrano_erp_mobile.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public final class AlarmsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;
    private Context app;
    /**
     * Taken once per test so that every past and future trigger time is measured from the same
     * instant.
     */
    private long now;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity);
        app = activity.getApplicationContext();
        now = System.currentTimeMillis();
        // Every raw sound plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stop() {
        // AlarmSoundPlayer keeps its repeat count in a static field, so it is zeroed here as well
        // as the sound being stopped.
        AlarmSoundPlayer.remainingRepeats = 0;
        AlarmSoundPlayer.stop();
    }

    private DartSide.Reply call(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as key and value pairs, so call("cancel", "id", 10) sends {id=10}; an odd
        // count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return dart.call("native_alarms", method, args);
    }

    private List<Map<String, Object>> list() {
        return (List<Map<String, Object>>) call("listAlarms").value;
    }

    private List<String> logs() {
        return (List<String>) call("logs").value;
    }

    private int logged(String part) {
        // Counts the log lines that contain part, not the times part occurs within one line.
        int n = 0;
        for (String line : logs()) if (line.contains(part)) n++;
        return n;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private DartSide.Reply schedule(int id, long at, Object... kv) {
        Object[] all = new Object[kv.length + 4];
        // id and triggerAtMillis go first and the extra pairs follow, so a repeated key in kv
        // would overwrite them in the HashMap.
        all[0] = "id"; all[1] = id; all[2] = "triggerAtMillis"; all[3] = at;
        System.arraycopy(kv, 0, all, 4, kv.length);
        return call("schedule", all);
    }

    @Test
    public void channelsAreCreatedAndRecreatedWithTheirSoundAndVibration() {
        assertEquals(true, call("ensureChannels").value);
        // ensureChannels creates 18 channels, one for each spec in NotificationChannels.SPECS.
        assertEquals(18, notifications().getNotificationChannels().size());
        for (NotificationChannels.ChannelSpec s : NotificationChannels.SPECS) {
            NotificationChannel ch = notifications().getNotificationChannel(s.channelId);
            // Each channel's sound is the app's raw resource Uri built from the spec's soundRes,
            // and its vibration is the spec's pattern.
            assertEquals("android.resource://in.co.calrano.calrano_erp_mobile/" + s.soundRes, ch.getSound().toString());
            assertArrayEquals(s.vibratePattern, ch.getVibrationPattern());
        }
        // A channel the user changed stays on ensure and is put back on recreate.
        notifications().createNotificationChannel(
                new NotificationChannel(NotificationChannels.LUNCH, "changed", NotificationManager.IMPORTANCE_LOW));
        call("ensureChannels");
        assertEquals("changed", notifications().getNotificationChannel(NotificationChannels.LUNCH).getName());
        assertEquals(true, call("recreateChannels").value);
        // recreateChannels restores the spec's name over the one the user changed.
        assertEquals("Lunch Alarms", notifications().getNotificationChannel(NotificationChannels.LUNCH).getName());
        assertTrue(logs().get(0).endsWith("|CHANNELS_RECREATED"));
    }

    @Test
    public void scheduleStoresTheAlarmAndSetsAnAlarmClock() {
        long at = now + 3_600_000L;
        DartSide.Reply r = schedule(7, at, "title", "Stand-up", "channelId", "daily_work_eod", "payload", "task:7");
        assertEquals(true, r.get("ok"));
        // With alarm clocks allowed, setAlarmClock is tried first and is reported as mode
        // alarm_clock.
        assertEquals("alarm_clock", r.get("mode"));
        assertEquals(7, (int) r.get("id"));
        assertEquals(at, (long) r.get("triggerAtMillis"));
        AlarmManager.AlarmClockInfo clock = alarmManager().getNextAlarmClock();
        assertEquals(at, clock.getTriggerTime());
        // The saved Intent of the scheduled PendingIntent is what will fire: the ALARM_FIRE action
        // with the alarm_id extra.
        Intent fire = shadowOf(shadowOf(alarmManager()).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("in.co.calrano.calrano_erp_mobile.action.ALARM_FIRE", fire.getAction());
        assertEquals(7, fire.getIntExtra("alarm_id", -1));
        Map<String, Object> stored = list().get(0);
        assertEquals("Stand-up", stored.get("title"));
        // The channel id is not stored as given: daily_work_eod becomes daily_work_eod_v2, with
        // sound key report_alarm.
        assertEquals("daily_work_eod_v2", stored.get("channelId"));
        assertEquals("report_alarm", stored.get("soundKey"));
        assertEquals("task:7", stored.get("payload"));
    }

    @Test
    public void scheduleRefusesMissingArgsAndPastTimesMovesLateOnesAndReplacesById() {
        DartSide.Reply r = call("schedule", "triggerAtMillis", now);
        // A missing argument is refused with bad_args and its name as the message, and id is
        // checked before triggerAtMillis.
        assertEquals("bad_args", r.code);
        assertEquals("id", r.message);
        assertEquals("triggerAtMillis", call("schedule", "id", 1).message);
        // An alarm 61 seconds in the past is refused as PAST and nothing is stored.
        r = schedule(1, now - 61_000L);
        assertEquals(false, r.get("ok"));
        assertEquals("PAST", r.get("error"));
        assertTrue(list().isEmpty());
        // An alarm 59 seconds in the past is still accepted but moved to about 3 seconds from now,
        // between now + 3000 and the clock after the call + 3000.
        long late = schedule(1, now - 59_000L).get("triggerAtMillis");
        assertTrue(late >= now + 3000L && late <= System.currentTimeMillis() + 3000L);
        schedule(1, now + 60_000L, "title", "again");
        // Scheduling id 1 again replaces both the record and the AlarmManager entry: one record,
        // one alarm, the new title.
        assertEquals(1, list().size());
        assertEquals("again", list().get(0).get("title"));
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    /** Alarm clocks refused, as on a device that denies them. */
    @Implements(AlarmManager.class)
    public static final class DenyingAlarmManager extends ShadowAlarmManager {
        @Implementation
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            // Every setAlarmClock call throws, so the scheduler has to use its other modes.
            throw new SecurityException("denied");
        }
    }

    @Test
    @Config(shadows = DenyingAlarmManager.class)
    public void scheduleFallsBackToExactThenInexactWhenAlarmClocksAreDenied() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // When setAlarmClock throws and exact alarms are permitted, the alarm falls back to an
        // exact one; when they are refused, it falls back to an inexact one.
        assertEquals("exact", schedule(1, now + 60_000L).get("mode"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("inexact", schedule(2, now + 60_000L).get("mode"));
        // Both fallbacks registered an alarm with AlarmManager, two in all.
        assertEquals(2, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void cancelCancelIdsAndCancelRangeRemoveAlarmsAndRecords() {
        // Each alarm is due id minutes from now.
        for (int id : new int[] {1, 2, 3, 4, 9, 10}) schedule(id, now + 60_000L * id);
        // The range includes both ends, so 2 and 3 are removed.
        assertEquals(true, call("cancelRange", "start", 2, "end", 3).value);
        // The non-numeric "x" in the list is skipped without failing the call, and 9 is removed.
        assertEquals(true, call("cancelIds", "ids", List.of(9, "x")).value);
        assertEquals(true, call("cancel", "id", 10).value);
        assertEquals("bad_args", call("cancel").code);
        List<Object> left = new ArrayList<>();
        for (Map<String, Object> m : list()) left.add(m.get("id"));
        // Only 1 and 4 remain, both as stored records and as scheduled alarms.
        assertEquals(List.of(1, 4), left);
        assertEquals(2, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void healthRestoreAndLogsReportTheStore() {
        schedule(2, now + 120_000L, "title", "later");
        // Scheduled out of order, yet health reports the earlier one, id 1 at now + 60 s, as the
        // next alarm.
        schedule(1, now + 60_000L, "title", "sooner");
        Map<String, Object> h = (Map<String, Object>) call("health").value;
        assertEquals(2, h.get("scheduledCount"));
        assertEquals(now + 60_000L, (long) h.get("nextAlarmAtMillis"));
        assertEquals("sooner", h.get("nextAlarmTitle"));
        assertEquals(true, h.get("notificationsEnabled"));
        assertEquals(true, call("restoreAlarms").value);
        // Both future records are registered again, logged with reason flutter_request and none
        // missed.
        assertTrue(logs().get(0).endsWith("|RESTORE reason=flutter_request restored=2 missed=0"));
        // Registering again replaces each alarm rather than adding to it, so there are still two.
        assertEquals(2, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void testAlarmShowsVibratesAndPlaysWithoutStoring() {
        // testAlarm shows notification 999001 on daily_work_high_v2, vibrates and plays the
        // requested sound once, but stores no record.
        assertEquals(true, call("testAlarm", "soundKey", "lunch_alarm").value);
        Notification n = shadowOf(notifications()).getNotification(999001);
        assertEquals("TEST ALARM", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("daily_work_high_v2", n.getChannelId());
        VibratorManager vm = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        assertTrue(shadowOf(vm.getDefaultVibrator()).isVibrating());
        assertEquals(1, logged("SOUND_PLAYED key=lunch_alarm left=0"));
        assertTrue(list().isEmpty());
    }

    @Test
    public void fireShowsTheNotificationVibratesPlaysEachRepeatAndRemovesTheRecord() {
        schedule(5, now + 60_000L, "title", "Call back", "body", "Ring the client", "payload", "lead:5",
                "highPriority", true, "actionsCsv", " Open, Mark done,,Snooze,Later", "soundRepeat", 3);
        Intent fire = shadowOf(shadowOf(alarmManager()).getNextScheduledAlarm().operation).getSavedIntent();
        AlarmReceiver receiver = new AlarmReceiver();
        receiver.onReceive(app, new Intent("other").putExtra("alarm_id", 5));
        receiver.onReceive(app, new Intent(fire.getAction()).putExtra("alarm_id", 6));
        // An unrelated action and an id with no stored record both show nothing.
        assertEquals(0, shadowOf(notifications()).size());
        receiver.onReceive(app, fire);
        // The notification id is the alarm id.
        Notification n = shadowOf(notifications()).getNotification(5);
        assertEquals("Call back", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ring the client", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ring the client", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // highPriority gives the notification a full-screen intent.
        assertNotNull(n.fullScreenIntent);
        assertEquals(3, n.actions.length);
        String[] keys = new String[3];
        for (int i = 0; i < 3; i++) keys[i] = shadowOf(n.actions[i].actionIntent).getSavedIntent().getStringExtra("alarm_action");
        // Each button's key is its label in lower case with spaces turned into underscores.
        assertArrayEquals(new String[] {"open", "mark_done", "snooze"}, keys);
        VibratorManager vm = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        assertTrue(shadowOf(vm.getDefaultVibrator()).isVibrating());
        // The record is removed as soon as the alarm fires.
        assertTrue(list().isEmpty());
        // Each play lasts one second, as set in start(), so ten seconds of looper time covers all
        // three plays and their SOUND_DONE lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // With no channelId given, the alarm plays work_start_alarm.
        assertEquals(3, logged("SOUND_PLAYED key=work_start_alarm"));
        assertEquals(3, logged("SOUND_DONE"));
        // After the last repeat the static player is cleared.
        assertNull(AlarmSoundPlayer.player);
    }

    @Test
    public void bootAndTimeChangeDropStaleShowMissedAndReRegisterFuture() {
        List<AlarmStore.AlarmRecord> seed = new ArrayList<>();
        // Seeded straight into the store: one alarm due 30 minutes ago, one 10 minutes ago and one
        // a minute ahead.
        seed.add(record(1, now - 30 * 60_000L));
        seed.add(record(2, now - 10 * 60_000L));
        seed.add(record(3, now + 60_000L));
        AlarmStore.saveAlarms(app, seed);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, shadowOf(notifications()).getNotification(1));
        // The alarm 30 minutes late is dropped without a notification, while the one 10 minutes
        // late is shown as missed with the "Missed: " title.
        assertEquals("Missed: alarm 2", shadowOf(notifications()).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, list().size());
        // Only the future alarm is kept, and it is set as the next alarm clock.
        assertEquals(now + 60_000L, alarmManager().getNextAlarmClock().getTriggerTime());
        assertEquals(1, logged("MISSED id=2"));
        // missed=2 counts both past records, even though only one of them was shown.
        assertEquals(1, logged("RESTORE reason=android.intent.action.BOOT_COMPLETED restored=1 missed=2"));
        for (String a : new String[] {"android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON",
                "android.intent.action.LOCKED_BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED", "other"}) {
            new BootReceiver().onReceive(app, new Intent(a));
        }
        for (String a : new String[] {Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED, "other"}) {
            new TimeChangeReceiver().onReceive(app, new Intent(a));
        }
        // Five boot recoveries are BOOT_COMPLETED above plus the four boot-style actions; "other"
        // is ignored by both receivers, and the three time actions give three TIME_CHANGE lines.
        assertEquals(5, logged("BOOT_RECOVERY"));
        assertEquals(3, logged("TIME_CHANGE"));
        // The four later boots and three time changes each register the one future alarm again,
        // with nothing missed, seven in all.
        assertEquals(7, logged("restored=1 missed=0"));
    }

    private static AlarmStore.AlarmRecord record(int id, long at) {
        // Every seeded record has the title "alarm <id>", channel kgn_work_v2 and sound
        // work_start_alarm.
        return new AlarmStore.AlarmRecord(id, "alarm " + id, "", at, "kgn_work_v2", "work_start_alarm", "generic",
                "{}", false, false, "OPEN", 0);
    }

    @Test
    public void tappingANotificationButtonTellsDartAndConsumeHandsItOnce() {
        // soundRepeat 0 and a single Snooze button.
        schedule(4, now + 60_000L, "payload", "task:4", "actionsCsv", "Snooze", "soundRepeat", 0);
        // The alarm goes off as AlarmManager sends it: to the receiver the manifest declares.
        shadowOf(alarmManager()).fireAlarm(shadowOf(alarmManager()).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(notifications()).getNotification(4);
        // The button's saved Intent, delivered as a new intent to the activity, must be forwarded
        // to Dart with id, payload and action.
        controller.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        Map<String, Object> sent = dart.executor.invoked.get(dart.executor.invoked.size() - 1);
        Map<String, Object> expected = Map.of("id", 4, "payload", "task:4", "action", "snooze");
        assertEquals(expected, sent.get("args"));
        assertEquals(expected, call("consumeLaunchAlarm").value);
        // consumeLaunchAlarm hands the launch over once; a second call returns a map with nothing
        // but null values, or an empty one.
        assertTrue(withoutNulls(call("consumeLaunchAlarm").value).isEmpty());
    }

    private static Map<Object, Object> withoutNulls(Object map) {
        // Copies the reply map, so null values can be removed without touching the reply.
        Map<Object, Object> m = new HashMap<>((Map<Object, Object>) map);
        m.values().removeIf(java.util.Objects::isNull);
        return m;
    }

    @Test
    public void callerLaunchSettingsScreensAndUnknownMethods() {
        controller.newIntent(new Intent().putExtra("caller_id_action", "open_lead").putExtra("phone", "+919800000000")
                .putExtra("lead_id", 12L));
        // lead_id is sent as a long extra, so the expected map holds 12L.
        assertEquals(Map.of("action", "open_lead", "phone", "+919800000000", "lead_id", 12L),
                withoutNulls(call("consumeCallerLaunch").value));
        assertTrue(withoutNulls(call("consumeCallerLaunch").value).isEmpty());
        String[] expected = {Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
        String[] methods = {"openExactAlarmSettings", "openAppSettings", "openBatterySettings"};
        for (int i = 0; i < 3; i++) {
            // Each settings method answers true and starts an activity with the matching Settings
            // action.
            assertEquals(true, call(methods[i]).value);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i], started.getAction());
        }
        // A method the channel does not know is answered as not implemented.
        assertTrue(call("nothing").notImplemented);
    }
}
