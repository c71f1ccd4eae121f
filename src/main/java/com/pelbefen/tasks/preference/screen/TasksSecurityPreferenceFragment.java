/*
 * Fills the tablet security page with the Tasks passcode page, TasksPassLockFragment, the same one
 * the phone settings list creates.
 */
package com.pelbefen.tasks.preference.screen;

import com.pelbefen.preference.screen.PassLockFragment;
import com.pelbefen.preference.screen.SecurityPreferenceFragment;

/**
 * Security page of the tablet settings.
 */
public class TasksSecurityPreferenceFragment extends SecurityPreferenceFragment {

    @Override
    protected PassLockFragment createPassLockFragment() {
        return new TasksPassLockFragment();
    }
}
