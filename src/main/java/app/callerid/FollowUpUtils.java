package app.callerid;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import phone.PhoneNumbers;

public final class FollowUpUtils {
    /**
     * Values that cleanValue treats as missing; they are lowercase because input is lowercased
     * before the lookup.
     */
    public static final Set<String> placeholderValues = SetsKt.setOf(new String[]{"null", "undefined", "nil", "none", "n/a", "[]", "{}"});

    /**
     * Trims the value and returns it, or null when it is empty or one of the placeholder strings
     * ("null","undefined","nil","none","n/a","[]","{}"), compared in lowercase (US locale).
     */
    public static String cleanValue(String value) {
        String trimmed;
        if (value != null) {
            trimmed = StringsKt.trim(value).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() != 0) {
            String lowered = trimmed.toLowerCase(Locale.US);
            if (!placeholderValues.contains(lowered)) {
                return trimmed;
            }
        }
        return null;
    }

    /** Rounded whole-day difference between two dates after flooring both to local midnight. */
    public static int daysBetween(Date a, Date b) {
        // Both dates are floored first, so 23:59 and 00:01 the next day are 1 day apart; rounding
        // absorbs 23- or 25-hour days around daylight-saving changes.
        double millis1 = startOfDay(b) - startOfDay(a);
        double millisPerDay = 8.64E7;
        return (int) Math.round(millis1 / millisPerDay);
    }

    public static final long startOfDay(Date date) {
        long timeInMillis;
        // Uses the default time zone, so day boundaries are local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        timeInMillis = calendar.getTimeInMillis();
        return timeInMillis;
    }

    /**
     * Formats a phone number for display.
     * If toE164 returns null, returns the original input string.
     * If the number starts with "+91" and has exactly 13 chars, formats as "+91 XXXXX XXXXX".
     * Otherwise returns the normalized string.
     */
    public static String formatPhone(String phone) {
        String normalized = PhoneNumbers.toE164(phone);
        if (normalized == null) {
            return phone;
        }
        // E.g. "+911234567890" becomes "+91 12345 67890"; other lengths are returned normalized
        // but unspaced.
        if (normalized.startsWith("+91") && normalized.length() == 13) {
            String number = normalized.substring(3, 8);
            String inc = normalized.substring(8);
            return "+91" + " " + number + " " + inc;
        }
        return normalized;
    }

    /**
     * Returns "overdue" or "due_today" for a follow-up that isn't finished, based on its due date,
     * or on the given status when the due date can't be parsed; null otherwise.
     */
    public static String dueStatus(String status, String dueDate) {
        Date today = new Date();
        String statusValue = null;
        if (status != null) {
            String trimmed = StringsKt.trim(status).toString();
            if (trimmed != null) {
                statusValue = trimmed.toLowerCase(Locale.US);
            }
        }
        if (statusValue == null) {
            statusValue = "";
        }
        // Finished statuses win over any due date; because of the trimming and lowercasing, " Done
        // " also counts.
        if (SetsKt.setOf(new String[]{"completed", "done", "closed", "cancelled", "canceled"}).contains(statusValue)) {
            return null;
        }
        Date date = parseDate(dueDate);
        if (date == null) {
            // Without a parseable date, only an explicit overdue or due_today status is passed
            // through.
            if (!statusValue.equals("overdue") && !statusValue.equals("due_today")) {
                return null;
            }
            return statusValue;
        }
        // days is today minus the due date in local days: positive means overdue, 0 means due
        // today, and a future date gives null.
        int days = daysBetween(date, today);
        if (days > 0) {
            return "overdue";
        }
        if (days == 0) {
            return "due_today";
        }
        return null;
    }

    /**
     * Parses a date string by trying each supported pattern in order,
     * returning the first successful parse or null.
     * Returns null immediately if the cleaned string is null.
     */
    public static Date parseDate(String value) {
        String cleaned = cleanValue(value);
        if (cleaned != null) {
            // Patterns are tried from most to least specific: offset with milliseconds, offset
            // without them, then local time without an offset.
            for (String pattern : CollectionsKt.listOf(new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd HH:mm:ss"})) {
                // A parse failure moves on to the next pattern; if no pattern fits, null is
                // returned.
                try {
                    DateFormat format = new SimpleDateFormat(pattern, Locale.US);
                    if (!StringsKt.contains(pattern, "XXX", false)) {
                        format.setTimeZone(TimeZone.getDefault());
                    }
                    // Strict parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over.
                    format.setLenient(false);
                    Date date = format.parse(cleaned);
                    if (date == null) {
                        continue;
                    }
                    return date;
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Formats a date to 12-hour time in US locale (e.g., "12:34 PM").
     */
    public static String formatTime(Date date) {
        String format;
        // Uses the default time zone, e.g. 13:05 gives "1:05 PM".
        SimpleDateFormat pattern = new SimpleDateFormat("h:mm a", Locale.US);
        format = pattern.format(date);
        return format;
    }
}
