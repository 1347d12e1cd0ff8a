/*
 * Answer-button click handler: asks CallControl to answer the call and dismisses the overlay on
 * success. On failure it shows a toast hint to use the phone's own button and marks the call
 * handled.
 */
package app.callerid;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

public final class AnswerClickListener implements View.OnClickListener {

    public final CallerIdOverlay host;

    public AnswerClickListener(CallerIdOverlay host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        Context ctx;
        boolean result;

        ctx = host.appContext;
        result = CallControl.answerCall(ctx);
        if (result) {
            host.dismiss();
            return;
        }

        Toast.makeText(ctx, "Use your phone's Answer button.", Toast.LENGTH_SHORT).show();
        host.markHandled();
    }
}
