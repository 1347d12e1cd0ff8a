// Stand-in for the image_picker plugin's class p_2 (its ImagePickerApi, a Flutter plugin, not
// served). Callers cast it to c0_2, the plugin, so it declares nothing but setUp, which joins the
// project's handler to the plugin's video pick channel.
package app.alarm.bridge;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Map;

public interface p_2 {
    static void setUp(BinaryMessenger messenger, p_2 api) {
        // The source, video and general options come as maps of their fields, enums as their index.
        new BasicMessageChannel<Object>(messenger, "dev.flutter.pigeon.image_picker_android.ImagePickerApi.pickVideos",
                message -> {
                    List<?> args = (List<?>) message;
                    Map<?, ?> from = (Map<?, ?>) args.get(0);
                    k0_2 source = new k0_2();
                    source.a = k0_2.SourceType.values()[(Integer) from.get("type")];
                    source.b = from.get("camera") == null ? null : j0_2.values()[(Integer) from.get("camera")];
                    Map<?, ?> video = (Map<?, ?>) args.get(1);
                    m0_2 options = new m0_2();
                    options.maxDurationSeconds = video.get("maxDurationSeconds") == null ? null
                            : ((Number) video.get("maxDurationSeconds")).longValue();
                    Map<?, ?> general = (Map<?, ?>) args.get(2);
                    g_2 generalOptions = new g_2();
                    generalOptions.a = (Boolean) general.get("allowMultiple");
                    generalOptions.b = (Boolean) general.get("usePhotoPicker");
                    generalOptions.limit = general.get("limit") == null ? null : ((Number) general.get("limit")).longValue();
                    return List.of(source, options, generalOptions);
                }).setMessageHandler(new AlarmChannelHandler(0, api));
    }
}
