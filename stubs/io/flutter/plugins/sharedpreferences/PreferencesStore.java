// Stand-in for the shared_preferences plugin's legacy store (a Flutter plugin, not served): the
// "FlutterSharedPreferences" file the Dart side reads and writes.
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.List;

public final class PreferencesStore implements PreferencesApi {
    public final SharedPreferences preferences;

    public PreferencesStore(Context context) {
        preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /** Stores the list as a JSON array (this stand-in's own form); the reply is commit()'s result. */
    public Boolean setStringList(String key, List values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return preferences.edit().putString(key, array.toString()).commit();
    }
}
