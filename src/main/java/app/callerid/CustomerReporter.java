/*
 * Function0 bound to one overlay and one caller match. Invoking it asks the overlay to open the
 * "customer_360" action and returns Unit.
 */
package app.callerid;

import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Opens the customer 360 view for the contact's customer id (0 when unknown). */
public final class CustomerReporter implements Function0 {
    public final CallerIdOverlay activity;
    public final CallerMatch contact;

    public CustomerReporter(CallerIdOverlay callerIdOverlay, CallerMatch contact) {
        this.activity = callerIdOverlay;
        this.contact = contact;
    }

    @Override
    public final Object invoke() {
        long l;
        CallerMatch contact = this.contact;
        Long l2 = contact.customerId;
        // A null customer id falls back to 0 instead of failing on unboxing. For example,
        // customerId null gives openCallerAction("customer_360", 0, 0).
        if (l2 != null) {
            l = l2;
        } else {
            l = 0L;
        }
        this.activity.openCallerAction("customer_360", 0L, l);
        return Unit.INSTANCE;
    }
}
