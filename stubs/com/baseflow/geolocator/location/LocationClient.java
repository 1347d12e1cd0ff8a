// Stand-in for the geolocator plugin's LocationClient (a Flutter plugin, not served).
package com.baseflow.geolocator.location;

public interface LocationClient {
    void stopPositionUpdates();
}
