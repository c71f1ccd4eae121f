/*
 * Persists app state in the SharedPreferences supplied by PreferenceProvider: a list of saved file
 * names under consecutive keys SAVED_FILES0, SAVED_FILES1 and so on, and an Environment made of
 * system number-format settings and user details. Loading and saving go through paired read and
 * write helpers, while backend and label are delegated to AppPreferences. The file list is read by
 * scanning keys from index 0 until one is missing, so indices must stay contiguous.
 * buildNumberPattern turns the loaded separators and group sizes into a regular expression for
 * numeric input.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelbefen.tasks.entity.Environment;
import com.pelbefen.tasks.entity.User;
import com.pelbefen.tasks.screen.MainApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class EnvironmentStore {

    /**
     * Appends by writing at the index equal to the current count; empty names and names already
     * present are ignored.
     */
    public static void addSavedFile(Context context, String file) {
        SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
        List<String> savedFiles = getSavedFiles(context);
        if (!file.isEmpty() && !savedFiles.contains(file)) {
            preferences.edit().putString("SAVED_FILES" + savedFiles.size(), file).apply();
        }
    }

    public static List<String> getSavedFiles(Context context) {
        SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
        List<String> files = new ArrayList<>();
        int i = 0;
        while (true) {
            // The first missing index ends the list, so an entry stored after a gap is never read.
            if (!preferences.contains("SAVED_FILES" + i)) {
                return files;
            }
            files.add(preferences.getString("SAVED_FILES" + i, ""));
            i++;
        }
    }

    private static void clearSavedFiles(Context context) {
        SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        int i = 0;
        while (true) {
            if (!preferences.contains("SAVED_FILES" + i)) {
                break;
            }
            editor.remove("SAVED_FILES" + i);
            i++;
        }
        // Applies the editor only when at least one key was removed.
        if (i > 0) {
            editor.apply();
        }
    }

    /**
     * Runs only while MainApplication.sessionActive is set; each saved file is handed to
     * TasksProviderAuthority.deleteFile and then every SAVED_FILES key is removed.
     */
    public static void uploadSavedFiles(Context context) {
        if (MainApplication.sessionActive) {
            for (String file : getSavedFiles(context)) {
                TasksProviderAuthority.getInstance().deleteFile(context, file);
            }
            clearSavedFiles(context);
        }
    }

    /**
     * Builds an Environment even when nothing was saved: missing strings read as empty and missing
     * group sizes as an empty list.
     */
    public static Environment loadEnvironment(Context context) {
        SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
        return new Environment(readSystem(context, preferences), readUser(preferences));
    }

    public static void saveEnvironment(Context context, Environment environment) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        // A null environment still applies the editor, which then holds no changes.
        if (environment != null) {
            writeSystem(context, editor, environment.system);
            writeUser(editor, environment.user);
        }
        editor.apply();
    }

    private static com.pelbefen.tasks.entity.System readSystem(Context context, SharedPreferences preferences) {
        // Backend and label come from AppPreferences, not from the preferences passed in, matching
        // where writeSystem stores them.
        String backend = AppPreferences.getBackend(context);
        String label = AppPreferences.getLabelBackend(context);
        String decimalSeparator = preferences.getString("DECIMAL_SEPARATOR", "");
        String groupSeparator = preferences.getString("GROUP_SEPARATOR", "");
        List<Integer> groupSizes = readGroupSizes(preferences);
        return new com.pelbefen.tasks.entity.System(backend, label, decimalSeparator, groupSeparator, groupSizes);
    }

    private static void writeSystem(Context context, SharedPreferences.Editor editor, com.pelbefen.tasks.entity.System system) {
        if (system != null) {
            // Backend and label are saved through AppPreferences right away, separately from this
            // editor's apply.
            AppPreferences.setBackend(context, system.systemType);
            AppPreferences.setLabelBackend(context, system.label);
            editor.putString("DECIMAL_SEPARATOR", system.decimalSeparator);
            editor.putString("GROUP_SEPARATOR", system.groupSeparator);
            editor.putString("GROUP_SIZES", joinGroupSizes(system.groupSizes));
        }
    }

    private static User readUser(SharedPreferences preferences) {
        String userId = preferences.getString("USER_ID", "");
        String name = preferences.getString("USER_NAME", "");
        String client = preferences.getString("USER_CLIENT", "");
        String language = preferences.getString("USER_LANGUAGE", "");
        return new User(userId, name, client, language);
    }

    private static void writeUser(SharedPreferences.Editor editor, User user) {
        if (user != null) {
            editor.putString("USER_ID", user.userId);
            editor.putString("USER_NAME", user.name);
            editor.putString("USER_CLIENT", user.client);
            editor.putString("USER_LANGUAGE", user.language);
        }
    }

    /**
     * Parses the comma-separated string written by joinGroupSizes; StringTokenizer yields no empty
     * tokens, so the trailing comma adds no entry, while a non-numeric token throws
     * NumberFormatException.
     */
    private static List<Integer> readGroupSizes(SharedPreferences preferences) {
        List<Integer> groupSizes = new ArrayList<>();
        String groupSizesStr = preferences.getString("GROUP_SIZES", "");
        StringTokenizer st = new StringTokenizer(groupSizesStr, ",");
        while (st.countTokens() > 0) {
            groupSizes.add(Integer.valueOf(Integer.parseInt(st.nextToken())));
        }
        return groupSizes;
    }

    private static String joinGroupSizes(List<Integer> groupSizes) {
        StringBuilder sb = new StringBuilder();
        // Every size is followed by a comma, so [3, 2] becomes "3,2,".
        for (int i = 0; i < groupSizes.size(); i++) {
            sb.append(groupSizes.get(i));
            sb.append(",");
        }
        return sb.toString();
    }

    public static String buildNumberPattern(Context context) {
        Environment env = loadEnvironment(context);
        StringBuilder pattern = new StringBuilder();
        // A pattern is built only when both separators are non-empty and at least one group size
        // exists; otherwise the empty string is returned.
        boolean hasGroupSeparator = env != null && env.system != null && !TextUtils.isEmpty(env.system.groupSeparator) && !TextUtils.isEmpty(env.system.decimalSeparator) && env.system.groupSizes != null && env.system.groupSizes.size() > 0;
        if (hasGroupSeparator) {
            // Reverses the loaded list in place; nothing is written back to preferences.
            Collections.reverse(env.system.groupSizes);
            for (int i = 0; i < env.system.groupSizes.size(); i++) {
                // Each size adds a repeatable run of up to that many digits followed by the
                // escaped group separator, and the last size also adds a closing digit run; stored
                // sizes [3] with separator "," and decimal "." give
                // ([0-9]{0,3}\,)*([0-9]{0,3})(\.[0-9]*)?.
                pattern.append(String.format("([0-9]{0,%d}\\%s)*", env.system.groupSizes.get(i), env.system.groupSeparator));
                if (i == env.system.groupSizes.size() - 1) {
                    pattern.append(String.format("([0-9]{0,%d})", env.system.groupSizes.get(i), env.system.groupSeparator));
                }
            }
            pattern.append(String.format("(\\%s[0-9]*)?", env.system.decimalSeparator));
        }
        return pattern.toString();
    }
}
