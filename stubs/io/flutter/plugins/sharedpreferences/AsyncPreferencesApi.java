// Stand-in for the shared_preferences plugin's SharedPreferencesAsyncApi (a Flutter plugin, not
// served), on android SharedPreferences. setUp joins the project's handlers to the plugin's
// channels.
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import app.alarm.bridge.AlarmChannelHandler;
import app.plugin.bridge.AudioPlayerHandler;
import app.plugin.bridge.LocationResultHandler;
import app.plugin.bridge.StorageHandler;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AsyncPreferencesApi {
    public final Context context;

    public AsyncPreferencesApi(Context context) {
        this.context = context;
    }

    public static void setUp(BinaryMessenger messenger, AsyncPreferencesApi api) {
        String prefix = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesAsyncApi.";
        new BasicMessageChannel<Object>(messenger, prefix + "setString", AsyncPreferencesApi::decode)
                .setMessageHandler(new StorageHandler(0, api));
        new BasicMessageChannel<Object>(messenger, prefix + "setEncodedStringList", AsyncPreferencesApi::decode)
                .setMessageHandler(new LocationResultHandler(1, api));
        new BasicMessageChannel<Object>(messenger, prefix + "getString", AsyncPreferencesApi::decode)
                .setMessageHandler(new AlarmChannelHandler(3, api));
        new BasicMessageChannel<Object>(messenger, prefix + "clear", AsyncPreferencesApi::decode)
                .setMessageHandler(new AudioPlayerHandler(0, api));
    }

    // Every message ends with the options, sent by the Dart side as a map of their fields.
    private static Object decode(Object message) {
        List<Object> args = new ArrayList<>((List<?>) message);
        Map<?, ?> options = (Map<?, ?>) args.get(args.size() - 1);
        args.set(args.size() - 1, options == null ? null : new PreferencesOptions((String) options.get("fileName")));
        return args;
    }

    // Without a file name the plugin's own file is used.
    private SharedPreferences preferences(PreferencesOptions options) {
        String name = options != null && options.fileName != null ? options.fileName : "FlutterSharedPreferences";
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Removes the allowed keys (every key when allowList is null); the reply is commit()'s result. */
    public Boolean clear(List allowList, PreferencesOptions options) {
        SharedPreferences prefs = preferences(options);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            if (allowList == null || allowList.contains(key)) editor.remove(key);
        }
        return editor.commit();
    }

    public void setEncodedStringList(String key, String value, PreferencesOptions options) {
        preferences(options).edit().putString(key, value).apply();
    }

    public void setString(String key, String value, PreferencesOptions options) {
        preferences(options).edit().putString(key, value).apply();
    }

    /** The value stored under key, whatever its type; null when there is none. */
    public Object getString(String key, PreferencesOptions options) {
        return preferences(options).getAll().get(key);
    }
}
