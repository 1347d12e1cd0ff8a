// Stand-in for the image_picker plugin's ImagePickerUtils (a Flutter plugin, not served).
package io.flutter.plugins.imagepicker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Arrays;

public final class ImagePickerUtils {
    /** The number of items a multi-pick may return: the options' limit, capped by the picker's. */
    public static int getLimitFromOption(GeneralOptions options) {
        int max = ActivityResultContracts.PickMultipleVisualMedia.Companion.getMaxItems$activity_release();
        Long limit = options.limit;
        return limit != null && limit < max ? limit.intValue() : max;
    }

    /** CAMERA must be asked for only when the app's manifest declares it. */
    public static boolean needRequestCameraPermission(Context context) {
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
