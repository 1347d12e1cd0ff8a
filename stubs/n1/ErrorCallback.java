// Stand-in for the geolocator plugin's ErrorCallback (a Flutter plugin, not served).
package n1;

public interface ErrorCallback {
    void onError(ErrorCodes errorCode);
}
