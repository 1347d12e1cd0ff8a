/*
 * Delivers the first position for a single location request and then tears the request down. Later
 * positions are ignored because of the done flag. The first position removes the client from the
 * registry, stops its updates, drops requestId from pendingRequests, and answers result with the
 * position as a map.
 */
package app.plugin.bridge;

import android.location.Location;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.baseflow.geolocator.location.LocationClient;
import com.baseflow.geolocator.location.LocationMapper;
import com.baseflow.geolocator.location.PositionChangedCallback;

public final class SingleLocationCallback implements PositionChangedCallback {
    public final GeolocatorMethodHandler owner;
    public final boolean[] done;
    public final LocationClient listener;
    public final String requestId;
    public final Result result;

    public SingleLocationCallback(GeolocatorMethodHandler owner, boolean[] done, LocationClient listener, String requestId, Result result) {
        this.owner = owner;
        this.done = done;
        this.listener = listener;
        this.requestId = requestId;
        this.result = result;
    }

    @Override
    public final void onPositionChanged(Location location) {
        boolean[] done = this.done;
        if (done[0]) {
            return;
        }
        // The flag is set first, so a late update or another callback holding this same array
        // cannot answer result a second time.
        done[0] = true;
        GeolocatorMethodHandler owner = this.owner;
        CopyOnWriteArrayList clients = owner.clientRegistry.clients;
        LocationClient listener = this.listener;
        clients.remove(listener);
        listener.stopPositionUpdates();
        owner.pendingRequests.remove(requestId);
        HashMap map = LocationMapper.toHashMap(location);
        result.success(map);
    }
}
