/*
 * Hosts the phone settings: it shows TasksSettingsMenuFragment as its list and hides the title,
 * which the tablet activity shows.
 */
package com.pelbefen.tasks.preference.screen;

import android.content.Intent;

import com.pelbefen.preference.screen.SettingsMenuFragment;
import com.pelbefen.preference.screen.SingleFragmentMenuActivity;

/**
 * Settings on a phone: one full-screen page at a time, starting with the settings list.
 */
public class TasksPhonePreferenceActivity extends SingleFragmentMenuActivity {

    @Override
    protected SettingsMenuFragment createMenuFragment() {
        return new TasksSettingsMenuFragment();
    }

    @Override
    protected Intent getLoginIntent() {
        // Reuses the tablet activity's login intent, which opens TasksAccountSetupActivity marked
        // as coming after a log out.
        return TasksTabletPreferenceActivity.createLoginIntent(this);
    }

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    public Class<?> getParentClass() {
        return TasksPasslockInputActivity.class;
    }
}
