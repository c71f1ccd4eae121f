/*
 * Robolectric tests that open the first detail of a signed-in task on the phone main screen and
 * edit its fields: typed values, dates, server-paged value lists and a custom search value, then
 * process an action. They check what the field list shows and what StandIn's server records.
 * openDetail runs before each test and leaves the detail on top. openEditScreen taps the edit item
 * and stores the fields fragment, which field, typeValue, editedGroup and openCostCentres all
 * read, so those helpers need openEditScreen to have run first. Fields are addressed by fixed row
 * positions in that fragment's list.
 */
package com.pelbefen.tasks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.asynctask.ValidateFieldAsyncTask;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ServerId;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.StandIn;
import unnamed.AuthManager;
import unnamed.FieldListAdapter;
import unnamed.SearchListFragment;
import unnamed.ValueDescription;

/** Issue 9: editing the fields of an editable detail (INV-1001, line 1) from the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class EditDetailTest {
    /**
     * Row positions in the fields list of the edited detail. clickRow and getItem take these
     * directly, so they must follow the order in which the field rows are listed.
     */
    private static final int COST_CENTRE = 0;
    private static final int QUANTITY = 2;
    private static final int LINE_TEXT = 4;
    private static final int DELIVERY_DATE = 5;

    /**
     * Kept so that closeScreen can drive the activity through pause, stop and destroy after each
     * test.
     */
    private ActivityController<PhoneMainActivity> screen;
    private PhoneMainActivity activity;
    /**
     * The task screen opened in openDetail. A test waits for it to be back on top after pressing
     * Back twice from the fields screen.
     */
    private TaskFragment task;
    /**
     * Set only by openEditScreen. It stays null in tests that never open the edit screen, so the
     * field helpers cannot be used there.
     */
    private TaskFieldsFragment fields;

    @Before
    public void openDetail() {
        screen = TaskScreens.signedInMainScreen();
        activity = screen.get();
        // Opens the task at positions 0, 0 of the task list. Test
        // editableDetailOfATaskIdNamedTaskIdShowsNoEditItem later opens the one at 0, 1 for
        // contrast.
        task = TaskScreens.openTask(activity, 0, 0);
        TaskScreens.openFirstDetail(activity, task);
    }

    /** Taps the edit item, shown since the invoice's first task id is named IIN. */
    private void openEditScreen() {
        MenuItem edit = TaskScreens.menu(activity).findItem(R.id.item_edit);
        // Fails here with a clear assertion if the detail offers no edit item, instead of later at
        // the fragment cast.
        assertTrue(edit.isVisible());
        TaskScreens.pick(activity, edit);
        // The cast throws if picking the item did not push a TaskFieldsFragment on top.
        fields = (TaskFieldsFragment) TaskScreens.top(activity);
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    private String value(ListView list, int row) {
        // Value-list rows are maps keyed "Value". String.valueOf turns a missing entry into the
        // text "null", so a bad row fails the comparison rather than throwing.
        return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(row)).get("Value"));
    }

    private String field(int row) {
        TaskScreens.top(activity);
        // Field rows are maps keyed "FieldValue", read from the fields fragment stored by
        // openEditScreen.
        return String.valueOf(((Map<?, ?>) fields.getListView().getAdapter().getItem(row)).get("FieldValue"));
    }

    /** Types a value for the field of the row and returns the input type the editor offered. */
    private int typeValue(int row, String text) {
        TaskScreens.clickRow(fields.getListView(), row);
        TaskFieldTypedValueFragment typed = (TaskFieldTypedValueFragment) TaskScreens.top(activity);
        EditText edit = typed.getView().findViewById(R.id.typedValueEdit);
        edit.setText(text);
        typed.getView().findViewById(R.id.typedValueOkButton).performClick();
        // The editor pops itself after OK. Waiting until fields is on top again means a later
        // field() call reads the list after the edit returned.
        StandIn.waitFor(() -> TaskScreens.top(activity) == fields);
        // Read from the editor's EditText after it has closed. That works because the view object
        // is still held here.
        return edit.getInputType();
    }

    private DisplayDataGroup editedGroup() {
        // The first data group of the first detail of the task that the fields screen was opened
        // for. Tests compare its identity to tell whether the activity replaced the group after a
        // validation.
        return activity.getTask(fieldsTaskId()).getDetailList().get(0).getDetailDataList().get(0);
    }

    private List<ServerId> fieldsTaskId() {
        // The task id list is read back from the fields fragment's own argument bundle, so it
        // matches the task being edited.
        return fields.getArguments().getParcelableArrayList("com.pelbefen.tasks.TASK_ID");
    }

    private ValueListFragment openCostCentres() {
        TaskScreens.clickRow(fields.getListView(), COST_CENTRE);
        return (ValueListFragment) TaskScreens.top(activity);
    }

    @Test
    public void editableDetailOfATaskIdNamedTaskIdShowsNoEditItem() {
        // Two Backs leave the detail and task screens. The wait confirms the groups list is on top
        // before another task is opened.
        activity.onBackPressed();
        activity.onBackPressed();
        StandIn.waitFor(() -> TaskScreens.top(activity) instanceof TaskGroupsFragment);
        // The task at child 1 is INV-1002, whose id the server names TaskId (see MainScreenTest's
        // serverTakesOff calls), so its editable detail offers no edit item.
        TaskScreens.openFirstDetail(activity, TaskScreens.openTask(activity, 0, 1));
        assertFalse(TaskScreens.menu(activity).findItem(R.id.item_edit).isVisible());
    }

    @Test
    public void textAndDateEditsReachTheServerWithSaveTask() {
        openEditScreen();
        typeValue(LINE_TEXT, "A3 copy paper");
        assertEquals("A3 copy paper", field(LINE_TEXT));

        TaskScreens.clickRow(fields.getListView(), DELIVERY_DATE);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, which the Calendar constant supplies.
        picker.getDatePicker().updateDate(2024, Calendar.JULY, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Calendar.getInstance keeps the current time of day, but the short date style shows only
        // the day. The expected text therefore matches whatever the default locale is.
        Calendar july = Calendar.getInstance();
        july.set(2024, Calendar.JULY, 1);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(july.getTime()), field(DELIVERY_DATE));
        // Pressing the positive button also dismisses the picker.
        assertFalse(picker.isShowing());

        // Two Backs leave the fields and detail screens, returning to the task screen that holds
        // the action menu.
        activity.onBackPressed();
        activity.onBackPressed();
        StandIn.waitFor(() -> TaskScreens.top(activity) == task);
        // Picks the action by its menu label; the first argument row then gets the amount typed
        // next.
        TaskScreens.pick(activity, TaskScreens.menuItem(activity, "Approve in part"));
        ActionProcessFragment action = (ActionProcessFragment) TaskScreens.top(activity);
        RecyclerView arguments = action.getView().findViewById(R.id.actionArgumentInfoList);
        ((EditText) arguments.getChildAt(0).findViewById(R.id.actionArgumentValue)).setText("100");
        action.getView().findViewById(R.id.processActionButton).performClick();

        StandIn.waitFor(() -> StandIn.server().processedActions().size() == 1);
        // With the task edited, the server records the action as SaveTask rather than
        // ProcessTaskAction (compare ProcessActionTest), carrying AMOUNT=100 from the argument
        // typed above.
        assertEquals("SaveTask anna INV-1001/WF-AP PARTIAL ok AMOUNT=100 LINES=", StandIn.server().processedActions().get(0));
    }

    @Test
    public void typedValueIsValidatedOnTheServer() {
        openEditScreen();
        DisplayDataGroup group = editedGroup();
        // The Quantity editor offers signed whole-number input. "4.5" is still set through setText
        // and is sent to the server for validation.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, typeValue(QUANTITY, "4.5"));
        // The server's rejection text appears in the window. assertSame then shows that a rejected
        // value leaves the activity's group object in place.
        StandIn.waitFor(() -> TaskScreens.showsText(activity.getWindow().getDecorView(), "'4.5' is not a valid Integer"));
        assertSame(group, editedGroup());

        typeValue(QUANTITY, "45");
        // A value the server accepts makes the activity swap in a new group object. The wait polls
        // for that swap before the field text is read.
        StandIn.waitFor(() -> editedGroup() != group);
        assertEquals("45", field(QUANTITY));

        // a finished and a cancelled validation no longer observe the sign-in
        ValidateFieldAsyncTask done = new ValidateFieldAsyncTask(activity, fields, fieldsTaskId(),
                fields.getArguments().getParcelableArrayList("com.pelbefen.tasks.TASK_DETAIL_ID"), editedGroup(), "Quantity", "46", null);
        // Runs a validation of Quantity to completion with the fields screen as its target.
        done.execute();
        StandIn.waitFor(() -> done.getStatus() == AsyncTask.Status.FINISHED);
        // Built with every argument null and cancelled without being executed. It checks the
        // observer is released on the cancel path as well.
        ValidateFieldAsyncTask cancelled = new ValidateFieldAsyncTask(activity, null, null, null, null, null, null, null);
        cancelled.cancel(true);
        // Runs main-thread work the two tasks have queued before their observer registration is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(observes(done));
        assertFalse(observes(cancelled));
    }

    /** Whether the task is still an observer of the AuthManager; it is one no longer afterwards. */
    private static boolean observes(Observer task) {
        // Counts, deletes and counts again. deleteObserver on an object that is not registered
        // leaves the count unchanged, so the result is false. For example, 3 observers including
        // the task gives 2 < 3, which is true. Either way the task is no longer an observer
        // afterwards.
        int count = AuthManager.getInstance().countObservers();
        AuthManager.getInstance().deleteObserver(task);
        return AuthManager.getInstance().countObservers() < count;
    }

    @Test
    public void valueListPagesAndSearchesOnTheServer() {
        openEditScreen();
        ValueListFragment values = openCostCentres();
        ListView list = values.getListView();
        // The first page is 101 rows: an empty row at position 0 followed by 100 values, CC001 to
        // CC100.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 101);
        assertEquals("", value(list, 0));
        assertEquals("CC001", value(list, 1));
        assertEquals("CC100", value(list, 100));

        // Selecting the last row makes the list load the next page. The count then grows to 201:
        // the empty row plus CC001 to CC200.
        list.setSelection(100);
        StandIn.waitFor(() -> list.getAdapter().getCount() > 101);
        assertEquals(201, list.getAdapter().getCount());
        for (int i = 1; i <= 200; i++) {
            // Row i holds the code with i zero-padded to three digits; row 7, for example, must
            // read CC007.
            assertEquals(String.format("CC%03d", i), value(list, i));
        }

        // a new search starts at the top and pages again from its own first page
        SearchView search = (SearchView) TaskScreens.menu(activity).findItem(R.id.search).getActionView();
        // Submitting a query resets the list to its first page of 101 rows and scrolls back to
        // position 0. Paging again reaches CC200 at row 200, so every one of the first 200 codes
        // matches "Cost".
        search.setQuery("Cost", true);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 101);
        assertEquals(0, list.getFirstVisiblePosition());
        list.setSelection(100);
        StandIn.waitFor(() -> list.getAdapter().getCount() > 101);
        assertEquals("CC200", value(list, 200));

        search.setQuery("24", true);
        // 14 rows are the empty row plus 13 matches. The loop starts at 1 to skip the empty row
        // and puts the value into the failure message.
        StandIn.waitFor(() -> list.getAdapter().getCount() == 14);
        for (int i = 1; i < 14; i++) {
            assertTrue(value(list, i), value(list, i).contains("24"));
        }
    }

    @Test
    public void pickedValueIsSetAndListedFirstNextTime() {
        openEditScreen();
        ValueListFragment values = openCostCentres();
        ListView list = values.getListView();
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 101);
        // Row 3 holds CC003 because row 0 is the empty entry.
        TaskScreens.clickRow(list, 3);
        StandIn.waitFor(() -> TaskScreens.top(activity) == fields);
        assertEquals("CC003", field(COST_CENTRE));

        ValueListFragment again = openCostCentres();
        // Reopened straight after a pick, the list shows its recents section, and that section
        // holds only the value just chosen.
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.recents).getVisibility());
        assertEquals("CC003", value(again.getListView(), 0));
        assertEquals(1, again.getListView().getAdapter().getCount());
    }

    @Test
    public void fieldsWithoutAnElementNameLeaveTheOthersEditable() {
        DisplayDataGroup group = new DisplayDataGroup("Coding");
        // The first field has a null element name and the second is named "Project". updateValue
        // must match by name past the null without failing.
        group.setItems(Arrays.asList(new DisplayData(null, "Note", "String", "n", "", false, true, false, ""),
                new DisplayData("Project", "Project", "String", "P-ALPHA", "", false, true, false, "")));
        // The adapter is given the group and a second group constructed from it.
        FieldListAdapter list = new FieldListAdapter(activity, group, new DisplayDataGroup(group));
        list.updateValue("Project", new ValueDescription("P-BETA", "Project Beta"));
        // Passing a null convertView inflates a fresh row. The FrameLayout is there only to supply
        // a parent for its layout params.
        View row = list.adapter.getView(1, null, new FrameLayout(activity));
        // The row shows the value's code, not its description.
        assertEquals("P-BETA", ((TextView) row.findViewById(R.id.fieldValue)).getText().toString());
    }

    /** A search list with custom values allowed and no list of its own. */
    public static class CustomValueList extends SearchListFragment {
        @Override
        protected void notifyItemsChanged() {
        }

        @Override
        protected boolean isItemSelected(ValueDescription item) {
            // No item is ever marked as selected.
            return false;
        }

        @Override
        public void onList(String resultKey, List<? extends ValueDescription> result, String sub) {
        }
    }

    @Test
    public void searchListHandsATypedCustomValueToTheField() {
        openEditScreen();
        CustomValueList values = new CustomValueList();
        Bundle arguments = new Bundle();
        // With custom values allowed, the typed query is offered as a row of its own.
        arguments.putString("com.pelbefen.screens.KEY_TYPE", "LineText");
        arguments.putBoolean("com.pelbefen.screens.KEY_ALLOW_CUSTOM_CASE", true);
        values.setArguments(arguments);
        // Added to the full-screen container on the back stack, above the fields screen, so that
        // picking a row can hand the value back to it.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_full_screen, values).addToBackStack(null).commit();

        SearchView search = (SearchView) TaskScreens.menu(activity).findItem(R.id.search).getActionView();
        // Sets the text without submitting. The custom row must come from the text change alone.
        search.setQuery("A5 paper", false);
        StandIn.waitFor(() -> TaskScreens.showsText(values.getListView(), "<A5 paper>"));
        // Row 0 is the custom row shown in angle brackets, and picking it sets the bare text on
        // the LineText field.
        TaskScreens.clickRow(values.getListView(), 0);
        assertEquals("A5 paper", field(LINE_TEXT));
    }
}
