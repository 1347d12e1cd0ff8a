// Stand-in for the image_picker plugin's class m0_2 (its VideoSelectionOptions, a Flutter plugin,
// not served).
package app.alarm.bridge;

public final class m0_2 {
    // Null leaves the recording length to the camera app.
    public Long maxDurationSeconds;
}
