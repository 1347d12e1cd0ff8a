/*
 * Click listener that hands the matched caller's lead and customer ids to the overlay's
 * openCallerAction, choosing the action from which id is set.
 */
package app.callerid;

import android.view.View;

public final class CrmClickListener implements View.OnClickListener {
    public final in.co.calrano.calrano_erp_mobile.CallerIdOverlay owner;
    public final CallerMatch info;

    public CrmClickListener(in.co.calrano.calrano_erp_mobile.CallerIdOverlay callerIdOverlay, CallerMatch callerMatch) {
        this.info = callerMatch;
        this.owner = callerIdOverlay;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CallerMatch callerMatch = this.info;
        Long leadId = callerMatch.leadId;
        Long customerId = callerMatch.customerId;
        // Null ids count as 0. Lead 5, customer 9 gives "open_crm" with (5, 9); lead null,
        // customer 42 gives "customer_360" with (0, 42); neither positive means the click does
        // nothing.
        String action = (leadId != null ? leadId.longValue() : 0L) > 0 ? "open_crm" : "customer_360";
        if ((leadId != null ? leadId.longValue() : 0L) > 0 || (customerId != null ? customerId.longValue() : 0L) > 0) {
            this.owner.openCallerAction(action, leadId != null ? leadId.longValue() : 0L, customerId != null ? customerId.longValue() : 0L);
        }
    }
}
