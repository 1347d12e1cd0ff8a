/*
 * One shared marker object, compared by identity, standing for a value not computed yet.
 */
package core;

/**
 * Marks a SafeLazy that has not run its supplier yet; a stored null is a real value, so a
 * separate one-instance marker is needed.
 */
public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();

    private Uninitialized() {
    }
}
