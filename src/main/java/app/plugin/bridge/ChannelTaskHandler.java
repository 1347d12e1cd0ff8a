package app.plugin.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import b5.ReaderUtils;

import com.google.crypto.tink.shaded.protobuf.v0_2;

import d.ErrorSink;

import i4.BinaryReply;
import i4.ChannelSender;
import i4.MessageChannel;
import i4.MethodCall;
import i4.ResultCallback;

import in.co.calrano.calrano_erp_mobile.CallerIdChannel;

import java.io.IOException;
import java.util.List;

import n1.ErrorCodes;

import org.json.JSONException;

import p4.PreferencesApi;
import p4.PreferencesError;
import p4.PreferencesStore;

import q2.OnFailureListener;

import q4.LauncherError;
import q4.UrlLauncher;
import q4.UrlLauncherApi;

import t4.Lists;

/**
 * kind selects the onMessage branch, and target must be the type that branch casts to.
 */
public final class ChannelTaskHandler implements OnFailureListener, MessageChannel.MessageHandler, ChannelSender.MethodCallHandler {
    public final int kind;
    public final Object target;

    public ChannelTaskHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onFailure(Exception exception) {
        // A failure to read the last known location is reported as an error while acquiring
        // position.
        ErrorSink sink = (ErrorSink) target;
        Log.e("Geolocator", "Error trying to get last the last known GPS location");
        sink.report(ErrorCodes.errorWhileAcquiringPosition);
    }

    @Override
    public void onMessage(Object message, BinaryReply reply) {
        switch (this.kind) {
            case 2: {
                PreferencesApi callback = (PreferencesApi) target;
                List param1 = (List) message;
                String key = (String) param1.get(0);
                List values = (List) param1.get(1);
                List wrapped;
                try {
                    // The reply holds the value returned by setStringList.
                    wrapped = ReaderUtils.listOfOne(((PreferencesStore) callback).setStringList(key, values));
                } catch (Throwable exception) {
                    wrapped = exception instanceof PreferencesError ? Lists.listOf(new Object[]{null, null, null})
                            : Lists.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
                            v0_2.b("Cause: ", exception.getCause(), ", Stacktrace: ", Log.getStackTraceString(exception))});
                }
                reply.reply(wrapped);
                return;
            }
            default: {
                // The default kind only checks whether some activity can open the url. Nothing is
                // launched.
                UrlLauncherApi callback = (UrlLauncherApi) target;
                List param1 = (List) message;
                // If no activity resolves, the reply is false.
                boolean noActivityResult = false;
                String url = (String) param1.get(0);
                List wrapped;
                try {
                    UrlLauncher launcher = (UrlLauncher) callback;
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    ComponentName component = intent.resolveActivity(((Context) launcher.contextHolder.context).getPackageManager());
                    String shortName;
                    if (component == null) {
                        shortName = null;
                    } else {
                        shortName = component.toShortString();
                    }
                    // The fallback activity means no real handler exists for the URL
                    wrapped = ReaderUtils.listOfOne(shortName != null
                            ? !"{com.android.fallback/com.android.fallback.Fallback}".equals(shortName)
                            : noActivityResult);
                } catch (Throwable throwable) {
                    // A LauncherError keeps its own code and message, with null details.
                    if (throwable instanceof LauncherError) {
                        Object[] values = new Object[3];
                        LauncherError error = (LauncherError) throwable;
                        values[0] = error.code;
                        values[1] = error.message;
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

    @Override
    public void onMethodCall(MethodCall call, ChannelSender.Result result) throws IOException, JSONException {
        // Every method call on this channel goes to CallerIdChannel.handleMethodCall.
        CallerIdChannel.handleMethodCall((CallerIdChannel) target, call, (ResultCallback) result);
    }
}
