/*
 * Turns a list of values into SimpleAdapter rows that hold each value and its label under two keys
 * bound to two text views. In multiple-choice mode, getView also sets each row's checkbox from the
 * checked list. The adapter is created before the first setValues, because setValues rebuilds the
 * rows in place and then notifies it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ActionArgumentValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a SimpleAdapter that shows each ActionArgumentValue's value and label. With multipleChoice
 * set, it uses the checkbox layout and mirrors the checked list.
 */
public class TwoLineValueAdapter {

    public SimpleAdapter adapter;

    /**
     * The same list object SimpleAdapter was built with, so buildRows clears and refills it
     * instead of assigning a new one.
     */
    private final List<Map<String, String>> rows;

    private final boolean multipleChoice;

    private List<ActionArgumentValue> values;
    /**
     * Kept as the caller's list. In multiple-choice mode each entry must be non-null, because it
     * is unboxed when a row is drawn.
     */
    private List<Boolean> checked;

    private String[] keys;
    private int[] toIds;

    private final Context context;

    public TwoLineValueAdapter(Context context, List<ActionArgumentValue> values, List<Boolean> checked,
                               boolean multipleChoice) {
        this.context = context;
        this.multipleChoice = multipleChoice;
        initKeys();
        initIds();
        rows = new ArrayList<>();
        createAdapter();
        setValues(values, checked);
    }

    /**
     * With multipleChoice set, checked is indexed by the same positions as values, so it needs at
     * least as many entries. A null values list shows no rows.
     */
    public void setValues(List<ActionArgumentValue> values, List<Boolean> checked) {
        this.values = values;
        this.checked = checked;
        buildRows();
        adapter.notifyDataSetChanged();
    }

    private void bindCheckbox(int position, View item) {
        if (multipleChoice) {
            CheckBox checkBox = item.findViewById(R.id.list_two_lines_checkbox);
            // A box shows the checked list as it is at draw time; a later change to that list
            // appears only after the next notify or setValues.
            checkBox.setChecked(checked.get(position));
            // The box itself ignores taps, so a tap goes to the row and the checked state stays
            // with the caller's list.
            checkBox.setClickable(false);
        }
    }

    private void createAdapter() {
        // Chosen once, because multipleChoice cannot change after construction.
        int layoutId = multipleChoice ? R.layout.list_two_lines_checkbox_child : R.layout.list_two_lines_child;
        adapter = new SimpleAdapter(context, rows, layoutId, keys, toIds) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View childView = super.getView(position, convertView, parent);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (childView == null) {
                    childView = inflater.inflate(layoutId, parent, false);
                }

                bindCheckbox(position, childView);

                return childView;
            }
        };
    }

    private void initKeys() {
        keys = new String[]{"FieldValue", "FieldDescription"};
    }

    private void initIds() {
        toIds = new int[]{R.id.list_two_lines_value, R.id.list_two_lines_description};
    }

    private void buildRows() {
        rows.clear();
        if (values == null) return;
        for (ActionArgumentValue value : values) {
            // The value shows in the first text view and its label in the second, following the
            // key order in initKeys and initIds.
            rows.add(createRow(value.value, value.label));
        }
    }

    private HashMap<String, String> createRow(String value, String description) {
        HashMap<String, String> row = new HashMap<>();
        row.put("FieldValue", value);
        row.put("FieldDescription", description);
        return row;
    }
}
