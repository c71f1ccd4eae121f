/*
 * Rewrites server error text for display: each registered database column name is replaced
 * case-insensitively by its label, and messages mentioning acrtrans also lose fixed fragments and
 * get a line break before "Row:". Labels live in one static map shared by all callers and filled
 * through addColumnLabel.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ErrorMessages {
    /**
     * Shared by all callers, so a label added anywhere affects every later sanitizeErrorMessage
     * call.
     */
    private static Map<String, String> columnLabels = new HashMap<>();
    private static final String[] errorFragments = {"Table: acrtrans, ", " Field: ", ", Value: , Error"};

    public static final Map<String, String> getColumnLabels() {
        return columnLabels;
    }

    public static final String[] getErrorFragments() {
        return errorFragments;
    }

    public static void addColumnLabel(String dataBaseColName, String labelToDisplay) {
        Objects.requireNonNull(dataBaseColName, "dataBaseColName");
        Objects.requireNonNull(labelToDisplay, "labelToDisplay");
        ErrorMessages.getColumnLabels().put(dataBaseColName, labelToDisplay);
    }

    public static String sanitizeErrorMessage(String errorMessage) {
        Objects.requireNonNull(errorMessage, "errorMessage");
        String labeledErrorMessage = replaceColumnLabels(errorMessage);
        // The acrtrans check runs on the original message, so it still applies when a label has
        // replaced that word in the labeled text.
        return errorMessage.contains("acrtrans") ? removeErrorFragments(labeledErrorMessage).replace(". Row:", "." + System.lineSeparator() + "Row:") : labeledErrorMessage;
    }

    private static String replaceColumnLabels(String errorMessage) {
        String replacedErrorMessage = errorMessage;
        for (Map.Entry<String, String> entry : ErrorMessages.getColumnLabels().entrySet()) {
            // Pattern.quote and quoteReplacement make names match and labels insert literally, so
            // characters such as '.' or '$' have no regex meaning; replacements follow HashMap
            // iteration order, so overlapping column names can give order-dependent results.
            replacedErrorMessage = Pattern.compile(Pattern.quote(entry.getKey()), Pattern.CASE_INSENSITIVE).matcher(replacedErrorMessage).replaceAll(Matcher.quoteReplacement(entry.getValue()));
        }
        return replacedErrorMessage;
    }

    private static String removeErrorFragments(String errorMessage) {
        String replacedErrorMessage = errorMessage;
        for (String fragment : ErrorMessages.getErrorFragments()) {
            // Removes each fragment exactly and case-sensitively, in array order.
            replacedErrorMessage = replacedErrorMessage.replace(fragment, "");
        }
        return replacedErrorMessage;
    }
}
