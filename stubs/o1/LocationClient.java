// Stand-in for the geolocator plugin's LocationClient (a Flutter plugin, not served).
package o1;

public interface LocationClient {
    void stopPositionUpdates();
}
