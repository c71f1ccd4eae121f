/*
 * Logging front end whose four methods pass severity 0, 1, 2 or 4 with tag and message to write,
 * which has an empty body, so messages go nowhere.
 */
package unnamed;

public class DebugLog {

    public static void logVerbose(String tag, String message) {
        write(0, tag, message);
    }

    public static void logDebug(String tag, String message) {
        write(1, tag, message);
    }

    public static void logInfo(String tag, String message) {
        write(2, tag, message);
    }

    public static void logError(String tag, String message) {
        write(4, tag, message);
    }

    private static void write(int severity, String tag, String message) {
    }
}
