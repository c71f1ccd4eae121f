package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites backend error text: database column names become display labels, and acrtrans errors
 * lose fixed fragments.
 */
public final class ErrorMessages {
    public static final Companion Companion = new Companion(null);
    /**
     * Shared static mutable map; labels added anywhere apply to all later messages.
     */
    private static Map<String, String> columnLabels = new HashMap<>();
    private static final String[] errorFragments = {"Table: acrtrans, ", " Field: ", ", Value: , Error"};

    public static final Map getColumnLabels() {
        return columnLabels;
    }

    public static final String[] getErrorFragments() {
        return errorFragments;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker constructorMarker) {
            this();
        }

        public final void addColumnLabel(String dataBaseColName, String labelToDisplay) {
            Preconditions.checkParameterIsNotNull(dataBaseColName, "dataBaseColName");
            Preconditions.checkParameterIsNotNull(labelToDisplay, "labelToDisplay");
            ErrorMessages.getColumnLabels().put(dataBaseColName, labelToDisplay);
        }

        public final String sanitizeErrorMessage(String errorMessage) {
            Preconditions.checkParameterIsNotNull(errorMessage, "errorMessage");
            String labeledErrorMessage = replaceColumnLabels(errorMessage);
            // The acrtrans check runs on the original text, because the label replacement may have
            // changed it. Only then are fragments removed and each ". Row:" put on a new line.
            return StringUtils.contains((CharSequence) errorMessage, (CharSequence) "acrtrans", false, 2, (Object) null) ? StringUtils.replace(removeErrorFragments(labeledErrorMessage), ". Row:", "." + System.lineSeparator() + "Row:", false, 4, (Object) null) : labeledErrorMessage;
        }

        private final String replaceColumnLabels(String errorMessage) {
            String replacedErrorMessage = errorMessage;
            for (Map.Entry entry : (Set<Map.Entry>) ErrorMessages.getColumnLabels().entrySet()) {
                // Each replacement applies to the previous result, so with overlapping names the
                // HashMap's unspecified order can change the outcome.
                replacedErrorMessage = StringUtils.replace(replacedErrorMessage, (String) entry.getKey(), (String) entry.getValue(), true);
            }
            return replacedErrorMessage;
        }

        private final String removeErrorFragments(String errorMessage) {
            String replacedErrorMessage = errorMessage;
            for (String fragment : ErrorMessages.getErrorFragments()) {
                replacedErrorMessage = StringUtils.replace(replacedErrorMessage, fragment, "", false, 4, (Object) null);
            }
            return replacedErrorMessage;
        }
    }
}
