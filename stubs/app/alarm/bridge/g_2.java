// Stand-in for the image_picker plugin's class g_2 (its GeneralOptions, a Flutter plugin, not
// served).
package app.alarm.bridge;

public final class g_2 {
    // allowMultiple
    public boolean a;
    // usePhotoPicker
    public boolean b;
    // Null lets the picker take as many items as it allows.
    public Long limit;
}
