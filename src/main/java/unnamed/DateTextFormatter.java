/*
 * Date and number text helpers: a date string is parsed with a caller-supplied SimpleDateFormat
 * pattern and rewritten in the default locale's date style, and the input text is returned when
 * parsing fails; other helpers test whether text parses as a date or looks like a decimal number.
 */
package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public class DateTextFormatter {
    private static final Locale defaultLocale = Locale.getDefault();

    public static String formatDate(String text, String format) {
        return formatDateWithStyle(text, format, DateFormat.SHORT);
    }

    public static String formatDateWithStyle(String text, String format, int style) {
        // A null or empty pattern falls back to the pattern "s".
        if (format == null || format.isEmpty()) {
            format = "s";
        }
        try {
            Date date = new SimpleDateFormat(format, defaultLocale).parse(text);
            DateFormat dateFormat = DateFormat.getDateInstance(style, defaultLocale);
            // requireNonNull turns a null parse result into a NullPointerException, which the
            // catch below treats like a parse failure by passing it to DebugLog and returning the
            // original text.
            return dateFormat.format(Objects.requireNonNull(date));
        } catch (ParseException | NullPointerException e) {
            DebugLog.logDebug("DataFormatFunctionality", e.toString());
            return text;
        }
    }

    /**
     * Returns false instead of throwing for a null text or pattern as well as for unparseable
     * text.
     */
    public static boolean isParseableDate(String text, String format) {
        try {
            new SimpleDateFormat(format, defaultLocale).parse(text);
            return true;
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }

    public static boolean isDecimalText(String text) {
        // Requires a leading digit, then digits or whitespace, a comma or dot, and one or two
        // final digits; for example "1 234,50" matches and "1234" does not.
        return matchesPattern(text, "^\\d{1}[\\d|\\s]*[\\,|\\.]{1}\\d{1,2}$");
    }

    private static boolean matchesPattern(String str, String pattern) {
        if (str != null) {
            Pattern reg = Pattern.compile(pattern);
            return reg.matcher(str).find();
        }
        return false;
    }
}
