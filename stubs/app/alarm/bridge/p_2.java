// Stand-in for the image_picker plugin's class p_2 (its ImagePickerApi, a Flutter plugin, not
// served). Callers cast it to c0_2, the plugin, so it declares nothing.
package app.alarm.bridge;

public interface p_2 {
}
