// Stand-in for the geolocator plugin's PositionChangedCallback (a Flutter plugin, not served).
package o1;

import android.location.Location;

public interface PositionChangedCallback {
    void onPositionChanged(Location location);
}
