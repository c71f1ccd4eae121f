package com.pelbefen.tasks.screen;

import android.app.Application;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.TaskInfo;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.StandIn;

/** The user's path through the phone screens, shared by the detail-editing and action tests. */
final class TaskScreens {
    private TaskScreens() {
    }

    /**
     * Signs anna in on a stand-in with fresh data; returns after the data reset that the new
     * account's sync task broadcasts (the main screen opens after that).
     */
    static void signIn(String password, String client) {
        StandIn.restart();
        Application app = RuntimeEnvironment.getApplication();
        StandIn.signIn(app, StandIn.USER, password, client);
        StandIn.waitForAccountSync(app);
    }

    /** The main screen of a signed-in user, on a stand-in with fresh data. */
    static ActivityController<PhoneMainActivity> signedInMainScreen() {
        signIn(StandIn.PASSWORD, StandIn.CLIENT);
        return Robolectric.buildActivity(PhoneMainActivity.class).setup();
    }

    /** The screen now showing. */
    static Fragment top(PhoneMainActivity activity) {
        StandIn.waitFor(() -> true);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_full_screen);
    }

    static Menu menu(PhoneMainActivity activity) {
        activity.invalidateOptionsMenu();
        StandIn.waitFor(() -> true);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void pick(PhoneMainActivity activity, MenuItem item) {
        ((MenuBuilder) menu(activity)).performItemAction(item, 0);
        StandIn.waitFor(() -> true);
    }

    static MenuItem menuItem(PhoneMainActivity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static ExpandableListView taskList(PhoneMainActivity activity) {
        TaskGroupsFragment groups = (TaskGroupsFragment) activity.findFragment("TaskGroupsFragment");
        StandIn.waitFor(() -> groups.getExpandableListView() != null
                && groups.getExpandableListView().getExpandableListAdapter() != null
                && groups.getExpandableListView().getExpandableListAdapter().getGroupCount() > 0);
        return groups.getExpandableListView();
    }

    /** The list row of the task with the given first id (its workflow is WF-AP). */
    static TaskInfo row(PhoneMainActivity activity, String idName, String idValue) {
        return ((TaskGroupsFragment) activity.findFragment("TaskGroupsFragment"))
                .findTaskInfo(Arrays.asList(new ServerId(idName, idValue), new ServerId("WorkflowId", "WF-AP")));
    }

    /** Taps a task in the list and waits until its actions (from GetTask) are in the menu. */
    static TaskFragment openTask(PhoneMainActivity activity, int group, int child) {
        ExpandableListView list = taskList(activity);
        list.expandGroup(group);
        StandIn.waitFor(() -> true);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        StandIn.waitFor(() -> top(activity) instanceof TaskFragment && menu(activity).size() > 0);
        return (TaskFragment) top(activity);
    }

    /** Swipes the task's pages to the details and taps the first detail card. */
    static SubTaskFragment openFirstDetail(PhoneMainActivity activity, TaskFragment task) {
        ViewPager pager = task.getView().findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            StandIn.waitFor(() -> true);
            RecyclerView cards = pager.findViewById(R.id.task_section_card_list);
            if (cards != null && cards.getChildCount() > 0) {
                clickFirstClickable(cards.getChildAt(0));
                break;
            }
        }
        StandIn.waitFor(() -> top(activity) instanceof SubTaskFragment);
        return (SubTaskFragment) top(activity);
    }

    static boolean clickFirstClickable(View view) {
        if (view.hasOnClickListeners() && view.isClickable()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickFirstClickable(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    static void clickRow(ListView list, int position) {
        StandIn.waitFor(() -> true);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        StandIn.waitFor(() -> true);
    }

    /** Whether some visible text on the screen (a snackbar, a row) contains the given text. */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
