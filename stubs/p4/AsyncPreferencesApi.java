// Stand-in for the shared_preferences plugin's SharedPreferencesAsyncApi (a Flutter plugin, not
// served), on android SharedPreferences. Method names are the ones its callers use.
package p4;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class AsyncPreferencesApi {
    public final Context context;

    public AsyncPreferencesApi(Context context) {
        this.context = context;
    }

    // Without a file name the plugin's own file is used.
    private SharedPreferences preferences(PreferencesOptions options) {
        String name = options != null && options.fileName != null ? options.fileName : "FlutterSharedPreferences";
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Removes the allowed keys (every key when allowList is null); the reply is commit()'s result. */
    public Boolean clearNonce(List allowList, PreferencesOptions options) {
        SharedPreferences prefs = preferences(options);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            if (allowList == null || allowList.contains(key)) editor.remove(key);
        }
        return editor.commit();
    }

    public void setBlockedWithReason(String key, String value, PreferencesOptions options) {
        preferences(options).edit().putString(key, value).apply();
    }

    public void saveDistributionData(String key, String value, PreferencesOptions options) {
        preferences(options).edit().putString(key, value).apply();
    }

    /** The value stored under key, whatever its type; null when there is none. */
    public Object n(String key, PreferencesOptions options) {
        return preferences(options).getAll().get(key);
    }
}
