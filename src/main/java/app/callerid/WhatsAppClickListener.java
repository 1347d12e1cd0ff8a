/*
 * Click handler that opens the "whatsapp" caller action with the lead and customer ids fixed when
 * the listener was built.
 */
package app.callerid;

import android.view.View;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

public final class WhatsAppClickListener implements View.OnClickListener {

    public final CallerIdOverlay host;
    public final long leadId;
    public final long customerId;

    public WhatsAppClickListener(CallerIdOverlay host, long leadId, long customerId) {
        this.host = host;
        this.leadId = leadId;
        this.customerId = customerId;
    }

    @Override
    public final void onClick(View view) {
        host.openCallerAction("whatsapp", leadId, customerId);
    }
}
