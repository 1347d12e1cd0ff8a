// Stand-in for the url_launcher plugin's UrlLauncherApi (a Flutter plugin, not served). Callers
// cast it to UrlLauncher, its one implementation, so it declares nothing but setUp, which joins
// the project's handlers to the plugin's channels.
package io.flutter.plugins.urllauncher;

import app.plugin.bridge.ChannelTaskHandler;
import app.plugin.bridge.LocationResultHandler;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface UrlLauncherApi {
    static void setUp(BinaryMessenger messenger, UrlLauncherApi api) {
        String prefix = "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.";
        new BasicMessageChannel<Object>(messenger, prefix + "canLaunchUrl", message -> message)
                .setMessageHandler(new ChannelTaskHandler(0, api));
        // url, allowCustomTab, and the web view and browser options as maps of their fields.
        new BasicMessageChannel<Object>(messenger, prefix + "openUrlInApp", message -> {
            List<Object> args = new ArrayList<>((List<?>) message);
            Map<?, ?> webView = (Map<?, ?>) args.get(2);
            @SuppressWarnings("unchecked")
            Map<String, String> headers = webView == null ? null : (Map<String, String>) webView.get("headers");
            args.set(2, webView == null ? null : new LaunchOptions(headers));
            args.set(3, args.get(3) == null ? null : new BrowserSettings());
            return args;
        }).setMessageHandler(new LocationResultHandler(0, api));
    }
}
