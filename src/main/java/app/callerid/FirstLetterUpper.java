/*
 * Function1 mapping a string to its first character uppercased, returned as a one-character
 * string.
 */
package app.callerid;

import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

public final class FirstLetterUpper implements Function1 {
    @Override
    public final Object invoke(Object value) {
        String text = (String) value;
        // Empty input has no first character, so it fails here rather than at charAt.
        if (text.length() == 0) {
            throw new NoSuchElementException("Char sequence is empty.");
        }
        char c = Character.toUpperCase(text.charAt(0));
        return String.valueOf(c);
    }
}
