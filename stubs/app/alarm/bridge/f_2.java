// Stand-in for the image_picker plugin's class f_2 (its FlutterError, a Flutter plugin, not
// served): an error answered to the Dart side as code and message.
package app.alarm.bridge;

public final class f_2 extends RuntimeException {
    public final String code;

    public f_2(String code, String message) {
        super(message);
        this.code = code;
    }
}
