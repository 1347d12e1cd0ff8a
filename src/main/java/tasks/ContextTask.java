/*
 * Runs once wherever it is posted. It reads the call state through CallControl with the stored
 * context and closes the static caller card unless the state is exactly TRUE.
 */
package tasks;

import android.content.Context;

import app.callerid.CallControl;

import in.co.calrano.calrano_erp_mobile.CallerCardOverlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 1 (posted by CallControl.answerCall 600 ms after answering) closes the caller card once the
 * phone no longer reports ringing; a card over a call still ringing is left as it is.
 */
public final class ContextTask implements Runnable {
    public final int kind;
    public final Context context;

    public ContextTask(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        // getCallState gives TRUE only while ringing; FALSE or an unknown state means the answer
        // went through, so the card no longer belongs on screen.
        if (!Intrinsics.areEqual(CallControl.getCallState(this.context), Boolean.TRUE)) {
            CallerCardOverlay.dismiss();
        }
    }
}
