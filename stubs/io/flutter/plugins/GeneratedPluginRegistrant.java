// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that Flutter's tool writes: attaches
// the plugin stand-ins to the engine and, as the engine does once the activity is attached, to the
// activity. Each plugin joins the project's handlers to its own channels.
package io.flutter.plugins;

import android.app.Activity;
import android.content.Context;

import app.plugin.bridge.ServiceStatusStreamHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugins.imagepicker.ImagePickerApi;
import io.flutter.plugins.imagepicker.ImagePickerPlugin;

import io.flutter.plugins.sharedpreferences.AsyncPreferencesApi;
import io.flutter.plugins.sharedpreferences.PreferencesApi;
import io.flutter.plugins.sharedpreferences.PreferencesStore;

import io.flutter.plugins.urllauncher.UrlLauncher;
import io.flutter.plugins.urllauncher.UrlLauncherApi;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine, Activity activity) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        Context context = activity.getApplicationContext();
        // shared_preferences
        PreferencesApi.setUp(messenger, new PreferencesStore(context));
        AsyncPreferencesApi.setUp(messenger, new AsyncPreferencesApi(context));
        // url_launcher, with the activity it starts links from
        UrlLauncherApi.setUp(messenger, new UrlLauncher(activity));
        // image_picker
        ImagePickerPlugin imagePicker = new ImagePickerPlugin();
        ImagePickerApi.setUp(messenger, imagePicker);
        imagePicker.onAttachedToActivity(activity);
        // geolocator's location service status stream
        ServiceStatusStreamHandler serviceStatus = new ServiceStatusStreamHandler();
        serviceStatus.channel = new EventChannel(messenger, "flutter.baseflow.com/geolocator_service_updates_android");
        serviceStatus.channel.setStreamHandler(serviceStatus);
        serviceStatus.context = context;
    }
}
