package in.co.calrano.calrano_erp_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import i4.k_2;
import i4.l_2;

import java.io.File;

import r.p_2;

import app.callerid.CallControl;
import app.callerid.CallRecordingManager;
import app.callerid.RecordingTask;

import core.c_2;

import t4.t_2;

import u3.e_2;

/**
 * Holds alarm and caller-ID details taken from launch intents until the Dart side asks for them.
 */
public final class MainActivity extends e_2 {

    // Name of the native alarm method channel.
    public final String channelName = "in.co.calrano.calrano_erp_mobile/native_alarms";

    public CallerIdChannel activityResultHandler;

    public String callerIdAction;
    public String callerPhone;
    public Long leadId;
    public Long customerId;

    public CallRecordingManager filePicker;

    public CallLogReader permissionRequest;

    // The last alarm the user tapped.
    public Integer alarmId;
    public String alarmPayload;
    public String alarmAction;

    // Channel used to tell Dart that an alarm was opened.
    public l_2 alarmChannel;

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
            if (dismissId != 0) new p_2(this).a(null, dismissId);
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
        alarmChannel.a("onAlarmOpened",
                t_2.h(
                        new c_2<String, Object>("id", alarmId),
                        new c_2<String, Object>("payload", alarmPayload),
                        new c_2<String, Object>("action", alarmAction)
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
        if (filePicker != null && requestCode == 9912) {
            // A result with no pending callback is dropped. The callback is cleared before the
            // background work so it completes at most once.
            k_2 pending = filePicker.pendingResult;
            if (pending == null) return;
            filePicker.pendingResult = null;
            Uri picked = data != null ? data.getData() : null;
            if (resultCode == RESULT_OK && picked != null) {
                filePicker.executor.execute(
                        new RecordingTask(filePicker, picked, filePicker.pickTimestamp, pending, 0));
                return;
            }
            // A cancelled pick or one with no URI completes with null.
            pending.c(null);
            return;
        }
        // Other request codes go to the caller-ID handler first and reach super only if it
        // declines them.
        if (activityResultHandler != null
                && activityResultHandler.handleActivityResult(requestCode, resultCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        // Call-log permission outcome.
        if (permissionRequest != null
                && requestCode == 9911) {
            // An empty grantResults array, as when the request was interrupted, counts as denied.
            boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permissionRequest.pendingResult != null) permissionRequest.pendingResult.c(granted);
            permissionRequest.pendingResult = null;
            return;
        }
        // Report the refreshed caller-ID status.
        if (activityResultHandler != null
                && requestCode == 7312) {
            // Diagnostics are reported whatever the grant outcome, and the pending callback is
            // always cleared.
            if (activityResultHandler.pendingResult != null) {
                Context applicationContext = activityResultHandler.context.getApplicationContext();
                activityResultHandler.pendingResult.c(CallControl.getDiagnostics(applicationContext));
            }
            activityResultHandler.pendingResult = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onDestroy() {
        // Stop playback and clear the temporary recording files.
        CallRecordingManager fp = filePicker;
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
