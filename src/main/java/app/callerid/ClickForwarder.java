/*
 * Adapts a Kotlin no-argument function to a View click listener; each click invokes it and ignores
 * the result.
 */
package app.callerid;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickForwarder implements View.OnClickListener {
    public final Function0 action;

    public ClickForwarder(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        this.action.invoke();
    }
}
