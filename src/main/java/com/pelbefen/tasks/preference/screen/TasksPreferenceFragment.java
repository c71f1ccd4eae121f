package com.pelbefen.tasks.preference.screen;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelbefen.preference.screen.BasePreferenceFragment;
import com.pelbefen.tasks.coda.R;

import unnamed.FragmentCounter;
import unnamed.PreferenceDialogFactory;
import unnamed.RecentsStore;
import unnamed.TasksSettingsScreen;

/**
 * Tasks page of the tablet settings: task groups shown expanded below a number of tasks, and
 * automatic download of documents. The phone shows the same entries in its settings list.
 */
public class TasksPreferenceFragment extends BasePreferenceFragment {

    private FragmentCounter screenTracker;

    @Override
    protected void attachHost(final Context context) {
        screenTracker = (FragmentCounter) context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_tasks);
    }

    @Override
    public void onResume() {
        super.onResume();
        screenTracker.setCount(RecentsStore.getLocalizedString(getActivity(), 167), screenTracker.getCount(this));
        setUpTasksPreferences(this);
    }

    /** Titles, the number of tasks (edited in a numeric dialog) and the automatic download switch. */
    static void setUpTasksPreferences(final PreferenceFragmentCompat fragment) {
        final Context context = fragment.requireContext();
        String[] keys = { TasksSettingsScreen.showTaskGroupsExpandedWhenKey, TasksSettingsScreen.documentsKey,
                TasksSettingsScreen.automaticDownloadKey };
        int[] titles = { 173, 171, 177 };
        for (int i = 0; i < keys.length; i++) {
            Preference preference = fragment.findPreference(keys[i]);
            if (preference != null) {
                preference.setTitle(RecentsStore.getLocalizedString(context, titles[i]));
            }
        }

        TasksSettingsScreen settings = new TasksSettingsScreen(context);
        Preference numberOfTasks = fragment.findPreference(TasksSettingsScreen.numberOfTasksLessThanKey);
        // The server's title holds a placeholder (%i) for the number, filled in with the setting.
        numberOfTasks.setTitle(RecentsStore.getLocalizedString(context, 174, settings.getNumberOfTasksLessThan()));
        numberOfTasks.setSummary(settings.getNumberOfTasksLessThan());
        numberOfTasks.setOnPreferenceChangeListener((preference, value) -> {
            preference.setTitle(RecentsStore.getLocalizedString(context, 174, value));
            return true;
        });
        numberOfTasks.setOnPreferenceClickListener(preference -> {
            PreferenceDialogFactory.createPickerDialog(context, preference).show();
            return true;
        });
        settings.updateTwoStatePreferences(new Preference[] { fragment.findPreference(TasksSettingsScreen.automaticDownloadKey) });
    }
}
