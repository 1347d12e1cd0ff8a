// Stand-in for the url_launcher plugin's BrowserOptions (a Flutter plugin, not served); no member
// of it is used here.
package q4;

public final class BrowserSettings {
}
