// Stand-in for the geolocator plugin's LocationServiceStatusReceiver (a Flutter plugin, not
// served): on a provider change, sends 1 (enabled) or 0 (disabled) when the status changed.
package com.baseflow.geolocator.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import io.flutter.plugin.common.EventChannel;

public final class ProviderChangedReceiver extends BroadcastReceiver {
    public final EventChannel.EventSink events;
    public Integer lastStatus;

    public ProviderChangedReceiver(EventChannel.EventSink events) {
        this.events = events;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        int status = enabled ? 1 : 0;
        if (lastStatus == null || lastStatus != status) {
            lastStatus = status;
            events.success(status);
        }
    }
}
