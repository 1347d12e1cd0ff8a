/*
 * BroadcastReceiver tied to one CallerIdOverlay that rebinds the current call when a broadcast
 * names the same number. It compares numbers by comparison key and ignores missing or different
 * phones. It passes bindCall a new intent holding the overlay's own number with cache_miss false.
 */
package app.callerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

import kotlin.jvm.internal.Intrinsics;
import phone.PhoneNumbers;

public final class PhoneMatchReceiver extends BroadcastReceiver {
    public final CallerIdOverlay activity;

    public PhoneMatchReceiver(CallerIdOverlay callerIdOverlay) {
        this.activity = callerIdOverlay;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String phone = intent.getStringExtra("phone");
            if (phone != null) {
                String key = PhoneNumbers.comparisonKey(phone);
                CallerIdOverlay callerIdOverlay = this.activity;
                if (Intrinsics.areEqual(key, PhoneNumbers.comparisonKey(callerIdOverlay.phoneNumber))) {
                    // Unlike the lookup-failure receiver, this intent carries no lookup_state,
                    // only the phone and cache_miss.
                    Intent result = new Intent().putExtra("phone", callerIdOverlay.phoneNumber).putExtra("cache_miss", false);
                    callerIdOverlay.bindCall(result);
                }
            }
        }
    }
}
