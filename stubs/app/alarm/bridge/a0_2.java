// Stand-in for the image_picker plugin's class a0_2 (its ImagePickerDelegate, a Flutter plugin,
// not served): holds the one pending pick and launches the camera.
package app.alarm.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

public final class a0_2 {
    public Activity f;
    // The camera the next capture uses.
    public c_2 m = c_2.REAR;
    // Asks for permissions on behalf of the activity; null when there is none.
    public PermissionManager i;

    // The pick waiting for its result, and its video options.
    public m_2 pendingResult;
    public m0_2 pendingVideoOptions;

    /** Takes the call as the pending one; false when another is still pending. */
    public synchronized boolean j(Object imageOptions, m0_2 videoOptions, m_2 result) {
        if (pendingResult != null) return false;
        pendingResult = result;
        pendingVideoOptions = videoOptions;
        return true;
    }

    public static void a(m_2 result) {
        result.error(new f_2("already_active", "Another pick is still waiting for its result."));
    }

    /** Starts the camera app to record a video (request code 2353). */
    public void i() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (pendingVideoOptions != null && pendingVideoOptions.maxDurationSeconds != null) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, pendingVideoOptions.maxDurationSeconds.intValue());
        }
        if (m == c_2.FRONT) {
            // LENS_FACING_FRONT, and the newer flag some camera apps read instead.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        try {
            f.startActivityForResult(intent, 2353);
        } catch (ActivityNotFoundException e) {
            m_2 result = pendingResult;
            pendingResult = null;
            pendingVideoOptions = null;
            if (result != null) result.error(new f_2("no_available_camera", "No camera app can record the video."));
        }
    }

    public enum c_2 {
        REAR,
        FRONT
    }

    /** The activity that permission requests are made for. */
    public static final class PermissionManager {
        public final Activity val$a;

        public PermissionManager(Activity activity) {
            this.val$a = activity;
        }
    }
}
