// Stand-in for the geolocator plugin's ErrorCallback (a Flutter plugin, not served).
package com.baseflow.geolocator.errors;

public interface ErrorCallback {
    void onError(ErrorCodes errorCode);
}
