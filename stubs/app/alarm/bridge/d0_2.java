// Stand-in for the image_picker plugin's class d0_2 (its ImagePickerUtils, a Flutter plugin, not
// served).
package app.alarm.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Arrays;

public final class d0_2 {
    /** The number of items a multi-pick may return: the options' limit, capped by the picker's. */
    public static int a(g_2 options) {
        int max = ActivityResultContracts.PickMultipleVisualMedia.Companion.getMaxItems$activity_release();
        Long limit = options.limit;
        return limit != null && limit < max ? limit.intValue() : max;
    }

    /** CAMERA must be asked for only when the app's manifest declares it. */
    public static boolean b(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains("android.permission.CAMERA");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
