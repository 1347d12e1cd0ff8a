// Stand-in for the url_launcher plugin's WebViewOptions (a Flutter plugin, not served): the
// headers sent with the url.
package io.flutter.plugins.urllauncher;

import java.util.Map;

public final class LaunchOptions {
    public final Map<String, String> headers;

    public LaunchOptions(Map<String, String> headers) {
        this.headers = headers;
    }
}
