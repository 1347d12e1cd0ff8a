/*
 * Routes a one-shot position and two kinds of basic messages through a single class, chosen by
 * kind and target. A position is sent to a MethodChannel Result as a map. Kind 1 messages store an
 * encoded string list in the asynchronous preferences store, and other kinds open a URL through
 * UrlLauncher. Each message reply is a one-item list on success or a three-item error list.
 */
package app.plugin.bridge;

import android.location.Location;
import android.util.Log;

import kotlin.collections.CollectionsKt;


import io.flutter.plugin.common.BasicMessageChannel.Reply;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.List;

import com.baseflow.geolocator.location.LocationMapper;
import com.baseflow.geolocator.location.PositionChangedCallback;

import io.flutter.plugins.sharedpreferences.AsyncPreferencesApi;
import io.flutter.plugins.sharedpreferences.AsyncPreferencesError;
import io.flutter.plugins.sharedpreferences.PreferencesOptions;

import io.flutter.plugins.urllauncher.BrowserSettings;
import io.flutter.plugins.urllauncher.LaunchOptions;
import io.flutter.plugins.urllauncher.LauncherError;
import io.flutter.plugins.urllauncher.UrlLauncher;
import io.flutter.plugins.urllauncher.UrlLauncherApi;

/**
 * target is cast inside each callback. onPositionChanged needs a Result, and onMessage needs an
 * AsyncPreferencesApi for kind 1 and a UrlLauncherApi otherwise.
 */
public final class LocationResultHandler implements PositionChangedCallback, BasicMessageChannel.MessageHandler {
    public final int kind;
    public final Object target;

    public LocationResultHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * A Result may be answered only once, so this callback suits a single position request. A
     * second position delivered here would answer the same Result again.
     */
    @Override
    public void onPositionChanged(Location location) {
        ((Result) target).success(LocationMapper.toHashMap(location));
    }

    @Override
    public void onMessage(Object message, Reply reply) {
        switch (this.kind) {
            case 1: {
                // Kind 1 stores an encoded string list. A void success replies with a list holding
                // null.
                AsyncPreferencesApi callback = (AsyncPreferencesApi) target;
                List param1 = (List) message;
                String key = (String) param1.get(0);
                String value = (String) param1.get(1);
                PreferencesOptions options = (PreferencesOptions) param1.get(2);
                List wrapped;
                try {
                    callback.setEncodedStringList(key, value, options);
                    wrapped = CollectionsKt.listOf((Object) null);
                } catch (Throwable exception) {
                    // An AsyncPreferencesError keeps its own code and details. Other failures
                    // carry their class name, their text, and their cause with a stack trace.
                    wrapped = exception instanceof AsyncPreferencesError ? CollectionsKt.listOf(new Object[]{((AsyncPreferencesError) exception).code,
                            exception.getMessage(), ((AsyncPreferencesError) exception).details})
                            : CollectionsKt.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
                            "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
                }
                reply.reply(wrapped);
                return;
            }
            default: {
                UrlLauncherApi callback = (UrlLauncherApi) target;
                List param1 = (List) message;
                String url = (String) param1.get(0);
                // The flag is unboxed before the try, so a null value throws out of onMessage
                // instead of being wrapped into the reply.
                boolean useWebView = (Boolean) param1.get(1);
                LaunchOptions options = (LaunchOptions) param1.get(2);
                BrowserSettings settings = (BrowserSettings) param1.get(3);
                List wrapped;
                try {
                    // The reply holds whatever launch returns for the URL, the web view flag, the
                    // options and the browser settings, all passed through unchanged.
                    wrapped = CollectionsKt.listOf(((UrlLauncher) callback).launch(url, useWebView, options, settings));
                } catch (Throwable throwable) {
                    if (throwable instanceof LauncherError) {
                        Object[] values = new Object[3];
                        LauncherError error = (LauncherError) throwable;
                        // In the reply, the message comes from the error's own field and the
                        // details are always null.
                        String errorMessage = error.message;
                        values[0] = error.code;
                        values[1] = errorMessage;
                        values[2] = null;
                        wrapped = CollectionsKt.listOf(values);
                    } else {
                        wrapped = CollectionsKt.listOf(new String[]{throwable.getClass().getSimpleName(), throwable.toString(),
                                "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable)});
                    }
                }
                reply.reply(wrapped);
                return;
            }
        }
    }
}
