/*
 * Builds the phone settings list: it inflates preference_tasks ahead of the shared entries and, on
 * refresh, runs the same setup as the tablet Tasks page, so both show the same titles and
 * behaviour.
 */
package com.pelbefen.tasks.preference.screen;

import android.content.Context;

import com.pelbefen.preference.screen.PassLockFragment;
import com.pelbefen.preference.screen.SettingsMenuFragment;
import com.pelbefen.tasks.coda.R;

import unnamed.AppPreferences;
import unnamed.TasksSettingsScreen;

/**
 * The phone's settings list: the Tasks entries first, then security, about and session.
 */
public class TasksSettingsMenuFragment extends SettingsMenuFragment {

    @Override
    protected AppPreferences createPreferenceHelper(final Context context) {
        return new TasksSettingsScreen(context);
    }

    @Override
    protected PassLockFragment createPassLockFragment() {
        return new TasksPassLockFragment();
    }

    @Override
    protected Class<?> getTargetClass() {
        return TasksAboutActivity.class;
    }

    @Override
    protected int[] getLeadingPreferenceResources() {
        return new int[] { R.xml.preference_tasks };
    }

    @Override
    protected void refreshPreferenceState() {
        // setUpTasksPreferences needs the number-of-tasks preference to be present, because it
        // uses it without a null check; getLeadingPreferenceResources makes sure of that by
        // loading preference_tasks.
        TasksPreferenceFragment.setUpTasksPreferences(this);
    }
}
