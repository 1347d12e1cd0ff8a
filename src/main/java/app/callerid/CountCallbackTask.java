package app.callerid;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Collections;
import java.util.Map;

/**
 * Delivers an immutable {"count": n} map to success. Posting it through the main handler runs
 * the callback on the main thread.
 */
public final class CountCallbackTask implements Runnable {
    public final int count;
    public final Result callback;

    public CountCallbackTask(Result resultCallback, int count) {
        this.callback = resultCallback;
        this.count = count;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Map<String, Object> singletonMap = Collections.singletonMap("count", Integer.valueOf(this.count));
        singletonMap.getClass();
        this.callback.success(singletonMap);
    }
}
