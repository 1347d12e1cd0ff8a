/*
 * Checks that a started MainActivity answers on each of its channels and that an alarm intent is
 * reported to Dart. The first test calls one method per channel, plus an unknown method on
 * call_log. The second delivers alarm extras through newIntent, then reads the first entry of the
 * executor's invoked list.
 */
package in.co.calrano.calrano_erp_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {

    @Test
    public void startJoinsEveryChannelToItsHandler() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        assertTrue(dart.call("native_alarms", "ensureChannels", null).value instanceof Boolean);
        // A fresh cache holds no rows, so the count is 0.
        assertEquals(0, (int) dart.call("caller_id", "cacheStats", null).get("count"));
        assertEquals("idle", dart.call("call_recording", "state", null).get("state"));
        assertTrue(dart.call("call_log", "recentCalls", Map.of("days", 7, "maxCalls", 10)).value
                instanceof java.util.List);
        // An unknown method name is answered with notImplemented.
        assertTrue(dart.call("call_log", "nothing", null).notImplemented);
    }

    @Test
    public void alarmIntentTellsDartWhichAlarmOpenedTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DartSide dart = new DartSide(controller.get());
        // newIntent goes through onNewIntent, which sends the alarm to Dart before any call is
        // made.
        controller.newIntent(new Intent().putExtra("alarm_id", 7).putExtra("alarm_payload", "task:7"));
        // Entry 0 is the first call native code made toward Dart after the intent.
        Map<String, Object> sent = dart.executor.invoked.get(0);
        assertEquals("onAlarmOpened", sent.get("method"));
        assertEquals(Map.of("id", 7, "payload", "task:7"),
                withoutNulls((Map<String, Object>) sent.get("args")));
        assertFalse(dart.call("native_alarms", "consumeLaunchAlarm", null).value == null);
    }

    private static Map<String, Object> withoutNulls(Map<String, Object> map) {
        map = new java.util.HashMap<>(map);
        // Removing through the values view deletes whole entries from the copy; the map that was
        // passed in is not changed.
        map.values().removeIf(java.util.Objects::isNull);
        return map;
    }
}
