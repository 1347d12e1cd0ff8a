// Stand-in for the image_picker plugin's VideoSelectionOptions (a Flutter plugin, not served).
package io.flutter.plugins.imagepicker;

public final class VideoSelectionOptions {
    // Null leaves the recording length to the camera app.
    public Long maxDurationSeconds;
}
