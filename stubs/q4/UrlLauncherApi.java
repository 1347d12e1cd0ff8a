// Stand-in for the url_launcher plugin's UrlLauncherApi (a Flutter plugin, not served). Callers
// cast it to UrlLauncher, its one implementation, so it declares nothing.
package q4;

public interface UrlLauncherApi {
}
