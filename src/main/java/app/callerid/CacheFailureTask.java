/*
 * Runnable that reports an exception to a Flutter result as a "cache_failed" error with its
 * message and no details.
 */
package app.callerid;

import io.flutter.plugin.common.MethodChannel.Result;

public final class CacheFailureTask implements Runnable {
    public final Exception error;
    public final Result callback;

    public CacheFailureTask(Result resultCallback, Exception exc) {
        this.callback = resultCallback;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.callback.error("cache_failed", this.error.getMessage(), null);
    }
}
