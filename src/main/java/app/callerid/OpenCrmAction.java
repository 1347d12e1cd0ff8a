/*
 * Deferred action that opens the open_crm caller action for a match, passing 0 for a null leadId
 * or customerId. It returns Unit to satisfy Function0.
 */
package app.callerid;

import kotlin.jvm.functions.Function0;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;
import kotlin.Unit;

public final class OpenCrmAction implements Function0 {

    public final CallerIdOverlay host;
    public final CallerMatch match;

    public OpenCrmAction(CallerIdOverlay host, CallerMatch match) {
        this.host = host;
        this.match = match;
    }

    @Override
    public final Object invoke() {
        CallerMatch match = this.match;
        Long l = match.leadId;
        // A null id is sent as 0, the same convention Customer360Action uses.
        long leadId = l != null ? l.longValue() : 0L;
        Long l2 = match.customerId;
        long customerId = l2 != null ? l2.longValue() : 0L;
        host.openCallerAction("open_crm", leadId, customerId);
        return Unit.INSTANCE;
    }
}
