package com.pelbefen.tasks.preference.screen;

import com.pelbefen.preference.screen.PassLockInputFragment;

import unnamed.TasksStartupScreen;

/**
 * Entering a new, the old or the repeated passcode inside settings.
 */
public class TasksPassLockInputFragment extends PassLockInputFragment {

    @Override
    protected void applyPassLockState(final int passLockStatus, final String oldValue) {
        passLockController = new TasksStartupScreen(this, passLockStatus, oldValue);
    }
}
