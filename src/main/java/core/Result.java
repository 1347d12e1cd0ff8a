/*
 * Holds either a plain success value or a Failure wrapping a Throwable, both in one Serializable
 * field that exceptionOf and toString tell apart by checking for Failure. Equality and hashing
 * delegate to the held value, so two Results are equal only when their held values are equal.
 */
package core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * A discriminated union that encapsulates successful outcome with a value of type [T]
 * or a failure with an arbitrary [Throwable] exception.
 */
public final class Result<T extends java.lang.Object> extends java.lang.Object implements java.io.Serializable {
    public final Serializable value;

    public Result(Serializable value) {
        super();
        this.value = value;
    }

    /**
     * Returns the exception held by a failure, or null for any other value.
     */
    public static final Throwable exceptionOf(Object result) {
        // Accepts any Object, so callers can pass the raw held value; anything that is not a
        // Failure, including a Result itself, gives null.
        if (result instanceof Failure) {
            return ((Failure) result).exception;
        }
        return null;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Result) {
            Serializable otherValue = ((Result<?>) o).value;
            // The held value must be non-null here and in hashCode, or these calls throw
            // NullPointerException.
            if (this.value.equals(otherValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final String toString() {
        Serializable current = this.value;
        if (current instanceof Failure) {
            return ((Failure) current).toString();
        }
        // A held 5 prints as "Success(5)".
        return "Success(" + current + ")";
    }
    
    public static final class Failure extends java.lang.Object implements java.io.Serializable {
        public final java.lang.Throwable exception;
        
        public Failure(java.lang.Throwable exception) {
            super();
            this.exception = exception;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Failure) {
                Throwable otherException = ((Failure) o).exception;
                // Throwable does not override equals, so unless a subclass does, two failures
                // match only when they wrap the same exception object.
                if (Intrinsics.areEqual(this.exception, otherException)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return exception.hashCode();
        }

        @Override
        public final String toString() {
            return "Failure(" + exception + ")";
        }
    }
}
