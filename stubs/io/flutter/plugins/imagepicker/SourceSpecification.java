// Stand-in for the image_picker plugin's SourceSpecification (a Flutter plugin, not served): where
// to pick from.
package io.flutter.plugins.imagepicker;

public final class SourceSpecification {
    public SourceType type;
    // Null keeps the delegate's current camera.
    public SourceCamera camera;

    public enum SourceType {
        CAMERA,
        GALLERY
    }
}
