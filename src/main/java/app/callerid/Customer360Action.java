/*
 * Deferred action that opens the customer_360 caller action for a match, turning a null leadId or
 * customerId into 0 first. It returns Unit to satisfy Function0.
 */
package app.callerid;

import kotlin.jvm.functions.Function0;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;
import kotlin.Unit;

public final class Customer360Action implements Function0 {

    public final CallerIdOverlay host;
    public final CallerMatch match;

    public Customer360Action(CallerIdOverlay host, CallerMatch match) {
        this.host = host;
        this.match = match;
    }

    @Override
    public final Object invoke() {
        CallerMatch match = this.match;
        Long l = match.leadId;
        // Example: leadId null and customerId 57 calls openCallerAction with 0 and 57.
        long leadId = l != null ? l.longValue() : 0L;
        Long l2 = match.customerId;
        long customerId = l2 != null ? l2.longValue() : 0L;
        host.openCallerAction("customer_360", leadId, customerId);
        return Unit.INSTANCE;
    }
}
