package app.callerid;

import d5.Supplier;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;
import core.Unit;

/**
 * Clears host.launching so that a later launch is not held back. Returns Unit for Supplier.
 */
public final class ResetPendingTask implements Supplier {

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
