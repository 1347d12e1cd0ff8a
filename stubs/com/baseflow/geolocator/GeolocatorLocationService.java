// Stand-in for the geolocator plugin's GeolocatorLocationService (a Flutter plugin, not served):
// only its static l is read here, and nothing here writes it.
package com.baseflow.geolocator;

public final class GeolocatorLocationService {
    public static int l;
}
