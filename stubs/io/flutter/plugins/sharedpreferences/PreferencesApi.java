// Stand-in for the shared_preferences plugin's legacy SharedPreferencesApi (a Flutter plugin, not
// served). Callers cast it to PreferencesStore, its one implementation, so it declares nothing but
// setUp, which joins the project's handlers to the plugin's channels.
package io.flutter.plugins.sharedpreferences;

import app.alarm.bridge.AlarmChannelHandler;
import app.plugin.bridge.AudioPlayerHandler;
import app.plugin.bridge.ChannelTaskHandler;
import app.plugin.bridge.StorageHandler;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

public interface PreferencesApi {
    static void setUp(BinaryMessenger messenger, PreferencesApi api) {
        String prefix = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.";
        // These messages carry only plain values, so nothing is decoded.
        new BasicMessageChannel<Object>(messenger, prefix + "setBool", message -> message)
                .setMessageHandler(new AlarmChannelHandler(1, api));
        new BasicMessageChannel<Object>(messenger, prefix + "setString", message -> message)
                .setMessageHandler(new StorageHandler(2, api));
        new BasicMessageChannel<Object>(messenger, prefix + "setDouble", message -> message)
                .setMessageHandler(new AudioPlayerHandler(2, api));
        new BasicMessageChannel<Object>(messenger, prefix + "setStringList", message -> message)
                .setMessageHandler(new ChannelTaskHandler(2, api));
    }
}
