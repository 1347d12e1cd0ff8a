/*
 * Every form starts from normalize: strip everything but digits, then keep at most the last ten as
 * the key. E.164 and display text are built from that key. matchKey, toMatchKey, comparisonKey,
 * e164 and displayNumber return exactly what the method they call returns.
 */
package phone;

/** Indian phone numbers: the 10-digit key numbers are matched on, E.164 and display forms. */
public final class PhoneNumbers {

    private PhoneNumbers() {
    }

    /** The digits only, the last 10 where there are more (drops +91, 91, 0); null when none. */
    public static String normalize(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        // Example: "+91 98765-43210" gives "919876543210", which has twelve digits, so the key is
        // "9876543210". "12345" stays "12345".
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    public static String matchKey(String phone) {
        return normalize(phone);
    }

    public static String toMatchKey(String phone) {
        return normalize(phone);
    }

    public static String comparisonKey(String phone) {
        return normalize(phone);
    }

    /** "+91" and the 10-digit key; a number written with another "+" country code keeps it. */
    public static String toE164(String phone) {
        String key = normalize(phone);
        if (key == null) return null;
        String digits = phone.replaceAll("[^0-9]", "");
        // Example: "+1 415 555 0100" returns "+14155550100". "+91 98765 43210" starts with 91 and
        // falls through to "+919876543210".
        if (phone.trim().startsWith("+") && !digits.startsWith("91")) return "+" + digits;
        // A key shorter than ten digits, such as "12345", has no E.164 form and gives null.
        return key.length() == 10 ? "+91" + key : null;
    }

    public static String e164(String phone) {
        return toE164(phone);
    }

    /** "+91 XXXXX XXXXX" for an Indian number, the E.164 form otherwise; null when none. */
    public static String format(String phone) {
        String e164 = toE164(phone);
        // Example: "+919876543210" is 13 characters long and becomes "+91 98765 43210". Any other
        // E.164 string is returned as it is.
        if (e164 == null || !e164.startsWith("+91") || e164.length() != 13) return e164;
        return "+91 " + e164.substring(3, 8) + " " + e164.substring(8);
    }

    public static String displayNumber(String phone) {
        return format(phone);
    }
}
