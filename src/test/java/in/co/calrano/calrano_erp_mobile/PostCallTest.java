/*
 * Exercises the post-call job and the background call sync against a call log served by
 * RecordingAndCallLogTest.Provider. Each test writes a ringing session into the calrano_post_call
 * preferences and rows into the call log. It then runs the JobService through run and reads the
 * notification posted under id 9120, the session left behind and the jobs still pending. The tests
 * expect the job to match the session to a recent call-log row, build the title, text and actions
 * from the outcome and the match count, and clear the session. With no usable row it should keep
 * the session and schedule job 73120, and it should drop sessions that are too old or cannot be
 * read without permission. The sync test points the lookup credentials at a local CrmServer and
 * checks the uploads, the status text and the reschedule flag.
 */
package in.co.calrano.calrano_erp_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;

import crm.CrmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public final class PostCallTest {
    private static final String PHONE = "+919876543210";
    private Application app;
    private long now;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis();
        // Registered under the call log authority, so inserts and queries on CallLog.Calls reach
        // this provider.
        Robolectric.setupContentProvider(RecordingAndCallLogTest.Provider.class, CallLog.AUTHORITY);
        // Granted for every test; one test revokes it to check that the session is dropped.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
    }

    private void row(String number, int type, long duration, long date) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DURATION, duration);
        v.put(CallLog.Calls.DATE, date);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /** The ringing session as KgnCallScreeningService stores it. */
    private void session(String name, String partyType, long leadId, int matchCount, long rangAt) {
        // commit rather than apply, so the job sees the session at once; company is set only when
        // there is a name, and rang_at is the time the row matching is measured from.
        app.getSharedPreferences("calrano_post_call", 0).edit().putString("phone", PHONE).putString("name", name)
                .putString("company", name == null ? null : "Verma Traders").putString("party_type", partyType)
                .putLong("lead_id", leadId).putInt("match_count", matchCount).putLong("rang_at", rangAt).commit();
    }

    /** Starts the job as JobScheduler does and waits until it calls jobFinished. */
    private static <T extends JobService> T run(Class<T> type) throws Exception {
        // create() only runs onCreate; the job is started by hand below.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        T service = controller.get();
        Constructor<?> c = JobParameters.class.getConstructors()[0];
        List<Object> args = new ArrayList<>();
        // JobParameters has no public factory, so its first public constructor gets default
        // arguments: zero or false for each primitive type, read from a new one-element array (for
        // int.class that gives 0), and null for every object type.
        for (Class<?> t : c.getParameterTypes()) args.add(t.isPrimitive() ? Array.get(Array.newInstance(t, 1), 0) : null);
        // true means the work goes on in the background, so the loop below waits for jobFinished.
        assertTrue(service.onStartJob((JobParameters) c.newInstance(args.toArray())));
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(shadowOf(service).getIsJobFinished());
        // The system unbinds a finished job's service, and its thread ends with it.
        controller.destroy();
        // The executor field is read by reflection, and the assert shows that destroying the
        // service shut it down.
        assertTrue(((ExecutorService) type.getField("executor").get(service)).isShutdown());
        return service;
    }

    /** Runs the post-call job; returns its prompt (null when none) and clears it. */
    private Notification prompt() throws Exception {
        run(PostCallJobService.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The prompt is read under id 9120, the same id the launch test dismisses.
        Notification n = shadowOf(nm).getNotification(9120);
        // Cancelled so the next prompt() call cannot see this run's notification.
        nm.cancelAll();
        return n;
    }

    private static List<String> actions(Notification n) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : n.actions) titles.add(a.title.toString());
        return titles;
    }

    private static Intent opened(Notification.Action a) {
        // The saved intent is the one the action's PendingIntent wraps, so its component, extras
        // and data can be checked.
        return shadowOf(a.actionIntent).getSavedIntent();
    }

    @Test
    public void answeredCallOfOneLeadPromptsForFollowUpAndNote() throws Exception {
        session("Asha Verma", "lead", 1042, 1, now - 60_000);
        // The log stores the number with a leading zero while the session stores it with +91, and
        // both still match; 125 seconds of talk is shown as 2m 5s.
        row("09876543210", CallLog.Calls.INCOMING_TYPE, 125, now - 50_000);
        Notification n = prompt();
        assertEquals("calrano_post_call_v1", n.getChannelId());
        assertEquals("Call ended · Asha Verma", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Verma Traders · +91 98765 43210 · Talked 2m 5s\nAdd a note or plan the next step.",
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(List.of("Follow-up", "Add note"), actions(n));
        Intent followUp = opened(n.actions[0]);
        assertEquals(MainActivity.class.getName(), followUp.getComponent().getClassName());
        assertEquals("create_followup", followUp.getStringExtra("caller_id_action"));
        assertEquals(1042L, followUp.getLongExtra("lead_id", 0));
        assertEquals("open_crm", opened(n.actions[1]).getStringExtra("caller_id_action"));
        // The prompt clears the session once it is shown.
        assertTrue(app.getSharedPreferences("calrano_post_call", 0).getAll().isEmpty());
        // The job with id 73111, which the sync test finds pending once background sync is on, is
        // not scheduled here.
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(73111));
    }

    @Test
    public void copyAndActionsFollowTheOutcomeAndTheMatches() throws Exception {
        // No name and two matches: the title shows the number and the record count, and the second
        // action asks to choose a record.
        session(null, null, 0, 2, now - 60_000);
        row(PHONE, CallLog.Calls.MISSED_TYPE, 0, now - 50_000);
        Notification n = prompt();
        assertEquals("Missed call · +91 98765 43210 (2 CRM records)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call back or schedule a follow-up.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(List.of("Call back", "Choose record"), actions(n));
        // Call back dials the formatted number through a tel: URI.
        assertEquals("tel:+91 98765 43210", opened(n.actions[0]).getData().toString());
        assertEquals("call_history", opened(n.actions[1]).getStringExtra("caller_id_action"));

        // Unknown callers are prompted only when asked for.
        session(null, null, 0, 0, now - 40_000);
        row(PHONE, CallLog.Calls.REJECTED_TYPE, 0, now - 30_000);
        // The declined caller matched nothing and post_call_unknown is off, so there is no prompt.
        assertNull(prompt());
        app.getSharedPreferences("calrano_caller_id", 0).edit().putBoolean("post_call_unknown", true).commit();
        // The session is written again for the run with the option on.
        session(null, null, 0, 0, now - 40_000);
        n = prompt();
        assertEquals("Declined call · +91 98765 43210", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("Call back", "Add to CRM"), actions(n));
        assertEquals("add_crm", opened(n.actions[1]).getStringExtra("caller_id_action"));

        // An incoming row that never connected is a missed call; employees are never prompted.
        session("Asha Verma", "lead", 1042, 1, now - 20_000);
        // An incoming row with zero duration is treated as a missed call.
        row(PHONE, CallLog.Calls.INCOMING_TYPE, 0, now - 10_000);
        n = prompt();
        assertEquals("Missed call · Asha Verma", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("Call back", "Follow-up"), actions(n));
        session("Suresh Iyer", "employee", 0, 1, now - 20_000);
        assertNull(prompt());
        // The employee session is still cleared even though no prompt was shown.
        assertTrue(app.getSharedPreferences("calrano_post_call", 0).getAll().isEmpty());
    }

    @Test
    public void sessionsWithoutAUsableRowAreKeptOrDropped() throws Exception {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // Rows from before the 90 s window, or past the 20 newest, do not match: kept and re-armed.
        session("Asha Verma", "lead", 1042, 1, now - 200_000);
        // The ring was 200 seconds ago and this row is 291, so the row is 91 seconds before the
        // ring, outside the 90-second window; the session is kept and job 73120 is scheduled.
        row(PHONE, CallLog.Calls.INCOMING_TYPE, 30, now - 291_000);
        assertNull(prompt());
        assertNotNull(js.getPendingJob(73120));
        row(PHONE, CallLog.Calls.INCOMING_TYPE, 30, now - 150_000);
        // The row above falls inside the window, 50 seconds after the ring, but twenty newer rows
        // from other numbers push it past the twenty newest rows read, so it still does not match.
        for (int i = 0; i < 20; i++) row("+9190000000" + (10 + i), CallLog.Calls.INCOMING_TYPE, 5, now - 100_000 + i);
        // Cancelled first so the check below sees a job scheduled by this run, not the one left by
        // the previous run.
        js.cancelAll();
        assertNull(prompt());
        assertNotNull(js.getPendingJob(73120));
        assertEquals(PHONE, app.getSharedPreferences("calrano_post_call", 0).getString("phone", null));

        // Older than 30 minutes, or no call-log permission: dropped.
        session("Asha Verma", "lead", 1042, 1, now - 1_801_000);
        assertNull(prompt());
        assertTrue(app.getSharedPreferences("calrano_post_call", 0).getAll().isEmpty());
        session("Asha Verma", "lead", 1042, 1, now - 120_000);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        // Without READ_CALL_LOG the job cannot read the log, so it drops the session instead of
        // keeping it.
        assertNull(prompt());
        assertTrue(app.getSharedPreferences("calrano_post_call", 0).getAll().isEmpty());
    }

    @Test
    public void backgroundSyncUploadsTheCallLogAndRetriesWhenItFails() throws Exception {
        // The local server starts with an empty list and accepts only the token given here.
        CrmServer crm = new CrmServer("[]", "s3cret");
        DartSide dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The credentials and the sync switch are set through the channels, as Dart would set
        // them.
        dart.call("caller_id", "setLookupCredentials", Map.of("api_base_url", crm.baseUrl(), "auth_token", "s3cret"));
        dart.call("call_log", "setBackgroundSync", Map.of("enabled", true));
        session("Asha Verma", "lead", 1042, 1, now - 60_000);
        row(PHONE, CallLog.Calls.INCOMING_TYPE, 125, now - 50_000);
        // This outgoing row is 500 seconds old, well outside the prompt window, yet it is uploaded
        // as well, so the server receives two calls.
        row("+919812345678", CallLog.Calls.OUTGOING_TYPE, 40, now - 500_000);
        assertNotNull(prompt());
        // With background sync on, the post-call run leaves the sync job pending.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(73111));

        // A successful sync does not ask to be rescheduled.
        assertFalse(shadowOf(run(CallSyncJobService.class)).getIsRescheduleNeeded());
        assertEquals(2, crm.calls.size());
        Map<String, Object> first = (Map<String, Object>) crm.calls.values().iterator().next();
        assertEquals(PHONE, first.get("phone_number"));
        assertEquals("incoming", first.get("direction"));
        // The duration is uploaded as the call log's seconds and read back as a Long.
        assertEquals(125L, first.get("duration_seconds"));
        DartSide.Reply status = dart.call("call_log", "backgroundSyncStatus", null);
        assertEquals(true, status.get("last_ok"));
        assertEquals("Synced 2 calls.", status.get("last_message"));

        // A token the server rejects gives HTTP 401, which is recorded in the status and asks for
        // a reschedule.
        dart.call("caller_id", "setLookupCredentials", Map.of("api_base_url", crm.baseUrl(), "auth_token", "old"));
        assertTrue(shadowOf(run(CallSyncJobService.class)).getIsRescheduleNeeded());
        assertEquals("Call sync failed (HTTP 401).", dart.call("call_log", "backgroundSyncStatus", null).get("last_message"));
        crm.stop();
        // With the server stopped, the sync cannot connect and stores a generic retry message,
        // with last_ok false.
        assertTrue(shadowOf(run(CallSyncJobService.class)).getIsRescheduleNeeded());
        status = dart.call("call_log", "backgroundSyncStatus", null);
        assertEquals(false, status.get("last_ok"));
        assertEquals("Background sync failed. It will retry automatically.", status.get("last_message"));
    }
}
