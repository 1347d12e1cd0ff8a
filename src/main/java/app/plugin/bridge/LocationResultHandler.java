package app.plugin.bridge;

import android.location.Location;
import android.util.Log;

import b5.ReaderUtils;

import com.google.crypto.tink.shaded.protobuf.v0_2;

import i4.BinaryReply;
import i4.MessageChannel;
import i4.ResultCallback;

import java.util.List;

import o1.LocationMapper;
import o1.PositionChangedCallback;

import p4.AsyncPreferencesApi;
import p4.AsyncPreferencesError;
import p4.PreferencesOptions;

import q4.BrowserSettings;
import q4.LaunchOptions;
import q4.LauncherError;
import q4.UrlLauncher;
import q4.UrlLauncherApi;

import t4.Lists;

/**
 * kind selects the onMessage branch, and target is cast to the type that branch expects.
 */
public final class LocationResultHandler implements PositionChangedCallback, MessageChannel.MessageHandler {
    public final int kind;
    public final Object target;

    public LocationResultHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onPositionChanged(Location location) {
        ((ResultCallback) target).success(LocationMapper.toHashMap(location));
    }

    @Override
    public void onMessage(Object message, BinaryReply reply) {
        switch (this.kind) {
            case 1: {
                // Kind 1 stores a blocked reason. A void success replies with a list holding null.
                AsyncPreferencesApi callback = (AsyncPreferencesApi) target;
                List param1 = (List) message;
                String keyId = (String) param1.get(0);
                String blockedReason = (String) param1.get(1);
                PreferencesOptions options = (PreferencesOptions) param1.get(2);
                List wrapped;
                try {
                    callback.setBlockedWithReason(keyId, blockedReason, options);
                    wrapped = ReaderUtils.listOfOne(null);
                } catch (Throwable exception) {
                    wrapped = exception instanceof AsyncPreferencesError ? Lists.listOf(new Object[]{null, null, null})
                            : Lists.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
                            v0_2.b("Cause: ", exception.getCause(), ", Stacktrace: ", Log.getStackTraceString(exception))});
                }
                reply.reply(wrapped);
                return;
            }
            default: {
                UrlLauncherApi callback = (UrlLauncherApi) target;
                List param1 = (List) message;
                String url = (String) param1.get(0);
                // useWebView must be non-null because unboxing happens before the try.
                boolean useWebView = (Boolean) param1.get(1);
                LaunchOptions options = (LaunchOptions) param1.get(2);
                BrowserSettings settings = (BrowserSettings) param1.get(3);
                List wrapped;
                try {
                    // The reply holds the value that launch returns.
                    wrapped = ReaderUtils.listOfOne(((UrlLauncher) callback).launch(url, useWebView, options, settings));
                } catch (Throwable throwable) {
                    // A LauncherError keeps its own code and message, with null details. Other
                    // failures reply with the class name, the text and the details.
                    if (throwable instanceof LauncherError) {
                        Object[] values = new Object[3];
                        LauncherError error = (LauncherError) throwable;
                        String errorMessage = error.message;
                        values[0] = error.code;
                        values[1] = errorMessage;
                        values[2] = null;
                        wrapped = Lists.listOf(values);
                    } else {
                        wrapped = Lists.listOf(new String[]{throwable.getClass().getSimpleName(), throwable.toString(),
                                v0_2.b("Cause: ", throwable.getCause(), ", Stacktrace: ", Log.getStackTraceString(throwable))});
                    }
                }
                reply.reply(wrapped);
                return;
            }
        }
    }
}
