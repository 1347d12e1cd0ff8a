// Stand-in for the image_picker plugin's ImagePickerPlugin (a Flutter plugin, not served): holds
// the state of the attached activity.
package io.flutter.plugins.imagepicker;

import android.app.Activity;

public final class ImagePickerPlugin implements ImagePickerApi {
    // Null while no activity is attached.
    public ActivityState activityState;

    /** Attaches the plugin to the activity: a delegate that picks, and asks permissions, for it. */
    public void onAttachedToActivity(Activity activity) {
        ImagePickerDelegate delegate = new ImagePickerDelegate();
        delegate.activity = activity;
        delegate.permissionManager = new ImagePickerDelegate.PermissionManager(activity);
        activityState = new ActivityState();
        activityState.activity = activity;
        activityState.delegate = delegate;
    }

    /** The attached activity and the delegate that picks for it. */
    public static final class ActivityState {
        public Activity activity;
        public ImagePickerDelegate delegate;
    }
}
