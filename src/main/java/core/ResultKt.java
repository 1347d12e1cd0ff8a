package core;

public final class ResultKt {

    /**
     * Wraps the exception in a [Result.Failure] instance.
     */
    public static final Result.Failure createFailure(java.lang.Throwable exception) {
        return new Result.Failure(exception);
    }

    /**
     * Throws the wrapped exception if the result is a failure.
     */
    public static final void throwOnFailure(java.lang.Object result) {
        if (result instanceof Result.Failure) {
            // sneakyThrow never returns; the throw keyword only marks this path as ending. A null
            // exception surfaces as NullPointerException.
            throw ResultKt.<RuntimeException>sneakyThrow(((Result.Failure) result).exception);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast unchecked, so checked exceptions escape without a throws clause.
        throw (T) thrown;
    }
}
