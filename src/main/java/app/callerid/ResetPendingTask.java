package app.callerid;

import kotlin.jvm.functions.Function0;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;
import kotlin.Unit;

/**
 * Clears host.launching so that a later launch is not held back. Returns Unit for Function0.
 */
public final class ResetPendingTask implements Function0 {

    public final CallerIdOverlay host;

    public ResetPendingTask(CallerIdOverlay host) {
        this.host = host;
    }

    @Override
    public final Object invoke() {
        host.launching = false;
        return Unit.INSTANCE;
    }
}
