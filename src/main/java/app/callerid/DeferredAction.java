/*
 * Runnable that packs a target, a payload and a kind selector for deferred work. Kind 0 treats the
 * target as a MethodChannel.Result and reports a "cache_failed" error carrying the exception's
 * message. Any other kind plays an alarm sound with the target as Context and the payload as a
 * String.
 */
package app.callerid;

import android.content.Context;

import in.co.calrano.calrano_erp_mobile.alarm.AlarmSoundPlayer;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final Serializable payload;

    public DeferredAction(Object target, Serializable payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The casts depend on kind, so a target or payload of the wrong type fails with
        // ClassCastException when run.
        switch (this.kind) {
            case 0:
                ((MethodChannel.Result) this.target).error("cache_failed", ((Exception) this.payload).getMessage(), null);
                return;
            default:
                AlarmSoundPlayer.play((Context) this.target, (String) this.payload);
                return;
        }
    }
}
