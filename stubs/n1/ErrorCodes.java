// Stand-in for the geolocator plugin's ErrorCodes (a Flutter plugin, not served): the codes used
// here, with the plugin's code and description for each.
package n1;

public enum ErrorCodes {
    errorWhileAcquiringPosition,
    locationServicesDisabled;

    @Override
    public String toString() {
        switch (this) {
            case errorWhileAcquiringPosition:
                return "ERROR_WHILE_ACQUIRING_POSITION";
            default:
                return "LOCATION_SERVICES_DISABLED";
        }
    }

    public String toDescription() {
        switch (this) {
            case errorWhileAcquiringPosition:
                return "An unexpected error occurred while trying to acquire the device's position.";
            default:
                return "Location services are disabled. To receive location updates the location services should be enabled.";
        }
    }
}
