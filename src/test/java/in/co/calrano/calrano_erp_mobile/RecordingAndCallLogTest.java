/*
 * Drives MainActivity under Robolectric through DartSide, sending call_recording and call_log
 * method calls as the Dart side does and checking the replies and the files, player and
 * preferences they leave behind. Provider answers two kinds of query: a picked document's name and
 * size, and an in-memory call-log table. start() must run before any call, since every helper
 * reads the activity and dart fields it sets. pick() plays the whole picker round trip and waits
 * on the recording manager's executor and then the main looper before the reply is read.
 */
package in.co.calrano.calrano_erp_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The call_recording and call_log channels as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public final class RecordingAndCallLogTest {
    /**
     * Base Uri of the picked document; tests append a "size" query parameter, which Provider
     * reports back as the file's size.
     */
    static final Uri PICKED = Uri.parse("content://picked/1");

    /** Answers the picker's name/size query (size from the Uri's "size" parameter) and the call log. */
    public static final class Provider extends ContentProvider {
        /**
         * In-memory database opened in onCreate; it holds only the calls table and lives as long
         * as this provider instance.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives a database with no file behind it, so each registered provider
            // starts with an empty call log.
            db = SQLiteDatabase.create(null);
            // The column names are those of CallLog.Calls, so rows inserted through
            // CallLog.Calls.CONTENT_URI land here and a query using those names finds them.
            db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, type INT, date INT, duration INT)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // Call-log queries go to the table with the caller's projection, selection and sort
            // order; any other authority is answered as the picker's metadata query.
            if (uri.getAuthority().equals(CallLog.AUTHORITY)) return db.query("calls", cols, sel, args, null, null, order);
            MatrixCursor c = new MatrixCursor(cols);
            // One row with a fixed display name and the Uri's "size" parameter, which is null when
            // the Uri has none; the row holds two values, so it matches a two-column projection.
            c.addRow(new Object[]{"Call.M4A", uri.getQueryParameter("size")});
            return c;
        }

        /**
         * Every Uri reports audio/mp4, which the import hands back as the mime.
         */
        @Override public String getType(Uri uri) { return "audio/mp4"; }
        /**
         * Every insert goes to the calls table whatever the Uri, and the given Uri is returned
         * instead of one for the new row.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { db.insert("calls", null, v); return uri; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    MainActivity activity;
    DartSide dart;

    /**
     * setup() takes the activity through create, start and resume, so its channels are ready
     * before DartSide wraps it.
     */
    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    /** Sends a call whose reply comes later (picker, permission dialog). */
    DartSide.Reply send(String channel, String method, Object args) {
        DartSide.Reply reply = new DartSide.Reply();
        // DartSide.PREFIX is prepended here, so callers pass the bare channel name; the reply
        // comes back unfinished for the test to check later.
        dart.executor.receive(DartSide.PREFIX + channel, method, args, reply);
        return reply;
    }

    /** The picker's result for uri as Android delivers it; the reply once the import has run. */
    DartSide.Reply pick(int resultCode, Uri uri) throws Exception {
        // The Dart call comes first, so that the activity has started the document picker by the
        // time it is looked up.
        DartSide.Reply reply = send("call_recording", "pickAudio", null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9912, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // A null uri delivers the result with no data Intent, which is how a picker reports that
        // nothing was chosen.
        shadowOf(activity).receiveResult(started.intent, resultCode, uri == null ? null : new Intent().setData(uri));
        // Waits for an empty task on the recording manager's executor, giving the copy work queued
        // there earlier its turn; get throws TimeoutException after 20 seconds.
        activity.recordingManager.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Drains the main looper so that a reply posted back from the executor is delivered before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * Recording folder under the cache directory; tests check that imports land inside it and that
     * deletes and clears empty it.
     */
    File recDir() {
        return new File(activity.getCacheDir(), "call-rec");
    }

    @Test
    public void pickImportsTheFileIntoTheRecordingFolder() throws Exception {
        start();
        // Registered under the "picked" authority so that the metadata query for the picked Uri
        // reaches Provider.
        Robolectric.setupContentProvider(Provider.class, "picked");
        // size=5 matches the five bytes of "hello" that the stream below returns.
        Uri uri = PICKED.buildUpon().appendQueryParameter("size", "5").build();
        // Robolectric's resolver hands out this stream when the import opens the Uri.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("hello".getBytes()));
        DartSide.Reply r = pick(Activity.RESULT_OK, uri);
        String path = r.get("path");
        // The copy must lie inside the canonical recording folder and end in lower-case .m4a, even
        // though the display name ends in ".M4A".
        assertTrue(path, path.startsWith(recDir().getCanonicalPath() + "/") && path.endsWith(".m4a"));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(path).toPath()));
        // The display name is reported as the provider gave it, capitals included.
        assertEquals("Call.M4A", r.get("name"));
        assertEquals(5L, (long) r.get("size"));
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", r.get("sha256"));
        assertEquals("audio/mp4", r.get("mime"));
        assertEquals(false, r.get("playable"));
    }

    @Test
    public void pickRules() throws Exception {
        start();
        Robolectric.setupContentProvider(Provider.class, "picked");
        // Busy while a picker is open; a cancelled pick answers null and frees the picker.
        DartSide.Reply open = send("call_recording", "pickAudio", Map.of("maxBytes", 1 << 20));
        assertEquals("busy", dart.call("call_recording", "pickAudio", null).code);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(open.done);
        assertNull(open.value);
        // The reported size is refused before the copy, with the kept maxBytes (1 MiB).
        Uri big = PICKED.buildUpon().appendQueryParameter("size", String.valueOf((1 << 20) + 1)).build();
        // The stream holds a single byte, so the refusal below can only come from the reported
        // size, 1,048,577.
        shadowOf(activity.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[1]));
        DartSide.Reply r = pick(Activity.RESULT_OK, big);
        assertEquals("too_large", r.code);
        assertEquals("This file is larger than 1 MB.", r.message);
        // Without a reported size the copy itself stops at the cap and leaves nothing behind.
        File src = new File(activity.getFilesDir(), "long.amr");
        Files.write(src.toPath(), new byte[(1 << 20) + 1]);
        assertEquals("too_large", pick(Activity.RESULT_OK, Uri.fromFile(src)).code);
        // The refused copy has been deleted, so the folder holds no file from either refusal.
        assertEquals(0, recDir().list().length);
        // A file that cannot be opened.
        assertEquals("read_failed", pick(Activity.RESULT_OK, Uri.fromFile(new File(src + "x"))).code);
    }

    @Test
    public void readChunkDeleteAndClear() throws Exception {
        start();
        File rec = new File(recDir(), "a.m4a");
        recDir().mkdirs();
        // Three MiB of zeros with byte 1 set to 7, so reading two bytes at offset 1 must give {7,
        // 0}.
        byte[] data = new byte[3 << 20];
        data[1] = 7;
        Files.write(rec.toPath(), data);
        DartSide.Reply r = dart.call("call_recording", "readChunk", Map.of("path", rec.getPath(), "offset", 1, "length", 2));
        assertArrayEquals(new byte[]{7, 0}, (byte[]) r.value);
        // With no offset given and 3 MiB asked for, the reply is capped at 2 << 20, which is 2
        // MiB.
        r = dart.call("call_recording", "readChunk", Map.of("path", rec.getPath(), "length", 3 << 20));
        assertEquals(2 << 20, ((byte[]) r.value).length);
        File outside = new File(activity.getCacheDir(), "x");
        Files.write(outside.toPath(), data);
        // A path outside the recording folder answers "missing" even though the file exists, as
        // does one climbing out with ".." and one that names no file.
        assertEquals("missing", dart.call("call_recording", "readChunk", Map.of("path", outside.getPath(), "length", 1)).code);
        assertEquals("missing", dart.call("call_recording", "readChunk",
                Map.of("path", recDir() + "/../x", "length", 1)).code);
        assertEquals("missing", dart.call("call_recording", "readChunk", Map.of("path", recDir() + "/b", "length", 1)).code);
        dart.call("call_recording", "deleteCached", Map.of("path", outside.getPath()));
        // deleteCached leaves a file outside the recording folder in place.
        assertTrue(outside.exists());
        dart.call("call_recording", "deleteCached", Map.of("path", rec.getPath()));
        assertFalse(rec.exists());
        Files.write(rec.toPath(), data);
        // clearCache answers true and removes everything in the folder, including the rewritten
        // file.
        assertEquals(true, dart.call("call_recording", "clearCache", null).value);
        assertEquals(0, recDir().list().length);
    }

    @Test
    public void playPauseResumeSeekStopAndError() {
        start();
        String url = "https://crm.example/rec/1.mp3";
        // ShadowMediaPlayer needs MediaInfo for a data source before it can play it; this gives
        // the URL a duration of 60,000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals(true, dart.call("call_recording", "play", Map.of("url", url)).value);
        // Drained so that work the player queued on the main looper runs before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("playing", dart.call("call_recording", "state", null).get("state"));
        dart.call("call_recording", "seek", Map.of("ms", 1500));
        shadowOf(Looper.getMainLooper()).idle();
        dart.call("call_recording", "pause", null);
        DartSide.Reply s = dart.call("call_recording", "state", null);
        // withoutNulls drops keys with null values, so the comparison covers only state, position
        // and duration.
        assertEquals(Map.of("state", "paused", "position", 1500, "duration", 60000), withoutNulls(s.value));
        dart.call("call_recording", "resume", null);
        assertEquals("playing", dart.call("call_recording", "state", null).get("state"));
        // Simulates the end of playback; the resume that follows must start playing again from the
        // completed state.
        shadowOf(activity.recordingManager.player).invokeCompletionListener();
        assertEquals("completed", dart.call("call_recording", "state", null).get("state"));
        dart.call("call_recording", "resume", null);
        assertEquals("playing", dart.call("call_recording", "state", null).get("state"));
        dart.call("call_recording", "stop", null);
        assertEquals("idle", dart.call("call_recording", "state", null).get("state"));
        // Refused links leave the player alone.
        assertEquals("bad_url", dart.call("call_recording", "play", Map.of("url", "http://crm.example/1.mp3")).code);
        assertEquals("bad_url", dart.call("call_recording", "play", Map.of("url", " ")).code);
        // A player error shows as the error state with its text.
        dart.call("call_recording", "play", Map.of("url", url));
        // The error listener is fired directly, and its text must be reported under "error" in the
        // state reply.
        shadowOf(activity.recordingManager.player).invokeErrorListener(1, 0);
        s = dart.call("call_recording", "state", null);
        assertEquals("error", s.get("state"));
        assertTrue(((String) s.get("error")).startsWith("This recording could not be played."));
    }

    @Test
    public void destroyStopsPlaybackAndEmptiesTheFolder() throws Exception {
        // The controller is kept so that the activity can later be driven through pause, stop and
        // destroy.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        activity = c.get();
        dart = new DartSide(activity);
        String url = "https://crm.example/rec/2.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        dart.call("call_recording", "play", Map.of("url", url));
        // Captured now so that its state can still be checked after the activity is destroyed.
        MediaPlayer player = activity.recordingManager.player;
        Files.write(new File(activity.recordingManager.recordingDir(), "a.m4a").toPath(), new byte[1]);
        c.pause().stop().destroy();
        // END is the MediaPlayer state after release(), so destroying the activity released the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, recDir().list().length);
    }

    @Test
    public void recentCallsNewestFirstWithinDaysAndLimit() {
        start();
        // Robolectric registers no call-log provider of its own, so Provider answers
        // CallLog.AUTHORITY.
        Robolectric.setupContentProvider(Provider.class, CallLog.AUTHORITY);
        long now = System.currentTimeMillis(), hour = 3600_000L;
        // Each row is number, CallLog type and hours ago; types 1 to 6 are incoming, outgoing,
        // missed, voicemail, rejected and blocked.
        Object[][] rows = {{"9876500001", 1, 1}, {" ", 2, 2}, {"9876500003", 3, 3}, {"9876500004", 2, 4},
                {"9876500005", 6, 5}, {"9876500006", 5, 6}, {"9876500007", 4, 7}, {"9876500008", 1, 240}};
        for (Object[] row : rows) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, (String) row[0]);
            v.put(CallLog.Calls.TYPE, (Integer) row[1]);
            v.put(CallLog.Calls.DATE, now - (Integer) row[2] * hour);
            v.put(CallLog.Calls.DURATION, 42);
            activity.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        }
        List<Map<String, Object>> calls = (List<Map<String, Object>>) dart.call("call_log", "recentCalls",
                Map.of("days", 7, "maxCalls", 10)).value;
        // Newest first: the blank-number row at 2 h is dropped, blocked and rejected both read
        // "rejected", voicemail reads "unknown", and the 240 h row falls outside 7 days.
        assertEquals(List.of("incoming", "missed", "outgoing", "rejected", "rejected", "unknown"),
                calls.stream().map(m -> m.get("direction")).toList());
        // device_call_id is the row's _id as a string, and the first insert gets id 1.
        assertEquals(Map.of("device_call_id", "1", "phone_number", "9876500001", "direction", "incoming",
                "timestamp", now - hour, "duration_seconds", 42), calls.get(0));
        calls = (List<Map<String, Object>>) dart.call("call_log", "recentCalls", Map.of("days", 7, "maxCalls", 2)).value;
        // maxCalls 2 keeps the two newest rows left after the blank number is dropped: the ones at
        // 1 h and 3 h.
        assertEquals(List.of("9876500001", "9876500003"), calls.stream().map(m -> m.get("phone_number")).toList());
    }

    @Test
    public void requestPermissionAnswersTheDialogsOutcome() {
        start();
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            DartSide.Reply r = send("call_log", "requestPermission", null);
            // Each request must be made with request code 9911.
            assertEquals(9911, shadowOf(activity).getLastRequestedPermission().requestCode);
            // The request appears as a started activity, and its result carries the permission
            // names and grant results in the extras the system uses.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_CALL_LOG})
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
            // The reply is true only when the dialog granted the permission.
            assertEquals(grant == PackageManager.PERMISSION_GRANTED, r.value);
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Once the permission is held, requestPermission answers true straight away, without a
        // dialog to answer.
        assertEquals(true, dart.call("call_log", "requestPermission", null).value);
    }

    @Test
    public void backgroundSyncSwitchAndStatus() {
        start();
        dart.call("call_log", "setBackgroundSync", Map.of("enabled", true));
        // The switch is stored as "enabled" in the "kgn_call_bg_sync" preferences; mode 0 is
        // MODE_PRIVATE.
        assertTrue(activity.getSharedPreferences("kgn_call_bg_sync", 0).getBoolean("enabled", false));
        // saveStatus writes the last sync outcome, which backgroundSyncStatus reads back as
        // last_message and last_count.
        CallSyncJobService.CallSyncHelper.saveStatus(activity, true, "Synced 2 calls.", 2);
        Map<String, Object> status = (Map<String, Object>) dart.call("call_log", "backgroundSyncStatus", null).value;
        assertEquals("Synced 2 calls.", status.get("last_message"));
        assertEquals(2, status.get("last_count"));
        assertEquals(true, status.get("enabled"));
        dart.call("call_log", "setBackgroundSync", Map.of("enabled", false));
        // Reading with a default of true shows that the value was written as false rather than
        // removed.
        assertFalse(activity.getSharedPreferences("kgn_call_bg_sync", 0).getBoolean("enabled", true));
    }

    private static Map<String, Object> withoutNulls(Object map) {
        // Copies the reply map, so null entries can be removed without touching the reply.
        Map<String, Object> m = new java.util.HashMap<>((Map<String, Object>) map);
        m.values().removeIf(java.util.Objects::isNull);
        return m;
    }
}
