// Stand-in for the geolocator plugin's MethodCallHandlerImpl (a Flutter plugin, not served): the
// running clients and the one-shot requests still waiting, by request id.
package app.plugin.bridge;

import java.util.HashMap;
import java.util.Map;

import com.baseflow.geolocator.location.GeolocationManager;
import com.baseflow.geolocator.location.LocationClient;

public final class GeolocatorMethodHandler {
    public final GeolocationManager clientRegistry = new GeolocationManager();
    public final Map<String, LocationClient> pendingRequests = new HashMap<>();
}
