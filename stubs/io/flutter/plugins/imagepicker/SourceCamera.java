// Stand-in for the image_picker plugin's SourceCamera (a Flutter plugin, not served).
package io.flutter.plugins.imagepicker;

public enum SourceCamera {
    REAR,
    FRONT
}
