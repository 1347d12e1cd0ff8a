/*
 * Static helpers that answer or decline the ringing call through TelecomManager, report whether a
 * call is ringing, and list the SDK and permission facts that decide which of these can work. Each
 * helper checks API level and runtime permissions first and returns false or null instead of
 * throwing, logging only the exception class name.
 */
package app.callerid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import kotlin.collections.MapsKt;

import androidx.core.content.ContextCompat;

import java.util.Map;

public final class CallControl {

    @SuppressLint("MissingPermission")
    public static boolean answerCall(Context context) {
        context.getClass();
        boolean canAnswerCall = canAnswerCall(context);
        try {
            // Returns true once acceptRingingCall has been called, whether or not the delayed
            // follow-up below is scheduled; false when permission or TelecomManager is missing or
            // the call throws.
            if (canAnswerCall) {
                TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
                if (telecomManager != null) {
                    telecomManager.acceptRingingCall();
                    Context applicationContext = context.getApplicationContext();
                    applicationContext.getClass();
                    int checkSelfPermission = ContextCompat.checkSelfPermission(applicationContext, "android.permission.READ_PHONE_STATE");
                    boolean hasPhoneState = checkSelfPermission == PackageManager.PERMISSION_GRANTED;
                    if (!hasPhoneState) {
                        return true;
                    }
                    // The follow-up task is queued only when READ_PHONE_STATE is granted, and runs
                    // on the main looper 600 ms after the answer with the application context.
                    new Handler(Looper.getMainLooper()).postDelayed(new tasks.ContextTask(1, applicationContext), 600L);
                    return true;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            Log.w("CallControl", "answer_failed ".concat(e.getClass().getSimpleName()));
            return false;
        }
    }

    /** Needs API 26 or higher plus ANSWER_PHONE_CALLS. */
    public static boolean canAnswerCall(Context context) {
        context.getClass();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        int checkSelfPermission = ContextCompat.checkSelfPermission(context, "android.permission.ANSWER_PHONE_CALLS");
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    public static boolean declineCall(Context context) {
        context.getClass();
        // Declining needs API 28, one level above answering, plus the same ANSWER_PHONE_CALLS
        // permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        int checkSelfPermission = ContextCompat.checkSelfPermission(context, "android.permission.ANSWER_PHONE_CALLS");
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
            if (telecomManager != null) {
                // The result is endCall's own success flag.
                return telecomManager.endCall();
            }
            return false;
        } catch (Exception e) {
            Log.w("CallControl", "decline_failed ".concat(e.getClass().getSimpleName()));
            return false;
        }
    }

    /**
     * Three-way answer: TRUE while ringing, FALSE when the phone reports another state, null when
     * it cannot tell. Without READ_PHONE_STATE, or if the read throws SecurityException, it falls
     * back to the audio mode.
     */
    @SuppressLint("MissingPermission")
    public static Boolean getCallState(Context context) {
        context.getClass();
        int checkSelfPermission = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE");
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            return getCallStateFromAudio(context);
        }
        try {
            TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
            if (telephonyManager == null) {
                return null;
            }
            // Only CALL_STATE_RINGING maps to TRUE; idle and off-hook both give FALSE.
            return Boolean.valueOf(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING);
        } catch (SecurityException e) {
            return getCallStateFromAudio(context);
        }
    }

    /**
     * Infers the state from the audio mode: MODE_RINGTONE gives TRUE, MODE_IN_CALL or
     * MODE_IN_COMMUNICATION give FALSE, and any other mode, such as MODE_NORMAL, gives null.
     */
    public static Boolean getCallStateFromAudio(Context context) {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        if (audioManager == null) {
            return null;
        }
        int mode = audioManager.getMode();
        if (mode != AudioManager.MODE_RINGTONE) {
            return (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION) ? Boolean.FALSE : null;
        }
        return Boolean.TRUE;
    }

    public static Map<String, Object> getDiagnostics(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Touches the shared main-thread handler so it is initialised.
        Handler mainHandler = MainThreadHolder.mainHandler;
        // The two *_supported flags depend on SDK level alone, while the *_granted flags check
        // permissions; on API 27 with every permission granted, decline_supported is still false.
        // overlay_granted is false below API 26 without asking Settings.
        return MapsKt.mapOf(new kotlin.Pair("sdk", Integer.valueOf(sdkInt)), new kotlin.Pair("answer_supported", Boolean.valueOf(sdkInt >= Build.VERSION_CODES.O)), new kotlin.Pair("decline_supported", Boolean.valueOf(sdkInt >= Build.VERSION_CODES.P)), new kotlin.Pair("answer_granted", Boolean.valueOf(canAnswerCall(context))), new kotlin.Pair("phone_state_granted", Boolean.valueOf(ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)), new kotlin.Pair("call_log_granted", Boolean.valueOf(ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED)), new kotlin.Pair("overlay_granted", Boolean.valueOf(sdkInt >= Build.VERSION_CODES.O && Settings.canDrawOverlays(context))));
    }
}
