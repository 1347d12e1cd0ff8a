/*
 * Replaces the whole caller_cache table with the given rows on a worker thread, then replies to
 * the Flutter call through the channel's main handler with the new row count or a cache_failed
 * error.
 */
package app.callerid;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel.Result;

import in.co.calrano.calrano_erp_mobile.CallerCacheHelper;
import in.co.calrano.calrano_erp_mobile.CallerIdChannel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CacheReplaceTask implements Runnable {
    public final CallerCacheHelper database;
    public final List<Map<String, Object>> entries;
    public final Result callback;
    public final CallerIdChannel holder;

    public CacheReplaceTask(CallerCacheHelper database, List<Map<String, Object>> list, CallerIdChannel callerIdChannel, Result resultCallback) {
        this.database = database;
        this.entries = list;
        this.holder = callerIdChannel;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CallerCacheHelper database = this.database;
        List<Map<String, Object>> list = this.entries;
        Handler handler = this.holder.mainHandler;
        Result callback = this.callback;
        try {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                // Delete and inserts share one transaction: if any insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back, so the old
                // rows stay. An empty list leaves the table empty.
                writableDatabase.delete("caller_cache", null, null);
                Iterator<Map<String, Object>> it = list.iterator();
                while (it.hasNext()) {
                    CallerCacheHelper.insertRow(writableDatabase, it.next());
                }
                writableDatabase.setTransactionSuccessful();
            } finally {
                writableDatabase.endTransaction();
            }
            // Counted after the transaction ends; a failure here also takes the error path below.
            int countRows = database.countRows();
            handler.post(new CountCallbackTask(callback, countRows));
        } catch (Exception e) {
            // Any exception, from opening the database through counting, ends up here.
            handler.post(new CacheFailureTask(callback, e));
        }
    }
}
