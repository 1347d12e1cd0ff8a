// Stand-in for the url_launcher plugin's UrlLauncher (a Flutter plugin, not served): opens a url
// through the activity the plugin is attached to.
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import java.util.Map;

public final class UrlLauncher implements UrlLauncherApi {
    public final ContextHolder contextHolder = new ContextHolder();

    public UrlLauncher(Context context) {
        contextHolder.context = context;
    }

    /** Starts a VIEW intent for url; false when no activity takes it. No in-app web view here, so useWebView changes nothing. */
    public Boolean launch(String url, boolean useWebView, LaunchOptions options, BrowserSettings settings) {
        if (!(contextHolder.context instanceof Activity)) {
            throw new LauncherError("NO_ACTIVITY", "No activity is attached to open the link.");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (options != null && options.headers != null) {
            Bundle headers = new Bundle();
            for (Map.Entry<String, String> e : options.headers.entrySet()) headers.putString(e.getKey(), e.getValue());
            intent.putExtra(Browser.EXTRA_HEADERS, headers);
        }
        try {
            ((Activity) contextHolder.context).startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    public static final class ContextHolder {
        public Context context;
    }
}
