package in.co.calrano.calrano_erp_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import androidx.core.app.NotificationManagerCompat;

import app.alarm.bridge.AlarmChannelHandler;
import app.callerid.CallControl;
import app.callerid.CallRecordingManager;
import app.callerid.DispatchTask2;
import app.plugin.bridge.AudioPlayerHandler;
import app.plugin.bridge.ChannelTaskHandler;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Holds alarm and caller-ID details taken from launch intents until the Dart side asks for them.
 */
public final class MainActivity extends FlutterActivity {

    // Name of the native alarm method channel.
    public final String channelName = "in.co.calrano.calrano_erp_mobile/native_alarms";

    public CallerIdChannel callerIdChannel;

    public String callerIdAction;
    public String callerPhone;
    public Long leadId;
    public Long customerId;

    public CallRecordingManager recordingManager;

    public CallLogReader callLogReader;

    // The last alarm the user tapped.
    public Integer alarmId;
    public String alarmPayload;
    public String alarmAction;

    // Channel used to tell Dart that an alarm was opened.
    public MethodChannel alarmChannel;

    /** Joins each method channel to its handler; the host calls this from onCreate. */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        alarmChannel = new MethodChannel(messenger, channelName);
        alarmChannel.setMethodCallHandler(new AlarmChannelHandler(0, this));
        callerIdChannel = new CallerIdChannel(this);
        new MethodChannel(messenger, "in.co.calrano.calrano_erp_mobile/caller_id")
                .setMethodCallHandler(new ChannelTaskHandler(0, callerIdChannel));
        recordingManager = new CallRecordingManager(this);
        new MethodChannel(messenger, "in.co.calrano.calrano_erp_mobile/call_recording")
                .setMethodCallHandler(new AudioPlayerHandler(0, recordingManager));
        callLogReader = new CallLogReader(this);
        new MethodChannel(messenger, "in.co.calrano.calrano_erp_mobile/call_log")
                .setMethodCallHandler(callLogReader);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras(getIntent());
    }

    public final void readIntentExtras(Intent intent) {
        if (intent == null) return;
        // Alarm fields are overwritten only by intents carrying alarm extras; other intents keep
        // the last alarm.
        if (intent.hasExtra("alarm_payload")
                || intent.hasExtra("alarm_id")) {
            // alarmId is null when the extra is absent, and -1 when it is present but cannot be
            // read as an int.
            alarmId = intent.hasExtra("alarm_id")
                    ? intent.getIntExtra("alarm_id", -1) : null;
            alarmPayload = intent.getStringExtra("alarm_payload");
            alarmAction = intent.getStringExtra("alarm_action");
        }
        if (intent.hasExtra("caller_id_action")) {
            callerIdAction = intent.getStringExtra("caller_id_action");
            callerPhone = intent.getStringExtra("phone");
            long leadIdValue = intent.getLongExtra("lead_id", 0L);
            // Ids of 0 or below are stored as null.
            leadId = leadIdValue > 0 ? leadIdValue : null;
            long customerIdValue = intent.getLongExtra("customer_id", 0L);
            customerId = customerIdValue > 0 ? customerIdValue : null;
            // An id of 0 means there is no notification to dismiss.
            int dismissId = intent.getIntExtra("dismiss_notification_id", 0);
            if (dismissId != 0) NotificationManagerCompat.from(this).cancel(null, dismissId);
            // Removing the action extra keeps a later read of the same intent from handling the
            // action again.
            intent.removeExtra("caller_id_action");
        }
    }

    /** Tell Dart which alarm opened the app. */
    public final void sendAlarmOpened() {
        // Nothing is sent until both a payload and the channel exist. onCreate does not send; only
        // onNewIntent does.
        if (alarmPayload == null || alarmChannel == null) return;
        alarmChannel.invokeMethod("onAlarmOpened",
                MapsKt.mapOf(
                        new Pair<String, Object>("id", alarmId),
                        new Pair<String, Object>("payload", alarmPayload),
                        new Pair<String, Object>("action", alarmAction)
                ),
                null);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        readIntentExtras(intent);
        sendAlarmOpened();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Call-recording file pick.
        if (recordingManager != null && requestCode == 9912) {
            // A result with no pending callback is dropped. The callback is cleared before the
            // background work so it completes at most once.
            MethodChannel.Result pending = recordingManager.pendingPickResult;
            if (pending == null) return;
            recordingManager.pendingPickResult = null;
            Uri picked = data != null ? data.getData() : null;
            if (resultCode == RESULT_OK && picked != null) {
                recordingManager.executor.execute(
                        new DispatchTask2(recordingManager, picked, recordingManager.maxBytes, pending, 0));
                return;
            }
            // A cancelled pick or one with no URI completes with null.
            pending.success(null);
            return;
        }
        // Other request codes go to the caller-ID handler first and reach super only if it
        // declines them.
        if (callerIdChannel != null
                && callerIdChannel.onCallScreeningResult(requestCode, resultCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        // Call-log permission outcome.
        if (callLogReader != null
                && requestCode == 9911) {
            // An empty grantResults array, as when the request was interrupted, counts as denied.
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (callLogReader.pendingPermissionResult != null) callLogReader.pendingPermissionResult.success(granted);
            callLogReader.pendingPermissionResult = null;
            return;
        }
        // Report the refreshed caller-ID status.
        if (callerIdChannel != null
                && requestCode == 7312) {
            // Diagnostics are reported whatever the grant outcome, and the pending callback is
            // always cleared.
            if (callerIdChannel.pendingRuntimePermissionResult != null) {
                Context applicationContext = callerIdChannel.activity.getApplicationContext();
                callerIdChannel.pendingRuntimePermissionResult.success(CallControl.getDiagnostics(applicationContext));
            }
            callerIdChannel.pendingRuntimePermissionResult = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onDestroy() {
        // Stop playback and clear the temporary recording files.
        CallRecordingManager fp = recordingManager;
        if (fp != null) {
            fp.stopPlayback();
            // listFiles returns null when the directory is missing; failed deletes are ignored.
            File cacheDir = fp.recordingDir();
            File[] left = cacheDir.listFiles();
            if (left != null) for (File f : left) f.delete();
        }
        super.onDestroy();
    }
}
