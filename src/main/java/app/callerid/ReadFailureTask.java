package app.callerid;

import i4.ChannelSender;
import i4.ResultCallback;
import u1.RecordingSession;

public final class ReadFailureTask implements Runnable {

    public final int kind;
    public final Object target;

    public ReadFailureTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 reports a read failure to the channel result. Any other kind answers the
        // session's pending callback.
        switch (this.kind) {
            case 0:
                ChannelSender.Result result = (ChannelSender.Result) this.target;
                result.error("read_failed",
                        "The selected file could not be read. It may be damaged or unavailable.",
                        null);

                return;

            default:

                RecordingSession session = (RecordingSession) this.target;
                ResultCallback callback = session.pendingCallback;
                if (callback != null) {
                    // Answered with 1 and then cleared, so the callback fires at most once.
                    // Clearing also happens when it is already null.
                    callback.onResult(1);
                }

                session.pendingCallback = null;
                return;

        }
    }
}
