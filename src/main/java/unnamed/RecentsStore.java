/*
 * Keeps two identifier lists handed together to DynamicTitles for localizing item titles and
 * looking up strings by index, and stores per-category recent-item lists in the
 * DYNAMIC_PREFERENCES preferences file. Each recent entry occupies a RECENTS_<category>_VALUE_<i>
 * key and a RECENTS_<category>_DESCRIPTION_<i> key, with indices from 0 and no gaps. addRecent
 * reads the list, moves or appends the new entry at the end, removes the old keys and rewrites the
 * list, and getRecents returns it newest first.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelbefen.tasks.coda.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RecentsStore {
    /**
     * Extends LocalizedStrings.defaultKeys with 26 further identifiers; resourceIds below extends
     * its own base with the same number of entries, and both lists are always passed together to
     * DynamicTitles.
     */
    public static final List<String> stringIds = new ArrayList<String>() {
        {
            addAll(LocalizedStrings.defaultKeys);
            add("70066");
            add("303947");
            add("32580");
            add("35106");
            add("35341");
            add("6234");
            add("310049");
            add("309990");
            add("309919");
            add("309984");
            add("311408");
            add("309939");
            add("309994");
            add("311719");
            add("311720");
            add("223");
            add("310117");
            add("310023");
            add("309999");
            add("323828");
            add("323829");
            add("323830");
            add("323859");
            add("39052");
            add("309757");
            add("324209");
        }
    };
    public static final List<Integer> resourceIds = new ArrayList<Integer>() {
        {
            addAll(LocalizedStrings.messageIds);
            add(Integer.valueOf(R.string.your_tasks));
            add(Integer.valueOf(R.string.related_information));
            add(Integer.valueOf(R.string.workflow_log));
            add(Integer.valueOf(R.string.detailed_information));
            add(Integer.valueOf(R.string.documents));
            add(Integer.valueOf(R.string.loading));
            add(Integer.valueOf(R.string.show_task_groups_expanded_when));
            add(Integer.valueOf(R.string.number_of_tasks_less_than));
            add(Integer.valueOf(R.string.document_error));
            add(Integer.valueOf(R.string.no_document_data_received_from_server));
            add(Integer.valueOf(R.string.automatic_download));
            add(Integer.valueOf(R.string.error_occurred));
            add(Integer.valueOf(R.string.performing_action));
            add(Integer.valueOf(R.string.external_storage_not_available));
            add(Integer.valueOf(R.string.external_storage_not_enough_space));
            add(Integer.valueOf(R.string.error_when_starting_external_program));
            add(Integer.valueOf(R.string.no_tasks));
            add(Integer.valueOf(R.string.refresh_tasks_failed));
            add(Integer.valueOf(R.string.pick));
            add(Integer.valueOf(R.string.code_or_description));
            add(Integer.valueOf(R.string.no_recent_items));
            add(Integer.valueOf(R.string.full_list));
            add(Integer.valueOf(R.string.recent_items));
            add(Integer.valueOf(R.string.detail));
            add(Integer.valueOf(R.string.read_more));
            add(Integer.valueOf(R.string.changes_not_saved));
        }
    };

    public static void localizeItems(Context context, List<NameValuePair> items) {
        new DynamicTitles(stringIds, resourceIds).saveTitles(context, items);
    }

    /**
     * Creates a new DynamicTitles over both lists on each call and passes index and args through
     * to getTitle.
     */
    public static String getLocalizedString(Context context, int index, Object... args) {
        return new DynamicTitles(stringIds, resourceIds).getTitle(context, index, args);
    }

    public static List<ValueDescription> getRecents(Context context, String categoryKey) {
        List<ValueDescription> recents = readRecents(context.getSharedPreferences("DYNAMIC_PREFERENCES", Context.MODE_PRIVATE), categoryKey);
        // Entries are stored oldest first, so reversing puts the most recent first; a null
        // category gives an empty list.
        Collections.reverse(recents);
        return recents;
    }

    /**
     * An equal entry already present is moved to the end instead of duplicated; otherwise, with
     * four entries stored, the oldest at index 0 is dropped, so additions stop growing the list at
     * four. For example [A, B, C, D] plus E gives [B, C, D, E], and plus B gives [A, C, D, B].
     */
    public static void addRecent(Context context, String categoryKey, ValueDescription value) {
        SharedPreferences preferences = context.getSharedPreferences("DYNAMIC_PREFERENCES", Context.MODE_PRIVATE);
        List<ValueDescription> recents = readRecents(preferences, categoryKey);
        int index = indexOfRecent(recents, value);
        if (index != -1) {
            recents.remove(index);
        } else if (recents.size() == 4) {
            recents.remove(0);
        }
        recents.add(value);
        // Removal and rewrite use separate editors applied in this order, so the rewritten keys
        // land after the removals rather than being erased by them.
        clearRecents(preferences, categoryKey);
        writeRecents(preferences, categoryKey, recents);
    }

    private static List<ValueDescription> readRecents(SharedPreferences preferences, String categoryKey) {
        List<ValueDescription> recents = new ArrayList<>();
        if (categoryKey != null) {
            String valueFormat = "%s_%s_%s_%d";
            // Keys are formatted with the default locale, so %d writes indices in that locale's
            // digits; reads, writes and clears all do the same, so they agree while the locale
            // stays unchanged.
            String valueKey = String.format(Locale.getDefault(), valueFormat, "RECENTS", categoryKey, "VALUE", 0);
            int i = 0;
            while (true) {
                // Stops at the first missing value key; a missing description reads as empty.
                if (!preferences.contains(valueKey)) {
                    break;
                }
                String value = preferences.getString(valueKey, "");
                String description = preferences.getString(String.format(Locale.getDefault(), valueFormat, "RECENTS", categoryKey, "DESCRIPTION", Integer.valueOf(i)), "");
                recents.add(new ValueDescription(value, description));
                i++;
                valueKey = String.format(Locale.getDefault(), valueFormat, "RECENTS", categoryKey, "VALUE", Integer.valueOf(i));
            }
        }
        return recents;
    }

    /**
     * Compares with ValueDescription.equals and returns -1 for a null list, a null value or no
     * match.
     */
    private static int indexOfRecent(List<ValueDescription> recents, ValueDescription value) {
        if (recents != null && value != null) {
            for (int i = 0; i < recents.size(); i++) {
                if (value.equals(recents.get(i))) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * With a null category the read and clear steps do nothing, while these keys still contain the
     * text "null" where the category goes.
     */
    private static void writeRecents(SharedPreferences preferences, String categoryKey, List<ValueDescription> recents) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < recents.size(); i++) {
            ValueDescription recent = recents.get(i);
            String valueKey = String.format(Locale.getDefault(), "%s_%s_%s_%d", "RECENTS", categoryKey, "VALUE", Integer.valueOf(i));
            editor.putString(valueKey, recent.value);
            String descriptionKey = String.format(Locale.getDefault(), "%s_%s_%s_%d", "RECENTS", categoryKey, "DESCRIPTION", Integer.valueOf(i));
            editor.putString(descriptionKey, recent.description);
        }
        editor.apply();
    }

    private static void clearRecents(SharedPreferences preferences, String categoryKey) {
        SharedPreferences.Editor editor = preferences.edit();
        if (categoryKey != null) {
            String valueFormat = "%s_%s_%s_%d";
            String valueKey = String.format(Locale.getDefault(), valueFormat, "RECENTS", categoryKey, "VALUE", 0);
            int i = 0;
            while (true) {
                if (!preferences.contains(valueKey)) {
                    break;
                }
                editor.remove(valueKey);
                editor.remove(String.format(Locale.getDefault(), valueFormat, "RECENTS", categoryKey, "DESCRIPTION", Integer.valueOf(i)));
                i++;
                valueKey = String.format(Locale.getDefault(), valueFormat, "RECENTS", categoryKey, "VALUE", Integer.valueOf(i));
            }
            // Applies the editor only when something was removed.
            if (i > 0) {
                editor.apply();
            }
        }
    }
}
