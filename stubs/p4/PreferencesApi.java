// Stand-in for the shared_preferences plugin's legacy SharedPreferencesApi (a Flutter plugin, not
// served). Callers cast it to PreferencesStore, its one implementation, so it declares nothing.
package p4;

public interface PreferencesApi {
}
