// Stand-in for the image_picker plugin's class k0_2 (its SourceSpecification, a Flutter plugin,
// not served): where to pick from.
package app.alarm.bridge;

public final class k0_2 {
    public SourceType a;
    // Null keeps the delegate's current camera.
    public j0_2 b;

    public enum SourceType {
        CAMERA,
        GALLERY
    }
}
