// Stand-in for the image_picker plugin's ImagePickerDelegate (a Flutter plugin, not served): holds
// the one pending pick and launches the camera.
package io.flutter.plugins.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

public final class ImagePickerDelegate {
    public Activity activity;
    // The camera the next capture uses.
    public CameraDevice cameraDevice = CameraDevice.REAR;
    // Asks for permissions on behalf of the activity; null when there is none.
    public PermissionManager permissionManager;

    // The pick waiting for its result, and its video options.
    public PickResult pendingResult;
    public VideoSelectionOptions pendingVideoOptions;

    /** Takes the call as the pending one; false when another is still pending. */
    public synchronized boolean setPendingMethodCallAndResult(Object imageOptions, VideoSelectionOptions videoOptions, PickResult result) {
        if (pendingResult != null) return false;
        pendingResult = result;
        pendingVideoOptions = videoOptions;
        return true;
    }

    public static void finishWithAlreadyActiveError(PickResult result) {
        result.error(new FlutterError("already_active", "Another pick is still waiting for its result."));
    }

    /** Starts the camera app to record a video (request code 2353). */
    public void launchTakeVideoWithCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (pendingVideoOptions != null && pendingVideoOptions.maxDurationSeconds != null) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, pendingVideoOptions.maxDurationSeconds.intValue());
        }
        if (cameraDevice == CameraDevice.FRONT) {
            // LENS_FACING_FRONT, and the newer flag some camera apps read instead.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        try {
            activity.startActivityForResult(intent, 2353);
        } catch (ActivityNotFoundException e) {
            PickResult result = pendingResult;
            pendingResult = null;
            pendingVideoOptions = null;
            if (result != null) result.error(new FlutterError("no_available_camera", "No camera app can record the video."));
        }
    }

    public enum CameraDevice {
        REAR,
        FRONT
    }

    /** The activity that permission requests are made for. */
    public static final class PermissionManager {
        public final Activity activity;

        public PermissionManager(Activity activity) {
            this.activity = activity;
        }
    }
}
