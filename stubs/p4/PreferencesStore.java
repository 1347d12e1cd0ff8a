// Stand-in for the shared_preferences plugin's legacy store (a Flutter plugin, not served): the
// "FlutterSharedPreferences" file the Dart side reads and writes.
package p4;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PreferencesStore implements PreferencesApi {
    // The plugin's marker for a list stored as a string.
    public static final String LIST_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu";

    public final SharedPreferences preferences;

    public PreferencesStore(Context context) {
        preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /** Stores the list as the prefix and its serialized, Base64 form; the reply is commit()'s result. */
    public Boolean setStringList(String key, List values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(values));
        }
        String encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        return preferences.edit().putString(key, LIST_PREFIX + encoded).commit();
    }
}
