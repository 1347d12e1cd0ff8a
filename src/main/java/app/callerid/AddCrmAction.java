/*
 * Kotlin no-argument callback that asks its overlay to open the "add_crm" action, passing zero for
 * both ids, then returns Unit.
 */
package app.callerid;

public final class AddCrmAction implements kotlin.jvm.functions.Function0 {
    public final in.co.calrano.calrano_erp_mobile.CallerIdOverlay owner;

    public AddCrmAction(in.co.calrano.calrano_erp_mobile.CallerIdOverlay callerIdOverlay) {
        this.owner = callerIdOverlay;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.owner.openCallerAction("add_crm", 0L, 0L);
        return kotlin.Unit.INSTANCE;
    }
}
