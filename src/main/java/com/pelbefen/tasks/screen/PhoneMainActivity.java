/*
 * Single-pane phone host activity. It opens on a TaskGroupsFragment and routes every added
 * fragment through showFragment, so each new screen takes the one visible slot. findFragmentIndex
 * gives each screen type a fixed depth that TasksBaseActivity uses. SubTaskFragment's depth
 * follows fragmentLevel, so nested sub-task screens stack deeper. The remaining overrides choose
 * the phone preference screen, hide the title and supply the one-fragment layout.
 */
package com.pelbefen.tasks.screen;

import android.os.Bundle;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.preference.screen.TasksPhonePreferenceActivity;

public class PhoneMainActivity extends TasksBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cross-fades into this activity using the platform fade animations.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        TaskGroupsFragment taskGroupsFragment = new TaskGroupsFragment();
        onFragmentAdded(taskGroupsFragment, "TaskGroupsFragment");
    }

    @Override
    public void onFragmentAdded(androidx.fragment.app.Fragment fragment, String tag) {
        showFullScreen(fragment, tag);
    }

    @Override
    public int findFragmentIndex(androidx.fragment.app.Fragment fragment) {
        if (fragment instanceof TaskGroupsFragment) {
            return 0;
        }
        if (fragment instanceof TaskFragment) {
            return 1;
        }
        if (fragment instanceof ActionProcessFragment) {
            return 2;
        }
        if ((fragment instanceof TaskFieldsFragment) || (fragment instanceof ActionArgumentChoiceFragment)) {
            return 3;
        }
        if ((fragment instanceof ValueListFragment) || (fragment instanceof TaskFieldTypedValueFragment)) {
            return 4;
        }
        // Sub-tasks get fragmentLevel + 1, so nesting level 4 gives index 5, past the fixed slots
        // 0–4. Any other unlisted type falls back to the base class.
        return fragment instanceof SubTaskFragment ? fragmentLevel + 1 : super.findFragmentIndex(fragment);
    }

    @Override
    protected Class<?> getNextActivityClass() {
        return TasksPhonePreferenceActivity.class;
    }

    @Override
    protected boolean shouldShowTitle() {
        return false;
    }

    @Override
    protected int getToolbarMenuId() {
        return R.layout.one_fragment;
    }
}
