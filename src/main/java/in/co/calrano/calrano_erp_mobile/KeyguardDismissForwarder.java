/*
 * Adapts keyguard dismissal callbacks to two injected tasks: a successful dismissal invokes the
 * success task, while both cancellation and error invoke the cancel task, so a failed dismissal is
 * handled the same way as a cancelled one.
 */
package in.co.calrano.calrano_erp_mobile;

import android.app.KeyguardManager.KeyguardDismissCallback;

import app.callerid.CallEventTask;
import app.callerid.ResetPendingTask;

public final class KeyguardDismissForwarder extends KeyguardDismissCallback {

    public final CallEventTask successCallback;
    public final ResetPendingTask cancelCallback;

    public KeyguardDismissForwarder(CallEventTask onSuccess, ResetPendingTask onCancel) {
        this.successCallback = onSuccess;
        this.cancelCallback = onCancel;
    }

    @Override
    public final void onDismissSucceeded() {
        successCallback.invoke();
    }

    @Override
    public final void onDismissCancelled() {
        cancelCallback.invoke();
    }

    @Override
    public final void onDismissError() {
        cancelCallback.invoke();
    }
}
