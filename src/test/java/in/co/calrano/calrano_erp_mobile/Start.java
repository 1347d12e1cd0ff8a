/*
 * Runs MainActivity under Robolectric as a scripted session. A JSON array of steps is read from
 * the file named by the "steps" system property, each step is played against the activity, and
 * each step's outcome is printed as one JSON line. step() acts on whichever key the step carries:
 * a new intent, granted permissions, a browser to install, call-log rows, an answer to a picker or
 * permission dialog, an event-channel listen or cancel, a location switch, or else a method call
 * or message. A call that starts an activity for a result is parked in pending, keyed by that
 * activity, until a later activityResult or permissionResult step answers the oldest matching one.
 */
package in.co.calrano.calrano_erp_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: MainActivity in Robolectric with the Flutter stand-in; plays the Dart side from the
 * JSON steps file given by -Dsteps and prints one JSON line per step (README).
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    /**
     * Kept so that later steps can deliver new intents to the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DartSide dart;
    /** Calls waiting on the user (a picker or a permission dialog), by the activity started for them. */
    final Map<ShadowActivity.IntentForResult, DartSide.Reply> pending = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        // The whole steps file is read as UTF-8; if the "steps" property is not set, Paths.get
        // throws NullPointerException.
        JSONArray steps = new JSONArray(new String(
                Files.readAllBytes(Paths.get(System.getProperty("steps"))), StandardCharsets.UTF_8));
        // One activity serves every step, so granted permissions, providers and pending calls
        // carry over from one step to the next.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity);
        for (int i = 0; i < steps.length(); i++) System.out.println(step(steps.getJSONObject(i)));
    }

    Object step(JSONObject step) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        if (step.has("intent")) {
            // Only the calls made on the Dart side after this point are reported, by slicing the
            // list from its earlier size.
            int before = dart.executor.invoked.size();
            controller.newIntent(intent(step.getJSONObject("intent")));
            shadowOf(Looper.getMainLooper()).idle();
            List<Map<String, Object>> calls = dart.executor.invoked;
            return new JSONObject().put("invoked", JSONObject.wrap(calls.subList(before, calls.size())));
        }
        if (step.has("grant")) {
            JSONArray names = step.getJSONArray("grant");
            // Granted in the application, so that later permission checks by the activity see
            // them.
            for (int i = 0; i < names.length(); i++) shadowOf(activity.getApplication()).grantPermissions(names.getString(i));
            return new JSONObject().put("granted", names);
        }
        if (step.has("browser")) {
            // A browser on the device: an app whose activity opens links of this scheme.
            ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(step.getString("browser"));
            // The component must be registered before an intent filter can be attached to it.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
            return new JSONObject().put("installed", browser.flattenToShortString());
        }
        if (step.has("callLog")) {
            // Robolectric has no call-log provider of its own.
            Robolectric.setupContentProvider(RecordingAndCallLogTest.Provider.class, CallLog.AUTHORITY);
            JSONArray rows = step.getJSONArray("callLog");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value is stored as a string; SQLite's INTEGER affinity turns numeric
                    // strings back into numbers in the type, date and duration columns.
                    values.put(key, String.valueOf(row.get(key)));
                }
                activity.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            }
            return new JSONObject().put("inserted", rows.length());
        }
        if (step.has("activityResult")) {
            JSONObject result = step.getJSONObject("activityResult");
            // false picks the oldest pending call whose started activity is not a permission
            // request, which is a picker.
            ShadowActivity.IntentForResult started = waiting(false);
            Intent data = null;
            JSONObject file = result.optJSONObject("file");
            // With a "file" object, its text is written under cache/picked and returned as a file
            // Uri, as if the user had chosen it; without one the result carries no data.
            if (file != null) {
                File picked = new File(activity.getCacheDir(), "picked/" + file.getString("name"));
                picked.getParentFile().mkdirs();
                Files.write(picked.toPath(), file.getString("text").getBytes(StandardCharsets.UTF_8));
                data = new Intent().setData(Uri.fromFile(picked));
            }
            // The result code defaults to -1, which is Activity.RESULT_OK.
            shadow.receiveResult(started.intent, result.optInt("resultCode", -1), data);
            // The call leaves pending before its reply is awaited, so a later step cannot answer
            // it a second time.
            return answered(pending.remove(started));
        }
        if (step.has("permissionResult")) {
            JSONObject result = step.getJSONObject("permissionResult");
            // The last permission request gives the names to answer, and every one of them gets
            // the same grant.
            String[] permissions = shadow.getLastRequestedPermission().requestedPermissions;
            boolean granted = result.getBoolean("granted");
            if (granted) shadowOf(activity.getApplication()).grantPermissions(permissions);
            int[] grants = new int[permissions.length];
            java.util.Arrays.fill(grants, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // As the system answers: the result of the request's started intent, which also ends the request.
            ShadowActivity.IntentForResult started = waiting(true);
            Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
            shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, data);
            return answered(pending.remove(started));
        }
        if (step.has("listen") || step.has("cancel") || step.has("providers")) {
            // As with intents, only the events sent after this point are reported.
            int before = dart.executor.events.size();
            if (step.has("listen")) dart.executor.listen(step.getString("listen"), DartSide.fromJson(step.opt("args")));
            if (step.has("cancel")) dart.executor.cancel(step.getString("cancel"), DartSide.fromJson(step.opt("args")));
            if (step.has("providers")) {
                // As the user switches location in settings: both providers change, then the system broadcasts.
                LocationManager manager = activity.getSystemService(LocationManager.class);
                shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, step.getBoolean("providers"));
                shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, step.getBoolean("providers"));
                activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            }
            // Drained so that events raised by the listen, cancel or broadcast reach the recorded
            // list before it is sliced.
            shadowOf(Looper.getMainLooper()).idle();
            List<Map<String, Object>> events = dart.executor.events;
            return new JSONObject().put("events", JSONObject.wrap(events.subList(before, events.size())));
        }
        while (shadow.getNextStartedActivity() != null) ;
        DartSide.Reply reply = new DartSide.Reply();
        if (step.has("message")) {
            dart.executor.message(step.getString("message"), DartSide.fromJson(step.opt("args")), reply);
        } else {
            String channel = step.getString("channel");
            // Accepts the channel with or without DartSide.PREFIX and always sends it with the
            // prefix exactly once.
            if (channel.startsWith(DartSide.PREFIX)) channel = channel.substring(DartSide.PREFIX.length());
            dart.executor.receive(DartSide.PREFIX + channel, step.getString("method"),
                    DartSide.fromJson(step.opt("args")), reply);
        }
        // A call that opened a picker or asked for a permission waits for the user's step.
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds, draining the looper so replies posted from other threads
        // arrive; an activity started for a result means the call now waits on the user, so it is
        // parked and reported as pending.
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                pending.put(started, reply);
                return new JSONObject().put("pending", true);
            }
            // Sleeps only while the reply is still outstanding, giving worker threads time to run.
            if (!reply.done) Thread.sleep(5);
        }
        JSONObject out = new JSONObject(reply.toJson());
        // Each put replaces the "started" key, so only the last activity this call started is
        // printed.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            out.put("started", new JSONObject().put("action", started.getAction()).put("data", started.getDataString()));
        }
        return out;
    }

    /** The oldest waiting activity: a permission request or, with false, anything else. */
    ShadowActivity.IntentForResult waiting(boolean permission) {
        // pending is a LinkedHashMap, so iteration runs oldest first and the first entry whose
        // kind matches the flag wins.
        for (ShadowActivity.IntentForResult started : pending.keySet()) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()) == permission) return started;
        }
        throw new IllegalStateException("no call waits for this answer");
    }

    /** The reply of the waiting call that the last step answered. */
    JSONObject answered(DartSide.Reply reply) throws Exception {
        // The same 20-second poll as in step(); a reply not done by then is printed as it stands.
        long end = System.currentTimeMillis() + 20000;
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return new JSONObject().put("answered", new JSONArray().put(new JSONObject(reply.toJson())));
    }

    /** Extras by JSON type; {"long": n} puts a long. */
    static Intent intent(JSONObject extras) throws Exception {
        Intent intent = new Intent();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = extras.get(key);
            // An int-sized whole number becomes an int extra, other numbers become a long with any
            // fraction dropped, {"long": n} forces a long, and strings, arrays and anything else
            // are put as their string form.
            if (v instanceof JSONObject) intent.putExtra(key, ((JSONObject) v).getLong("long"));
            else if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
            else if (v instanceof Integer) intent.putExtra(key, (Integer) v);
            else if (v instanceof Number) intent.putExtra(key, ((Number) v).longValue());
            else intent.putExtra(key, String.valueOf(v));
        }
        return intent;
    }
}
