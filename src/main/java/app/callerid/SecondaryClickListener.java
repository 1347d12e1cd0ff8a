/*
 * Click handler whose only action is to call sendMessage on the caller overlay.
 */
package app.callerid;

import android.view.View;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

public final class SecondaryClickListener implements View.OnClickListener {

    public final CallerIdOverlay host;

    public SecondaryClickListener(CallerIdOverlay host) {
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        host.sendMessage();
    }
}
