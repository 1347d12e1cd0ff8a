/*
 * Maps three callback interfaces onto one class, choosing the behaviour from target and, for basic
 * messages, from kind. A failed location task is logged and reported to an ErrorCallback. Kind 2
 * messages store a string list through PreferencesStore, other kinds check whether any activity
 * can open a URL, and method calls are forwarded to CallerIdChannel. Basic-message replies are
 * one-item lists on success and three-item lists on error.
 */
package app.plugin.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import kotlin.collections.CollectionsKt;



import io.flutter.plugin.common.BasicMessageChannel.Reply;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;

import in.co.calrano.calrano_erp_mobile.CallerIdChannel;

import java.io.IOException;
import java.util.List;

import com.baseflow.geolocator.errors.ErrorCallback;
import com.baseflow.geolocator.errors.ErrorCodes;

import org.json.JSONException;

import io.flutter.plugins.sharedpreferences.PreferencesApi;
import io.flutter.plugins.sharedpreferences.PreferencesError;
import io.flutter.plugins.sharedpreferences.PreferencesStore;

import com.google.android.gms.tasks.OnFailureListener;

import io.flutter.plugins.urllauncher.LauncherError;
import io.flutter.plugins.urllauncher.UrlLauncher;
import io.flutter.plugins.urllauncher.UrlLauncherApi;

/**
 * target is cast inside each callback, so it must match the interface the handler was registered
 * for, or the call fails with a ClassCastException.
 */
public final class ChannelTaskHandler implements OnFailureListener, BasicMessageChannel.MessageHandler, MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public ChannelTaskHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onFailure(Exception exception) {
        ErrorCallback sink = (ErrorCallback) target;
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        // The exception is dropped. The error callback only receives the fixed position-error
        // code, and the log line is the only trace of the failure.
        sink.onError(ErrorCodes.errorWhileAcquiringPosition);
    }

    @Override
    public void onMessage(Object message, Reply reply) {
        switch (this.kind) {
            case 2: {
                PreferencesApi callback = (PreferencesApi) target;
                List param1 = (List) message;
                String key = (String) param1.get(0);
                // The values list is passed unchecked to setStringList, and its return value
                // becomes the reply.
                List values = (List) param1.get(1);
                List wrapped;
                try {
                    wrapped = CollectionsKt.listOf(((PreferencesStore) callback).setStringList(key, values));
                } catch (Throwable exception) {
                    wrapped = exception instanceof PreferencesError ? CollectionsKt.listOf(new Object[]{((PreferencesError) exception).code,
                            exception.getMessage(), ((PreferencesError) exception).details})
                            : CollectionsKt.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
                            "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
                }
                reply.reply(wrapped);
                return;
            }
            default: {
                UrlLauncherApi callback = (UrlLauncherApi) target;
                List param1 = (List) message;
                // This is the answer when no activity resolves at all.
                boolean noActivityResult = false;
                String url = (String) param1.get(0);
                List wrapped;
                try {
                    UrlLauncher launcher = (UrlLauncher) callback;
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    // resolveActivity asks the package manager, through the launcher's stored
                    // context, which component a VIEW intent for this URL would start.
                    ComponentName component = intent.resolveActivity(launcher.contextHolder.context.getPackageManager());
                    String shortName;
                    if (component == null) {
                        shortName = null;
                    } else {
                        // toShortString gives the form "{package/class}". A resolved app therefore
                        // replies true, the system fallback component replies false, and no
                        // component at all replies false.
                        shortName = component.toShortString();
                    }
                    // The fallback activity means no real handler exists for the URL
                    wrapped = CollectionsKt.listOf(shortName != null
                            ? !"{com.android.fallback/com.android.fallback.Fallback}".equals(shortName)
                            : noActivityResult);
                } catch (Throwable throwable) {
                    // A LauncherError replies with its code and message, and the details are
                    // always null.
                    if (throwable instanceof LauncherError) {
                        Object[] values = new Object[3];
                        LauncherError error = (LauncherError) throwable;
                        values[0] = error.code;
                        values[1] = error.message;
                        values[2] = null;
                        wrapped = CollectionsKt.listOf(values);
                    } else {
                        // Any other failure replies with its class name, its text, and its cause
                        // with a stack trace.
                        wrapped = CollectionsKt.listOf(new String[]{throwable.getClass().getSimpleName(), throwable.toString(),
                                "Cause: " + throwable.getCause() + ", Stacktrace: " + Log.getStackTraceString(throwable)});
                    }
                }
                reply.reply(wrapped);
                return;
            }
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) throws IOException, JSONException {
        // Every method call goes to CallerIdChannel's static handler, with target as the channel
        // instance. Any IOException or JSONException it throws leaves this method.
        CallerIdChannel.handleMethodCall((CallerIdChannel) target, call, result);
    }
}
