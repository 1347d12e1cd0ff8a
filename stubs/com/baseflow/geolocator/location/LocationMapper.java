// Stand-in for the geolocator plugin's LocationMapper (a Flutter plugin, not served): a position
// as the map the Dart side reads.
package com.baseflow.geolocator.location;

import android.location.Location;

import java.util.HashMap;

public final class LocationMapper {
    public static HashMap<String, Object> toHashMap(Location location) {
        if (location == null) return null;
        HashMap<String, Object> position = new HashMap<>();
        position.put("latitude", location.getLatitude());
        position.put("longitude", location.getLongitude());
        position.put("timestamp", location.getTime());
        position.put("altitude", location.hasAltitude() ? location.getAltitude() : 0.0);
        position.put("accuracy", (double) location.getAccuracy());
        position.put("heading", (double) location.getBearing());
        position.put("speed", (double) location.getSpeed());
        position.put("is_mocked", location.isFromMockProvider());
        return position;
    }
}
