package com.pelbefen.tasks.preference.screen;

import com.pelbefen.preference.screen.PassLockFragment;
import com.pelbefen.preference.screen.PassLockInputFragment;

/**
 * Passcode page of the settings: turn the passcode on or off, or change it.
 */
public class TasksPassLockFragment extends PassLockFragment {

    @Override
    protected PassLockInputFragment createPassLockDelegate() {
        return new TasksPassLockInputFragment();
    }
}
