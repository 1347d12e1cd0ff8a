/*
 * Combines a location-task success hook, a stream error hook and two preference message handlers,
 * selected by target and kind. A successful task starts position updates on the
 * FusedLocationClient with its own options, and errors are pushed to an event sink. Kind 2
 * messages write a string synchronously with commit, and other kinds write a string through the
 * asynchronous API. Both message kinds reply with a one-item list or a three-item error list.
 */
package app.plugin.bridge;

import android.util.Log;

import kotlin.collections.CollectionsKt;

import io.flutter.plugin.common.BasicMessageChannel.Reply;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import com.baseflow.geolocator.errors.ErrorCallback;
import com.baseflow.geolocator.errors.ErrorCodes;

import com.baseflow.geolocator.location.FusedLocationClient;

import io.flutter.plugins.sharedpreferences.AsyncPreferencesApi;
import io.flutter.plugins.sharedpreferences.AsyncPreferencesError;
import io.flutter.plugins.sharedpreferences.PreferencesApi;
import io.flutter.plugins.sharedpreferences.PreferencesError;
import io.flutter.plugins.sharedpreferences.PreferencesOptions;
import io.flutter.plugins.sharedpreferences.PreferencesStore;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * target must match the callback being used: a FusedLocationClient, an EventSink, a PreferencesApi
 * or an AsyncPreferencesApi.
 */
public final class StorageHandler implements ErrorCallback, OnSuccessListener, BasicMessageChannel.MessageHandler {
    public final int kind;
    public final Object target;

    public StorageHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSuccess(Object object) {
        // The task's own result is ignored. Reaching success is only the signal to start updates
        // with the options the client already holds.
        FusedLocationClient client = (FusedLocationClient) target;
        client.requestPositionUpdates(client.locationOptions);
    }

    @Override
    public void onError(ErrorCodes error) {
        EventChannel.EventSink sink = (EventChannel.EventSink) target;
        // Errors reach the stream as an error event with a code and a description, and no details.
        sink.error(error.toString(), error.toDescription(), null);
    }

    @Override
    public void onMessage(Object message, Reply reply) {
        switch (this.kind) {
            case 2: {
                PreferencesApi callback = (PreferencesApi) target;
                List param1 = (List) message;
                String fieldName = (String) param1.get(0);
                String stringValue = (String) param1.get(1);
                List wrapped;
                try {
                    // commit writes synchronously, and its boolean becomes the reply: false when
                    // the write did not reach storage.
                    wrapped = CollectionsKt.listOf(((PreferencesStore) callback).preferences.edit()
                            .putString(fieldName, stringValue).commit());
                } catch (Throwable exception) {
                    // Known preference errors reply with their code, message and details. Other
                    // failures reply with the class name, the text and the details.
                    wrapped = exception instanceof PreferencesError ? CollectionsKt.listOf(new Object[]{((PreferencesError) exception).code,
                            exception.getMessage(), ((PreferencesError) exception).details})
                            : CollectionsKt.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
                            "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
                }
                reply.reply(wrapped);
                return;
            }
            default: {
                AsyncPreferencesApi callback = (AsyncPreferencesApi) target;
                List param1 = (List) message;
                String key = (String) param1.get(0);
                String content = (String) param1.get(1);
                PreferencesOptions options = (PreferencesOptions) param1.get(2);
                List wrapped;
                try {
                    // setString returns nothing, so success replies with a list holding null.
                    callback.setString(key, content, options);
                    wrapped = CollectionsKt.listOf((Object) null);
                } catch (Throwable exception) {
                    // An AsyncPreferencesError replies with its code, message and details.
                    // Anything else replies with its class name, its text, and its cause with a
                    // stack trace.
                    wrapped = exception instanceof AsyncPreferencesError ? CollectionsKt.listOf(new Object[]{((AsyncPreferencesError) exception).code,
                            exception.getMessage(), ((AsyncPreferencesError) exception).details})
                            : CollectionsKt.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
                            "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
                }
                reply.reply(wrapped);
                return;
            }
        }
    }
}
