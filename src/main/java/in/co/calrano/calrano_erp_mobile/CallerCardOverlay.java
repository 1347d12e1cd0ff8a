package in.co.calrano.calrano_erp_mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.callerid.FollowUpUtils;
import app.callerid.IdleTask;
import app.callerid.MainThreadHolder;

import phone.PhoneNumbers;

/**
 * Shows the caller card as a {@code TYPE_APPLICATION_OVERLAY} window rendering
 * the {@code activity_incoming_call_overlay} layout over other apps.
 *
 * <p>A single instance is held in static fields so that a repeated incoming-call
 * intent for the same number refreshes the card in place instead of adding a
 * new window.
 */
public final class CallerCardOverlay {

    private static final String TAG = "CallerCardOverlay";
    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    public static FrameLayout overlay;
    public static CallerIdOverlay card;
    public static String phone;

    /** Dismiss the overlay card and reset all state. */
    public static void dismiss() {
        View view = overlay;
        if (view == null) return;
        // State is cleared before the window is removed, so a failed removal still leaves no stale
        // card, and a close callback that re-enters dismiss returns at the null check.
        overlay = null;
        phone = null;
        if (card != null) card.release();
        card = null;
        try {
            // Remove the window through the application context's WindowManager.
            WindowManager wm = view.getContext().getApplicationContext()
                    .getSystemService(WindowManager.class);
            if (wm != null) {
                wm.removeView(view);
            }
        } catch (Exception e) {
            Log.w(TAG, "card_window_remove_failed " + e.getClass().getSimpleName());
        }
    }

    /**
     * Show the card for {@code intent} over whatever is currently on screen.
     * If a card is already showing for the SAME number its data is just
     * refreshed.
     *
     * @return {@code false} if no window manager is available or the overlay
     *         window could not be added; {@code true} otherwise.
     */
    public static boolean show(Context anyContext, Intent intent) {
        // A missing "phone" extra is normalized as an empty string rather than passed as null.
        String num = PhoneNumbers.normalize(
                intent.getStringExtra("phone") == null ? "" : intent.getStringExtra("phone"));
        // The match uses the normalized number; after dismiss, phone is null, so nothing matches
        // until a new card is stored.
        if (overlay != null && card != null
                && num != null && num.equals(phone)) {
            if (!card.closed) {
                // Same call surfaced again — just refresh the bound data in place.
                String p = intent.getStringExtra("phone");
                if (p != null) card.phoneNumber = p;
                String networkName = FollowUpUtils.cleanValue(intent.getStringExtra("network_name"));
                if (networkName != null) card.networkName = networkName;
                card.bindCall(intent);
            }
            // A closed card for the same number is left as it is.
            return true;
        }
        // This runs before the window manager check, so a false return below still leaves no
        // previous card showing.
        dismiss(); // a different caller / stale card — replace it

        // Queue the idle task on the main thread before the card is built.
        MainThreadHolder.mainHandler
                .post(new IdleTask());

        WindowManager wm =
                anyContext.getSystemService(WindowManager.class);
        if (wm == null) return false;

        ContextThemeWrapper themed = new ContextThemeWrapper(anyContext,
                android.R.style.Theme_Material_NoActionBar);

        // Hold the controller in a one-element array so the root view's touch
        // callback can forward gestures AFTER it's built.
        final CallerIdOverlay[] ref = new CallerIdOverlay[1];

        FrameLayout root = new FrameLayout(themed) {
            @Override public final boolean dispatchTouchEvent(MotionEvent ev) {
                // ref[0] is always set by the time this runs, because the window is added only
                // after the controller is built, so no touch can arrive before then.
                ref[0].gestureDetector.onTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            }
        };
        LayoutInflater.from(themed)
                .inflate(R.layout.activity_incoming_call_overlay, root, true);
        ref[0] = new CallerIdOverlay(themed, root,
                new CallerIdOverlay.CallerIdHost() {
                    @Override public final void close() {
                        // Closing from the card goes through dismiss so the static fields are
                        // reset together with the window.
                        dismiss();
                    }
                });

        // Fullscreen, NON-focusable, LAYOUT_IN_SCREEN and keeping the screen on.
        // NOT focusable so it never takes key focus from the app behind it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE);
        lp.setTitle("CALRANO caller card");
        // The short-edges cutout mode exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        try {
            wm.addView(root, lp);
            // The static fields are set only once addView has succeeded, so a failed add leaves
            // them null.
            overlay = root;
            card = ref[0];
            phone = num;
            card.attach(intent);
            if (!card.closed) {
                // The key is stored in normalized form, the same form used for the phone
                // comparison above.
                CallerIdOverlay.lastShownKey =
                        PhoneNumbers.normalize(card.phoneNumber);
                card.launching = false;
                card.updateControls();
            }
        } catch (Exception e) {
            // The overlay window could not be added; report failure to the caller.
            Log.w(TAG, "card_window_failed " + e.getClass().getSimpleName());
            card = null;
            overlay = null;
            phone = null;
            return false;
        }
        return true;
    }

}
