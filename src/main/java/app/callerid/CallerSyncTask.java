/*
 * Merges the given rows into the caller cache with upsertAll on a worker thread, then posts the
 * total row count, or a cache_failed error, to the channel's main handler for the Flutter reply.
 */
package app.callerid;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel.Result;

import in.co.calrano.calrano_erp_mobile.CallerCacheHelper;
import in.co.calrano.calrano_erp_mobile.CallerIdChannel;

import java.util.List;
import java.util.Map;

public final class CallerSyncTask implements Runnable {
    public final CallerCacheHelper database;
    public final List<Map<String, Object>> entries;
    public final Result callback;
    public final CallerIdChannel holder;

    public CallerSyncTask(CallerCacheHelper callerCacheHelper, List<Map<String, Object>> list, CallerIdChannel callerIdChannel, Result resultCallback) {
        this.database = callerCacheHelper;
        this.entries = list;
        this.holder = callerIdChannel;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CallerCacheHelper callerCacheHelper = this.database;
        List<Map<String, Object>> list = this.entries;
        Handler handler = this.holder.mainHandler;
        Result resultCallback = this.callback;
        try {
            callerCacheHelper.upsertAll(list);
            // The count is taken on this worker thread, so the posted task only carries an int; if
            // counting throws, the error path runs instead.
            handler.post(new CountCallbackTask(resultCallback, callerCacheHelper.countRows()));
        } catch (Exception e) {
            handler.post(new CacheFailureReporter(resultCallback, e));
        }
    }
}
