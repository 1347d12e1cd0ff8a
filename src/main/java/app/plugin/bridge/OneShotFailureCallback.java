/*
 * Answers a pending location request with an error, at most once. On the first error, the client
 * is removed from the registry and its updates stop. The request key is then dropped from
 * pendingRequests, and result receives the error code and description.
 */
package app.plugin.bridge;

import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.MethodChannel.Result;

import com.baseflow.geolocator.errors.ErrorCallback;
import com.baseflow.geolocator.errors.ErrorCodes;

import com.baseflow.geolocator.location.LocationClient;

public final class OneShotFailureCallback implements ErrorCallback {
   public final GeolocatorMethodHandler owner;
   /**
    * A one-element array, so the flag set here is seen by every holder of the same array.
    */
   public final boolean[] done;
   public final LocationClient listener;
   public final String key;
   public final Result result;

   public OneShotFailureCallback(GeolocatorMethodHandler owner, boolean[] done, LocationClient listener, String key, Result result) {
      this.owner = owner;
      this.done = done;
      this.listener = listener;
      this.key = key;
      this.result = result;
   }

   @Override
   public final void onError(ErrorCodes e) {
      boolean[] done = this.done;
      if (done[0]) {
         return;
      }

      // The flag is set before cleanup, so a later call with the same array returns early and
      // result is never answered twice.
      done[0] = true;
      GeolocatorMethodHandler owner = this.owner;
      CopyOnWriteArrayList clients = owner.clientRegistry.clients;
      LocationClient listener = this.listener;
      clients.remove(listener);
      listener.stopPositionUpdates();

      owner.pendingRequests.remove(this.key);
      String code = e.toString();
      String description = e.toDescription();
      result.error(code, description, null);

   }
}
