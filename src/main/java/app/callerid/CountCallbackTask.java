package app.callerid;

import channel.ResultCallback;

import java.util.Collections;
import java.util.Map;

/**
 * Delivers an immutable {"count": n} map to onSuccess. Posting it through the main handler runs
 * the callback on the main thread.
 */
public final class CountCallbackTask implements Runnable {
    public final int count;
    public final ResultCallback callback;

    public CountCallbackTask(ResultCallback resultCallback, int count) {
        this.callback = resultCallback;
        this.count = count;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Map<String, Object> singletonMap = Collections.singletonMap("count", Integer.valueOf(this.count));
        singletonMap.getClass();
        this.callback.onSuccess(singletonMap);
    }
}
