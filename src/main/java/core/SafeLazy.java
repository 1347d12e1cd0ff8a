/*
 * Computes a value once, on the first getValue call, and stores it in a volatile field that starts
 * as the Uninitialized marker. Later calls see a non-marker value and return it without locking.
 */
package core;

import java.io.Serializable;

import java.util.function.Supplier;

public final class SafeLazy<T extends java.lang.Object> extends java.lang.Object implements Serializable {
    public Supplier<? extends T> initializer;
    public volatile Object value;
    public final java.lang.Object lock;
    
    public SafeLazy(Supplier initializer) {
        super();
        this.initializer = initializer;
        this.value = Uninitialized.INSTANCE;
        this.lock = this;
    }
    
    @SuppressWarnings("unchecked")
    public final T getValue() {
        Object current = this.value;
        Uninitialized marker = Uninitialized.INSTANCE;
        if (current != marker) {
            return (T) current;
        }
        Object result;
        // Double-checked initialization under the lock
        synchronized (lock) {
            result = this.value;
            // Checking again under the lock stops a thread that was waiting from running the
            // initializer a second time.
            if (result == marker) {
                Supplier<? extends T> init = this.initializer;
                // If the supplier throws, value stays the marker and the supplier is kept, so a
                // later call runs it again.
                result = init.get();
                this.value = result;
                // Clearing the supplier lets it be garbage-collected; it is not read again once
                // value is no longer the marker.
                this.initializer = null;
            }
        }
        return (T) result;
    }
    
    public final boolean isInitialized() {
        return value != Uninitialized.INSTANCE;
    }
    
    @java.lang.Override()
    public final java.lang.String toString() {
        if (isInitialized()) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
