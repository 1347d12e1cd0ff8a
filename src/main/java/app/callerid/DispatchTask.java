/*
 * Runnable whose kind picks one of two jobs: kind 0 empties the caller_cache table and replies to
 * a Flutter call through the channel's main handler; any other kind sends an event name and
 * payload to a recording session's method channel. The three Object fields are cast per kind in
 * run.
 */
package app.callerid;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import in.co.calrano.calrano_erp_mobile.CallerCacheHelper;
import in.co.calrano.calrano_erp_mobile.CallerIdChannel;

import recording.RecordingSession;

import java.io.Serializable;

public final class DispatchTask implements Runnable {
    public final int kind;

    public final Object second, third;
    public final Object first;

    public DispatchTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                CallerCacheHelper callerCacheHelper = (CallerCacheHelper) this.first;
                Handler handler = ((CallerIdChannel) this.second).mainHandler;
                Result resultCallback = (Result) this.third;
                try {
                    callerCacheHelper.getWritableDatabase().delete("caller_cache", null, null);
                    // The reply is a fixed count of 0 rather than a fresh count, since every row
                    // was just deleted.
                    handler.post(new CountCallbackTask(resultCallback, 0));
                    return;
                } catch (Exception e) {
                    handler.post(new DeferredAction(resultCallback, e, 0));
                    return;
                }
            default:
                RecordingSession recordingSession = (RecordingSession) this.first;
                String eventName = (String) this.second;
                Serializable payload = (Serializable) this.third;
                MethodChannel channelSender = recordingSession.sender;
                if (channelSender != null) {
                    // Fire-and-forget: no result callback is passed, and the event is dropped when
                    // the session has no sender.
                    channelSender.invokeMethod(eventName, payload, null);
                    return;
                }
                return;
        }
    }
}
