/*
 * Immutable, serializable pair of two values of any types, with equality, hashing and text built
 * from both components; either component may be null.
 */
package core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class KeyValuePair<A extends java.lang.Object, B extends java.lang.Object> extends java.lang.Object implements Serializable {
    public final A first;
    public final B second;
    
    public KeyValuePair(A first, B second) {
        super();
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeyValuePair)) {
            return false;
        }
        KeyValuePair<?, ?> other = (KeyValuePair<?, ?>) o;
        // Intrinsics.areEqual treats two nulls as equal and otherwise uses the first value's
        // equals.
        if (!Intrinsics.areEqual(first, other.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(second, other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hash is 31 * hash(first) + hash(second), with null counting as 0; for example, component
        // hashes 2 and 5 give 67.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        return result + (second != null ? second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "(" + first + ", " + second + ")";
    }
}
