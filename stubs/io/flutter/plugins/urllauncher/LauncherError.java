// Stand-in for the url_launcher plugin's FlutterError (a Flutter plugin, not served): an error
// answered with its own code and message.
package io.flutter.plugins.urllauncher;

public final class LauncherError extends RuntimeException {
    public final String code;
    public final String message;

    public LauncherError(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
