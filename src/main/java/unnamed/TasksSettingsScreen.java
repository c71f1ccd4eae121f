/*
 * App-specific settings over AppPreferences: keys and defaults for the task-group and download
 * options, reads of two of them from the inherited sharedPreferences, and an account configuration
 * chosen by the selected backend.
 */
package unnamed;

import android.content.Context;

import androidx.preference.Preference;

import com.pelbefen.tasks.account.coda.CodaAccountDescriptor;
import com.pelbefen.tasks.webservice.TasksWebservice;

public class TasksSettingsScreen extends AppPreferences {
    public static String showTaskGroupsExpandedWhenKey = "showTaskGroupsExpandedWhen";
    public static String numberOfTasksLessThanKey = "numberOfTasksLessThan";
    public static String defaultNumberOfTasksLessThan = "3";
    public static String documentsKey = "documents";
    public static String automaticDownloadKey = "automaticDownload";

    public TasksSettingsScreen(Context context) {
        super(context);
    }

    @Override
    protected boolean isCustomPreference(Preference preference) {
        // Treats only the automatic-download preference as custom, and only while that option is
        // on; a preference with a null key throws here.
        return preference.getKey().compareTo(automaticDownloadKey) == 0 && isAutomaticDownloadEnabled();
    }

    @Override
    protected AccountConfig getStorageKey() {
        // Backend 0 keeps the inherited storage key; any other value gets a new
        // CodaAccountDescriptor.
        return TasksWebservice.BACK_END_SELECTED == 0 ? super.getStorageKey() : new CodaAccountDescriptor();
    }

    public String getNumberOfTasksLessThan() {
        String numberOfTasksLess = this.sharedPreferences.getString(numberOfTasksLessThanKey, defaultNumberOfTasksLessThan);
        // A stored empty string falls back to "3", the same as a missing key.
        return numberOfTasksLess.isEmpty() ? defaultNumberOfTasksLessThan : numberOfTasksLess;
    }

    public boolean isAutomaticDownloadEnabled() {
        // Defaults to true when the key has never been set.
        return this.sharedPreferences.getBoolean(automaticDownloadKey, true);
    }
}
