/*
 * Job body that posts the post-call prompt through PostCallJobService's notifier, logs any
 * exception by class name only, and then finishes the job.
 */
package app.callerid;

import android.app.job.JobParameters;
import android.content.Context;
import android.util.Log;

import in.co.calrano.calrano_erp_mobile.PostCallJobService;

public final class PostCallJob implements Runnable {

    public final Context context;
    public final PostCallJobService service;
    public final JobParameters params;

    public PostCallJob(Context context, PostCallJobService service, JobParameters params) {
        this.context = context;
        this.service = service;
        this.params = params;
    }

    @Override
    public final void run() {
        Context context = this.context;
        try {
            PostCallJobService.PostCallNotifier companion = PostCallJobService.notifier;
            PostCallJobService.PostCallNotifier.postPrompt(companion, context);
        } catch (Exception exc) {
            String name = exc.getClass().getSimpleName();
            Log.w("PostCallJob", "post_call_failed " + name);
        }

        // Reached after success or a caught exception, so the job is released either way; false
        // tells the scheduler not to reschedule it.
        service.jobFinished(this.params, false);
    }
}
