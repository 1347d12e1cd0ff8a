package app.callerid;

import channel.ResultCallback;

public final class CacheFailureTask implements Runnable {
    public final Exception error;
    public final ResultCallback callback;

    public CacheFailureTask(ResultCallback resultCallback, Exception exc) {
        this.callback = resultCallback;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The code is always cache_failed, and the message is null when the exception has none.
        this.callback.onError("cache_failed", this.error.getMessage(), null);
    }
}
