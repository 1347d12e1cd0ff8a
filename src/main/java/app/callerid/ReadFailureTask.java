/*
 * Runnable whose kind selects its target. Kind 0 answers a Flutter result with a read_failed
 * error; any other kind completes a RecordingSession's pending callback with 1 and clears it.
 */
package app.callerid;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import recording.RecordingSession;

public final class ReadFailureTask implements Runnable {

    public final int kind;
    public final Object target;

    public ReadFailureTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MethodChannel.Result result = (MethodChannel.Result) this.target;
                result.error("read_failed",
                        "The selected file could not be read. It may be damaged or unavailable.",
                        null);

                return;

            default:

                RecordingSession session = (RecordingSession) this.target;
                Result callback = session.pendingCallback;
                if (callback != null) {
                    callback.success(1);
                }

                // Clearing pendingCallback after replying stops a second run from answering the
                // same Flutter call twice.
                session.pendingCallback = null;
                return;

        }
    }
}
