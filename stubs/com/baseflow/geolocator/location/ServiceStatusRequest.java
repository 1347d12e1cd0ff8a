// Stand-in for the geolocator plugin's pending "is location service enabled" request (a Flutter
// plugin, not served): the result the settings check answers.
package com.baseflow.geolocator.location;

import io.flutter.plugin.common.MethodChannel;

public final class ServiceStatusRequest {
    public final MethodChannel.Result result;

    public ServiceStatusRequest(MethodChannel.Result result) {
        this.result = result;
    }
}
