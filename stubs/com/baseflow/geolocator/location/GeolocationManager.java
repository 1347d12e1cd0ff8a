// Stand-in for the geolocator plugin's GeolocationManager (a Flutter plugin, not served): the
// location clients that are running.
package com.baseflow.geolocator.location;

import java.util.concurrent.CopyOnWriteArrayList;

public final class GeolocationManager {
    public final CopyOnWriteArrayList<LocationClient> clients = new CopyOnWriteArrayList<>();
}
