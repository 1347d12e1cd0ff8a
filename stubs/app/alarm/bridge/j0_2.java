// Stand-in for the image_picker plugin's class j0_2 (its SourceCamera, a Flutter plugin, not
// served).
package app.alarm.bridge;

public enum j0_2 {
    REAR,
    FRONT
}
