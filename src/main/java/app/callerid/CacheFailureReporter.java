/*
 * Runnable that fails a Flutter method call with code "cache_failed", the exception's message
 * (which may be null) and no details.
 */
package app.callerid;

import io.flutter.plugin.common.MethodChannel.Result;

public final class CacheFailureReporter implements Runnable {
    public final Exception error;
    public final Result callback;

    public CacheFailureReporter(Result resultCallback, Exception exc) {
        this.callback = resultCallback;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.callback.error("cache_failed", this.error.getMessage(), null);
    }
}
