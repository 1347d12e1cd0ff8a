/*
 * Runnable that shows a caller card for one intent. It first offers the intent to
 * CallerCardOverlay.show and only starts it as an activity when that returns false. A failed
 * activity launch is logged as a warning with the exception's class name and is not rethrown.
 */
package app.callerid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.co.calrano.calrano_erp_mobile.CallerCardOverlay;

public final class CardLauncher implements Runnable {
    public final Context context;
    public final Intent intent;

    public CardLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        Context context = this.context;
        Intent intent = this.intent;
        if (CallerCardOverlay.show(context, intent)) return;
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            String tag = "CallerCardOverlay";
            StringBuilder message = new StringBuilder();
            message.append("card_activity_failed ");
            message.append(e.getClass().getSimpleName());
            Log.w(tag, message.toString());
        }
    }
}
