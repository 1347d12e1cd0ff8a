/*
 * Runnable whose kind field picks one of two unrelated jobs, reusing the same generic fields for
 * each. Kind 0 imports a call recording from a Uri on the calling thread and posts the outcome
 * through the manager's main handler. Any other kind asks a Flutter KeyEventDispatcher to
 * synthesize a key event.
 */
package app.callerid;

import android.net.Uri;
import android.view.KeyEvent;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.embedding.android.KeyEventDispatcher;
import io.flutter.embedding.android.KeyboardMaps.KeyEventState;

import java.util.Map;

public final class DispatchTask2 implements Runnable {

    public final int kind;
    public final Object target;
    public final Object arg;
    public final long time;
    public final Object event;

    public DispatchTask2(Object target, Object arg, long time, Object event, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.time = time;
        this.event = event;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0 -> {
                CallRecordingManager manager = (CallRecordingManager) this.target;
                Uri uri = (Uri) this.arg;
                // In this branch, time carries the byte limit, not a timestamp.
                long limitBytes = this.time;
                MethodChannel.Result result = (MethodChannel.Result) this.event;

                // Every outcome is posted to mainHandler so the MethodChannel result is answered
                // on the main thread, as Flutter requires.
                try {
                    Map<String, Object> recording = manager.importRecording(uri, limitBytes);

                    ResultDispatcher dispatcher = new ResultDispatcher(result, recording);
                    manager.mainHandler.post(dispatcher);
                } catch (CallRecordingManager.SizeLimitException tooLarge) {
                    FileTooLargeTask tooLargeTask = new FileTooLargeTask(result, limitBytes);
                    manager.mainHandler.post(tooLargeTask);
                } catch (SecurityException denied) {
                    ReadFailureTask deniedTask = new ReadFailureTask(0, result);
                    manager.mainHandler.post(deniedTask);
                } catch (Exception failure) {
                    ReadFailureTask failureTask = new ReadFailureTask(0, result);
                    manager.mainHandler.post(failureTask);
                }

                return;
            }
            default -> {
                KeyEventDispatcher dispatcher = (KeyEventDispatcher) this.target;
                KeyEventState state = (KeyEventState) this.arg;
                KeyEvent keyEvent = (KeyEvent) this.event;
                // Here time is passed as the third argument, next to the original KeyEvent's own
                // event time.
                dispatcher.synthesizeKeyEvent(false, state.keyId, this.time, keyEvent.getEventTime());
                return;
            }
        }
    }
}
