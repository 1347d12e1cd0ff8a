/*
 * BroadcastReceiver tied to one CallerIdOverlay that turns lookup-failure broadcasts into a lookup
 * state for the call on screen. It accepts a broadcast only when its phone matches the overlay's
 * current number by comparison key. It then builds a new intent carrying that number, cache_miss
 * false and the mapped lookup_state, and passes it to bindCall.
 */
package app.callerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;

import kotlin.jvm.internal.Intrinsics;
import phone.PhoneNumbers;

public final class LookupResultReceiver extends BroadcastReceiver {
    public final CallerIdOverlay activity;

    public LookupResultReceiver(CallerIdOverlay callerIdOverlay) {
        this.activity = callerIdOverlay;
    }

    /** Maps the failure reason of a lookup for the current call to a lookup state. */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts without an intent or a phone extra are dropped silently.
        if (intent != null) {
            String phone = intent.getStringExtra("phone");
            if (phone != null) {
                String key = PhoneNumbers.comparisonKey(phone);
                CallerIdOverlay callerIdOverlay = this.activity;
                // Numbers are compared by comparison key, not raw text, and areEqual is null-safe.
                // A result for an earlier or different call is ignored.
                if (Intrinsics.areEqual(key, PhoneNumbers.comparisonKey(callerIdOverlay.phoneNumber))) {
                    // A fresh intent carries the overlay's own phone number rather than the
                    // broadcast's string, so bindCall sees the number it already holds.
                    Intent result = new Intent().putExtra("phone", callerIdOverlay.phoneNumber).putExtra("cache_miss", false);
                    String reason = intent.getStringExtra("reason");
                    String lookupState;
                    if (reason != null) {
                        // "offline", "timeout" and "unavailable" all give "unavailable".
                        // "unauthorized" and "not_authenticated" both give "unauthorized",
                        // "no_match" gives "not_found" and "forbidden" is kept as is. Any other
                        // reason gives "error".
                        switch (reason) {
                            case "offline":
                                lookupState = "unavailable";
                                break;
                            case "timeout":
                                lookupState = "unavailable";
                                break;
                            case "unavailable":
                                lookupState = "unavailable";
                                break;
                            case "unauthorized":
                                lookupState = "unauthorized";
                                break;
                            case "no_match":
                                lookupState = "not_found";
                                break;
                            case "forbidden":
                                lookupState = "forbidden";
                                break;
                            case "not_authenticated":
                                lookupState = "unauthorized";
                                break;
                            default:
                                lookupState = "error";
                                break;
                        }
                    } else {
                        // A broadcast with no reason at all is also treated as "error".
                        lookupState = "error";
                    }
                    Intent updated = result.putExtra("lookup_state", lookupState);
                    callerIdOverlay.bindCall(updated);
                }
            }
        }
    }
}
