// Stand-in for the geolocator plugin's ErrorCodes (a Flutter plugin, not served): the codes used
// here, with a code and a description for each.
package com.baseflow.geolocator.errors;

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
                return "The position could not be read.";
            default:
                return "Location is switched off on this device.";
        }
    }
}
