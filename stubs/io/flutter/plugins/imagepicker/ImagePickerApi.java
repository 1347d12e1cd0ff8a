// Stand-in for the image_picker plugin's ImagePickerApi (a Flutter plugin, not served). Callers
// cast it to ImagePickerPlugin, so it declares nothing but setUp, which joins the project's handler
// to the plugin's video pick channel.
package io.flutter.plugins.imagepicker;

import app.alarm.bridge.AlarmChannelHandler;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Map;

public interface ImagePickerApi {
    static void setUp(BinaryMessenger messenger, ImagePickerApi api) {
        // The source, video and general options come as maps of their fields, enums as their index.
        new BasicMessageChannel<Object>(messenger, "dev.flutter.pigeon.image_picker_android.ImagePickerApi.pickVideos",
                message -> {
                    List<?> args = (List<?>) message;
                    Map<?, ?> from = (Map<?, ?>) args.get(0);
                    SourceSpecification source = new SourceSpecification();
                    source.type = SourceSpecification.SourceType.values()[(Integer) from.get("type")];
                    source.camera = from.get("camera") == null ? null : SourceCamera.values()[(Integer) from.get("camera")];
                    Map<?, ?> video = (Map<?, ?>) args.get(1);
                    VideoSelectionOptions options = new VideoSelectionOptions();
                    options.maxDurationSeconds = video.get("maxDurationSeconds") == null ? null
                            : ((Number) video.get("maxDurationSeconds")).longValue();
                    Map<?, ?> general = (Map<?, ?>) args.get(2);
                    GeneralOptions generalOptions = new GeneralOptions();
                    generalOptions.allowMultiple = (Boolean) general.get("allowMultiple");
                    generalOptions.usePhotoPicker = (Boolean) general.get("usePhotoPicker");
                    generalOptions.limit = general.get("limit") == null ? null : ((Number) general.get("limit")).longValue();
                    return List.of(source, options, generalOptions);
                }).setMessageHandler(new AlarmChannelHandler(0, api));
    }
}
