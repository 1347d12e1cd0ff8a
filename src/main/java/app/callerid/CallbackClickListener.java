/*
 * Click handler that runs the wrapped Customer360Action, so a click opens the customer_360 caller
 * action.
 */
package app.callerid;

import android.view.View;

public final class CallbackClickListener implements View.OnClickListener {

    public final Customer360Action action;

    public CallbackClickListener(Customer360Action action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        action.invoke();
    }
}
