package in.co.calrano.calrano_erp_mobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import phone.PhoneNumbers;

import app.callerid.CallEventTask;
import app.callerid.IdleTask;
import app.callerid.MainThreadHolder;
import app.callerid.FollowUpUtils;
import app.callerid.ResetPendingTask;

import java.util.Objects;

/**
 * Full-screen caller-ID popup that hosts a CallerIdOverlay. Whether it appears over the lock
 * screen and wakes the screen follows "show_lock_screen", which defaults to true.
 */
public final class IncomingCallOverlayActivity extends Activity {

    public CallerIdOverlay overlay;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(
                "calrano_caller_id", Context.MODE_PRIVATE);
        boolean showOnLock = prefs.getBoolean("show_lock_screen", true);
        prefs.getBoolean("show_company", true);
        prefs.getBoolean("show_customer_id", true);
        prefs.getBoolean("show_financial", false);
        prefs.getBoolean("show_followup", true);
        prefs.getBoolean("show_last_call", true);
        prefs.getBoolean("show_sales_owner", true);
        prefs.getBoolean("show_branch", true);
        // From API 27 the activity methods are used, and false explicitly turns both behaviours
        // off. Older releases need the window flags instead, which are simply left unset when the
        // setting is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(showOnLock);
            setTurnScreenOn(showOnLock);
        } else if (showOnLock) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keep the screen on while the popup is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The bars are coloured only below API 35; the setters are skipped from that level on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int barColor = 0xFF050F26;
            getWindow().setStatusBarColor(barColor);
            getWindow().setNavigationBarColor(barColor);
        }
        setContentView(R.layout.activity_incoming_call_overlay);

        // If the overlay already shows this number, do not stack a duplicate
        // popup on first open.
        String phone = PhoneNumbers.normalize(
                getIntent().getStringExtra("phone") != null
                        ? getIntent().getStringExtra("phone") : "");
        if (phone != null
                && CallerCardOverlay.overlay != null
                && phone.equals(CallerCardOverlay.phone)) {
            // Finishing here leaves overlay null, so onResume, dispatchTouchEvent and onDestroy
            // all skip it.
            finish();
            return;
        }

        CallerIdOverlay created = new CallerIdOverlay(this, Objects.requireNonNull(getWindow().getDecorView()), new CallerIdOverlay.CallerIdHost() {
            @Override
            public final boolean requestUnlock(CallEventTask callEvent, ResetPendingTask resetPendingTask) {
                // Returns true only when a keyguard dismiss request was actually issued, which
                // needs API 26+ and a KeyguardManager. False means no unlock was started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    KeyguardManager km = getSystemService(KeyguardManager.class);
                    if (km != null) {
                        km.requestDismissKeyguard(IncomingCallOverlayActivity.this, new KeyguardDismissForwarder(callEvent, resetPendingTask));
                        return true;
                    }
                }
                return false;
            }

            @Override
            public final void close() {
                IncomingCallOverlayActivity.this.finish();
            }
        });
        created.attach(getIntent());
        // The field is set only after attach returns, so the other callbacks never see a
        // half-attached overlay.
        overlay = created;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP a later call reuses this activity. The new intent replaces the old one
        // and updates the live overlay in place. A closed overlay is left alone.
        if (intent != null) {
            setIntent(intent);
            if (overlay != null && !overlay.closed) {
                String phone = intent.getStringExtra("phone");
                // An intent without "phone" keeps the number already shown.
                overlay.phoneNumber = phone == null ? overlay.phoneNumber : phone;
                String networkName = FollowUpUtils.cleanValue(intent.getStringExtra("network_name"));
                // The network name is replaced only when cleaning leaves a value; otherwise the
                // previous one stays.
                if (networkName != null) {
                    overlay.networkName = networkName;
                }
                overlay.bindCall(intent);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        MainThreadHolder.mainHandler.post(new IdleTask());
        if (overlay != null && !overlay.closed) {
            // Records the normalised number as the last one shown. The launching flag is cleared
            // only once the activity is actually resumed.
            CallerIdOverlay.lastShownKey = PhoneNumbers.normalize(overlay.phoneNumber);
            overlay.launching = false;
            overlay.updateControls();
        }
    }

    /**
     * Forward tap and swipe gestures on this activity to the overlay's detector.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (overlay != null) {
            // The detector sees every event first, and its result is ignored, so the views below
            // still receive the event.
            overlay.gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onDestroy() {
        // Releases the overlay before super.onDestroy and clears the field so later callbacks find
        // nothing.
        if (overlay != null) overlay.release();
        overlay = null;
        super.onDestroy();
    }
}
