package app.callerid;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

/**
 * Formats a byte as two lowercase hex digits.
 */
public final class HexByteFormatter implements Function1 {
    @Override
    public final Object invoke(Object value) {
        Object[] args = new Object[1];
        Byte b = (Byte) value;
        args[0] = b;
        // Negative bytes print as their unsigned value, e.g. -1 gives "ff", so every byte is
        // always two characters.
        return String.format("%02x", Arrays.copyOf(args, 1));
    }
}
