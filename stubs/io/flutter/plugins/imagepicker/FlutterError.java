// Stand-in for the image_picker plugin's FlutterError (a Flutter plugin, not served): an error
// answered to the Dart side as code and message.
package io.flutter.plugins.imagepicker;

public final class FlutterError extends RuntimeException {
    public final String code;

    public FlutterError(String code, String message) {
        super(message);
        this.code = code;
    }
}
