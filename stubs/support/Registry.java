// Stand-in for the plugin registry entry that IdleTask's unused constructor takes (outside code,
// not served): an empty type.
package support;

public final class Registry {
    public static final class Entry {
    }
}
