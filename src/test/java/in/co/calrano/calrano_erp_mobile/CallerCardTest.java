/*
 * Robolectric tests for the incoming caller card, driven the way the app drives it. Each test
 * seeds the caller cache through CallerCacheHelper's factory and builds the launch intent that the
 * screening service or lookup task would send. It then opens the card, either as
 * IncomingCallOverlayActivity or as the overlay window via CallerCardOverlay and CallerIdNotifier,
 * and reads its views by id. Actions are checked through the MainActivity intent they start.
 * Static state (the cache helper, the overlay view and CallerIdOverlay's shown and handled keys)
 * is reset before and after every test. Pollers and delays are tested by idling the main looper
 * for set durations.
 */
package in.co.calrano.calrano_erp_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callerid.CallerLookupTask;
import app.callerid.CallerIdNotifier;

/** The caller card: in IncomingCallOverlayActivity and as the overlay window, its actions and pollers. */
@RunWith(RobolectricTestRunner.class)
public final class CallerCardTest {
    /**
     * The cache's match key for this number is its last ten digits, "9876543210". The card formats
     * it for display as "+91 98765 43210".
     */
    static final String PHONE = "+919876543210";
    final Application app = RuntimeEnvironment.getApplication();

    // The cache and card are process-wide; each test starts and leaves them empty.
    @Before
    @After
    public void fresh() {
        // The helper is closed before the reference is dropped, so the next factory call opens a
        // new helper instead of reusing the last test's one.
        if (CallerCacheHelper.instance != null) CallerCacheHelper.instance.close();
        CallerCacheHelper.instance = null;
        CallerCardOverlay.overlay = null;
        // Decline and dismiss set lastHandledKey to the caller's match key. Clearing both keys
        // stops one test's shown or handled call from affecting a card in the next test.
        CallerIdOverlay.lastShownKey = CallerIdOverlay.lastHandledKey = null;
    }

    /** A cache row for PHONE, as the caller_id channel stores it. */
    static Map<String, Object> row(Object... kv) {
        // Map.of is immutable, so it is copied into a HashMap; that lets the loop and later put
        // calls add fields. kv must hold key, value pairs of even length. A later pair with the
        // same key overwrites an earlier one, including phone_match_key.
        Map<String, Object> m = new HashMap<>(Map.of("phone_match_key", "9876543210"));
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * All rows go into a single upsertAll call on the helper the factory returns.
     */
    void seed(Map<String, Object>... rows) {
        CallerCacheHelper.factory.getInstance(app).upsertAll(List.of(rows));
    }

    /** The intent KgnCallScreeningService starts the card with (cached details are re-read by the card). */
    Intent screened(int matchCount, boolean cacheMiss) {
        // The flags are passed as given. match_count and cache_miss choose the card's state. Count
        // 1 shows one cached record and a higher count lists matches. With count 0, cache_miss
        // true means the lookup is unresolved, while cache_miss false means not found.
        return new Intent(app, IncomingCallOverlayActivity.class).addFlags(0x30040000)
                .putExtra("phone", PHONE).putExtra("match_count", matchCount).putExtra("cache_miss", cacheMiss);
    }

    /** The intent CallerLookupTask hands to CallerIdNotifier for a server answer. */
    Intent looked(String phone, Map<String, Object> data) {
        // The task runs synchronously on the test thread. This returns the activity intent it
        // started, or null if it started none.
        new CallerLookupTask(app, phone, data).run();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * setup() runs create, start and resume, so the card is bound before any assertion reads it.
     */
    static ActivityController<IncomingCallOverlayActivity> start(Intent intent) {
        return Robolectric.buildActivity(IncomingCallOverlayActivity.class, intent).setup();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every info cell reuses the same cell_value and cell_sub ids, so the lookup is scoped to the
     * cell's own view first.
     */
    static String cell(View root, int cell, int part) {
        return text(root.findViewById(cell), part);
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static View root(ActivityController<IncomingCallOverlayActivity> c) {
        return c.get().getWindow().getDecorView();
    }

    /**
     * Idling the main looper runs work the click posted, such as a started activity or finish,
     * before the test checks for it.
     */
    void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MainActivity intent an action started: action, lead id, customer id. */
    String opened() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check
        // launches in order. The card writes 0 for an id the record lacks (as in "customer_360 0
        // 42"), so the -1 default only appears if an extra is missing entirely.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("caller_id_action") + " " + i.getLongExtra("lead_id", -1) + " "
                + i.getLongExtra("customer_id", -1);
    }

    /**
     * The result is the ISO date, a space, then the time, e.g. day(-1, "10:00:00") gives
     * yesterday's date followed by 10:00:00. Dates are relative to today, so "Yesterday" and
     * "Today" labels hold on any run date.
     */
    static String day(int offset, String time) {
        return LocalDate.now().plusDays(offset) + " " + time;
    }

    /**
     * The shadow lists every view added through this window manager, which shows whether the
     * overlay was added once and later removed.
     */
    static List<View> views(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * commit() writes synchronously, so a card started on the next line already sees the value.
     */
    void prefs(String key, boolean value) {
        app.getSharedPreferences("calrano_caller_id", 0).edit().putBoolean(key, value).commit();
    }

    @Test
    public void oneCachedMatchFillsTheCardAndPreferencesHideWhatTheySay() {
        seed(row("customer_name", "ravi kumar sharma", "company_name", "Acme Traders", "customer_code", "C-17",
                "party_type", "customer", "customer_id", 42, "branch_name", "Pune", "sales_owner", "Asha",
                "next_followup_at", day(-1, "10:00:00"), "last_call_at", day(0, "12:00:00"),
                "total_calls", 3, "open_followups", 2));
        ActivityController<IncomingCallOverlayActivity> c = start(screened(1, false));
        View v = root(c);
        assertEquals("ravi kumar sharma", text(v, R.id.customer_name));
        // The avatar takes the first letters of the first two words and uppercases them: "ravi
        // kumar sharma" gives "RK".
        assertEquals("RK", text(v, R.id.avatar_initial));
        assertEquals("Verified Customer", text(v, R.id.verify_chip_text));
        assertEquals("Existing Customer", text(v, R.id.party_badge_text));
        assertEquals("Identified by ERP Mobile", text(v, R.id.status_line));
        assertEquals("CRM ID C-17", text(v, R.id.verify_label));
        assertEquals("Acme Traders", text(v, R.id.company_name));
        assertEquals("+91 98765 43210", text(v, R.id.phone_number));
        assertEquals("Pune", cell(v, R.id.cell_branch, R.id.cell_value));
        assertEquals("Asha", cell(v, R.id.cell_assigned, R.id.cell_value));
        // The follow-up was due yesterday at 10:00, so the cell reads "Yesterday" with "Overdue"
        // under it, and the alert card shows the overdue title.
        assertEquals("Yesterday", cell(v, R.id.cell_followup, R.id.cell_value));
        assertEquals("Overdue", cell(v, R.id.cell_followup, R.id.cell_sub));
        assertEquals("Today, 12:00 PM", cell(v, R.id.cell_last_call, R.id.cell_value));
        assertEquals("3", cell(v, R.id.cell_total_calls, R.id.cell_value));
        assertEquals("2", cell(v, R.id.cell_open_followups, R.id.cell_value));
        assertEquals("Follow-up overdue", text(v, R.id.alert_title));
        assertEquals("Was due yesterday. Use this call to close it.", text(v, R.id.alert_body));
        assertEquals("Customer 360", text(v, R.id.btn_open_text));
        assertTrue(shown(v, R.id.btn_whatsapp) && shown(v, R.id.message_hint));
        click(v, R.id.btn_open);
        // The record has customer_id 42 and no lead_id, and the customer type makes the main
        // button Customer 360. The launch therefore carries 0 and 42, and the card finishes.
        assertEquals("customer_360 0 42", opened());
        assertTrue(c.get().isFinishing());

        // All six display preferences are switched off. The company line, CRM id label and alert
        // card are removed, while the four cells keep their place and read "Hidden".
        for (String key : new String[]{"show_company", "show_customer_id", "show_followup", "show_last_call",
                "show_sales_owner", "show_branch"}) prefs(key, false);
        v = root(start(screened(1, false)));
        assertFalse(shown(v, R.id.company_line) || shown(v, R.id.verify_label) || shown(v, R.id.alert_card));
        for (int cell : new int[]{R.id.cell_branch, R.id.cell_assigned, R.id.cell_followup, R.id.cell_last_call})
            assertEquals("Hidden", cell(v, cell, R.id.cell_value));
    }

    @Test
    public void severalMatchesListFiveRowsAndOpenTheTappedRecord() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Seven lead rows with lead ids 1 to 7. Row index 1 is replaced by one carrying
        // customer_id 77 and no party type.
        for (int i = 1; i <= 7; i++) rows.add(row("customer_name", "Name " + i, "lead_id", i, "party_type", "lead"));
        rows.set(1, row("customer_name", "Name 2", "customer_id", 77, "company_name", "Co", "sales_owner", "Ann"));
        CallerCacheHelper.factory.getInstance(app).upsertAll(rows);
        View v = root(start(screened(7, false)));
        assertEquals("7 ERP Mobile CRM records share this number", text(v, R.id.status_line));
        assertEquals("Confirm Match", text(v, R.id.verify_chip_text));
        assertEquals("Choose the right record", text(v, R.id.party_badge_text));
        ViewGroup list = v.findViewById(R.id.match_list);
        // Five match rows are shown plus one summary line. 7 − 5 leaves 2, hence "+2 more in the
        // CRM".
        assertEquals(6, list.getChildCount());
        assertEquals("+2 more in the CRM", ((TextView) list.getChildAt(5)).getText().toString());
        // The row's content description joins name and company, then the owner after a separator.
        assertEquals("Open Name 2, Co · Owner: Ann", list.getChildAt(1).getContentDescription().toString());
        list.getChildAt(1).performClick();
        assertEquals("customer_360 0 77", opened());
        v = root(start(screened(7, false)));
        ((ViewGroup) v.findViewById(R.id.match_list)).getChildAt(0).performClick();
        // The first row is lead 1 with no customer id, so it opens open_crm with ids 1 and 0.
        assertEquals("open_crm 1 0", opened());
    }

    @Test
    public void partyTypeSetsTheChipAndBadgeStyles() {
        // Each case gives party_type, expected chip text and expected badge text. An empty type
        // falls back to the generic chip and the "CRM Contact" badge.
        String[][] cases = {
                {"customer", "Verified Customer", "Existing Customer"},
                {"lead", "Verified Lead", "Lead"},
                {"pre_lead", "Verified", "Pre-Lead"},
                {"employee", "Colleague", "Colleague"},
                {"prospect", "Verified", "Prospect"},
                {"", "Verified", "CRM Contact"}};
        for (int i = 0; i < cases.length; i++) {
            // Each case builds its phone by appending the index to a shared prefix, giving
            // ten-digit to thirteen-digit numbers that differ per case.
            View v = root(start(looked("+91987654321" + i, Map.of("customer_name", "Ravi", "party_type", cases[i][0]))));
            assertEquals(cases[i][0], cases[i][1], text(v, R.id.verify_chip_text));
            assertEquals(cases[i][0], cases[i][2], text(v, R.id.party_badge_text));
            // Only the employee type shows the colleague status line and hides the info panel; for
            // every other type this conjunction must be false.
            assertEquals(cases[i][0].equals("employee"), text(v, R.id.status_line).equals("ERP Mobile colleague")
                    && !shown(v, R.id.info_panel));
        }
        // With customer_id present and no party_type, the chip reports a verified customer while
        // the badge stays generic. The chip looks at the id, the badge only at the type.
        View v = root(start(looked("+919000000001", Map.of("customer_name", "Ravi", "customer_id", 5))));
        assertEquals("Verified Customer", text(v, R.id.verify_chip_text));
        assertEquals("CRM Contact", text(v, R.id.party_badge_text));
    }

    @Test
    public void followUpDueStatesShowInTheCellAndAlert() {
        // Columns are status, due time (null means none stored), expected sub text (null means
        // hidden) and expected alert title (null means no alert). " Done " with padding and
        // capitals counts as done: a past date then shows only its time, with no alert. Status
        // "overdue" raises the alert even without a date.
        Object[][] cases = {
                {"pending", day(-3, "09:00:00"), "Overdue", "Follow-up overdue"},
                {"pending", day(0, "18:30:00"), "6:30 PM", "Due today"},
                {"pending", day(1, "09:00:00"), "9:00 AM", null},
                {" Done ", day(-3, "09:00:00"), "9:00 AM", null},
                {"overdue", null, null, "Follow-up overdue"}};
        for (Object[] k : cases) {
            // fresh() plus deleting the database file gives every case an empty cache, so the
            // fifth case, which stores no date, cannot carry a date from an earlier case.
            fresh();
            app.deleteDatabase("calrano_caller_id.db");
            Map<String, Object> r = row("customer_name", "Ravi", "lead_id", 9, "followup_status", k[0]);
            if (k[1] != null) r.put("next_followup_at", k[1]);
            seed(r);
            ActivityController<IncomingCallOverlayActivity> c = start(screened(1, false));
            View v = root(c);
            TextView sub = v.findViewById(R.id.cell_followup).findViewById(R.id.cell_sub);
            assertEquals(k[2], sub.getVisibility() == View.VISIBLE ? sub.getText().toString() : null);
            assertEquals(k[3], shown(v, R.id.alert_card) ? text(v, R.id.alert_title) : null);
            c.destroy();
        }
    }

    @Test
    public void unknownCallerStatusFollowsTheLookupState() {
        // Columns are lookup_state, expected status line, chip text and main button text. null
        // means the button is hidden, as for loading, unauthorized and forbidden.
        String[][] cases = {
                {"unavailable", "Offline: caller details unavailable", "Not Verified", "Find or Add Lead"},
                {"error", "Caller details unavailable. The call is not affected.", "Not Verified", "Find or Add Lead"},
                {"loading", "Checking ERP Mobile CRM…", "Checking…", null},
                {"unauthorized", "Sign in to ERP Mobile to identify callers", "Not Verified", null},
                {"forbidden", "This record is not visible to your account", "Not Verified", null},
                {"not_found", "Not in your ERP Mobile CRM", "Not Verified", "Find or Add Lead"}};
        for (String[] k : cases) {
            ActivityController<IncomingCallOverlayActivity> c = start(screened(0, true).putExtra("lookup_state", k[0]));
            View v = root(c);
            assertEquals(k[1], text(v, R.id.status_line));
            assertEquals(k[2], text(v, R.id.verify_chip_text));
            assertEquals(k[3], shown(v, R.id.btn_open) ? text(v, R.id.btn_open_text) : null);
            c.destroy();
        }
        // Without a state: a cache miss with no server set is offline, with one it is loading.
        View v = root(start(screened(0, true).putExtra("network_name", " Ravi K ")));
        assertEquals("Offline: caller details unavailable", text(v, R.id.status_line));
        assertEquals("Ravi K", text(v, R.id.customer_name));
        assertEquals("Unverified Name", text(v, R.id.party_badge_text));
        assertEquals("Name from the phone network, not verified by ERP Mobile", text(v, R.id.verify_label));
        click(v, R.id.btn_open);
        // Adding a lead from an unknown caller launches add_crm with both ids 0.
        assertEquals("add_crm 0 0", opened());
        // Setting a lookup base URL and token makes a cache miss count as a pending server lookup.
        // Each later card uses a new number so its state is not tied to the earlier one.
        app.getSharedPreferences("calrano_caller_id", 0).edit().putString("lookup_api_base_url", "http://localhost:9")
                .putString("lookup_auth_token", "t").commit();
        v = root(start(screened(0, true).putExtra("phone", "+919000000002")));
        assertEquals("Checking CRM…", text(v, R.id.party_badge_text));
        // A card with zero matches and no cache miss is not-found whether or not a server is
        // configured.
        v = root(start(screened(0, false).putExtra("phone", "+919000000003")));
        assertEquals("Not in your ERP Mobile CRM", text(v, R.id.status_line));
    }

    @Test
    public void lockScreenShowsOnlyThatTheNumberIsKnown() {
        seed(row("customer_name", "Ravi", "lead_id", 9, "company_name", "Acme"));
        // A locked keyguard alone does not hide details; the lock_screen_privacy preference must
        // also be on.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        prefs("lock_screen_privacy", true);
        View v = root(start(screened(1, false)));
        assertEquals("Identified by ERP Mobile", text(v, R.id.status_line));
        assertEquals("ERP Mobile Business Call", text(v, R.id.customer_name));
        assertEquals("Business Call", text(v, R.id.party_badge_text));
        assertEquals("Unlock your phone to see caller details", text(v, R.id.verify_label));
        assertFalse(shown(v, R.id.info_panel) || shown(v, R.id.action_row) || shown(v, R.id.message_hint));
        // On the lock screen even a network-supplied name is replaced by "Unknown Caller", and the
        // action row stays hidden.
        v = root(start(screened(0, true).putExtra("phone", "+919000000004").putExtra("network_name", "Ravi")));
        assertEquals("Unknown Caller", text(v, R.id.customer_name));
        assertFalse(shown(v, R.id.action_row));
    }

    @Test
    public void actionsOpenTheAppWithTheIdsOrAskToUnlockFirst() {
        seed(row("customer_name", "Ravi", "lead_id", 9, "customer_id", 4, "party_type", "lead"));
        View v = root(start(screened(1, false)));
        // The lead party type labels the main button Open CRM, and every action carries both lead
        // id 9 and customer id 4.
        assertEquals("Open CRM", text(v, R.id.btn_open_text));
        click(v, R.id.btn_open);
        assertEquals("open_crm 9 4", opened());
        click(root(start(screened(1, false))), R.id.btn_360);
        assertEquals("customer_360 9 4", opened());
        click(root(start(screened(1, false))), R.id.btn_whatsapp);
        assertEquals("whatsapp 9 4", opened());

        // While locked, a tap asks for unlock instead of launching. Leaving the keyguard locked
        // stands for a cancelled unlock, and the second tap still launches nothing.
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        shadowOf(km).setKeyguardLocked(true);
        ActivityController<IncomingCallOverlayActivity> c = start(screened(1, false));
        click(root(c), R.id.btn_whatsapp);
        shadowOf(km).setKeyguardLocked(true); // unlock cancelled: the tap works again
        click(root(c), R.id.btn_whatsapp);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Unlocking releases the held launch. peek reads it without removing it, so it can both be
        // checked by opened() and used to start MainActivity.
        shadowOf(km).setKeyguardLocked(false);
        Intent launch = shadowOf(app).peekNextStartedActivity();
        assertEquals("whatsapp 9 4", opened());
        assertTrue(c.get().isFinishing());
        // The app hands the action and ids to the Dart side.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // MainActivity returns the action, phone and both ids as Long values on the caller_id
        // channel's consumeCallerLaunch call.
        assertEquals(Map.of("action", "whatsapp", "phone", PHONE, "lead_id", 9L, "customer_id", 4L),
                new DartSide(main).call("caller_id", "consumeCallerLaunch", null).value);
    }

    @Test
    public void swipeUpOrMessageHintTextsTheCallerAndPhoneRowCopiesTheNumber() {
        ActivityController<IncomingCallOverlayActivity> c = start(screened(0, false));
        View v = root(c);
        // Tapping the phone row puts the formatted number, not the raw one, on the clipboard.
        click(v, R.id.phone_row);
        assertEquals("+91 98765 43210",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        long t = SystemClock.uptimeMillis();
        Activity a = c.get();
        // A swipe up from y 440 to y 200 in 40 ms, a 240-pixel rise, opens an SMS to the raw
        // number and finishes the card.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 440, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 320, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 200, 0));
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+919876543210", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("- ERP Mobile"));
        assertTrue(a.isFinishing());
        click(root(start(screened(0, false))), R.id.message_hint);
        assertEquals("smsto:+919876543210", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void answerAndDeclineGoThroughCallControlAndDismissMarksTheCallHandled() {
        // Both permissions are granted so the card shows answer and decline controls and can read
        // the ringing state.
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ActivityController<IncomingCallOverlayActivity> c = start(screened(0, false));
        View v = root(c);
        assertTrue(shown(v, R.id.call_controls) && shown(v, R.id.decline_column));
        // A card in the overlay window (another caller) closes 600 ms after answering, once ringing stops.
        ShadowSettings.setCanDrawOverlays(true);
        // A second card, for another number, is put in the overlay window while the activity card
        // is open.
        assertTrue(CallerCardOverlay.show(app, screened(0, false).putExtra("phone", "+919000000005")));
        click(v, R.id.btn_answer);
        assertTrue(c.get().isFinishing());
        // At 500 ms the phone is still ringing, so the overlay stays. After the state turns
        // off-hook and 600 ms have passed in total, it is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(CallerCardOverlay.overlay != null);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(CallerCardOverlay.overlay);

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        c = start(screened(0, false));
        click(root(c), R.id.btn_decline);
        // Decline cannot end the call. It shows a toast, records the caller's match key as handled
        // and finishes the card.
        assertEquals("Use your phone's Decline button.", ShadowToast.getTextOfLatestToast());
        assertEquals("9876543210", CallerIdOverlay.lastHandledKey);
        assertTrue(c.get().isFinishing());

        // The key is cleared so that dismiss is shown to set it on its own.
        CallerIdOverlay.lastHandledKey = null;
        c = start(screened(0, false));
        click(root(c), R.id.btn_dismiss);
        assertEquals("9876543210", CallerIdOverlay.lastHandledKey);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void overlayWindowIsAddedRefreshedInPlaceAndRemoved() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        WindowManager wm = app.getSystemService(WindowManager.class);
        // showIncomingCall runs on a background thread. After join, idling the main looper lets
        // the posted window add happen.
        Thread off = new Thread(() -> CallerIdNotifier.showIncomingCall(app, screened(0, true), "Unknown caller", PHONE));
        off.start();
        off.join();
        shadowOf(Looper.getMainLooper()).idle();
        View card = CallerCardOverlay.overlay;
        assertEquals(List.of(card), views(wm));
        assertEquals("Offline: caller details unavailable", text(card, R.id.status_line));
        // With overlay permission the card goes into a window and no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A second call for the same number rebinds the existing view in place instead of adding
        // another window.
        CallerIdNotifier.showIncomingCall(app, screened(0, true).putExtra("lookup_state", "loading"), "Unknown caller", PHONE);
        assertSame(card, CallerCardOverlay.overlay);
        assertEquals(List.of(card), views(wm));
        assertEquals("Checking ERP Mobile CRM…", text(card, R.id.status_line));
        assertTrue(start(screened(0, true)).get().isFinishing()); // no second card for the same call
        click(card, R.id.btn_dismiss);
        assertNull(CallerCardOverlay.overlay);
        assertFalse(views(wm).contains(card));
    }

    @Test
    public void broadcastsForTheShownNumberRebindTheCard() {
        ActivityController<IncomingCallOverlayActivity> c = start(screened(0, true).putExtra("lookup_state", "loading"));
        View v = root(c);
        // Each failure reason maps to a status line. An unrecognised reason such as "boom" gets
        // the generic error text.
        String[][] reasons = {{"timeout", "Offline: caller details unavailable"},
                {"not_authenticated", "Sign in to ERP Mobile to identify callers"},
                {"no_match", "Not in your ERP Mobile CRM"}, {"forbidden", "This record is not visible to your account"},
                {"boom", "Caller details unavailable. The call is not affected."}};
        for (String[] k : reasons) {
            // The national form with a leading 0 still matches the shown number, so every failure
            // rebinds the card.
            CallerLookupEnricher.broadcastFailure(app, "09876543210", k[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(k[1], text(v, R.id.status_line));
        }
        // A failure for a different number is ignored, and the status keeps the last text.
        CallerLookupEnricher.broadcastFailure(app, "+919000000006", "timeout");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Caller details unavailable. The call is not affected.", text(v, R.id.status_line));
        seed(row("customer_name", "Ravi", "lead_id", 9));
        // The enriched broadcast carries only the match key. The card rereads the cache and shows
        // the seeded record.
        app.sendBroadcast(new Intent("in.co.calrano.calrano_erp_mobile.CALLER_ENRICHED").putExtra("phone", "9876543210"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ravi", text(v, R.id.customer_name));
    }

    @Test
    public void cachePollerRebindsWhenTheCallerArrivesOrReportsErrorAfterItsRetries() {
        // A configured server makes this cache miss start in the loading state, with the cache
        // poller running.
        app.getSharedPreferences("calrano_caller_id", 0).edit().putString("lookup_api_base_url", "http://localhost:9")
                .putString("lookup_auth_token", "t").commit();
        View v = root(start(screened(0, true)));
        assertEquals("Checking ERP Mobile CRM…", text(v, R.id.status_line));
        seed(row("customer_name", "Ravi", "lead_id", 9));
        // Within 500 ms the poller has reread the cache and bound the newly seeded record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Ravi", text(v, R.id.customer_name));

        v = root(start(screened(0, true).putExtra("phone", "+919000000007")));
        // With no row ever arriving, the card is still loading at 11 s and shows the error by 12
        // s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Checking ERP Mobile CRM…", text(v, R.id.status_line));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Caller details unavailable. The call is not affected.", text(v, R.id.status_line));
    }

    @Test
    public void callStatePollerClosesTheCardWhenRingingEnds() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ActivityController<IncomingCallOverlayActivity> c = start(screened(0, false));
        // After a second of ringing the card stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(c.get().isFinishing());
        // Once ringing has been seen, an idle phone closes the card within 400 ms.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE); // seen ringing: closes at once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(c.get().isFinishing());
        // Never seen ringing: an idle phone is tolerated for 4 s.
        c = start(screened(0, false).putExtra("phone", "+919000000008"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(c.get().isFinishing());
    }
}
