package com.pelbefen.tasks.preference.screen;

import com.pelbefen.preference.screen.PassLockActivity;

import unnamed.TasksStartupScreen;

/**
 * The passcode screen of the app: at start and on every return after two minutes away.
 */
public class TasksPasslockInputActivity extends PassLockActivity {

    @Override
    protected void applyPassLockState(final int passLockStatus, final String oldValue) {
        passLockController = new TasksStartupScreen(this, passLockStatus, oldValue);
    }

    @Override
    public Class<?> getParentClass() {
        return TasksPasslockInputActivity.class;
    }
}
