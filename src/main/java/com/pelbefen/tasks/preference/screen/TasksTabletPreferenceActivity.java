package com.pelbefen.tasks.preference.screen;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.preference.screen.MenuPreferenceFragment;
import com.pelbefen.preference.screen.TabletPreferenceActivity;

/**
 * Settings on a tablet: the settings menu on the left, the chosen page on the right.
 */
public class TasksTabletPreferenceActivity extends TabletPreferenceActivity {

    @Override
    protected MenuPreferenceFragment createMenuFragment() {
        return new TasksMenuPreferenceFragment();
    }

    @Override
    protected Intent getLoginIntent() {
        return createLoginIntent(this);
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    public Class<?> getParentClass() {
        return TasksPasslockInputActivity.class;
    }

    /** The account setup screen after a log out, as the main screens open it. */
    static Intent createLoginIntent(Context context) {
        Intent intent = new Intent(context, TasksAccountSetupActivity.class);
        intent.putExtra("isCommingAfterLogout", true);
        return intent;
    }
}
