/*
 * Decline-button handler: asks CallControl to decline the call and dismisses the overlay on
 * success. If that fails, it shows a toast pointing to the phone's own Decline button and marks
 * the call handled.
 */
package app.callerid;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

public final class DeclineClickListener implements View.OnClickListener {

    public final CallerIdOverlay host;

    public DeclineClickListener(CallerIdOverlay host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        Context ctx;
        boolean declined;

        ctx = host.appContext;
        declined = CallControl.declineCall(ctx);
        if (declined) {
            host.dismiss();
            return;
        }

        Toast.makeText(ctx, "Use your phone's Decline button.", Toast.LENGTH_SHORT).show();
        host.markHandled();
    }
}
