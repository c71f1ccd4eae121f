/*
 * Editable list of one task detail's fields (a DisplayDataGroup), with the editor chosen by field
 * type. DateTime opens a date picker, Text, Integer and Decimal open a typed value screen, and
 * anything else opens a value list screen. Results come back through onFieldChanged, setTypedValue
 * or the date picker, which write into the DisplayData in dataGroup and refresh the adapter.
 * Fields flagged triggerValidation start ValidateFieldAsyncTask, and a successful validation
 * replaces the whole group. Changes reach the host through DataGroupListener with the detail index
 * and id lists.
 */
package com.pelbefen.tasks.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelbefen.tasks.asynctask.ValidateFieldAsyncTask;
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.ValidateFieldResultDTO;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.BaseDialog;
import unnamed.BaseListFragment;
import unnamed.DatePickerDialogWrapper;
import unnamed.DataGroupListener;
import unnamed.DateTextFormatter;
import unnamed.DebugLog;
import unnamed.ErrorListener;
import unnamed.FieldListAdapter;
import unnamed.FieldValidationListener;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.LocalizedStrings;
import unnamed.ValueDescription;

public class TaskFieldsFragment extends BaseListFragment implements FieldValidationListener {
    /**
     * Set in attachHost by casting the host context, which must implement FragmentCounter,
     * FragmentListener and DataGroupListener.
     */
    private FragmentCounter listener;
    private FragmentListener navigator;
    private DataGroupListener changeListener;
    /**
     * Created on the first refresh and reused afterwards; later refreshes swap its group.
     */
    private FieldListAdapter adapter;
    private BaseDialog datePicker;
    private ValidateFieldAsyncTask validateTask;
    private ArrayList<ServerId> taskIds;
    private ArrayList<ServerId> detailIds;
    private DisplayDataGroup dataGroup;
    /**
     * Passed to the adapter alongside dataGroup and never changed here.
     */
    private DisplayDataGroup originalDataGroup;
    /**
     * Stays 0 when the DETAIL_INDEX key is absent.
     */
    private int detailIndex;
    /**
     * The field last tapped. setTypedValue and the date picker write into it, so it must be set
     * before either runs.
     */
    private DisplayData selectedField;

    @Override
    protected void onContextReady(Context context) {
        this.attachHost(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logInfo(this.getClass().getName(), "onCreate");
        this.readArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logInfo(this.getClass().getName(), "onResume");
        this.showToolbarMenu();
        this.refreshAdapter();
        this.requireActivity().invalidateOptionsMenu();
    }

    private void readArguments() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Each key is read only if present, so a missing key leaves that field at its previous
            // value or default.
            if (bundle.containsKey("com.pelbefen.tasks.DATA")) {
                this.dataGroup = bundle.getParcelable("com.pelbefen.tasks.DATA");
            }

            if (bundle.containsKey("com.pelbefen.tasks.TASK_ID")) {
                this.taskIds = bundle.getParcelableArrayList("com.pelbefen.tasks.TASK_ID");
            }

            if (bundle.containsKey("com.pelbefen.tasks.TASK_DETAIL_ID")) {
                this.detailIds = bundle.getParcelableArrayList("com.pelbefen.tasks.TASK_DETAIL_ID");
            }

            if (bundle.containsKey("com.pelbefen.tasks.DETAIL_INDEX")) {
                this.detailIndex = bundle.getInt("com.pelbefen.tasks.DETAIL_INDEX", -1);
            }

            if (bundle.containsKey("com.pelbefen.tasks.DATA_ORIGINAL")) {
                this.originalDataGroup = bundle.getParcelable("com.pelbefen.tasks.DATA_ORIGINAL");
            }
        }

    }

    public void refreshAdapter() {
        if (this.adapter == null) {
            this.adapter = new FieldListAdapter(this.getActivity(), this.dataGroup, this.originalDataGroup);
        } else {
            this.adapter.setGroup(this.dataGroup);
        }

        // The adapter is reattached on every refresh, not only when first created.
        this.setListAdapter(this.adapter.adapter);

        try {
            // Failures from setListShown(true) are only logged.
            this.setListShown(true);
        } catch (Exception e) {
            DebugLog.logDebug(this.getClass().getName(), "Error when showing list");
        }

    }

    public void showToolbarMenu() {
        String title = LocalizedStrings.getString(this.getActivity(), 102);
        this.listener.setCount(title, this.listener.getCount(this));
    }

    public void onFieldChanged(String name, ValueDescription value) {
        // A null value or an unknown field name is ignored.
        if (value != null) {
            DisplayData field = this.dataGroup.getDisplayData(name);
            if (field != null) {
                if (field.triggerValidation) {
                    // Validation starts with the new value before the local update. The edit shows
                    // at once, and a successful validation may replace the whole group later.
                    this.validateField(name, value.value);
                }

                field.value = value.value;
                field.valueDescription = value.description;
                this.adapter.updateValue(field.elementName, value);
                this.notifyDataChanged();
            }

        }
    }

    private void validateField(String name, String value) {
        // Cancels a running validation before starting a new one, so only the latest change is
        // being validated.
        if (this.validateTask != null && !this.validateTask.isCancelled()) {
            this.validateTask.cancel(true);
        }

        this.validateTask = new ValidateFieldAsyncTask(this.getActivity(), this, this.taskIds, this.detailIds, this.dataGroup, name, value, (ErrorListener)this.getActivity());
        this.validateTask.execute();
    }

    private void notifyDataChanged() {
        if (this.changeListener != null) {
            this.changeListener.onDataGroupChanged(this.dataGroup, this.detailIndex, this.taskIds, this.detailIds);
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes the adapter's rows, the editable items plus children.
        if (position >= 0 && this.adapter != null) {
            this.selectedField = this.adapter.getItem(position);
            if (this.selectedField.valueType.equalsIgnoreCase("DateTime")) {
                this.showDatePicker(this.selectedField);
            } else if (!this.selectedField.valueType.equalsIgnoreCase("Text") && !this.selectedField.valueType.equalsIgnoreCase("Integer") && !this.selectedField.valueType.equalsIgnoreCase("Decimal")) {
                this.openValueList(this.adapter.getItem(position));
            } else {
                this.openTypedValueEditor();
            }
        }

    }

    private void openTypedValueEditor() {
        Bundle data = new Bundle();
        data.putString("FieldName", this.selectedField.label);
        data.putString("PreviousValue", this.selectedField.value);
        data.putString("Type", this.selectedField.valueType);
        TaskFieldTypedValueFragment fragment = new TaskFieldTypedValueFragment();
        fragment.setArguments(data);
        this.navigator.onFragmentAdded(fragment, "EditTaskFieldTypedValueFragment");
    }

    public void setTypedValue(String result) {
        if (this.selectedField.triggerValidation) {
            // Typed values are checked on the server like values picked from a list.
            this.validateField(this.selectedField.elementName, result);
        }

        this.selectedField.value = result;
        // The typed result is used as both the stored value and the display text.
        this.selectedField.valueDescription = result;
        this.refreshAdapter();
    }

    private void showDatePicker(DisplayData field) {
        // A new picker is built only when none is currently showing, so repeated taps don't stack
        // dialogs.
        if (this.datePicker == null || this.datePicker.getDialog() == null || !this.datePicker.getDialog().isShowing()) {
            Date date = this.parseDisplayDate(field);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            this.setupDatePicker(cal, field);
        }

    }

    private Date parseDisplayDate(DisplayData field) {
        // Uses the short date style of the default locale. The stored value is first reformatted
        // with the field's dateFormat so it can be parsed, and a parse failure falls back to the
        // current date.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

        try {
            return format.parse(DateTextFormatter.formatDate(field.value, field.dateFormat));
        } catch (ParseException e) {
            return new Date();
        }
    }

    private void setupDatePicker(Calendar cal, final DisplayData field) {
        this.datePicker = new DatePickerDialogWrapper(this.requireContext(), cal);
        this.datePicker.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TaskFieldsFragment.this.onDatePicked(field, v);
            }
        });
    }

    private void onDatePicked(DisplayData field, View v) {
        DatePickerDialogWrapper datePickerDialog = (DatePickerDialogWrapper)this.datePicker;
        Calendar date = Calendar.getInstance();
        // The time of day stays at the current time.
        date.set(Calendar.YEAR, datePickerDialog.getYear());
        date.set(Calendar.MONTH, datePickerDialog.getMonth());
        date.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDayOfMonth());
        this.applyDate(date.getTime(), field);
        this.datePicker.cancel();
    }

    private void applyDate(Date date, DisplayData field) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // The date is written in the locale's short date format as both value and description.
        field.value = format.format(date);
        field.valueDescription = format.format(date);
        this.refreshAdapter();
    }

    private void openValueList(DisplayData field) {
        Bundle data = new Bundle();
        data.putParcelableArrayList("com.pelbefen.tasks.TASK_ID", this.taskIds);
        data.putParcelableArrayList("com.pelbefen.tasks.TASK_DETAIL_ID", this.detailIds);
        data.putParcelable("com.pelbefen.tasks.DATA", this.dataGroup);
        data.putString("com.pelbefen.tasks.KEY_FIELD", field.elementName);
        data.putString("com.pelbefen.tasks.KEY_LABEL", field.label);
        // KEY_INITIAL_CODE carries the field's current value along with its element name and
        // label.
        data.putString("com.pelbefen.tasks.KEY_INITIAL_CODE", field.value);
        ValueListFragment fragment = new ValueListFragment();
        fragment.setArguments(data);
        if (this.navigator != null) {
            this.navigator.onFragmentAdded(fragment, "TasksValueListFragment");
        }

    }

    private void attachHost(Context context) {
        this.listener = (FragmentCounter)context;
        this.navigator = (FragmentListener)context;
        this.changeListener = (DataGroupListener)context;
    }

    @Override
    public void onFieldValidated(ValidateFieldResultDTO result) {
        // Cleared first so the next change starts a new task without cancelling this finished one.
        this.validateTask = null;
        // A failure or empty detail leaves the current group. Success replaces dataGroup
        // wholesale, refreshes the list and notifies the host.
        if (result != null && result.success && result.detail != null) {
            this.dataGroup = result.detail;
            this.refreshAdapter();
            this.notifyDataChanged();
        } else if (result != null && !result.errors.isEmpty()) {
            // A failed validation shows the server's first error through the host.
            ((ErrorListener)this.getActivity()).onError(result.errors.get(0));
        }

    }
}
