package app.callerid;

import channel.ResultCallback;

public final class CacheFailureReporter implements Runnable {
    public final Exception error;
    public final ResultCallback callback;

    public CacheFailureReporter(ResultCallback resultCallback, Exception exc) {
        this.callback = resultCallback;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Same report as CacheFailureTask: the code cache_failed plus the exception message, which
        // may be null.
        this.callback.onError("cache_failed", this.error.getMessage(), null);
    }
}
