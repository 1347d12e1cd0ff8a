// Stand-in for the shared_preferences plugin's async API error (a Flutter plugin, not served):
// the error the plugin throws to be answered as a known error, with its code, message and details.
package io.flutter.plugins.sharedpreferences;

public final class AsyncPreferencesError extends RuntimeException {
    public final String code;
    public final Object details;

    public AsyncPreferencesError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
