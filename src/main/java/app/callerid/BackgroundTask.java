/*
 * Runnable that does one of two blocking jobs off the main thread, chosen by kind. Kind 0 runs a
 * call sync for a scheduled job and ends by calling jobFinished; any other kind enriches the
 * caller data for one phone number. Fields first and second hold different types per kind and are
 * cast in run, so a constructor call must pair the kind with matching objects.
 */
package app.callerid;

import android.app.job.JobParameters;
import android.content.Context;
import android.util.Log;

import in.co.calrano.calrano_erp_mobile.CallSyncJobService;
import in.co.calrano.calrano_erp_mobile.CallerLookupEnricher;

import java.util.Set;

public final class BackgroundTask implements Runnable {
    public final int kind;

    public final Context context;
    public final Object first;
    public final Object second;

    public BackgroundTask(Context context, Object first, Object second, int kind) {
        this.kind = kind;
        this.context = context;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = this.context;
                CallSyncJobService callSyncJobService = (CallSyncJobService) this.first;
                JobParameters jobParameters = (JobParameters) this.second;
                boolean reschedule;
                try {
                    CallSyncJobService.CallSyncHelper callSyncHelper = CallSyncJobService.helper;
                    context.getClass();
                    // The sync's own return value becomes the reschedule flag passed to
                    // jobFinished.
                    reschedule = CallSyncJobService.CallSyncHelper.runSync(callSyncHelper, context);
                } catch (Exception e) {
                    Log.w("CallSyncJob", "background_sync_failed ".concat(e.getClass().getSimpleName()));
                    CallSyncJobService.CallSyncHelper callSyncHelper2 = CallSyncJobService.helper;
                    context.getClass();
                    callSyncHelper2.getClass();
                    CallSyncJobService.CallSyncHelper.saveStatus(context, false, "Background sync failed. It will retry automatically.", 0);
                    // After a failure the job always asks the scheduler to retry it, matching the
                    // status text saved above.
                    reschedule = true;
                }
                callSyncJobService.jobFinished(jobParameters, reschedule);
                return;
            default:
                Context context2 = this.context;
                String phoneNumber = (String) this.first;
                String pendingKey = (String) this.second;
                // Read before the try so the finally block can clear the key however enrichment
                // ends.
                Set<String> pending = CallerLookupEnricher.pendingPhones;
                try {
                    context2.getClass();
                    CallerLookupEnricher.enrichCaller(context2, phoneNumber);
                } catch (Exception e2) {
                    Log.w("CallerLookupEnricher", "enrichment_failed ".concat(e2.getClass().getSimpleName()));
                    context2.getClass();
                    CallerLookupEnricher.broadcastFailure(context2, phoneNumber, "error");
                } finally {
                    // Runs on success and on failure, so pendingKey does not stay in the shared
                    // set after this task.
                    pending.remove(pendingKey);
                }
                return;
        }
    }
}
