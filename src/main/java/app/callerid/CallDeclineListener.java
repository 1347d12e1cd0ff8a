/*
 * Click handler whose only action is to call markHandled on the overlay; it never calls
 * CallControl.
 */
package app.callerid;

import android.view.View;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

public final class CallDeclineListener implements View.OnClickListener {

    public final CallerIdOverlay host;

    public CallDeclineListener(CallerIdOverlay host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        host.markHandled();
    }
}
