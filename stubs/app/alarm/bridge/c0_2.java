// Stand-in for the image_picker plugin's class c0_2 (the plugin itself, a Flutter plugin, not
// served): holds the state of the attached activity.
package app.alarm.bridge;

import android.app.Activity;

public final class c0_2 implements p_2 {
    // Null while no activity is attached.
    public a_2 f;

    /** Attaches the plugin to the activity: a delegate that picks, and asks permissions, for it. */
    public void onAttachedToActivity(Activity activity) {
        a0_2 delegate = new a0_2();
        delegate.f = activity;
        delegate.i = new a0_2.PermissionManager(activity);
        f = new a_2();
        f.b = activity;
        f.c = delegate;
    }

    /** The attached activity (b) and the delegate that picks for it (c). */
    public static final class a_2 {
        public Activity b;
        public a0_2 c;
    }
}
