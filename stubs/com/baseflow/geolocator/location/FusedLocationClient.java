// Stand-in for the geolocator plugin's FusedLocationClient (a Flutter plugin, not served):
// position updates handed to the callback the plugin sets when it starts the client. Play-services'
// fused provider does not run on the test host, so positions come from Android's LocationManager
// (GPS provider) instead.
package com.baseflow.geolocator.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

public final class FusedLocationClient implements LocationClient {
    public final LocationManager manager;
    public final LocationRequest locationOptions;
    public PositionChangedCallback positionChangedCallback;
    public final LocationListener listener = location -> positionChangedCallback.onPositionChanged(location);

    public FusedLocationClient(Context context, LocationRequest locationOptions) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationOptions = locationOptions;
    }

    public void requestPositionUpdates(LocationRequest options) {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, options.getIntervalMillis(),
                options.getMinUpdateDistanceMeters(), listener, Looper.getMainLooper());
    }

    @Override
    public void stopPositionUpdates() {
        manager.removeUpdates(listener);
    }
}
