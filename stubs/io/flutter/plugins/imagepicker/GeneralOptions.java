// Stand-in for the image_picker plugin's GeneralOptions (a Flutter plugin, not served).
package io.flutter.plugins.imagepicker;

public final class GeneralOptions {
    public boolean allowMultiple;
    public boolean usePhotoPicker;
    // Null lets the picker take as many items as it allows.
    public Long limit;
}
