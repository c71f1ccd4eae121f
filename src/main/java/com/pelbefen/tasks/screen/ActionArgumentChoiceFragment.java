/*
 * List screen for choosing the value or values of one action argument. In single-select, a tap
 * returns the chosen value at once; in multi-select, the user ticks several and confirms with
 * Done. Values come from the ActionArgumentInfo in the arguments bundle with their preselected
 * state, or else from GetActionArgumentValueAsyncTask, whose result lands in onResult. values
 * and selections are parallel lists, and the adapter only sees the subset matching searchText.
 * Adapter positions must therefore be mapped back to full-list indexes before a selection changes.
 * The chosen values go to the host's ArgumentValueListener together with the argument position.
 */
package com.pelbefen.tasks.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pelbefen.tasks.asynctask.GetActionArgumentValueAsyncTask;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ActionArgumentInfo;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ServerId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ArgumentValueListener;
import unnamed.AppUtils;
import unnamed.BaseListFragment;
import unnamed.DebugLog;
import unnamed.ErrorListener;
import unnamed.FragmentCounter;
import unnamed.ResultCallback;
import unnamed.TwoLineValueAdapter;

public class ActionArgumentChoiceFragment extends BaseListFragment implements ResultCallback {
    /**
     * Set in bindHost by casting the host context, which must implement FragmentCounter,
     * ArgumentValueListener and ErrorListener or the cast throws ClassCastException.
     */
    private FragmentCounter listener;
    private ArgumentValueListener callback;
    private ErrorListener host;
    /**
     * Read from the arguments bundle and passed unchanged to every value load.
     */
    private List<ServerId> taskIds = new ArrayList<>();
    private List<ServerId> actionIds = new ArrayList<>();
    private TwoLineValueAdapter adapter;
    private GetActionArgumentValueAsyncTask loadTask;
    /**
     * Position of this argument within the action, handed back with the selection so the receiver
     * knows which argument to fill; defaults to 0.
     */
    private int selectedPosition;
    /**
     * Parallel to selections: selections[i] says whether values[i] is chosen, so both lists must
     * always grow, shrink and clear together.
     */
    private List<ActionArgumentValue> values;
    private List<Boolean> selections;
    private ActionArgumentInfo argumentInfo;
    /**
     * The filter is compared case-insensitively against each value's code and label. It starts
     * empty, and since contains with an empty filter is true, the first list shows everything.
     */
    private String searchText;
    /**
     * Copied from argumentInfo. Kind 6 makes the list multi-select, kinds 5 and 7 keep at most one
     * value ticked, and without argumentInfo it stays 0 and taps confirm immediately.
     */
    private int argumentKind;

    @Override
    protected void onContextReady(Context context) {
        this.bindHost(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.readArguments();
        this.values = new ArrayList<>();
        this.selections = new ArrayList<>();
        this.searchText = "";
        // Without argumentInfo nothing is preloaded, leaving both lists empty so the later check
        // starts a server load.
        if (this.argumentInfo != null) {
            this.argumentKind = this.argumentInfo.argumentKind;
            if (!this.argumentInfo.getValueList().isEmpty()) {
                Iterator<ActionArgumentValue> iterator = this.argumentInfo.getValueList().iterator();

                while(iterator.hasNext()) {
                    ActionArgumentValue value = iterator.next();
                    this.values.add(value);
                    // Selection state is seeded from the argument's current choice, so reopening
                    // the screen shows earlier choices ticked.
                    this.selections.add(this.argumentInfo.isValueSelected(value));
                }

                this.updateAdapter();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited list view is inserted at index 0 of the inflated action_argument_choice
        // layout, so it comes before that layout's own children.
        View listView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup wrapper = (ViewGroup)inflater.inflate(R.layout.action_argument_choice, container, false);
        wrapper.addView(listView, 0);
        return wrapper;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.listener != null && this.argumentInfo != null) {
            this.listener.setCount(this.argumentInfo.label, this.listener.getCount(this));
        }

        // The server is queried only when nothing is loaded yet. Values stay in memory, so coming
        // back to this screen keeps the current list and ticks.
        if (this.values.isEmpty()) {
            this.loadValues();
        }

        this.requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first matters because three menus are inflated here; without it, items would
        // pile up on each rebuild.
        menu.clear();
        MenuInflater inflater = this.requireActivity().getMenuInflater();
        inflater.inflate(R.menu.refresh_white, menu);
        inflater.inflate(R.menu.search, menu);
        inflater.inflate(R.menu.done, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        AppUtils.setupSearchView(this.requireActivity(), searchMenuItem, this.createSearchListener(), this.createEditorActionListener(searchMenuItem));
        // Done is shown only for kind 6, because single-select confirms on tap.
        menu.findItem(R.id.menuDone).setVisible(this.isMultiSelect());
        super.onPrepareOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener createSearchListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Text changes are ignored; only the other callback applies its string as the
                // filter.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                ActionArgumentChoiceFragment.this.setSearchText(query);
                return true;
            }
        };
    }

    private TextView.OnEditorActionListener createEditorActionListener(final MenuItem searchMenuItem) {
        return new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Action id 3 is the IME search action: focus leaves the search view and the event
                // is consumed. Other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchMenuItem.getActionView().clearFocus();
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    public void setSearchText(String text) {
        // Only the adapter's visible subset changes. values and selections stay intact, so ticks
        // on values hidden by the filter are kept.
        this.searchText = text;
        this.updateAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done and refresh report handled regardless of the superclass result; other items keep
        // that result.
        boolean result = super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
            case R.id.menuDone:
                this.confirmSelection();
                result = true;
                break;
            case R.id.refreshWhiteMenuItem:
                this.loadValues();
                result = true;
        }

        return result;
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        super.onListItemClick(listView, itemView, position, id);
        // Multi-select flips the checkbox directly for immediate feedback, then toggles the model
        // and refreshes the adapter so both agree.
        if (this.argumentKind == ActionArgumentInfo.ARGUMENT_KIND_MULTIPLECHOICELIST) {
            CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.list_two_lines_checkbox);
            if (checkBox != null) {
                checkBox.setChecked(!checkBox.isChecked());
            }

            this.toggleValue(position);
            this.updateAdapter();
        } else {
            // Single-select toggles and then confirms at once. Tapping an already ticked value
            // clears it before confirming.
            this.toggleValue(position);
            this.confirmSelection();
        }
    }

    public boolean isMultiSelect() {
        return this.argumentKind == ActionArgumentInfo.ARGUMENT_KIND_MULTIPLECHOICELIST;
    }

    public void confirmSelection() {
        // Cancels any pending load so its result cannot refill the list after the selection has
        // been handed off.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }

        if (this.callback != null) {
            List<ActionArgumentValue> selectedValueList = this.getSelectedValues();
            // Selections are read from the full lists, so values hidden by the current filter are
            // still returned.
            this.callback.onArgumentValuesSelected(this.selectedPosition, selectedValueList);
        }

        this.requireActivity().onBackPressed();
    }

    public void loadValues() {
        try {
            // Failures from setListShown(false) are only logged so the load still starts.
            this.setListShown(false);
        } catch (Exception e) {
            DebugLog.logDebug(this.getClass().getName(), "Error when hiding list");
        }

        // Each load creates a new task and passes an empty string as the last argument regardless
        // of searchText; without argumentInfo no argument id is sent. The caller is set before
        // execute so it is in place when the task runs.
        this.loadTask = new GetActionArgumentValueAsyncTask(this.getActivity(), this.taskIds, this.actionIds, this.argumentInfo != null ? this.argumentInfo.getActionArgumentId() : new ArrayList<ServerId>(), "");
        this.loadTask.asyncTaskCaller = this;
        this.loadTask.execute();
    }

    private void updateAdapter() {
        // The adapter is built once and later fed new lists. Both lists are filtered with the same
        // searchText, so their positions line up.
        if (this.adapter == null) {
            this.adapter = new TwoLineValueAdapter(this.getActivity(), this.filteredValues(), this.filteredSelections(), this.argumentKind == ActionArgumentInfo.ARGUMENT_KIND_MULTIPLECHOICELIST);
            this.setListAdapter(this.adapter.adapter);
        } else {
            this.adapter.setValues(this.filteredValues(), this.filteredSelections());
        }

    }

    private void bindHost(Context context) {
        this.listener = (FragmentCounter)context;
        this.callback = (ArgumentValueListener)context;
        this.host = (ErrorListener)context;
    }

    private void readArguments() {
        Bundle bundle = this.getArguments();
        // With no bundle, the ids stay empty, argumentInfo stays null and selectedPosition stays 0.
        if (bundle != null) {
            this.taskIds = bundle.getParcelableArrayList("com.pelbefen.tasks.TASK_ID");
            this.selectedPosition = bundle.getInt("com.pelbefen.tasks.POSITION", 0);
            this.actionIds = bundle.getParcelableArrayList("com.pelbefen.tasks.ACTION_ID");
            this.argumentInfo = bundle.getParcelable("com.pelbefen.tasks.ACTION_ARGUMENT");
        }

    }

    @Override
    public void onResult(Object results) {
        // Failures from setListShown(true) are only logged so the result is still processed.
        try {
            this.setListShown(true);
        } catch (Exception e) {
            DebugLog.logDebug(this.getClass().getName(), "Error when showing list");
        }

        // A null result is ignored, a String is an error message shown by the host, and anything
        // else is treated as a list of values.
        if (results != null) {
            if (results instanceof String) {
                this.host.onError((String)results);
            } else {
                List<ActionArgumentValue> resultList = (List)results;
                // An empty result keeps the current list. A non-empty one replaces it with nothing
                // ticked, dropping any preloaded selections.
                if (!resultList.isEmpty()) {
                    this.values.clear();
                    this.selections.clear();
                    Iterator<ActionArgumentValue> iterator = resultList.iterator();

                    while(iterator.hasNext()) {
                        ActionArgumentValue value = iterator.next();
                        this.values.add(value);
                        this.selections.add(false);
                    }

                    this.updateAdapter();
                }
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved
    }

    private List<ActionArgumentValue> filteredValues() {
        List<ActionArgumentValue> result = new ArrayList<>();
        Iterator<ActionArgumentValue> iterator = this.values.iterator();

        while(iterator.hasNext()) {
            ActionArgumentValue value = iterator.next();
            if (this.matchesFilter(value, this.searchText)) {
                result.add(value);
            }
        }

        return result;
    }

    /**
     * Walks values in the same order and with the same test as filteredValues, so index k here
     * matches index k there.
     */
    private List<Boolean> filteredSelections() {
        List<Boolean> result = new ArrayList<>();

        for(int i = 0; i < this.values.size(); ++i) {
            if (this.matchesFilter(this.values.get(i), this.searchText)) {
                result.add(this.selections.get(i));
            }
        }

        return result;
    }

    private boolean matchesFilter(ActionArgumentValue value, String filterText) {
        // A value matches when its code or its label contains the filter, e.g. filter "ab" matches
        // a label "Cab".
        return this.containsIgnoreCase(value.value, filterText) || this.containsIgnoreCase(value.label, filterText);
    }

    private boolean containsIgnoreCase(String text, String filter) {
        return text.toLowerCase().contains(filter.toLowerCase());
    }

    private List<ActionArgumentValue> getSelectedValues() {
        List<ActionArgumentValue> result = new ArrayList<>();

        for(int i = 0; i < this.selections.size(); ++i) {
            // Indexes the full lists, not the filtered view, so the returned order follows values.
            if (this.selections.get(i)) {
                result.add(this.values.get(i));
            }
        }

        return result;
    }

    private void toggleValue(int position) {
        // position indexes the filtered list, so the value and its state are read there and mapped
        // back to the full list by value code.
        String value = this.filteredValues().get(position).value;
        boolean selected = this.filteredSelections().get(position);
        // Kinds 5 and 7 keep at most one value selected
        if (!selected && (this.argumentKind == ActionArgumentInfo.ARGUMENT_KIND_SINGLECHOICELIST || this.argumentKind == ActionArgumentInfo.ARGUMENT_KIND_SEARCH)) {
            // Clearing happens only when ticking. For example, with A ticked, tapping B clears A
            // and ticks B, while tapping A again just unticks it.
            this.clearSelections();
        }

        // indexOfValue returns the last entry with that code, so with duplicate codes that last
        // entry is the one toggled.
        int i = this.indexOfValue(value);
        this.selections.set(i, !selected);
    }

    private void clearSelections() {
        this.selections.clear();

        for(int i = 0; i < this.values.size(); ++i) {
            this.selections.add(false);
        }

    }

    private int indexOfValue(String value) {
        // Stays -1 when no value has the code. The loop never stops early, so the last match wins.
        int index = -1;

        for(int i = 0; i < this.values.size(); ++i) {
            if (this.values.get(i).value.compareTo(value) == 0) {
                index = i;
            }
        }

        return index;
    }

    /**
     * Builds the bundle that readArguments consumes; the keys here must stay identical to the ones
     * read there.
     */
    public static Bundle createArguments(int argumentPosition, ArrayList<ServerId> taskIds, ArrayList<ServerId> actionIds, ActionArgumentInfo argumentInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.pelbefen.tasks.POSITION", argumentPosition);
        bundle.putParcelableArrayList("com.pelbefen.tasks.TASK_ID", taskIds);
        bundle.putParcelableArrayList("com.pelbefen.tasks.ACTION_ID", actionIds);
        bundle.putParcelable("com.pelbefen.tasks.ACTION_ARGUMENT", argumentInfo);
        return bundle;
    }
}
