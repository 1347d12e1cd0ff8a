/*
 * Runs on the overlay's main handler as a loop that re-posts itself. Each pass reads the call
 * state, sets the overlay's seenActive flag the first time the call shows as active, and measures
 * time since the overlay's shownAt. It then dismisses the overlay or waits 400 ms for the next
 * pass. All state lives on the overlay; the poller only holds a reference to it.
 */
package app.callerid;

import android.os.SystemClock;

import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Polls the call state every 400 ms and dismisses the overlay once the call has ended,
 * was never active after 4 s, or the state stays unknown for 75 s.
 */
public final class CallStatePoller implements Runnable {
    public final CallerIdOverlay activity;

    public CallStatePoller(CallerIdOverlay callerIdOverlay) {
        this.activity = callerIdOverlay;
    }

    @Override
    public final void run() {
        CallerIdOverlay callerIdOverlay = this.activity;
        if (callerIdOverlay.closed) {
            return;
        }
        Boolean callState = CallControl.getCallState(callerIdOverlay.appContext);
        long elapsed = SystemClock.elapsedRealtime() - callerIdOverlay.shownAt;
        Boolean active = Boolean.TRUE;
        // Once the call has been seen active, seenActive stays true, so any later reading that
        // isn't active dismisses the overlay.
        if (Intrinsics.areEqual(callState, active)) {
            callerIdOverlay.seenActive = true;
        }
        // An inactive reading is tolerated for the first 4000 ms after the overlay is shown.
        if (Intrinsics.areEqual(callState, Boolean.FALSE) && elapsed > 4000L || !Intrinsics.areEqual(callState, active) && callerIdOverlay.seenActive) {
            callerIdOverlay.dismiss();
            return;
        }
        // An unknown (null) state dismisses only after 75000 ms.
        if (callState == null && elapsed > 75000L) {
            callerIdOverlay.dismiss();
            return;
        }
        // Re-posts itself; the closed check at the top ends the loop.
        callerIdOverlay.mainHandler.postDelayed(this, 400L);
    }
}
