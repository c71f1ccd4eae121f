/*
 * Links the tablet About entry to TasksAboutActivity and gives the base fragment a
 * TasksSettingsScreen, bound to the given context, as its preferences helper; the phone settings
 * list creates the same helper type.
 */
package com.pelbefen.tasks.preference.screen;

import android.content.Context;

import com.pelbefen.preference.screen.AboutPreferenceFragment;

import unnamed.AppPreferences;
import unnamed.TasksSettingsScreen;

/**
 * About page of the tablet settings.
 */
public class TasksAboutPreferenceFragment extends AboutPreferenceFragment {

    @Override
    protected Class<?> getTargetClass() {
        return TasksAboutActivity.class;
    }

    @Override
    protected AppPreferences createHelper(final Context context) {
        return new TasksSettingsScreen(context);
    }
}
