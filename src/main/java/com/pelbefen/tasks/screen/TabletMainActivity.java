/*
 * Two-pane tablet host activity. onFragmentAdded puts TaskGroupsFragment in the master pane and
 * every other screen in the detail pane. getCount and findFragmentIndex feed TasksBaseActivity's
 * stack bookkeeping: detail-side screens add fragmentLevel + 1 to the base count.
 * TaskGroupsFragment and TaskFragment share index 0 because they are visible side by side. Unlike
 * the phone host, the title is shown, the two-fragment layout is used and the tablet preference
 * screen comes next.
 */
package com.pelbefen.tasks.screen;

import android.os.Bundle;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.preference.screen.TasksTabletPreferenceActivity;

public class TabletMainActivity extends TasksBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskGroupsFragment taskGroupsFragment = new TaskGroupsFragment();
        onFragmentAdded(taskGroupsFragment, "TaskGroupsFragment");
    }

    @Override
    public int getCount(androidx.fragment.app.Fragment fragment) {
        int count = super.getCount(fragment);
        if ((fragment instanceof TaskFragment) || (fragment instanceof ActionProcessFragment) || (fragment instanceof ActionArgumentChoiceFragment) || (fragment instanceof ValueListFragment) || (fragment instanceof TaskFieldsFragment) || (fragment instanceof SubTaskFragment) || (fragment instanceof TaskFieldTypedValueFragment)) {
            // For example, a base count of 2 with fragmentLevel 0 yields 3, and each extra nesting
            // level adds one.
            return count + fragmentLevel + 1;
        }
        return count;
    }

    @Override
    public void onFragmentAdded(androidx.fragment.app.Fragment fragment, String tag) {
        // The task groups list goes to the first pane, everything else to the second
        if (fragment instanceof TaskGroupsFragment) {
            showLeftSide(fragment, tag);
        } else {
            showRightSide(fragment, tag);
        }
    }

    @Override
    public int findFragmentIndex(androidx.fragment.app.Fragment fragment) {
        if ((fragment instanceof TaskGroupsFragment) || (fragment instanceof TaskFragment)) {
            return 0;
        }
        if (fragment instanceof ActionProcessFragment) {
            return 1;
        }
        if ((fragment instanceof TaskFieldsFragment) || (fragment instanceof ActionArgumentChoiceFragment)) {
            return 2;
        }
        if (fragment instanceof ValueListFragment) {
            return 3;
        }
        // TaskFieldTypedValueFragment has no entry in this table, so it takes the base class index
        // like any other unlisted type.
        return fragment instanceof SubTaskFragment ? fragmentLevel + 1 : super.findFragmentIndex(fragment);
    }

    @Override
    protected Class<?> getNextActivityClass() {
        return TasksTabletPreferenceActivity.class;
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected int getToolbarMenuId() {
        return R.layout.two_fragments;
    }
}
