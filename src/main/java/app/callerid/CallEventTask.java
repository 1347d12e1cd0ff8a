package app.callerid;

import kotlin.jvm.functions.Function0;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;
import kotlin.Unit;

/**
 * Deferred call that opens the main activity with the action and the lead and customer ids. It
 * returns Unit to satisfy Function0.
 */
public final class CallEventTask implements Function0 {

    public final CallerIdOverlay host;
    public final String action;
    public final long leadId;
    public final long customerId;

    public CallEventTask(CallerIdOverlay host, String action, long leadId, long customerId) {
        this.host = host;
        this.action = action;
        this.leadId = leadId;
        this.customerId = customerId;
    }

    @Override
    public final Object invoke() {
        host.launchMainActivity(action, leadId, customerId);
        return Unit.INSTANCE;
    }
}
