/*
 * Robolectric tests of processing a task's action. Some go through the screens: opening the action
 * from a task's menu, and filling arguments by a choice list, a switch and a date picker. They
 * check what StandIn's server recorded and how the task row in the groups list reflects the
 * response. Others drive pieces directly: the choice fragment, ActionArgumentAdapter rebinding one
 * row holder, TaskStampBinder rebinding a stamp, and ProcessedActionStore keeping queued actions
 * in order until a data reset. Tests that need the main screen set screen, and closeScreen then
 * destroys it.
 */
package com.pelbefen.tasks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ActionArgument;
import com.pelbefen.tasks.entity.ActionArgumentInfo;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.TaskInfo;
import com.pelbefen.tasks.view.StampView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import testsupport.StandIn;
import unnamed.ActionArgumentAdapter;
import unnamed.ArgumentValueListener;
import unnamed.ProcessedActionStore;
import unnamed.TaskStampBinder;

/** Issue 10: processing a task's action with its arguments through the local queue. */
@RunWith(RobolectricTestRunner.class)
public class ProcessActionTest {
    private ActivityController<PhoneMainActivity> screen;
    private PhoneMainActivity activity;

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * Opens the task at group 0 and the given child, then picks the action by its menu label.
     */
    private ActionProcessFragment openAction(int child, String label) {
        screen = TaskScreens.signedInMainScreen();
        activity = screen.get();
        TaskScreens.openTask(activity, 0, child);
        TaskScreens.pick(activity, TaskScreens.menuItem(activity, label));
        return (ActionProcessFragment) TaskScreens.top(activity);
    }

    private View row(ActionProcessFragment action, int position) {
        RecyclerView arguments = action.getView().findViewById(R.id.actionArgumentInfoList);
        // Waits until enough rows are attached. getChildAt indexes attached child views, so
        // position counts rows from the top of what is laid out.
        StandIn.waitFor(() -> arguments.getChildCount() > position);
        return arguments.getChildAt(position);
    }

    private View processButton(ActionProcessFragment action) {
        return action.getView().findViewById(R.id.processActionButton);
    }

    @Test
    public void searchAndSwitchArgumentsAreProcessedAndApplied() {
        ActionProcessFragment action = openAction(0, "Forward");
        // The Process button stays disabled until the required argument has a value.
        assertFalse(processButton(action).isEnabled());

        row(action, 0).performClick();
        ActionArgumentChoiceFragment choice = (ActionArgumentChoiceFragment) TaskScreens.top(activity);
        ListView people = choice.getListView();
        // The choice list offers three people, and row 1 picks the second.
        StandIn.waitFor(() -> people.getAdapter() != null && people.getAdapter().getCount() == 3);
        TaskScreens.clickRow(people, 1);
        StandIn.waitFor(() -> TaskScreens.top(activity) == action);
        assertEquals("ben", ((EditText) row(action, 0).findViewById(R.id.actionArgumentValue)).getText().toString());
        Switch notify = row(action, 1).findViewById(R.id.actionArgumentBooleanValue);
        // The switch starts checked, and one click sends NOTIFY=false.
        assertTrue(notify.isChecked());
        notify.performClick();
        assertTrue(processButton(action).isEnabled());

        processButton(action).performClick();
        TaskFragment task = (TaskFragment) TaskScreens.top(activity);
        // After processing, the task screen first shows its stamp and then returns to the groups
        // list.
        StandIn.waitFor(() -> task.getView().findViewById(R.id.taskStamp).getVisibility() == View.VISIBLE);
        StandIn.waitFor(() -> TaskScreens.top(activity) instanceof TaskGroupsFragment);
        assertEquals(Collections.singletonList("ProcessTaskAction anna INV-1001/WF-AP FORWARD ok TO=ben NOTIFY=false"),
                StandIn.server().processedActions());
        // The groups row keeps both the processed action and the server's successful response with
        // its performed label.
        TaskInfo row = TaskScreens.row(activity, "IIN", "INV-1001");
        assertEquals("Forward", row.processedAction.actionLabel);
        assertTrue(row.processedActionResponse.success);
        assertEquals("Forwarded", row.processedActionResponse.actionPerformedLabel);

        TaskScreens.pick(activity, TaskScreens.menu(activity).findItem(R.id.refreshWhiteMenuItem));
        ExpandableListView list = TaskScreens.taskList(activity);
        // The server took the processed task off, so after a refresh group 0 holds one task and no
        // row is found for INV-1001.
        StandIn.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertNull(TaskScreens.row(activity, "IIN", "INV-1001"));
    }

    @Test
    public void choiceScreenWithoutItsArgumentStillAsksTheServer() {
        screen = TaskScreens.signedInMainScreen();
        activity = screen.get();
        ActionArgumentChoiceFragment choice = new ActionArgumentChoiceFragment();
        // Created with null as the last argument. The choice screen still queries the server, and
        // the window shows the server's error reply.
        choice.setArguments(ActionArgumentChoiceFragment.createArguments(0,
                new ArrayList<>(Arrays.asList(new ServerId("IIN", "INV-1001"), new ServerId("WorkflowId", "WF-AP"))),
                new ArrayList<>(Collections.singletonList(new ServerId("ActionId", "FORWARD"))), null));
        activity.onFragmentAdded(choice, "ActionArgumentChoiceFragment");
        StandIn.waitFor(() -> TaskScreens.showsText(activity.getWindow().getDecorView(), "Unknown action or action argument"));
    }

    @Test
    public void processWaitsForMandatoryDateAndSendsIt() {
        ActionProcessFragment action = openAction(0, "Put on hold");
        assertFalse(processButton(action).isEnabled());

        row(action, 0).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 7 is the eighth month. That is why the value
        // text shows 08 as its month.
        picker.updateDate(2024, 7, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        assertTrue(((EditText) row(action, 0).findViewById(R.id.actionArgumentValue)).getText().toString().startsWith("2024-08-15T"));
        assertTrue(processButton(action).isEnabled());

        processButton(action).performClick();
        StandIn.waitFor(() -> StandIn.server().processedActions().size() == 1);
        assertTrue(StandIn.server().processedActions().get(0),
                StandIn.server().processedActions().get(0).matches("ProcessTaskAction anna INV-1001/WF-AP HOLD ok UNTIL=2024-08-15T\\S+ DAYS=3"));
    }

    @Test
    public void failingActionShowsTheServerErrors() {
        ActionProcessFragment action = openAction(1, "Approve and post");
        // This action's Process button is enabled before any argument is set.
        assertTrue(processButton(action).isEnabled());
        processButton(action).performClick();

        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && TaskScreens.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Period 2024/06 is closed for posting"));
        // The server records the post as failed, and the dialog shows its error text.
        assertEquals(Collections.singletonList("ProcessTaskAction anna INV-1002/WF-AP POST failed"), StandIn.server().processedActions());
        StandIn.waitFor(() -> TaskScreens.top(activity) instanceof TaskGroupsFragment);
        TaskInfo row = TaskScreens.row(activity, "TaskId", "INV-1002");
        assertFalse(row.processedActionResponse.success);

        // a stamp shown for the failed task and then reused for a task without errors
        StampView stamp = new StampView(activity);
        // A stamp bound to the failed row gets a click listener. Rebinding the same view to a
        // successful row must remove it, so a recycled stamp does not keep the old listener.
        TaskStampBinder.bindStamp(activity, row, stamp);
        assertTrue(stamp.hasOnClickListeners());
        TaskStampBinder.bindStamp(activity, TaskScreens.row(activity, "IIN", "INV-1001"), stamp);
        assertFalse(stamp.hasOnClickListeners());
    }

    /** The host of the argument rows, keeping "label=value" of each change reported. */
    private static class ArgumentHost extends ContextWrapper implements ArgumentValueListener {
        final List<String> reports = new ArrayList<>();

        ArgumentHost() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onArgumentValuesSelected(int position, List<ActionArgumentValue> values) {
            // Only the first value of each report is kept, in arrival order.
            reports.add(values.get(0).label + "=" + values.get(0).value);
        }
    }

    @Test
    public void reusedArgumentRowEditsAndReportsOnlyItsNewArgument() {
        ArgumentHost host = new ArgumentHost();
        List<ActionArgumentInfo> arguments = new ArrayList<>();
        for (String[] kind : new String[][] {{"Reason", "5"}, {"Notify", "3"}, {"Note", "0"}, {"Days", "1"}}) {
            // Four arguments with different type codes. Binding them in turn to one holder tests
            // that nothing from an earlier binding lingers.
            arguments.add(new ActionArgumentInfo(new ArrayList<>(), kind[0], Integer.parseInt(kind[1]), new ArrayList<>(), false, "", 0));
        }
        ActionArgumentAdapter adapter = new ActionArgumentAdapter(host, arguments, null, new ArrayList<>(),
                new ActionInfo("Put on hold", new ArrayList<>(), 0, arguments));
        // A single holder is bound to positions 0 to 3 one after another, the way RecyclerView
        // reuses a row.
        ActionArgumentAdapter.ArgumentViewHolder row = adapter.onCreateViewHolder(new FrameLayout(host), 0);

        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        adapter.onBindViewHolder(row, 2);
        // After the third argument is bound, the holder must show only what that argument uses: an
        // editable, focusable field with no switch, no arrow and no click listeners left over.
        assertEquals(View.VISIBLE, row.valueEdit.getVisibility());
        assertEquals(View.GONE, row.booleanSwitch.getVisibility());
        assertEquals(View.GONE, row.arrowView.getVisibility());
        assertTrue(row.valueEdit.isFocusable() && !row.itemView.hasOnClickListeners() && !row.valueEdit.hasOnClickListeners());
        adapter.onBindViewHolder(row, 3);
        // Clears any reports the bindings themselves caused. The typed text must then produce a
        // single report for Days, and nothing for the arguments the holder showed before.
        host.reports.clear();
        row.valueEdit.setText("5");
        assertEquals(Collections.singletonList("Days=5"), host.reports);
    }

    @Test
    public void queueKeepsOrderWhileOfflineAndIsClearedOnReset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Turned offline before the screen starts, so the queued actions cannot be sent while the
        // store is read.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = TaskScreens.signedInMainScreen();
        activity = screen.get();
        List<ServerId> taskId = Arrays.asList(new ServerId("IIN", "INV-1001"), new ServerId("WorkflowId", "WF-AP"));
        ProcessedActionStore store = new ProcessedActionStore(activity);
        store.save(new ProcessedAction(-1, "Put on hold", 1, taskId, Collections.singletonList(new ServerId("ActionId", "HOLD")),
                Collections.singletonList(new ActionArgument(Collections.singletonList(new ServerId("ActionArgumentId", "DAYS")),
                        Collections.singletonList("5")))));
        store.save(new ProcessedAction(-1, "Reject", 0, taskId, Collections.singletonList(new ServerId("ActionId", "REJECT")),
                Collections.emptyList()));

        // The screen polls the action queue (see MainScreenTest.close). The pause lets that
        // polling run offline before the test checks that both actions kept their order.
        Thread.sleep(1500);
        // getFirst returns the earliest saved action, with its task id and arguments. Removing it
        // by id makes the second saved action first.
        ProcessedAction first = store.getFirst();
        assertEquals("HOLD", first.actionId.get(0).value);
        assertEquals("INV-1001", first.taskId.get(0).value);
        assertEquals(Collections.singletonList("5"), first.actionArguments.get(0).valueList);
        store.remove(first.processedActionId);
        assertEquals("REJECT", store.getFirst().actionId.get(0).value);

        String reset = activity.getPackageName() + ".com.pelbefen.RESET_DATA";
        // The reset broadcast name is prefixed with the package name and sent only to this
        // package. The default-account extra is set, and the queue must end up empty.
        activity.sendBroadcast(new Intent(reset).setPackage(activity.getPackageName())
                .putExtra(activity.getPackageName() + ".com.pelbefen.UPDATE_ACCOUNTS.IS_DEFAULT", true));
        StandIn.waitFor(() -> store.getFirst() == null);
    }
}
