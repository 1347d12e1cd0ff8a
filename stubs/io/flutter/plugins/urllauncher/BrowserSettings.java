// Stand-in for the url_launcher plugin's BrowserOptions (a Flutter plugin, not served); no member
// of it is used here.
package io.flutter.plugins.urllauncher;

public final class BrowserSettings {
}
