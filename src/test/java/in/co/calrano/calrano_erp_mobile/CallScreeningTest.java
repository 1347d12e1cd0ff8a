/*
 * Rings the call-screening service through Robolectric and follows each call through caller-ID
 * cache matching or CRM lookup. Each test then checks the telecom response, the stored post-call
 * session, the scheduled job, the pending-activity queue, the notification, the on-screen card and
 * the lookup broadcasts. CrmServer answers lookups from the example records file. Static state on
 * the overlay, cache and enricher classes outlives each test, so start clears it and stop closes
 * the cache and stops the server.
 */
package in.co.calrano.calrano_erp_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.Call;

import crm.CrmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public final class CallScreeningTest {
    private Application app;
    private DartSide dart;
    private CrmServer crm;

    @Before
    public void start() throws Exception {
        // Static state left over from an earlier test is cleared before anything rings.
        CallerCacheHelper.instance = null;
        CallerIdOverlay.lastShownKey = null;
        CallerCardOverlay.dismiss();
        CallerLookupEnricher.pendingPhones.clear();
        app = RuntimeEnvironment.getApplication();
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        dart.call("caller_id", "setEnabled", Map.of("enabled", true));
        // The server answers from the example records and accepts only the token also passed to
        // credentials.
        crm = new CrmServer(Files.readString(Paths.get("examples/crm-records.json")), "s3cret");
        credentials("s3cret");
    }

    @After
    public void stop() {
        CallerCacheHelper.instance.close();
        CallerCacheHelper.instance = null;
        crm.stop();
    }

    private void credentials(String token) {
        // The base URL is passed with a trailing slash.
        dart.call("caller_id", "setLookupCredentials", Map.of("api_base_url", crm.baseUrl() + "/", "auth_token", token));
    }

    /** Rings the screening service as telecom does, then waits for any lookup it started. */
    private KgnCallScreeningService ring(String phone, int direction) throws Exception {
        KgnCallScreeningService service = Robolectric.buildService(KgnCallScreeningService.class).create().get();
        service.onScreenCall(CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", phone, null)).setCallDirection(direction).build());
        // Waits up to 20 s for an empty task on the lookup executor. The ring relies on this
        // running after the lookup it queued.
        CallerLookupEnricher.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Delivers what the lookup posted to the main thread, such as broadcasts and the card.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Notification popup() {
        // The caller popup is looked up by notification id 9100.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9100);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void knownCallerIsAllowedRememberedQueuedAndShown() throws Exception {
        // Two entries share the key 9812345678, so ringing that number gives two matches.
        dart.call("caller_id", "upsertCache", Map.of("entries", List.of(
                Map.of("phone_match_key", "9876543210", "customer_name", "Asha Verma", "company_name", "Verma Traders",
                        "party_type", "Lead", "lead_id", 1042),
                Map.of("phone_match_key", "9812345678", "customer_name", "Kiran Rao", "customer_code", "C-220", "customer_id", 220),
                Map.of("phone_match_key", "9812345678", "customer_name", "Kiran Rao", "customer_id", 221))));
        // Caller-ID off: allowed, nothing else.
        dart.call("caller_id", "setEnabled", Map.of("enabled", false));
        // "09876543210" normalizes to the cached key 9876543210, yet nothing happens while
        // caller-ID is off.
        KgnCallScreeningService off = ring("09876543210", Call.Details.DIRECTION_INCOMING);
        assertFalse(shadowOf(off).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
        assertNull(popup());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(73120));

        dart.call("caller_id", "setEnabled", Map.of("enabled", true));
        StringBuilder queue = new StringBuilder("[");
        // Fifty items are queued before the ring. Afterwards exactly 50 come back with the new
        // match last, so the queue holds at most 50 and drops the oldest.
        for (int i = 0; i < 50; i++) queue.append(i == 0 ? "" : ",").append("{\"phone\":\"old").append(i).append("\"}");
        app.getSharedPreferences("calrano_caller_id_pending", 0).edit().putString("queue", queue + "]").apply();
        KgnCallScreeningService on = ring("09876543210", Call.Details.DIRECTION_INCOMING);
        assertFalse(shadowOf(on).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
        Map<String, ?> session = app.getSharedPreferences("calrano_post_call", 0).getAll();
        assertEquals("Asha Verma", session.get("name"));
        // The stored party_type is the lowercase form of the cached value.
        assertEquals("lead", session.get("party_type"));
        assertEquals(1042L, session.get("lead_id"));
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(73120) != null);
        List<Map<String, Object>> items = dart.call("caller_id", "consumePendingActivities", null).get("items");
        assertEquals(50, items.size());
        assertEquals("matched", items.get(49).get("match_status"));
        assertEquals(1042L, items.get(49).get("lead_id"));
        Notification n = popup();
        assertEquals("calrano_caller_incoming_v1", n.getChannelId());
        assertEquals("Asha Verma", n.extras.getString(Notification.EXTRA_TITLE));
        // The text joins the company name and the number in display form.
        assertEquals("Verma Traders · +91 98765 43210", n.extras.getString(Notification.EXTRA_TEXT));
        Intent shown = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallOverlayActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(1042L, shown.getLongExtra("lead_id", 0));

        // A spaced +91 form reaches the same two-entry key.
        ring("+91 98123 45678", Call.Details.DIRECTION_INCOMING);
        n = popup();
        assertEquals("Multiple CRM matches", n.extras.getString(Notification.EXTRA_TITLE));
        shown = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(2, shown.getIntExtra("match_count", 0));
        // A label adds the customer code in parentheses when the entry has one.
        assertEquals(List.of("Kiran Rao (C-220)", "Kiran Rao"), shown.getStringArrayListExtra("match_labels"));
        // With several matches, no single lead id is stored in the session, so lead_id reads 0.
        assertEquals(0L, app.getSharedPreferences("calrano_post_call", 0).getLong("lead_id", -1));

        // Overlays allowed on an unlocked screen: the card is shown instead of the notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        ShadowSettings.setCanDrawOverlays(true);
        ring("9876543210", Call.Details.DIRECTION_INCOMING);
        assertNull(popup());
        assertEquals("9876543210", CallerCardOverlay.phone);
        CallerCardOverlay.dismiss();
        // With the keyguard locked, no card is shown and the notification comes back.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ring("9876543210", Call.Details.DIRECTION_INCOMING);
        assertNull(CallerCardOverlay.phone);
        assertEquals("Asha Verma", popup().extras.getString(Notification.EXTRA_TITLE));

        // Outgoing calls get nothing after the response.
        app.getSharedPreferences("calrano_post_call", 0).edit().clear().commit();
        ring("9876543210", Call.Details.DIRECTION_OUTGOING);
        // The session store stays empty, so an outgoing call stores no session.
        assertTrue(app.getSharedPreferences("calrano_post_call", 0).getAll().isEmpty());
    }

    @Test
    public void unknownCallerIsLookedUpOnTheCrmServer() throws Exception {
        // A lead: the lead lookup finds it.
        ring("+919876543210", Call.Details.DIRECTION_INCOMING);
        Intent enriched = lastBroadcast();
        assertEquals("in.co.calrano.calrano_erp_mobile.CALLER_ENRICHED", enriched.getAction());
        assertEquals("Asha Verma", enriched.getStringExtra("customer_name"));
        assertEquals(1042L, enriched.getLongExtra("lead_id", 0));
        assertEquals("pending", enriched.getStringExtra("followup_status"));
        assertEquals("Asha Verma", popup().extras.getString(Notification.EXTRA_TITLE));
        // lookup counts cached rows, which shows the server's answer was saved to the cache.
        assertEquals(1, (int) dart.call("caller_id", "lookup", Map.of("phone", "9876543210")).get("count"));

        // Two customers: the lead lookup finds nothing, the CRM fallback finds both; all cached.
        ring("9812345678", Call.Details.DIRECTION_INCOMING);
        enriched = lastBroadcast();
        assertEquals("Rao Steel", enriched.getStringExtra("company_name"));
        assertEquals(220L, enriched.getLongExtra("customer_id", 0));
        // +919812345678 finds the same two rows as its 10-digit key.
        assertEquals(2, (int) dart.call("caller_id", "lookup", Map.of("phone", "+919812345678")).get("count"));

        // One CRM record: the fallback's single answer.
        ring("9000011111", Call.Details.DIRECTION_INCOMING);
        assertEquals("Suresh Iyer", lastBroadcast().getStringExtra("customer_name"));
    }

    @Test
    public void failedLookupsTellTheirReason() throws Exception {
        ring("9000000001", Call.Details.DIRECTION_INCOMING);
        assertEquals("in.co.calrano.calrano_erp_mobile.CALLER_ENRICH_FAILED", lastBroadcast().getAction());
        assertEquals("no_match", lastBroadcast().getStringExtra("reason"));
        assertEquals("Unknown caller", popup().extras.getString(Notification.EXTRA_TITLE));
        // The card on screen hears of it through its LookupResultReceiver (the lookup waits for the card).
        ShadowSettings.setCanDrawOverlays(true);
        long end = System.currentTimeMillis() + 20000;
        // Holds the lookup executor until the card sets lastShownKey or 20 s pass, so the lookup's
        // answer arrives after the card is up.
        CallerLookupEnricher.executor.execute(() -> {
            while (CallerIdOverlay.lastShownKey == null && System.currentTimeMillis() < end) Thread.yield();
        });
        ring("9000000006", Call.Details.DIRECTION_INCOMING);
        // The card records a failed lookup as lookup_state not_found on its call intent.
        assertEquals("not_found", CallerCardOverlay.card.callIntent.getStringExtra("lookup_state"));
        CallerCardOverlay.dismiss();
        ShadowSettings.setCanDrawOverlays(false);

        credentials("wrong");
        // A token the server rejects gives reason unauthorized.
        ring("9000000002", Call.Details.DIRECTION_INCOMING);
        assertEquals("unauthorized", lastBroadcast().getStringExtra("reason"));

        crm.stop();
        // A stopped server gives reason unavailable.
        ring("9000000003", Call.Details.DIRECTION_INCOMING);
        assertEquals("unavailable", lastBroadcast().getStringExtra("reason"));

        dart.call("caller_id", "clearLookupCredentials", null);
        ring("9000000004", Call.Details.DIRECTION_INCOMING);
        assertEquals("not_authenticated", lastBroadcast().getStringExtra("reason"));
        // Without credentials the failure still carries the phone that rang.
        assertEquals("9000000004", lastBroadcast().getStringExtra("phone"));

        // A number already being looked up starts no second lookup.
        credentials("s3cret");
        shadowOf(app).clearBroadcastIntents();
        // Marking the number as pending makes the ring skip its lookup, so no broadcast follows
        // the cleared list.
        CallerLookupEnricher.pendingPhones.add("9000000005");
        ring("9000000005", Call.Details.DIRECTION_INCOMING);
        assertNull(lastBroadcast());
    }
}
