// Stand-in for the geolocator plugin's FusedLocationClient (a Flutter plugin, not served):
// position updates from play-services' fused provider, handed to the callback.
package o1;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public final class FusedLocationClient implements LocationClient {
    public final FusedLocationProviderClient provider;
    public final LocationRequest locationOptions;
    public final PositionChangedCallback positionChangedCallback;
    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location location = result.getLastLocation();
            if (location != null) positionChangedCallback.onPositionChanged(location);
        }
    };

    public FusedLocationClient(Context context, LocationRequest locationOptions, PositionChangedCallback positionChangedCallback) {
        this.provider = LocationServices.getFusedLocationProviderClient(context);
        this.locationOptions = locationOptions;
        this.positionChangedCallback = positionChangedCallback;
    }

    public void requestPositionUpdates(LocationRequest options) {
        provider.requestLocationUpdates(options, locationCallback, Looper.getMainLooper());
    }

    @Override
    public void stopPositionUpdates() {
        provider.removeLocationUpdates(locationCallback);
    }
}
