package app.callerid;

import kotlin.jvm.functions.Function0;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;
import kotlin.Unit;

/**
 * Deferred call that opens the main activity for this number with the call start and end times. It
 * returns Unit to satisfy Function0.
 */
public final class CallEventTask implements Function0 {

    public final CallerIdOverlay host;
    public final String number;
    public final long startTime;
    public final long endTime;

    public CallEventTask(CallerIdOverlay host, String number, long startTime, long endTime) {
        this.host = host;
        this.number = number;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final Object invoke() {
        long startTime = this.startTime;
        long endTime = this.endTime;
        host.launchMainActivity(number, startTime, endTime);
        return Unit.INSTANCE;
    }
}
