// Stand-in for the shared_preferences plugin's SharedPreferencesPigeonOptions (a Flutter plugin,
// not served): which preferences file an async call works on.
package io.flutter.plugins.sharedpreferences;

public final class PreferencesOptions {
    public final String fileName;

    public PreferencesOptions(String fileName) {
        this.fileName = fileName;
    }
}
