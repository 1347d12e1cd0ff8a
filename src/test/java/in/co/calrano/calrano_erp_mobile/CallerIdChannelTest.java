/*
 * Drives MainActivity's caller_id channel as Dart would, through DartSide, and checks both the
 * replies and the state they leave behind. That state is the SQLite caller cache, the preference
 * files for pending activities, display options, the enable switch and lookup credentials, and the
 * permission and call-screening role flows. Each test builds a fresh activity in start. It then
 * calls methods with call, which waits for the answer, or with send, which does not wait. Answers
 * that arrive only after onRequestPermissionsResult or receiveResult need send. closeCache drops
 * the shared cache helper after each test, so no database connection carries over into the next
 * test.
 */
package in.co.calrano.calrano_erp_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric shadows the Android framework, so the activity, its database, its preferences and
 * its system services all run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public final class CallerIdChannelTest {
    /**
     * Kept beside the activity so tests can deliver later intents with newIntent after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        // setup() takes the activity through its whole start-up, so the activity is running before
        // DartSide takes its executor.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity);
    }

    @After
    public void closeCache() {
        // The helper is a process-wide singleton; each test gets a fresh app and database.
        if (CallerCacheHelper.instance != null) CallerCacheHelper.instance.close();
        // Reset even when no helper was opened, so the next test cannot reach a closed helper
        // through the static field.
        CallerCacheHelper.instance = null;
    }

    private DartSide.Reply call(String method, Object args) {
        // DartSide adds the package prefix to the channel name and waits up to 20 seconds for the
        // answer.
        return dart.call("caller_id", method, args);
    }

    /** A call whose answer may come later: delivered, main looper run, not waited for. */
    private DartSide.Reply send(String method) {
        DartSide.Reply reply = new DartSide.Reply();
        // Delivered to the executor directly instead of through DartSide.call, so there is no wait
        // loop and the reply stays not done until the test supplies the permission or activity
        // result.
        dart.executor.receive(DartSide.PREFIX + "caller_id", method, null, reply);
        // One idle runs the work the handler posted to the main thread, such as a permission
        // request or a started activity, so the test can inspect it right away.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static Map<String, Object> row(String key, Integer lead, Integer customer, String name) {
        // A HashMap rather than Map.of because Map.of rejects null values, and tests need rows
        // with a null key, lead or customer.
        Map<String, Object> row = new HashMap<>();
        row.put("phone_match_key", key);
        row.put("lead_id", lead);
        row.put("customer_id", customer);
        row.put("customer_name", name);
        return row;
    }

    private int count() {
        // get is generic, so the Integer in the reply map unboxes to int here; a missing count
        // would throw.
        return call("cacheStats", null).get("count");
    }

    private List<Map<String, Object>> lookup(String phone) {
        // A null phone sends null arguments instead of a map, because Map.of cannot hold a null
        // value.
        return call("lookup", phone == null ? null : Map.of("phone", phone)).get("matches");
    }

    private SharedPreferences prefs(String name) {
        // Reads the same private preference files the channel writes, so tests can check stored
        // values directly.
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void upsertMergesByKeyLeadAndCustomerAndSkipsRowsWithoutKey() {
        // Five rows give a count of 3: the null key and the blank key are skipped, and the first
        // and third rows share key and lead but differ in customer (null against 8), so both are
        // kept.
        assertEquals(3, (int) call("upsertCache", Map.of("entries", List.of(
                row("9876543210", 5, null, "Asha"), row("9876543210", 6, null, "Other"),
                row("9876543210", 5, 8, "Asha at Acme"), row(null, 7, null, "No key"),
                row(" ", 9, null, "Blank key")))).get("count"));
        // Same key, lead and customer replaces; any other lead or customer is a new row.
        assertEquals(4, (int) call("upsertCache", Map.of("entries", List.of(
                row("9876543210", 5, null, "Asha K"), row("1112223334", 5, null, "Ravi"))))
                .get("count"));
        // Trace for the second upsert: the key, lead 5 and null customer match the first row,
        // which is replaced, and the new key adds a row, so the count goes from 3 to 4.
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> m : lookup("9876543210")) names.add(m.get("customer_name"));
        // The replaced row comes back last, after the rows that were not touched, so lookup order
        // follows when a row was last written, not when its key first appeared.
        assertEquals(List.of("Other", "Asha at Acme", "Asha K"), names);
        // A key with spaces around it replaces the row stored under the trimmed key.
        assertEquals(4, (int) call("upsertCache", Map.of("entries", List.of(
                row(" 1112223334 ", 5, null, "Ravi K")))).get("count"));
        // Null arguments write nothing and still answer the current count.
        assertEquals(4, (int) call("upsertCache", null).get("count"));
        // One transaction: a row that cannot be read undoes the rows before it.
        assertEquals("cache_failed", call("upsertCache", Map.of("entries",
                List.of(row("3334445556", 1, null, "New"), "not a row"))).code);
        // Still four, so the valid row ahead of the bad entry was not kept.
        assertEquals(4, count());
    }

    @Test
    public void lookupFindsTheNormalisedNumberAtMostTen() {
        List<Object> rows = new ArrayList<>();
        // Twelve rows share one key, so lookup has more matches than its cap of ten.
        for (int lead = 1; lead <= 12; lead++) rows.add(row("9876543210", lead, null, "Lead " + lead));
        Map<String, Object> full = row("5554443332", 3, 4, "Meera");
        // Added with putAll onto the HashMap from row, so this row fills every optional column and
        // each can be read back below.
        full.putAll(Map.of("phone_e164", "+915554443332", "company_name", "Acme", "customer_code", "C-9",
                "party_type", "customer", "status", "active", "branch_id", 2, "duplicate_count", 3));
        rows.add(full);
        call("replaceCache", Map.of("entries", rows));
        // The country code, spaces and dash are stripped, and the number is found under its
        // ten-digit key.
        assertEquals(10, lookup("+91 98765-43210").size());
        // A leading zero is stripped the same way, and the result is again capped at ten rows.
        assertEquals(10, lookup("098765 43210").size());
        Map<String, Object> m = lookup("+91 55544 43332").get(0);
        assertEquals("5554443332", m.get("phone_match_key"));
        assertEquals("+915554443332", m.get("phone_e164"));
        assertEquals("Meera", m.get("customer_name"));
        assertEquals("Acme", m.get("company_name"));
        assertEquals("C-9", m.get("customer_code"));
        assertEquals("customer", m.get("party_type"));
        assertEquals("active", m.get("status"));
        // Id columns come back as Long while duplicate_count comes back as Integer, so the boxed
        // types in these asserts must match exactly.
        assertEquals(3L, m.get("lead_id"));
        assertEquals(4L, m.get("customer_id"));
        assertEquals(2L, m.get("branch_id"));
        assertEquals(3, m.get("duplicate_count"));
        // The reply also carries count next to matches.
        assertEquals(1, (int) call("lookup", Map.of("phone", "5554443332")).get("count"));
        assertEquals(0, (int) call("lookup", null).get("count"));
    }

    @Test
    public void replaceIsAllOrNothingAndClearAnswersZero() {
        call("upsertCache", Map.of("entries", List.of(row("9876543210", 5, null, "Asha"))));
        // Replace leaves only its own rows: the upserted row is gone, so the count is 2, not 3.
        assertEquals(2, (int) call("replaceCache", Map.of("entries", List.of(
                row("1112223334", null, 9, "Ravi"), row("2223334445", null, null, "Sita"))))
                .get("count"));
        assertEquals(0, lookup("9876543210").size());
        // A row that cannot be written rolls back the whole replace, the delete included.
        DartSide.Reply failed = call("replaceCache", Map.of("entries", List.of(
                row("3334445556", null, null, "New"), "not a row")));
        assertEquals("cache_failed", failed.code);
        // The count is still 2, so the delete that starts the replace was undone along with the
        // insert.
        assertEquals(2, count());
        assertEquals(0, lookup("3334445556").size());
        // Null arguments replace the cache with nothing, which empties it and answers 0.
        assertEquals(0, (int) call("replaceCache", null).get("count"));
        call("upsertCache", Map.of("entries", List.of(row("9876543210", 5, null, "Asha"))));
        // clearCache answers the count after clearing, which is 0 even though a row was just
        // added.
        assertEquals(0, (int) call("clearCache", null).get("count"));
        assertEquals(0, count());
    }

    @Test
    public void upgradeFromAnOlderVersionAddsColumnsAndDropsOldRows() {
        // The database file is built by hand with an older caller_cache layout that lacks the
        // newer columns, so the helper's first open finds existing data.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                activity.getDatabasePath("calrano_caller_id.db"), null);
        old.execSQL("CREATE TABLE caller_cache (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " phone_match_key TEXT NOT NULL, phone_e164 TEXT, customer_name TEXT,"
                + " company_name TEXT, customer_code TEXT, party_type TEXT, lead_id INTEGER,"
                + " customer_id INTEGER, branch_id INTEGER, duplicate_count INTEGER DEFAULT 1)");
        old.execSQL("INSERT INTO caller_cache (phone_match_key, customer_name) VALUES ('9876543210', 'Old')");
        // Marked version 5, so opening it through the helper runs the upgrade to version 6.
        old.setVersion(5);
        old.close();
        // The first cache call opens the helper; a count of 0 shows the old row did not survive
        // the upgrade.
        assertEquals(0, count());
        // instance was set by the count call above, so the test can reach the upgraded database
        // directly.
        SQLiteDatabase db = CallerCacheHelper.instance.getWritableDatabase();
        assertEquals(6, db.getVersion());
        List<String> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(caller_cache)", null)) {
            while (c.moveToNext()) columns.add(c.getString(c.getColumnIndex("name")));
        }
        assertTrue(columns.containsAll(List.of("status", "branch_name", "sales_owner", "followup_status",
                "next_followup_at", "last_call_at", "last_call_outcome", "proposal_status",
                "last_synced_at", "crm_version", "total_calls", "assigned_state", "open_followups")));
        Map<String, Object> r = row("9876543210", 1, null, "New");
        r.put("status", "hot");
        // Writing and reading status proves the added columns are used by upsert and lookup, not
        // only present.
        call("upsertCache", Map.of("entries", List.of(r)));
        assertEquals("hot", lookup("9876543210").get(0).get("status"));
    }

    @Test
    public void pendingActivitiesAreHandedOutOnceAndCanBeCleared() throws Exception {
        // Written as KgnCallScreeningService queues a screened call.
        JSONArray queue = new JSONArray()
                .put(new JSONObject().put("phone", "+919876543210").put("match_status", "matched")
                        .put("lead_id", 42L).put("customer_id", 0L)
                        .put("device_call_id", "1700000000000-9876543210").put("queued_at", 1700000000000L))
                .put(new JSONObject().put("phone", "5554443332").put("match_status", "unknown")
                        .put("lead_id", 0L).put("customer_id", 0L)
                        .put("device_call_id", "1700000000001-5554443332").put("queued_at", 1700000000001L));
        // commit rather than apply, so the queue is on disk before the channel reads it.
        prefs("calrano_caller_id_pending").edit().putString("queue", queue.toString()).commit();
        List<Map<String, Object>> items = call("consumePendingActivities", null).get("items");
        assertEquals(2, items.size());
        Map<String, Object> first = items.get(0);
        assertEquals("+919876543210", first.get("phone"));
        assertEquals("matched", first.get("match_status"));
        assertEquals(42L, first.get("lead_id"));
        // An id of 0 in the queue comes back as null, so zero means no record.
        assertNull(first.get("customer_id"));
        assertEquals("1700000000000-9876543210", first.get("device_call_id"));
        assertNull(items.get(1).get("lead_id"));
        // The first consume emptied the queue, so a second consume gets an empty list.
        assertEquals(List.of(), call("consumePendingActivities", null).get("items"));

        // The queue is written again so the test can check that clear, and not consume, empties
        // it.
        prefs("calrano_caller_id_pending").edit().putString("queue", queue.toString()).commit();
        assertEquals(true, call("clearPendingActivities", null).value);
        assertEquals(List.of(), call("consumePendingActivities", null).get("items"));
    }

    @Test
    public void callerLaunchIsHandedOverOnceAndDismissesItsNotification() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // A channel must exist before a notification can be posted with its id on these API
        // levels.
        nm.createNotificationChannel(new android.app.NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW));
        // Posted under the same id that the intent below names in dismiss_notification_id.
        nm.notify(9120, new Notification.Builder(activity, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // newIntent goes through onNewIntent, and that alone removes the notification, before Dart
        // has asked for anything.
        controller.newIntent(new Intent().putExtra("caller_id_action", "open_lead")
                .putExtra("phone", "9876543210").putExtra("lead_id", 42L).putExtra("customer_id", 0L)
                .putExtra("dismiss_notification_id", 9120));
        assertEquals(0, shadowOf(nm).size());
        Map<String, Object> launch = new HashMap<>();
        launch.put("action", "open_lead");
        launch.put("phone", "9876543210");
        launch.put("lead_id", 42L);
        // An id of 0 in the extras is handed to Dart as null, like the pending queue; a HashMap is
        // used because Map.of cannot hold null.
        launch.put("customer_id", null);
        assertEquals(launch, call("consumeCallerLaunch", null).value);
        // A second consume gets the same keys, all null, so a launch is handed over only once.
        launch.replaceAll((k, v) -> null);
        assertEquals(launch, call("consumeCallerLaunch", null).value);
    }

    @Test
    public void displayPrefsKeepTheirDefaults() {
        // An empty map changes nothing the caller chose and still writes every option, so all
        // sixteen defaults can be read from the file: thirteen on and three off.
        assertEquals(true, call("setDisplayPrefs", Map.of()).value);
        Map<String, ?> p = prefs("calrano_caller_id").getAll();
        for (String on : List.of("incoming_popup", "unknown_popup", "outgoing_popup", "activity_logging",
                "network_lookup", "show_branch", "post_call_prompt", "show_company", "show_customer_id",
                "show_lock_screen", "show_followup", "show_last_call", "show_sales_owner")) {
            // The key is used as the assert message, so a failure names the option that was wrong.
            assertEquals(on, true, p.get(on));
        }
        for (String off : List.of("lock_screen_privacy", "post_call_unknown", "show_financial")) {
            assertEquals(off, false, p.get(off));
        }
        // Only the six named options change, and each is stored as given.
        call("setDisplayPrefs", Map.of("incoming_popup", false, "show_company", false,
                "show_financial", true, "post_call_unknown", true, "lock_screen_privacy", true,
                "show_branch", false));
        p = prefs("calrano_caller_id").getAll();
        assertEquals(false, p.get("incoming_popup"));
        assertEquals(false, p.get("show_company"));
        assertEquals(true, p.get("show_financial"));
        assertEquals(true, p.get("post_call_unknown"));
        assertEquals(true, p.get("lock_screen_privacy"));
        assertEquals(false, p.get("show_branch"));
    }

    @Test
    public void enableSwitchAndLookupCredentials() {
        // The switch is off until it is set.
        assertEquals(false, call("isEnabled", null).value);
        call("setEnabled", Map.of("enabled", true));
        assertEquals(true, call("isEnabled", null).value);
        // Null arguments turn the switch off rather than leaving it as it was.
        call("setEnabled", null);
        assertEquals(false, call("isEnabled", null).value);

        SharedPreferences p = prefs("calrano_caller_id");
        assertEquals(true, call("setLookupCredentials",
                Map.of("api_base_url", "  https://crm.example/api/ ", "auth_token", " tok\n")).value);
        assertEquals("https://crm.example/api", p.getString("lookup_api_base_url", null));
        assertEquals("tok", p.getString("lookup_auth_token", null));
        // Either one blank or missing clears both.
        call("setLookupCredentials", Map.of("api_base_url", "https://crm.example", "auth_token", "  "));
        assertFalse(p.contains("lookup_api_base_url") || p.contains("lookup_auth_token"));
        call("setLookupCredentials", Map.of("api_base_url", "https://crm.example", "auth_token", "t"));
        // The pair set on the line above is removed because this call has no URL.
        call("setLookupCredentials", Map.of("auth_token", "t"));
        assertFalse(p.contains("lookup_api_base_url") || p.contains("lookup_auth_token"));
        call("setLookupCredentials", Map.of("api_base_url", "https://crm.example", "auth_token", "t"));
        assertEquals(true, call("clearLookupCredentials", null).value);
        assertFalse(p.contains("lookup_api_base_url") || p.contains("lookup_auth_token"));
    }

    @Test
    public void callControlPermissionIsAnsweredAfterThePermissionResult() {
        Map<?, ?> status = (Map<?, ?>) call("callControlStatus", null).value;
        // Nothing is granted in the test app until the test grants it below.
        assertEquals(false, status.get("phone_state_granted"));
        assertEquals(false, status.get("answer_granted"));

        // send is used because the answer only comes after the permission result.
        DartSide.Reply waiting = send("requestCallControlPermission");
        assertFalse(waiting.done);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // This code must be passed back unchanged to onRequestPermissionsResult below for the
        // pending reply to be answered.
        assertEquals(7312, asked.requestCode);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_CALL_LOG), List.of(asked.requestedPermissions));
        // Granted in the shadow first, so the status built from the result reads the permissions
        // as held.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one for each of the three requested
        // permissions.
        activity.onRequestPermissionsResult(7312, asked.requestedPermissions, new int[]{0, 0, 0});
        assertEquals(true, ((Map<?, ?>) waiting.value).get("answer_granted"));
        assertEquals(true, ((Map<?, ?>) waiting.value).get("call_log_granted"));
        // All held: answered at once.
        assertEquals(true, ((Map<?, ?>) send("requestCallControlPermission").value).get("phone_state_granted"));
    }

    @Test
    public void callScreeningRoleRequestOutcomes() {
        // RoleManager exists only from API 29, so at 28 the request is answered as unsupported.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(Map.of("status", "unsupported"), call("requestCallScreeningRole", null).value);
        } finally {
            // Restored in finally so a failed assert cannot leave the lower SDK level for the rest
            // of the run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The role manager has not been told the role exists yet, so the answer is unavailable.
        assertEquals(Map.of("status", "unavailable"), call("requestCallScreeningRole", null).value);
        ShadowRoleManager roles = shadowOf(activity.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        assertEquals(false, call("isCallScreeningRoleHeld", null).value);

        // Two requests in a row: the second answers the first with cancelled and takes its place,
        // so only one request waits at a time.
        DartSide.Reply earlier = send("requestCallScreeningRole");
        DartSide.Reply waiting = send("requestCallScreeningRole");
        assertEquals(Map.of("status", "cancelled"), earlier.value);
        assertFalse(waiting.done);
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7311, dialog.requestCode);
        // The role request intent names the role in the extra ROLE_NAME.
        assertEquals(RoleManager.ROLE_CALL_SCREENING, dialog.intent.getStringExtra("android.intent.extra.ROLE_NAME"));
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the dialog answers denied and includes the activity result code.
        assertEquals(Map.of("status", "denied", "result_code", Activity.RESULT_CANCELED), waiting.value);

        waiting = send("requestCallScreeningRole");
        // The role is held before RESULT_OK arrives, so the pending reply reports granted.
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(Map.of("status", "granted", "result_code", Activity.RESULT_OK), waiting.value);
        assertEquals(true, call("isCallScreeningRoleHeld", null).value);
        // Once the role is held, a request is answered at once with no result code, since no
        // dialog is shown.
        assertEquals(Map.of("status", "granted"), call("requestCallScreeningRole", null).value);
    }

    @Test
    public void settingsScreensOpen() {
        ShadowRoleManager roles = shadowOf(activity.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        // With the role available but not held, the role request dialog is started for a result
        // under the same code as requestCallScreeningRole.
        assertEquals(true, call("openCallScreeningSettings", null).value);
        assertEquals(7311, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // Once the role is held, the default-apps settings screen opens instead.
        assertEquals(true, call("openCallScreeningSettings", null).value);
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // The test app does not hold full-screen intent access, so this is false here.
        assertEquals(false, call("canUseFullScreenIntent", null).value);
        assertEquals(true, call("openFullScreenIntentSettings", null).value);
        Intent fsi = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fsi.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), fsi.getDataString());
        assertEquals(true, call("openOverlaySettings", null).value);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(true, call("openDefaultAppsSettings", null).value);
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // An unknown method name is answered with notImplemented, not with an error.
        assertTrue(call("noSuchMethod", null).notImplemented);
    }
}
