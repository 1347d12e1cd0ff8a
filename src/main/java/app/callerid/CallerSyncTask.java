package app.callerid;

import android.os.Handler;

import channel.ResultCallback;

import in.co.calrano.calrano_erp_mobile.CallerCacheHelper;
import in.co.calrano.calrano_erp_mobile.CallerIdChannel;

import java.util.List;
import java.util.Map;

/**
 * Merges the rows through upsertAll instead of clearing the table first. The count is read after
 * the merge.
 */
public final class CallerSyncTask implements Runnable {
    public final CallerCacheHelper database;
    public final List<Map<String, Object>> entries;
    public final ResultCallback callback;
    public final CallerIdChannel holder;

    public CallerSyncTask(CallerCacheHelper callerCacheHelper, List<Map<String, Object>> list, CallerIdChannel callerIdChannel, ResultCallback resultCallback) {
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
        ResultCallback resultCallback = this.callback;
        try {
            callerCacheHelper.upsertAll(list);
            handler.post(new results.IntResultTask(resultCallback, callerCacheHelper.countRows(), 1));
        } catch (Exception e) {
            handler.post(new CacheFailureReporter(resultCallback, e));
        }
    }
}
