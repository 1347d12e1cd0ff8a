/*
 * Answers a Flutter call with a too_large error that names the limit in whole megabytes.
 */
package app.callerid;

import io.flutter.plugin.common.MethodChannel;

public final class FileTooLargeTask implements Runnable {

    public final MethodChannel.Result callback;
    public final long maxBytes;

    public FileTooLargeTask(MethodChannel.Result callback, long maxBytes) {
        this.callback = callback;
        this.maxBytes = maxBytes;
    }

    @Override
    public final void run() {
        // Integer division rounds down: a 15,000,000-byte limit reports "14 MB".
        callback.error("too_large",
                "This file is larger than " + maxBytes / (1024 * 1024) + " MB.",
                null);
    }
}
