// Stand-in for the shared_preferences plugin's async API error (a Flutter plugin, not served):
// the error the plugin throws to be answered as a known error.
package p4;

public final class AsyncPreferencesError extends RuntimeException {
}
